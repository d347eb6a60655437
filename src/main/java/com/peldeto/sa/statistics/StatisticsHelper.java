/*
 * Helpers for the statistics screen with three jobs. The first chooses a flower image from a
 * consumption figure and a threshold set, picked by an engine code read from the stored VIN. The
 * second shows the formatted consumption with its unit label. The third fetches trips of one flag
 * type for a period ending now. updateFlower reads the VIN and hands the thresholds to
 * definePerformance, which sets the image. getRelevantTrips turns the period into a start and an
 * end in local wall-clock seconds before querying the service. The class keeps no state, so its
 * methods can be called in any order.
 */
package com.peldeto.sa.statistics;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.trips.TripItem;
import com.peldeto.sa.utils.PrefUtils;
import com.peldeto.sa.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public final class StatisticsHelper {

    private static final int NUMBER_OF_ENGINE = 5;
    /**
     * Start and end indices for String.subSequence: the characters at indices 5, 6 and 7 of the
     * VIN form the three-character engine code compared with the Utils constants.
     */
    private static final int VIN_BEGINNING_RELEVANT_PART = 5;
    private static final int VIN_ENDING_RELEVANT_PART = 8;

    /**
     * Select the flower image matching the consumption for the engine found in the VIN
     */
    public static void updateFlower(Context currentContext, double conso100,
                                    ImageView graphFlower, int[] flowerStates) {
        String motorRelevantPart;
        String vin;

        vin = PrefUtils.getVin(currentContext);
        // Without a stored VIN the image is left unchanged. A VIN shorter than eight characters
        // makes subSequence throw an IndexOutOfBoundsException.
        if (vin != null) {
            motorRelevantPart = vin.subSequence(VIN_BEGINNING_RELEVANT_PART,
                    VIN_ENDING_RELEVANT_PART).toString();
            // Each known engine code supplies its own four thresholds. The match is exact and
            // case-sensitive, so any other code falls through to the default set below.
            if (motorRelevantPart.equals(Utils.VEHICLE_9HP)) {
                definePerformance(
                        conso100,
                        Utils.VEHICLE_9HP_LEVEL1,
                        Utils.VEHICLE_9HP_LEVEL2,
                        Utils.VEHICLE_9HP_LEVEL3,
                        Utils.VEHICLE_9HP_LEVEL4,
                        graphFlower,
                        flowerStates);
            } else if (motorRelevantPart.equals(Utils.VEHICLE_9HC)) {
                definePerformance(
                        conso100,
                        Utils.VEHICLE_9HC_LEVEL1,
                        Utils.VEHICLE_9HC_LEVEL2,
                        Utils.VEHICLE_9HC_LEVEL3,
                        Utils.VEHICLE_9HC_LEVEL4,
                        graphFlower,
                        flowerStates);
            } else if (motorRelevantPart.equals(Utils.VEHICLE_HMZ)) {
                definePerformance(
                        conso100,
                        Utils.VEHICLE_HMZ_LEVEL1,
                        Utils.VEHICLE_HMZ_LEVEL2,
                        Utils.VEHICLE_HMZ_LEVEL3,
                        Utils.VEHICLE_HMZ_LEVEL4,
                        graphFlower,
                        flowerStates);
            } else if (motorRelevantPart.equals(Utils.VEHICLE_5FA)) {
                definePerformance(
                        conso100,
                        Utils.VEHICLE_5FA_LEVEL1,
                        Utils.VEHICLE_5FA_LEVEL2,
                        Utils.VEHICLE_5FA_LEVEL3,
                        Utils.VEHICLE_5FA_LEVEL4,
                        graphFlower,
                        flowerStates);
            } else if (motorRelevantPart.equals(Utils.VEHICLE_5FV)) {
                definePerformance(
                        conso100,
                        Utils.VEHICLE_5FV_LEVEL1,
                        Utils.VEHICLE_5FV_LEVEL2,
                        Utils.VEHICLE_5FV_LEVEL3,
                        Utils.VEHICLE_5FV_LEVEL4,
                        graphFlower,
                        flowerStates);
            } else {
                // Any unrecognised engine code uses these literal thresholds, which also run from
                // highest to lowest as definePerformance expects.
                definePerformance(
                        conso100,
                        8.459999999999999,
                        7.24,
                        6.739999999999999,
                        6.24,
                        graphFlower,
                        flowerStates);
            }
        }
    }

    /**
     * Picks one of five images, so flowerStates needs at least five entries. Index 0 is for
     * consumption above threshold1, and indices 1 to 4 are for each lower band, each band closed
     * at its upper end. The thresholds must descend. With 8.46, 7.24, 6.74 and 6.24, a consumption
     * of 7.0 gives index 2, 6.24 gives index 4 and 9.0 gives index 0. NaN fails every test and
     * also gives index 0.
     */
    public static void definePerformance(double consumption,
                                         double threshold1, double threshold2, double threshold3,
                                         double threshold4, ImageView graphFlower, int[] flowerStates) {
        if (threshold1 >= consumption && consumption > threshold2) {
            graphFlower.setImageResource(flowerStates[1]);
        } else if (threshold2 >= consumption && consumption > threshold3) {
            graphFlower.setImageResource(flowerStates[2]);
        } else if (threshold3 >= consumption && consumption > threshold4) {
            graphFlower.setImageResource(flowerStates[3]);
        } else if (threshold4 >= consumption) {
            graphFlower.setImageResource(flowerStates[4]);
        } else {
            graphFlower.setImageResource(flowerStates[0]);
        }
        // Requests a redraw so the newly set image appears.
        graphFlower.invalidate();
    }

    public static void updateConsumptionValues(Context currentContext,
                                               TextView textViewConsoValue,
                                               TextView textViewConsoUnit,
                                               double sumConsumptionVolume, double sumDistance) {
        // Managing consumption values
        double consumptionValue = Utils.getValueForCurrentConsumptionUnit(
                sumConsumptionVolume, sumDistance, currentContext);

        // Set consumption value in the view
        DecimalFormat df = new DecimalFormat();
        // At most one decimal, rounded half-even by DecimalFormat and grouped for the default
        // locale: 5.46 shows as 5.5, and 6.0 shows as 6 because no minimum fraction digits are
        // set.
        df.setMaximumFractionDigits(1);
        textViewConsoValue.setText(df.format(consumptionValue));
        textViewConsoUnit
                .setText(PrefUtils.getConsumptionUnitAsLabel(currentContext));

        // Redo View layout
        textViewConsoValue.invalidate();
        textViewConsoUnit.invalidate();
    }

    /**
     * Get the trips of the given type for the given period
     * @param smartAppService
     * @param currentPeriod
     * @param currentTripFlagType
     * @return the trips found, or null without service
     */
    public static ArrayList<TripItem> getRelevantTrips(
            SmartAppService smartAppService, StatisticPeriod currentPeriod,
            TripFlagType currentTripFlagType) {

        // Stays null when no service is given, because no branch below runs.
        ArrayList<TripItem> tripFiltered = null;
        long timeStampEndFilter;
        long timeStampStartFilter;
        Calendar calendar;
        Calendar date;
        long currentDateMidNight;
        long currentDate;
        // start of day time stamp
        if (smartAppService != null) {
            // Local wall-clock time as epoch seconds. The zone offset at this instant is added
            // before dividing, so 14:30 at UTC+2 becomes the seconds of 14:30 read in GMT, the
            // scale the graph reads its dates on.
            calendar = Calendar.getInstance(TimeZone.getDefault());
            currentDate = (calendar.getTimeInMillis() + calendar
                    .getTimeZone().getOffset(calendar.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;
            // Today's local midnight. HOUR_OF_DAY, HOUR and AM_PM are all set to midnight values,
            // so whichever hour field Calendar resolves still gives 00:00.
            date = Calendar.getInstance(TimeZone.getDefault());
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.HOUR, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            date.set(Calendar.AM_PM, Calendar.AM);
            // Uses the same offset as currentDate, taken at the current instant, so both values
            // lie on one wall-clock scale. At 14:30 they differ by 52200 seconds.
            currentDateMidNight = (date.getTimeInMillis() + calendar
                    .getTimeZone().getOffset(calendar.getTimeInMillis())) / Utils.MILLISECOND_CONVERSION;

            // Compute Start timestamp corresponding to the current time
            // period settled, the period ends at the current time
            switch (currentPeriod) {
                // Each bounded period ends at currentDate, so today's trips up to now are
                // included. The start is moved back from midnight, not from now, so every period
                // begins on a day boundary.
                case WEEK:
                    // six days before midnight, the current day completes the week
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.ONE_WEEK_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
                // The month, three-month, six-month and year cases differ only in the
                // StatisticsScreen length subtracted from midnight.
                case ONE_MONTH:
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.ONE_MONTH_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
                case THREE_MONTH:
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.THREE_MONTH_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
                case SIX_MONTH:
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.SIX_MONTH_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
                case ONE_YEAR:
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.ONE_YEAR_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
                case MORE_THAN_ONE_YEAR:
                    // No start bound here: only the end time is passed, to the other getTrips
                    // overload.
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            currentDate);
                    break;
                // Every constant has its own case, so this branch is not reached. A null period
                // throws a NullPointerException at the switch instead.
                default: // Default is ONE_WEEK
                    timeStampStartFilter = currentDateMidNight
                            - StatisticsScreen.ONE_WEEK_LESS_CURRENT_PERIOD;
                    timeStampEndFilter = currentDate;
                    tripFiltered = smartAppService.getTrips(currentTripFlagType,
                            timeStampStartFilter, timeStampEndFilter);
                    break;
            }
        }
        return tripFiltered;
    }
}

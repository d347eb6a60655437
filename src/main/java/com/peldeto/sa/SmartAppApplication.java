package com.peldeto.sa;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.peldeto.sa.gtm.GTMService;
import com.peldeto.sa.statistics.StatisticPeriod;
import com.peldeto.sa.trips.TripFlagType;
import com.peldeto.sa.utils.Utils;

/**
 * This {@link SmartAppApplication} is the main reference of application.
 * It is used to initialize permanent data shared by the whole Smart Application.
 */
public class SmartAppApplication extends Application {

	private StatisticPeriod statsPeriod;
	private TripFlagType statsFlag;
	/**
	 * Held only in memory, so it is lost when the process ends.
	 */
	private Bundle tripsBundle;
	
	
	/**
	 * Override the method need to build the application
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// GTM is set up before the database, and only when the flag is on.
		if (Utils.GOOGLE_TAG_MANAGER_ACTIVATION) {
			this.initModuleGTM();
		}

		DatabaseManager dbManager = DatabaseManager.getInstance(this);

		// Check CGU validation on Application boot
		dbManager.checkCguValidation();
		
		// Runs on every process start. startService on a service that is already running does not
		// create a second instance.
		Intent serviceIntent = new Intent(this, SmartAppService.class);
		startService(serviceIntent);
		
		// Defaults until a screen changes them: weekly statistics and all trip flags.
		this.statsPeriod = StatisticPeriod.WEEK;
		this.statsFlag = TripFlagType.TRIP_FLAG_ALL;
	}


	
	/**
	 * Get the whole {@link StatisticPeriod} of this {@link SmartAppApplication}
	 * 
	 * @return The {@link StatisticPeriod}
	 */
	public StatisticPeriod getStatsPeriod() {
	
		return this.statsPeriod;
	}

	/**
	 * @param period the period to set
	 */
	public void setStatsPeriod(final StatisticPeriod period) {
		this.statsPeriod = period;
	}


	public TripFlagType getStatsFlagType() {
		return this.statsFlag;
	}

	public void setStatsFlagType(final TripFlagType currentStatsFlag) {
		this.statsFlag = currentStatsFlag;
	}

	
	public Bundle getTripsBundle() {
		return this.tripsBundle;
	}

	public void setTripsBundle(final Bundle tripsBundle) {
		this.tripsBundle = tripsBundle;
	}

	
	/**
	 * Reads the flag stored under key "1" and falls back to TRIP_FLAG_ALL when there is no bundle
	 * or no key. The stored value must be a TripFlagType, or the cast throws.
	 */
	public TripFlagType getTripsFlagType() {
		TripFlagType tripsFlag = TripFlagType.TRIP_FLAG_ALL;
		
		if (this.tripsBundle != null && this.tripsBundle.containsKey("1")) {
			tripsFlag = (TripFlagType) this.tripsBundle.get("1");
		}
		return tripsFlag;
	}

	
	private void initModuleGTM() {

		// Init GTM module
		GTMService gtmService = GTMService.getInstance(SmartAppApplication.this);

		gtmService.initialize(
				this.getString(R.string.google_tag_manager_container_id),
				-1,
				this.getString(R.string.gtm_brand),
				Utils.getDeviceLanguage(),
				Utils.getDeviceCountryCode(),
				this.getString(R.string.gtm_siteTypeLevel1),
				this.getString(R.string.gtm_siteTypeLevel2),
				this.getString(R.string.gtm_siteOwner),
				this.getString(R.string.gtm_siteTarget),
				this.getString(R.string.gtm_siteFamily));
	}

}

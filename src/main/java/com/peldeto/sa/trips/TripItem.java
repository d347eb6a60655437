/*
 * Holds one trip's number, date, time, distance, volume, flag and merged state. TripsAdapter and
 * TripComparator read these fields through the getters, and mergeTripWithNextOne rewrites them in
 * place. The item can be written to an Android Parcel, rebuilt through CREATOR, or turned into a
 * JSONObject. Both forms carry only the number, date, time, distance and volume, and an item read
 * back from a parcel starts with TRIP_FLAG_ALL and not merged.
 */
package com.peldeto.sa.trips;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TripItem implements Parcelable
{
    private long mtripNumber;
    
    private long mDate;
    
    private long mtime;
    
    private double mdistance;
    
    /**
     * Holds the volume: getVolume and setVolume read and write it, and toJSONObject writes it
     * under the key "unit".
     */
    private double munit;
    
    private TripFlagType mtripFlagType;
    
    /**
     * Boxed Boolean that isMerged unboxes; both constructors set it, so it is not null once an
     * item is built.
     */
    private Boolean misMerged;
    
    /**
     * Sets every field through the setters, so the volume lands in munit and the distance in
     * mdistance.
     */
    public TripItem(long tripNumber, long date, long time, double distance, double volume,
            TripFlagType tripFlagType, boolean isMerged)
    {
        setTripNumber(tripNumber);
        setDate(date);
        setTime(time);
        setVolume(volume);
        setDistance(distance);
        setTripFlagType(tripFlagType);
        tripIsMerged(isMerged);
    }
    
    public final long getTripNumber()
    {
        return mtripNumber;
    }
    
    public final void setTripNumber(long tripNumber)
    {
        mtripNumber = tripNumber;
    }
    
    public final long getDate()
    {
        return mDate;
    }
    
    public final void setDate(long date)
    {
        mDate = date;
    }
    
    public final long getTime()
    {
        return mtime;
    }
    
    public final void setTime(long time)
    {
        mtime = time;
    }
    
    public final double getVolume()
    {
        return munit;
    }
    
    public final void setVolume(double volume)
    {
        munit = volume;
    }
    
    public final double getDistance()
    {
        return mdistance;
    }
    
    public final void setDistance(double distance)
    {
        mdistance = distance;
    }
    
    public final TripFlagType getTripFlagType()
    {
        return mtripFlagType;
    }
    
    public final void setTripFlagType(TripFlagType tripFlagType)
    {
        mtripFlagType = tripFlagType;
    }

    public final boolean isMerged()
    {
        return misMerged;
    }

    public final void tripIsMerged(boolean mergingStatus)
    {
        misMerged = mergingStatus;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Same order as read back in TripItem(Parcel)
        dest.writeLong(mtripNumber);
        dest.writeLong(mDate);
        dest.writeLong(mtime);
        dest.writeDouble(mdistance);
        dest.writeDouble(munit);
    }
    
    /**
     * Writes trip_number, time, date, unit (the volume) and distance. A JSONException is printed,
     * and the keys already added are still returned.
     */
    public JSONObject toJSONObject()
    {
        JSONObject ret = new JSONObject();
        try
        {
            ret.put("trip_number", mtripNumber);
            ret.put("time", mtime);
            ret.put("date", mDate);
            ret.put("unit", munit);
            ret.put("distance", mdistance);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Lets Android rebuild single TripItems and TripItem arrays from a parcel, going through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TripItem> CREATOR = new Parcelable.Creator<TripItem>()
    {
        
        @Override
        public TripItem createFromParcel(Parcel source)
        {
            return new TripItem(source);
        }
        
        @Override
        public TripItem[] newArray(int size)
        {
            return new TripItem[size];
        }
        
    };
    
    /**
     * Reads the fields in the exact order writeToParcel wrote them; changing one side without the
     * other shifts every later value.
     */
    public TripItem(Parcel in)
    {
        mtripNumber = in.readLong();
        mDate = in.readLong();
        mtime = in.readLong();
        mdistance = in.readDouble();
        munit = in.readDouble();
        mtripFlagType = TripFlagType.TRIP_FLAG_ALL;
        misMerged=false;
    }

    @Override
    public String toString()
    {
        return "TripItem [mtripNumber=" + mtripNumber + ", mDate=" + mDate + ", munit=" + munit
                + ", mtime=" + mtime + ", mdistance=" + mdistance + ", mtripFlagType="
                + mtripFlagType + ", misMerged=" + misMerged + "]";
    }

    
}

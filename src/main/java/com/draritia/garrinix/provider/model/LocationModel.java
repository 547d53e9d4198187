/*
 * Holds one recorded position fix whose fields map onto a provider row through @ColumnName, and
 * renders it as localized text. Instances sort by CreatedMillis, and VideoModel.backupHistory
 * relies on that order when it writes out a video's locations.
 */
package com.draritia.garrinix.provider.model;

import android.content.Context;

import com.draritia.garrinix.AutoApplication;
import com.draritia.garrinix.ColumnName;
import com.draritia.garrinix.ContentModel;
import com.draritia.garrinix.R;

import java.text.DateFormat;

public class LocationModel extends ContentModel implements Comparable<LocationModel>{

    @ColumnName("_id")
    public long Id;

    /**
     * 'C' is rendered as a collision in toString; any other value, including the default 'S', is
     * rendered as standard.
     */
    @ColumnName("type")
    public char Type = 'S';

    /**
     * Defaults to the construction time in epoch milliseconds and is the only sort key used by
     * compareTo.
     */
    @ColumnName("time")
    public long CreatedMillis = System.currentTimeMillis();

    @ColumnName("address")
    public String Address;

    /**
     * Stored in the video_id column; VideoModel.backupHistory selects a video's locations by that
     * column and VideoModel.delete removes them by video id.
     */
    @ColumnName("video_id")
    public long MapId;

    @ColumnName("speed")
    public double Speed;

    @ColumnName("distance")
    public float Distance;

    @ColumnName("bearing")
    public double Bearing;

    @ColumnName("latitude")
    public double Latitude;

    @ColumnName("longitude")
    public double Longitude;

    public float timeDifference;

    /**
     * Orders ascending by CreatedMillis; explicit comparisons avoid the overflow that casting a
     * long subtraction to int could give.
     */
    public int compareTo(LocationModel another) {
        return (CreatedMillis > another.CreatedMillis ? 1 : (CreatedMillis == another.CreatedMillis ? 0 : -1));
    }

    @Override
    public void prepare() { }

    /**
     * Builds a multi-line localized summary. The address line is left out when Address is null or
     * empty, and the last line has no trailing newline, so callers add their own separators.
     */
    public String toString(){
        Context context = AutoApplication.getContext();
        StringBuffer sb = new StringBuffer();

        sb.append(context.getString(R.string.time));
        sb.append(": ");
        sb.append(
                DateFormat.getDateTimeInstance().format(CreatedMillis));
        sb.append('\n');


        if(Address != null && !Address.equals("")){
            sb.append(context.getString(R.string.address));
            sb.append(": ");
            sb.append(Address);
            sb.append('\n');
        }

        sb.append(context.getString(R.string.type));
        sb.append(": ");
        sb.append(Type == 'C' ? context.getString(R.string.collision) : context.getString(R.string.standard));
        sb.append('\n');

        sb.append(context.getString(R.string.speed));
        sb.append(": ");
        sb.append(Speed);
        sb.append('\n');

        sb.append(context.getString(R.string.latitude));
        sb.append(": ");
        sb.append(Latitude);
        sb.append('\n');

        sb.append(context.getString(R.string.longitude));
        sb.append(": ");
        sb.append(Longitude);

        return sb.toString();
    }

    /**
     * Shorter form that carries only the time and distance entries.
     */
    public String toStringSimple(){
        Context context = AutoApplication.getContext();
        StringBuffer sb = new StringBuffer();

        sb.append(context.getString(R.string.time));
        sb.append(": ");
        sb.append(
                DateFormat.getDateTimeInstance().format(CreatedMillis));


        sb.append(context.getString(R.string.distance));
        sb.append(": ");
        sb.append(Distance);


        return sb.toString();
    }
}

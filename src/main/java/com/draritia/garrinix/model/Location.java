/*
 * Plain entity for one row of the LOCATION table, ordered by time, with two text forms: a
 * multi-line one that follows the speed-unit setting, and a single-line one.
 */
package com.draritia.garrinix.model;

import com.draritia.garrinix.PrefKeys;
import com.draritia.garrinix.PrefReader;
import com.draritia.garrinix.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entity mapped to table "LOCATION": one recorded GPS point of a video (videoId is the video's
 * startAt). Speed and distance are stored already converted to the unit of the speed setting.
 */
public class Location implements Comparable<Location> {

    /**
     * Null until the row is inserted; LocationDao then writes the new row id back here.
     */
    private Long id;
    private long videoId;
    /**
     * The no-argument constructor leaves the creation moment here; the full constructor replaces
     * it with the stored value.
     */
    private long time = System.currentTimeMillis();
    private double lat;
    private double lon;
    private float speed;
    private float bearing;
    private float distance;
    private String address;
    /**
     * Stored as text through VideoTypeConverter; null stays NULL in the column.
     */
    private Video.Type type;

    public Location() {
    }

    public Location(Long id, long videoId, long time, double lat, double lon, float speed, float bearing,
                    float distance, String address, Video.Type type) {
        this.id = id;
        this.videoId = videoId;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
        this.bearing = bearing;
        this.distance = distance;
        this.address = address;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Video.Type getType() {
        return type;
    }

    public void setType(Video.Type type) {
        this.type = type;
    }

    /** Oldest first. */
    @Override
    public int compareTo(Location other) {
        // Long.compare cannot overflow the way subtracting two times can; two points with the same
        // millisecond compare as equal.
        return Long.compare(time, other.time);
    }

    /** The unit of stored speeds, as the speed setting gives it. */
    public static String getSpeedUnit() {
        // The setting is read on each call. Only the exact string "2.237" gives "mph", and an
        // unset setting falls back to that same string; any other value gives "km/h".
        return "2.237".equals(PrefReader.getString(PrefKeys.speedUnitPref, "2.237")) ? "mph" : "km/h";
    }

    /** Time, speed, position and address, one per line (a subtitle cue, a line of the mail text). */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Uses the device's default locale and time zone, so the same time reads differently on
        // another phone.
        str.append(DateFormat.getDateTimeInstance().format(new Date(time)));
        // A negative speed is left out, but zero is shown. For example, speed 12.345 with the
        // setting unset appends "  12.3mph", and some default locales print "12,3" instead.
        if (speed >= 0) {
            str.append("  ").append(String.format(Locale.getDefault(), "%.1f", speed)).append(getSpeedUnit());
        }
        // Locale.US keeps the decimal point a '.', so the comma between latitude and longitude
        // always separates the two values, each to six decimals.
        str.append('\n').append(String.format(Locale.US, "%.6f, %.6f", lat, lon));
        // The address line is added only when StringUtils.isEmpty rejects it.
        if (!StringUtils.isEmpty(address)) {
            str.append('\n').append(address);
        }
        return str.toString();
    }

    /**
     * For example, lat 48.1, lon 11.5, speed 3 and bearing 90 give "48.100000, 11.500000, speed:
     * 3.0, bearing: 90.0".
     */
    public String toStringSimple() {
        return String.format(Locale.US, "%.6f, %.6f, speed: %.1f, bearing: %.1f", lat, lon, speed, bearing);
    }
}

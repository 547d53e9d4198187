/*
 * Stand-in for Google Maps' Polyline (play-services-maps, not served): a line kept in the memory of
 * the stand-in GoogleMap that made it; remove() takes it off that map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** The map side of a line. */
    public interface Host {
        void onPolylineRemoved(Polyline polyline);
    }

    private final Host host;
    private List<LatLng> points;
    private final boolean geodesic;
    private int color;
    private float width;
    private boolean removed;

    public Polyline(Host host, PolylineOptions options) {
        this.host = host;
        this.points = new ArrayList<>(options.getPoints());
        this.geodesic = options.isGeodesic();
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.onPolylineRemoved(this);
        }
    }
}

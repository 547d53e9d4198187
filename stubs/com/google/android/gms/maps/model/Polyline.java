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
    private final List<LatLng> points;
    private boolean removed;

    public Polyline(Host host, PolylineOptions options) {
        this.host = host;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.onPolylineRemoved(this);
        }
    }
}

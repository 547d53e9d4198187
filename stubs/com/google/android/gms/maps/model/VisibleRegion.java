/*
 * Stand-in for Google Maps' VisibleRegion (play-services-maps, not served): the part of the world
 * the stand-in map's view shows, as a box.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps, not served): what a new marker is
 * made from. Only the position is kept: the stand-in map draws no icon and no rotation.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

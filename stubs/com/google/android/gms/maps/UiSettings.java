/*
 * Stand-in for Google Maps' UiSettings (play-services-maps, not served): the map's control and
 * gesture switches. Nothing is drawn, so only the rotate-gesture switch, which the app reads back
 * as a property, is kept in memory.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}

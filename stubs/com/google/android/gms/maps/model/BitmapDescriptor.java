/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps, not served): the image a marker
 * is drawn with. The stand-in map draws nothing, so it keeps nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}

// Stand-in for Google Play services' fused location API (play-services-location): receives the
// fixes of a FusedLocationProviderClient request.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

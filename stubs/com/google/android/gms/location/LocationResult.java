// Stand-in for Google Play services' fused location API (play-services-location): the fix
// handed to a LocationCallback. The stand-in hands on one fix at a time.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    /** The newest fix: the one this result carries. */
    public Location getLastLocation() {
        return location;
    }
}

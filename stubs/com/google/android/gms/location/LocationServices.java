// Stand-in for Google Play services' fused location API (play-services-location, left out of the
// build on purpose): GPS is a device, so the client hands the requests on to Android's
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

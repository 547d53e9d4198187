/*
 * A Thread that turns one LatLng into one display string: run asks the platform Geocoder for at
 * most one address and joins its address lines with ", ". Callers must start() it and get the text
 * through AddressCallback; errors are only logged.
 */
package com.draritia.garrinix;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of a point with the platform Geocoder on its own thread; the
 * callback runs on that thread, and only when an address was found.
 */
public class AddressLookupTask extends Thread {
    public interface AddressCallback {
        void onReceive(String address);
    }

    private final Context context;
    private final LatLng latLng;
    private final AddressCallback callback;

    public AddressLookupTask(Context context, LatLng latLng, AddressCallback callback) {
        // Holding the application context means a running lookup keeps no reference to a screen
        // that was passed in.
        this.context = context.getApplicationContext();
        this.latLng = latLng;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            Address address = addresses.get(0);
            StringBuilder builder = new StringBuilder();
            // getMaxAddressLineIndex is inclusive and is -1 when there are no lines, so the loop
            // is skipped; lines "1 Main St" and "Springfield" give "1 Main St, Springfield".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(address.getAddressLine(i));
            }
            // An address with no lines leaves the builder empty, so nothing is reported.
            if (builder.length() > 0) {
                callback.onReceive(builder.toString());
            }
        } catch (Exception e) {
            // Covers the Geocoder's IO failures and invalid coordinates, so the thread ends
            // quietly.
            Logger2.error(e);
        }
    }
}

/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier, not on
 * the class path). The ads identifier comes from Google Play services, which this machine does
 * not have: asking for it fails as it does on a device without them, so no Info is ever made.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    /** The advertising id of the device; never made, as getAdvertisingIdInfo always fails. */
    public static final class Info {
        private Info() {
        }

        public String getId() {
            return null;
        }
    }
}

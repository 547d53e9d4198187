/*
 * Stand-in for Facebook Audience Network's AudienceNetworkAds (not served). The ad network is a
 * service that is not rebuilt here: initialising only records that the app asked for it.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}

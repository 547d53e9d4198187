/*
 * Stand-in for Facebook Audience Network's AudienceNetworkAds (not served). The ad network is a
 * service that is not rebuilt here: initialising does nothing.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}

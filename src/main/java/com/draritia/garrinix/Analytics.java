/*
 * Static wrappers around FirebaseAnalytics that use App's context, so App.init must run before
 * either call.
 */
package com.draritia.garrinix;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** App events, handed to the analytics SDK. */
public final class Analytics {
    private Analytics() {
    }

    public static void initialize(String apiKey) {
        // Collection is turned off when StringUtils.isEmpty accepts the key.
        FirebaseAnalytics.getInstance(App.getInstance().getContext()).setAnalyticsCollectionEnabled(!StringUtils.isEmpty(apiKey));
    }

    public static void logEvent(String name, Bundle params) {
        FirebaseAnalytics.getInstance(App.getInstance().getContext()).logEvent(name, params);
    }
}

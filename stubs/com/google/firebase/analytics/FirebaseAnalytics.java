/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): writes the
 * logged events to the log. Only the members the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }

    private static FirebaseAnalytics instance;

    /**
     * Kept in memory only, so it is true again after a restart, unlike the real setting, which
     * persists across app sessions.
     */
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) {
            return;
        }
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}

/*
 * Stand-in for Firebase Crashlytics (not served): the user id and the recorded exceptions go to
 * the log. Only the members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "user " + userId, throwable);
    }
}

/*
 * Stand-in for Firebase Installations (firebase-installations, not served). There is no Firebase
 * server: the auth token is made here, a new random one on each call (the app always asks with
 * forceRefresh), and handed back as an already completed Task.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forResult(new InstallationTokenResult(UUID.randomUUID().toString()));
    }
}

/*
 * Stand-in for Firebase Installations' InstallationTokenResult (not served): the auth token.
 */
package com.google.firebase.installations;

public final class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Sign-in response model holding the Gson-exposed session key.
 */
package com.draritia.garrinix.network.model;

import com.google.gson.annotations.Expose;

public class SignInResponse {
    @Expose
    public String sessionKey;
    
    public String getSessionKey() {
        return sessionKey;
    }
}

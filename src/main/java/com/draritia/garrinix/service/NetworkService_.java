/*
 * Unpacks a "postData" intent into its url string and HashMap extra and passes them to
 * NetworkService.postData. Null intents, other actions and intents without extras do nothing.
 */
package com.draritia.garrinix.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

@SuppressLint("Registered")
public final class NetworkService_
        extends NetworkService {

    @Override
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("postData".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // The serializable extra is cast to HashMap, so a value of another type throws
                // ClassCastException.
                super.postData(extras.getString("url"), ((HashMap) extras.getSerializable("postData")));
                return;
            }
        }
    }
}

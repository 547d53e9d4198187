/*
 * On each broadcast, refreshes the inherited connectivityManager from the context and lets
 * ConnectivityEventReceiverBase run. It then calls onConnectivityChanged for connectivity or Wi-Fi
 * network state changes.
 */
package com.draritia.garrinix.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.draritia.garrinix.ConnectivityEventReceiverBase;

import java.util.Arrays;
import java.util.List;

public final class UploadEventReceiver_ extends ConnectivityEventReceiverBase {

    /**
     * These are the actions that trigger onConnectivityChanged. A null or any other action matches
     * neither and is ignored.
     */
    public static final List<String> CONNECTIVITY_ACTIONS = Arrays.asList(ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION);

    private void initConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before super.onReceive so the base sees a manager obtained from the current context.
        initConnectivityManager(context);
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (CONNECTIVITY_ACTIONS.contains(action)) {
            onConnectivityChanged(context);
        }
    }
}

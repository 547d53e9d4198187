/*
 * Routes a dock, power-connected or power-disconnected broadcast to the matching handler inherited
 * from PowerEventReceiverBase. The base class's own onReceive runs first with the same context and
 * intent.
 */
package com.draritia.garrinix.receiver;

import android.content.Context;
import android.content.Intent;

import com.draritia.garrinix.PowerEventReceiverBase;

public final class ChargeEventReceiver_ extends PowerEventReceiverBase {

    @Override
    public void onReceive(Context context, Intent intent) {
        prepareReceiver(context);
        super.onReceive(context, intent);

        // Each branch returns after its handler, so one broadcast reaches at most one handler. A
        // null or unlisted action falls through and does nothing beyond the base call.
        String action = intent.getAction();
        if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            onDockEvent(context, intent);
            return;
        }
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            onPowerConnected(context, intent);
            return;
        }
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            onPowerDisconnected(context, intent);
            return;
        }
    }

    private void prepareReceiver(Context context) {
    }
}

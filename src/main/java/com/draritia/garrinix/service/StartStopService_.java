/*
 * Routes wrapped broadcasts into StartStopService. The builder sets one of five action names and
 * stores the original intent under the "intent" extra. onHandleIntent reads the action back and
 * passes the unwrapped intent to the handler of the same name. The action strings in the builder
 * and in the dispatcher must stay identical, or intents fall through and do nothing.
 */
package com.draritia.garrinix.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.androidannotations.api.builder.ServiceIntentBuilder;

@SuppressLint("Registered")
public final class StartStopService_
        extends StartStopService {

    @Override
    public void onHandleIntent(Intent intent) {
        // The base class runs first. After it, a null intent, an unknown action or missing extras
        // end the call without reaching any handler.
        super.onHandleIntent(intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("bluetoothConnected".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // The wrapped broadcast is read back from the same "intent" key the builder
                // writes.
                super.bluetoothConnected(((Intent) extras.getParcelable("intent")));
                return;
            }
        }
        if ("bluetoothDisconnected".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                super.bluetoothDisconnected(((Intent) extras.getParcelable("intent")));
                return;
            }
        }
        if ("carDockEvent".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                super.carDockEvent(((Intent) extras.getParcelable("intent")));
                return;
            }
        }
        if ("powerConnected".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                super.powerConnected(((Intent) extras.getParcelable("intent")));
                return;
            }
        }
        if ("powerDisconnected".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                super.powerDisconnected(((Intent) extras.getParcelable("intent")));
                return;
            }
        }
    }

    /**
     * Entry point for callers: chain one event method, then start the service through the library
     * builder.
     */
    public static StartStopService_.StartStopServiceIntentBuilder newBuilder(Context context) {
        return new StartStopService_.StartStopServiceIntentBuilder(context);
    }

    /**
     * Each event method sets the action and the "intent" extra on one underlying intent, so
     * calling a second method replaces the first event.
     */
    public static class StartStopServiceIntentBuilder
            extends ServiceIntentBuilder<StartStopService_.StartStopServiceIntentBuilder> {


        public StartStopServiceIntentBuilder(Context context) {
            super(context, StartStopService_.class);
        }

        /**
         * Pairs with the "bluetoothConnected" branch of onHandleIntent; the other four methods
         * pair with their branches the same way.
         */
        public StartStopService_.StartStopServiceIntentBuilder bluetoothConnected(Intent intent) {
            action("bluetoothConnected");
            super.extra("intent", intent);
            return this;
        }

        public StartStopService_.StartStopServiceIntentBuilder bluetoothDisconnected(Intent intent) {
            action("bluetoothDisconnected");
            super.extra("intent", intent);
            return this;
        }

        public StartStopService_.StartStopServiceIntentBuilder carDockEvent(Intent intent) {
            action("carDockEvent");
            super.extra("intent", intent);
            return this;
        }

        public StartStopService_.StartStopServiceIntentBuilder powerConnected(Intent intent) {
            action("powerConnected");
            super.extra("intent", intent);
            return this;
        }

        public StartStopService_.StartStopServiceIntentBuilder powerDisconnected(Intent intent) {
            action("powerDisconnected");
            super.extra("intent", intent);
            return this;
        }
    }

}

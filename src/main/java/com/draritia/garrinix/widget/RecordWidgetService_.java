/*
 * Subclass that fills the updater field from WidgetUpdaterFactory when the service is created, and
 * offers a builder for intents that start this class.
 */
package com.draritia.garrinix.widget;

import android.annotation.SuppressLint;
import android.content.Context;

import com.draritia.garrinix.WidgetUpdaterFactory;

import org.androidannotations.api.builder.ServiceIntentBuilder;

@SuppressLint("Registered")
public final class RecordWidgetService_ extends RecordWidgetService {

    @Override
    public void onCreate() {
        // Sets the updater before super.onCreate, so it is ready before any intent reaches
        // onHandleIntent.
        initUpdater();
        super.onCreate();
    }

    public static IntentBuilder builder(Context context) {
        return new IntentBuilder(context);
    }

    private void initUpdater() {
        updater = WidgetUpdaterFactory.getInstance(this);
    }

    public static class IntentBuilder extends ServiceIntentBuilder<IntentBuilder> {

        public IntentBuilder(Context context) {
            // Targets this subclass rather than RecordWidgetService, so the updater gets set.
            super(context, RecordWidgetService_.class);
        }
    }
}

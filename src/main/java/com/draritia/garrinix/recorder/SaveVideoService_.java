/*
 * Subclass of SaveVideoService that sets up its notification manager on creation and turns
 * 'saveVideo' intents into calls to saveVideo with a video id and a Video parcelable taken from
 * the extras. The nested builder creates exactly such an intent, so starting the service through
 * intentBuilder(context).setVideo(...) keeps the action and extra keys in step with
 * onHandleIntent.
 */
package com.draritia.garrinix.recorder;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draritia.garrinix.model.Video;

import org.androidannotations.api.builder.ServiceIntentBuilder;

@SuppressLint("Registered")
public final class SaveVideoService_ extends SaveVideoService {

    private void initNotificationManager() {
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    }

    @Override
    public void onCreate() {
        initNotificationManager();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The superclass handler runs for every intent first, including null ones and ones with
        // other actions.
        super.onHandleIntent(intent);
        if (intent == null) {
            return;
        }
        // Only the 'saveVideo' action with non-null extras reaches saveVideo; a missing videoId
        // reads as 0 and a missing Video as null, per Bundle defaults.
        if ("saveVideo".equals(intent.getAction())) {
            final Bundle extras_ = intent.getExtras();
            if (extras_ != null) {
                super.saveVideo(extras_.getLong("videoId"), ((Video) extras_.getParcelable("videoFromExtra")));
                return;
            }
        }
    }

    public static SaveVideoServiceIntentBuilder intentBuilder(Context context) {
        return new SaveVideoServiceIntentBuilder(context);
    }

    public static class SaveVideoServiceIntentBuilder extends ServiceIntentBuilder<SaveVideoServiceIntentBuilder> {

        public SaveVideoServiceIntentBuilder(Context context) {
            super(context, SaveVideoService_.class);
        }

        public SaveVideoServiceIntentBuilder setVideo(long videoId, Video video) {
            // Sets the action onHandleIntent checks and stores extras under the keys it reads, so
            // renaming a key on one side alone silently skips the save.
            action("saveVideo");
            return super.extra("videoId", videoId).extra("videoFromExtra", video);
        }

    }

}

package com.draritia.garrinix;

import android.content.Context;
import android.os.Build;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Reports to the recording-preferences server whether recording in a resolution worked on this
 * device model and build. apply prepares the report; send sends it.
 */
public class QualitySetter {
    private Call<RecordingPreference> call;

    public QualitySetter(Context context) {
    }

    /**
     * resolution is a label such as "1080p"; hardwareLevel is the camera's
     * INFO_SUPPORTED_HARDWARE_LEVEL, or null when unknown.
     */
    public QualitySetter apply(String resolution, boolean succeeded, Integer hardwareLevel) {
        call = CameraInfoProvider.createPreferencesApi().savePreferences(Build.MODEL,
                String.valueOf(Build.VERSION.SDK_INT), Build.ID, resolution, succeeded, hardwareLevel);
        return this;
    }

    /**
     * Sends the report prepared by apply; the server's answer goes to the handler.
     */
    public void send(Callback<RecordingPreference> handler) {
        call.enqueue(handler);
    }
}

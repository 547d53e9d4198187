/*
 * Contract between the recording screen and CamcorderRecorder: a controller takes preview and stop
 * commands, answers state queries, exposes its Video, view and recorder, and reports start, stop
 * and progress phases to a RecorderListener.
 */
package com.draritia.garrinix.recorder;

import android.view.View;

import com.draritia.garrinix.model.Video;

public interface RecorderController {
    void startPreview();

    void stop();

    void setListener(RecorderListener listener);

    Video getVideo();

    View getView();

    boolean isStandby();

    boolean isGuarding();

    boolean isPreviewing();

    boolean isRecordingActive();

    CamcorderRecorder getRecorder();

    interface RecorderListener {
        void onStart();

        void onStop();

        void onProgress(int phase);
    }
}

/*
 * Recorder states passed to StateListener; CamcorderRecorder reports STANDBY, RESTART or
 * EMERGENCY, and toString returns the display name.
 */
package com.draritia.garrinix.recorder;

public enum RecorderState {
    STANDBY("Standby"), GUARD("Guard"), EMERGENCY("Emergency"), RESTART("Restart");

    private String mName;

    RecorderState(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    public interface StateListener {
        void onStateChanged(RecorderState state);
    }
}

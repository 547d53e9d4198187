package com.draritia.garrinix;

/**
 * Posted on the EventBus by EventCounter with the current shock strength, for the camcorder's
 * sensor bar.
 */
public class ProgressEvent {
    private final int progress;

    public ProgressEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}

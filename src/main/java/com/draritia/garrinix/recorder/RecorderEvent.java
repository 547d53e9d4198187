/*
 * EventBus message for the registered recorder: CRASH marks the video as an accident, and
 * REQUEST_ARCHIVE keeps it.
 */
package com.draritia.garrinix.recorder;

public class RecorderEvent {

    public EventType type;

    public RecorderEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    public enum EventType {
        CRASH, REQUEST_ARCHIVE
    }
}

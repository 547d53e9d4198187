/*
 * Message holding one RequestType, REQUEST_STOP or TOGGLE_PREVIEW, for posting a stop or
 * preview-toggle request.
 */
package com.draritia.garrinix.recorder;

public class RequestEvent {

    public RequestType type;

    public RequestEvent(RequestType type) {
        this.type = type;
    }

    public RequestType getType() {
        return type;
    }

    public enum RequestType {
        REQUEST_STOP, TOGGLE_PREVIEW
    }
}

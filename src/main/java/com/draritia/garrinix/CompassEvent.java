package com.draritia.garrinix;

/**
 * Posted on the EventBus by RecordingStats with the device's heading in degrees from north, for
 * the camcorder's compass.
 */
public class CompassEvent {
    private final float azimuth;

    public CompassEvent(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getAzimuth() {
        return azimuth;
    }
}

package com.draritia.garrinix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.greenrobot.event.EventBus;

/**
 * The compass of a recording: between start and stop, the heading from the rotation-vector
 * sensor is posted as a CompassEvent, at most every 200 ms and only while someone subscribes to
 * it. Without that sensor nothing is posted.
 */
public class RecordingStats implements SensorEventListener {
    private static final long INTERVAL_MILLIS = 200;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private boolean started;
    private long lastSentTime;

    public RecordingStats(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public synchronized void start() {
        if (sensor == null || started) {
            return;
        }
        started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public synchronized void stop() {
        if (started) {
            sensorManager.unregisterListener(this, sensor);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        if (now - lastSentTime < INTERVAL_MILLIS || !EventBus.getDefault().hasSubscriberForEvent(CompassEvent.class)) {
            return;
        }
        lastSentTime = now;
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // getOrientation gives -180..180 degrees around the vertical axis; 0 is north.
        float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        EventBus.getDefault().post(new CompassEvent(azimuth));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

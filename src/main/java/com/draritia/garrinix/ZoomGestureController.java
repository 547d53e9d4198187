/*
 * Drives digital zoom for a camera preview from pinch gestures. attach must run first, because it
 * wires a ScaleGestureDetector to the preview's touches. Each scale callback then steps zoomLevel
 * by one, clamps it, and asks the preview to reissue its repeating request. getZoomRect turns the
 * level into a crop rectangle sized from the sensor's active array. The level is stored under
 * "ZOOM_V2" when a gesture ends and read back when the controller is constructed.
 */
package com.draritia.garrinix;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class ZoomGestureController implements View.OnTouchListener {
    public static final String TAG = ZoomGestureController.class.getSimpleName();
    public CameraPreview preview;
    public ScaleGestureDetector scaleDetector;
    public float zoomLevel = PrefKeys.getPreferences().getFloat("ZOOM_V2", 1f);

    public float getMaxZoom(CameraCharacteristics characteristics) {
        // Five times the camera's reported maximum digital zoom; getZoomRect scales the level from
        // 1 up to this value.
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 5;
    }

    public Rect getZoomRect(CameraCharacteristics characteristics) {
        Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float max = getMaxZoom(characteristics);
        // zoomLevel as read from "ZOOM_V2" may lie outside [1, max]; this copy is kept within.
        float realZoomLevel = clampZoom(max);

        int croppedWidth = (int) (activeRect.width() / max);
        int croppedHeight = (int) (activeRect.height() / max);
        int minSizeWidth = activeRect.width() - croppedWidth;
        int minSizeHeight = activeRect.height() - croppedHeight;
        // Integer division comes first. With a 4000 by 3000 array, a max of 20 and level 3, the
        // crops are 200 and 150, the margins 3800 and 2850, the steps 38 and 28, and the offsets
        // 114 and 84, rounded down to 112 and 84, giving Rect(112, 84, 3888, 2916).
        int xOffset = (int) (minSizeWidth / 100 * realZoomLevel);
        int yOffset = (int) (minSizeHeight / 100 * realZoomLevel);
        xOffset = xOffset - (xOffset & 3); // 4 의 배수
        yOffset = yOffset - (yOffset & 3); // 4 의 배수
        if (App.isDebug()) {
            Logger2.debug(TAG, String.format(Locale.getDefault(), "getRectFromZoomLevel() - zoomLevel: %f, max: %f", realZoomLevel, max));
        }
        return new Rect(xOffset, yOffset, activeRect.width() - xOffset, activeRect.height() - yOffset);
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public float clampZoom(float max) {
        return Math.max(1f, Math.min(zoomLevel, max));
    }

    public void attach(CameraPreview preview) {
        this.preview = preview;
        scaleDetector = new ScaleGestureDetector(preview.getContext(), new ScaleListener());
        this.preview.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the preview's own touch handling still
        // runs.
        return false;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Each scale callback moves the level by one step, whatever the size of the factor,
            // until it reaches 1 or the maximum.
            adjustZoomLevel(scaleFactor > 1 ? 1f : -1f);
            // Relies on attach having run, since preview supplies both the characteristics used
            // for clamping and this request.
            preview.updateRepeatingRequest();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Saved once per gesture rather than on every step.
            PrefKeys.edit2().putFloat("ZOOM_V2", readZoomLevel()).apply();
        }
    }

    private float readZoomLevel() {
        return zoomLevel;
    }

    private float adjustZoomLevel(float value) {
        // Kept within [1, max], so a pinch past either end does not move the stored level on.
        zoomLevel += value;
        return zoomLevel = clampZoom(getMaxZoom(preview.getCharacteristics()));
    }
}

package com.draritia.garrinix;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * The display rotation and, once enabled, the device orientation the sensors last reported.
 */
public class OrientationHelper extends OrientationEventListener {
    private final WindowManager windowManager;
    private volatile Integer orientation;

    private OrientationHelper(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static OrientationHelper create(Context context) {
        return new OrientationHelper(context);
    }

    /**
     * On a device that cannot sense its orientation, it is ORIENTATION_UNKNOWN from here on.
     */
    @Override
    public void enable() {
        if (!canDetectOrientation()) {
            orientation = ORIENTATION_UNKNOWN;
        }
        super.enable();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Surface.ROTATION_0 to ROTATION_270.
     */
    public int getRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Degrees clockwise from the natural orientation, ORIENTATION_UNKNOWN when the device lies
     * flat, or null until the sensors have reported.
     */
    public Integer getOrientation() {
        return orientation;
    }
}

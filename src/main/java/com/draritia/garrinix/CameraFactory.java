package com.draritia.garrinix;

import android.content.ContextWrapper;

import com.draritia.garrinix.recorder.RecorderController;

/**
 * Creates the camera previews (RecorderController) and remembers the newest one while it is on
 * screen, so the camcorder screen can tell whether it still owns the camera.
 */
public class CameraFactory {
    private static final CameraFactory instance = new CameraFactory();
    private CameraPreview currentPreview;

    public static CameraFactory getInstance() {
        return instance;
    }

    /**
     * context is the camcorder screen or the recording service; it must be a
     * RecorderState.StateListener.
     */
    public synchronized RecorderController create(ContextWrapper context) {
        CameraPreview preview = new CameraPreview(context, null);
        currentPreview = preview;
        return preview;
    }

    /**
     * The camcorder screen whose preview is the newest one still on screen; null when that preview
     * belongs to the service or has gone.
     */
    public synchronized BaseCamcorderActivity getCurrentActivity() {
        if (currentPreview != null && currentPreview.context instanceof BaseCamcorderActivity) {
            return (BaseCamcorderActivity) currentPreview.context;
        }
        return null;
    }

    /**
     * Called when a preview leaves the screen.
     */
    public synchronized void unregisterPreview(CameraPreview preview) {
        if (currentPreview == preview) {
            currentPreview = null;
        }
    }
}

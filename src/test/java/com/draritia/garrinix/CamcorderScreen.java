package com.draritia.garrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Rational;
import android.view.TextureView;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The phone's camera and media store, and the way to the camcorder screen: the record tile of the
 * home screen.
 */
final class CamcorderScreen {
    private static ActivityController<CamcorderActivity_> controller;

    private CamcorderScreen() {
    }

    /**
     * A back camera with what the camera menu reads of it, the video profiles it records, the media
     * store, and Google Play services for the route map.
     */
    private static void prepareCamera() {
        Application app = (Application) App.getInstance().getContext();
        Start.installPlayServices();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(back);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{1, 2, 3, 5});
        camera.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{2, 5});
        camera.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        int[][] profiles = {{CamcorderProfile.QUALITY_HIGH, 1920, 1080}, {CamcorderProfile.QUALITY_1080P, 1920, 1080},
                {CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_480P, 720, 480},
                {CamcorderProfile.QUALITY_LOW, 320, 240}};
        for (int[] p : profiles) {
            ShadowCamcorderProfile.addProfile(0, p[0], ShadowCamcorderProfile.createProfile(0, p[0], 2, 2,
                    p[2] * 1000, 30, p[1], p[2], 3, 96000, 48000, 2));
        }
        MediaStoreProvider.start();
    }

    /**
     * A returning user who has seen the camcorder's guide, with these earlier videos, on the home
     * screen that the start opens.
     */
    static HomeActivity home(Video... earlier) throws Exception {
        PrefReader.getPreferences().edit().putBoolean("vjtmxmzoazhej", true).commit();
        HomeActivity home = HomeScreen.open(earlier);
        prepareCamera();
        return home;
    }

    /** Taps the record tile of the home screen; returns the camcorder screen once its camera is open and its menu filled. */
    static CamcorderActivity_ open(Activity home) throws Exception {
        home.findViewById(R.id.vGroupStart).performClick();
        return open(shadowOf(home.getApplication()).getNextStartedActivity());
    }

    /** Opens the camcorder screen that the intent names; returns it once its camera is open and its menu filled. */
    static CamcorderActivity_ open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(CamcorderActivity_.class, intent).setup();
        CamcorderActivity_ screen = controller.get();
        Start.waitFor(() -> screen.recorder != null);
        // a TextureView gets no surface under Robolectric: the test gives it one, as the display does
        TextureView preview = (TextureView) screen.recorder.getView();
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1280, 720);
        Start.waitFor(() -> screen.isCameraReady() && !screen.menuManager.visibleItems.isEmpty());
        return screen;
    }

    /** Leaves the camcorder screen with the home button: it stops, and is destroyed if it finished itself. */
    static void pressHome() {
        controller.pause().stop();
        if (controller.get().isFinishing()) {
            controller.destroy();
            controller = null;
        }
    }

    /** Leaves the camcorder screen and the home screen (they leave the event bus and let the camera go). */
    static void close() {
        if (controller != null) {
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            controller = null;
        }
        HomeScreen.close();
    }
}

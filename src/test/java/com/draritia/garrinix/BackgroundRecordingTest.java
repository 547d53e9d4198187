package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** J8, J9: recording in the background service, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = RecordingMediaRecorder.class)
public class BackgroundRecordingTest {
    private ServiceController<RecordService> service;

    @After
    public void leave() {
        if (service != null) {
            service.destroy();
        }
        CamcorderScreen.close();
    }

    /** The system runs the services the app started; RecordService's commands go to the one that runs. */
    private void runStartedServices() throws Exception {
        Application app = (Application) App.getInstance().getContext();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type != RecordService.class) {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } else if (service == null) {
                service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
            } else {
                service.withIntent(intent).startCommand(0, 2);
            }
        }
    }

    @Test
    public void leavingTheCamcorderHandsRecordingToTheService() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HomeActivity home = CamcorderScreen.home();
        App.getInstance().setDebugMode(true);
        PrefReader.getPreferences().edit().putBoolean(PrefKeys.backgroundRecordPref, true).commit();
        CamcorderActivity_ screen = CamcorderScreen.open(home);
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording2);
        Thread.sleep(2100);
        RecordService.lastCommandTime = 0;
        CamcorderScreen.pressHome();
        assertTrue(screen.isFinishing());
        runStartedServices();
        RecordService recording = service.get();
        Start.waitFor(() -> recording.previewController != null);
        TextureView preview = (TextureView) recording.previewController.getView();
        Start.waitFor(() -> preview.getSurfaceTextureListener() != null);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 512, 288);
        Start.waitFor(CamcorderRecorder::isRecording2);
        Notification notification = shadowOf(recording).getLastForegroundNotification();
        assertEquals(R.layout.notification_record, notification.contentView.getLayoutId());
    }
}

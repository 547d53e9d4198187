package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/** J8: recording in the background service, handed over by the camcorder screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = RecordingMediaRecorder.class)
public class BackgroundRecordingTest {
    @After
    public void leave() {
        BackgroundService.close();
        CamcorderScreen.close();
    }

    /** Records on the camcorder screen with background recording on, and leaves it with the home button. */
    private static RecordService recordInBackground() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        PrefReader.getPreferences().edit().putBoolean(PrefKeys.backgroundRecordPref, true).commit();
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording);
        Thread.sleep(2100);
        CamcorderScreen.pressHome();
        assertTrue(screen.isFinishing());
        RecordService service = BackgroundService.runStartedServices();
        BackgroundService.drawPreview(service);
        return service;
    }

    @Test
    public void leavingTheCamcorderHandsRecordingToTheServiceUntilItsStopButton() throws Exception {
        // START_RECORD: the service records in the foreground, with its buttons and its preview window
        RecordService service = recordInBackground();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_record, notification.contentView.getLayoutId());
        assertNotNull(service.getWindow(1));
        Thread.sleep(2100);

        // past the segment's length the alarm restarts recording in a new file
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> RecorderController.ACTION_RESTART.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().get();
        restart.operation.send();
        BackgroundService.runStartedServices();
        BackgroundService.waitForRecording(true);
        Thread.sleep(2100);
        // the collision button keeps this segment as an accident
        BackgroundService.tap(notification.contentView, R.id.buttonCollision);
        Start.waitFor(() -> service.state == RecorderState.EMERGENCY);

        // STOP_RECORD from the notification's stop button
        BackgroundService.tap(notification.contentView, R.id.buttonStop);
        BackgroundService.runStartedServices();
        BackgroundService.waitForRecording(false);
        Start.waitFor(() -> shadowOf(service).isForegroundStopped());
        assertNull(service.getWindow(1));
        // a second stop request, late, reaches the service in standby: it goes to the foreground again
        service.startForegroundService(new Intent("com.draritia.garrinix.action.STOP_RECORD", null, service, RecordService.class));
        BackgroundService.runStartedServices();
        assertFalse(shadowOf(service).isForegroundStopped());
        // the screen's segment and the service's two
        Start.waitFor(() -> App.getInstance().getDaoSession().getVideoDao().count() == 3);
        List<Video> videos = App.getInstance().getDaoSession().getVideoDao().loadAll();
        for (Video video : videos) {
            assertTrue(new File(video.filePath).length() > 0);
        }
        videos.sort(Comparator.comparingLong(video -> video.startAt));
        assertEquals(Video.Type.NORMAL, videos.get(1).type);
        assertEquals(Video.Type.ACCIDENT, videos.get(2).type);
        assertTrue(videos.get(2).isKept);
        assertFalse(CamcorderRecorder.isRecording());
    }

    @Test
    public void thePreviewButtonAndTheAppsStartReachTheServiceThroughTheBus() throws Exception {
        RecordService service = recordInBackground();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // the preview button takes the floating window away, and recording goes on without it
        Object windowed = service.previewController;
        BackgroundService.tap(notification.contentView, R.id.buttonPreview);
        BackgroundService.runStartedServices();
        Start.waitFor(() -> service.previewController != null && service.previewController != windowed);
        BackgroundService.drawPreview(service);
        assertFalse(PrefReader.getBoolean(PrefKeys.showPreviewPref, true));
        assertNull(service.getWindow(1));
        assertTrue(service.previewController.getView().isAttachedToWindow());

        // opening the app stops background recording
        Start.launch();
        BackgroundService.waitForRecording(false);
        Start.waitFor(() -> shadowOf(service).isForegroundStopped());
    }
}

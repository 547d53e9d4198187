/*
 * Drives the camcorder screen in landscape with RecordingMediaRecorder in place of MediaRecorder,
 * so stopped recordings leave files whose size grows with the time recorded. drive feeds GPS fixes
 * a second apart while both the looper clock and the wall clock advance. stopAndSave stops
 * recording with the button, runs the started services and waits for the expected number of new
 * videos. The tests cover a recording split into two segments, a jolt during guarding that marks
 * an accident, and the deletion of the oldest unkept video past the storage limit. leave closes
 * the camcorder screen after each test.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoUriManager;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** J7: recording on the camcorder screen, and the videos it saves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = RecordingMediaRecorder.class)
public class RecordingTest {
    private static final long MINUTE = 60 * 1000L;
    /**
     * One megabyte in bytes.
     */
    private static final long MB = 1024 * 1024L;
    /**
     * Kept across drive calls in a test, so the route keeps moving east and no two fixes share a
     * point.
     */
    private double east;

    @After
    public void leave() {
        CamcorderScreen.close();
    }

    /** Records on: each second of the phone's clock a GPS fix further east at 15 m/s (a segment is kept after 2 s). */
    private void drive(int seconds) throws InterruptedException {
        // The location manager of the app's own context, where the recorder listens for fixes.
        LocationManager gps = (LocationManager) App.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < seconds; i++) {
            // Advancing the main looper one second lets the screen's timers fire as they would in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.5665);
            // Each fix is 0.001 further east than the last, so the first fix of a test is at
            // 126.9790.
            fix.setLongitude(126.9780 + (east += 0.001));
            fix.setSpeed(15f);
            fix.setBearing(90f);
            fix.setTime(System.currentTimeMillis());
            // The elapsed-realtime stamp comes from the shadowed clock that idleFor advanced.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            // The real sleep also moves System.currentTimeMillis a second, which the fix times and
            // RecordingMediaRecorder's frame count use.
            Thread.sleep(1100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops recording with the record button; the system runs the save service; returns the videos recorded since. */
    private static List<Video> stopAndSave(CamcorderActivity_ screen, long since, int count) throws Exception {
        // Pressing record while recording stops it.
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(() -> screen.state == RecorderState.STANDBY);
        // Runs the services that stopping started, which save the segments.
        BackgroundService.runStartedServices();
        List<Video> saved = new ArrayList<>();
        Start.waitFor(() -> {
            // The list is refilled on each poll, so videos that appear between polls are counted
            // once.
            saved.clear();
            for (Video video : new ArrayList<>(VideosManager.INSTANCE.getVideoMap().values())) {
                if (video.startAt >= since) {
                    saved.add(video);
                }
            }
            // Exactly count is required, so an extra video keeps the wait going until it fails.
            return saved.size() == count;
        });
        // Sorting by start time puts the first segment at index 0.
        Collections.sort(saved, Comparator.comparingLong(video -> video.startAt));
        return saved;
    }

    @Test
    public void twoSegmentsAreSavedWithTheirRoutes() throws Exception {
        HomeActivity home = CamcorderScreen.home();
        // A 4000 ms segment length, stored as a string.
        PrefReader.getPreferences().edit().putString(PrefKeys.recordIntervalPref, "4000").commit();
        CamcorderActivity_ screen = CamcorderScreen.open(home);
        // Taken before recording starts, so every new video has startAt at or after it.
        long since = System.currentTimeMillis();
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording);
        drive(2);
        // 15 m/s in the km/h chosen at setup
        assertEquals("54", ((TextView) screen.findViewById(ControllerIds.speedText)).getText().toString());
        // past the 4 s segment, the segment timer restarts recording in a new file
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two seconds of driving and three of idling make five seconds, past the four-second
        // segment.
        Start.waitFor(CamcorderRecorder::isRecording);
        // After the restart the recorder is in GUARD.
        assertEquals(RecorderState.GUARD, screen.state);
        drive(2);
        List<Video> videos = stopAndSave(screen, since, 2);

        // Exactly two rows, so no other video was stored.
        assertEquals(2, App.getInstance().getDaoSession().getVideoDao().count());
        for (Video video : videos) {
            // Each segment holds only the two fixes driven during it.
            assertEquals(2, VideosManager.INSTANCE.getLocationsQueryBuilder(video.startAt).count());
            assertTrue(new File(video.filePath).length() > 0);
            // The stored size must equal the bytes RecordingMediaRecorder wrote on stop.
            assertEquals(new File(video.filePath).length(), video.fileSize);
            assertTrue(new File(VideoUriManager.INSTANCE.getFilePathFromUri(video.subtitlesUri)).length() > 0);
        }
        // the route on the screen's map, the save notification
        assertEquals(4, screen.routePoints.size());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Start.waitFor(() -> shadowOf(notifications).getNotification(39188) != null);
        // the home screen under the camcorder lists them
        Start.waitFor(() -> HomeScreen.shown(home).containsAll(List.of(videos.get(0).startAt, videos.get(1).startAt)));
    }

    @Test
    public void aShockWhileGuardingKeepsTheVideoAsAnAccident() throws Exception {
        HomeActivity home = CamcorderScreen.home();
        // The sensor is added before the screen opens, so the screen finds it when it registers
        // for motion.
        SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
        CamcorderActivity_ screen = CamcorderScreen.open(home);
        long since = System.currentTimeMillis();
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording);
        // the phone is jolted back and forth: five strong readings arm the alarm, the sixth raises it
        for (int i = 0; i < 7; i++) {
            // Even i gives 1f and odd i gives 30f on x, so the seven readings run 1, 30, 1, 30, 1,
            // 30, 1, six jumps of 29 between neighbours.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(motion).setValues(new float[]{i % 2 == 0 ? 1f : 30f, 0f, 0f}).build());
        }
        Start.waitFor(() -> screen.state == RecorderState.EMERGENCY);
        // Recording past two seconds before stopping, so the video is kept.
        Thread.sleep(2100);
        Video video = stopAndSave(screen, since, 1).get(0);

        assertEquals(Video.Type.ACCIDENT, video.type);
        assertTrue(video.isKept);
    }

    @Test
    public void pastTheStorageLimitTheOldestNormalVideoIsDeleted() throws Exception {
        long now = System.currentTimeMillis();
        // Three videos of 100 MB each, 300 MB in all, at -300, -200 and -100 minutes; the oldest
        // one, archived, is marked kept below.
        Video archived = HomeScreen.video(now - 300 * MINUTE, 1);
        Video oldest = HomeScreen.video(now - 200 * MINUTE, 2);
        Video older = HomeScreen.video(now - 100 * MINUTE, 3);
        for (Video video : new Video[]{archived, oldest, older}) {
            video.fileSize = 100 * MB;
        }
        archived.isKept = true;
        HomeActivity home = CamcorderScreen.home(archived, oldest, older);
        // With the limit set to 250, the save deletes oldest, the earliest video that is not kept,
        // and leaves the older but kept archived in place.
        PrefReader.getPreferences().edit().putString(PrefKeys.videoStorageLimitPref, "250").commit();
        CamcorderActivity_ screen = CamcorderScreen.open(home);
        long since = System.currentTimeMillis();
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording);
        // More than two seconds of recording, so the new video is saved.
        Thread.sleep(2100);
        stopAndSave(screen, since, 1);

        Start.waitFor(() -> !new File(oldest.filePath).exists());
        assertFalse(VideosManager.INSTANCE.getVideoMap().containsKey(oldest.startAt));
        assertTrue(new File(archived.filePath).exists() && new File(older.filePath).exists());
        // Three remain: archived, older and the new video.
        assertEquals(3, VideosManager.INSTANCE.getVideoMap().size());
        assertEquals(3, App.getInstance().getDaoSession().getVideoDao().count());
    }
}

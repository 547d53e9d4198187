/*
 * Uploads a stored video from its home-screen menu and follows the upload worker through
 * Start.server: the file, title and privacy reach the server, the video gets its watch URL, and
 * notifications report the outcome. home() builds the screen together with the account, network
 * and counters each test needs, and uploadFromTheMenu confirms the upload dialog. Because
 * Start.server outlives single tests, its videos and requests are read only past the counts taken
 * in home(). Other tests cover an already uploaded video, a free user, a removed account, a failed
 * first attempt and cancellation.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.stub.StubServer;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity;
import com.google.common.util.concurrent.Futures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** J15: a stored video uploaded to YouTube from its menu on the home screen, by the upload worker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadTest {
    private static final String EMAIL = "driver@gmail.example";
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps sums such as 8 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private NotificationManager notifications;
    private Video video;
    /**
     * Set by uploadFromTheMenu from the dialog, so the test can compare it with the title the
     * server received.
     */
    private String shownTitle;
    /** The stand-in server lives as long as the test run: what earlier tests sent is skipped. */
    private int videosBefore;
    private int requestsBefore;

    /** A recorded video with its route, on the home screen of a user with a Google account, on Wi-Fi. */
    private HomeActivity home() throws Exception {
        // The video was recorded a day ago and has one location point; its start latitude must
        // come back in the server report.
        video = HomeScreen.video(System.currentTimeMillis() - DAY, 1);
        video.locationCount = 1;
        video.latStart = 37.5;
        video.lonStart = 127.0;
        HomeActivity home = HomeScreen.open(video);
        app = (Application) App.getInstance().getContext();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        // WorkManager is process-wide: an earlier test in this JVM may have started it, and its
        // workers then run with that test's context, whose accounts are another device's
        Context workers = ((WorkManagerImpl) WorkManager.getInstance(app)).getApplicationContext();
        shadowOf(AccountManager.get(workers)).addAccount(new Account(EMAIL, "com.google"));
        PrefKeys.PermissionChecker.setGoogleAccount(EMAIL);
        // The active network is a connected Wi-Fi one, matching the doc comment's setting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The counts are taken last, after all set-up, so youtubeVideos and requested see only
        // this test's traffic.
        videosBefore = Start.server.getYoutubeVideos().size();
        requestsBefore = Start.server.getRequests().size();
        return home;
    }

    /** The video's menu, Upload, and Upload in the dialog that shows the title. */
    private void uploadFromTheMenu(HomeActivity home) throws Exception {
        VideoItemView item = HomeScreen.itemOf(home, video);
        item.findViewById(R.id.vIcMore).performClick();
        item.getPopup().getMenu().performIdentifierAction(R.id.menuUpload, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read before confirming, while the dialog is still showing.
        shownTitle = ((TextView) dialog.findViewById(R.id.textUploadTitle)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<StubServer.YoutubeVideo> youtubeVideos() {
        List<StubServer.YoutubeVideo> all = Start.server.getYoutubeVideos();
        // A view of the server's list from this test's first index: with 3 earlier videos and 1
        // new one, it holds only index 3.
        return all.subList(videosBefore, all.size());
    }

    private boolean requested(String prefix) {
        List<String> all = Start.server.getRequests();
        // Matches request lines by prefix, such as method and path, counting only requests made
        // after home().
        return all.subList(requestsBefore, all.size()).stream().anyMatch(r -> r.startsWith(prefix));
    }

    private String uploadedUrl() {
        // Reads the process-wide video map by start time; the tests expect null until the worker
        // stores the URL.
        return VideosManager.INSTANCE.getVideoMap().get(video.startAt).getYoutubeUrl();
    }

    @Test
    public void aTrialUsersVideoIsUploadedAndMarkedUploaded() throws Exception {
        HomeActivity home = home();
        uploadFromTheMenu(home);

        Start.waitFor(() -> uploadedUrl() != null);
        assertEquals(1, youtubeVideos().size());
        StubServer.YoutubeVideo uploaded = youtubeVideos().get(0);
        // The server must have received the stored file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(video.filePath).toPath()), uploaded.content);
        assertEquals(shownTitle, uploaded.getTitle());
        assertEquals("public", uploaded.getPrivacyStatus());
        assertEquals("https://www.youtube.com/watch?v=" + uploaded.id, uploadedUrl());
        // After success, notification 145 is present and 144 is gone; the cancel test shows that
        // 144 carries the cancel action while the upload runs.
        assertNotNull(shadowOf(notifications).getNotification(145));
        assertNull(shadowOf(notifications).getNotification(144));
        // a public upload is reported to the video server under the account
        Start.waitFor(() -> Start.server.getWebVideos().stream().anyMatch(v -> v.url.equals(uploadedUrl())));
        StubServer.WebVideo report = Start.server.getWebVideos().stream().filter(v -> v.url.equals(uploadedUrl())).findFirst().get();
        assertEquals(EMAIL, report.userId);
        assertEquals(video.startAt, report.startAt);
        // A delta of 0 asks for the exact start latitude.
        assertEquals(37.5, report.latStart, 0);
    }

    @Test
    public void anUploadedVideoUploadedAgainEndsTheWork() throws Exception {
        HomeActivity home = home();
        uploadFromTheMenu(home);
        Start.waitFor(() -> uploadedUrl() != null);
        // The work count is taken before the second request; waiting for a newer work with every
        // work finished, while still only one video exists, shows that the repeat ended without
        // sending again.
        int works = uploadWorks().size();
        uploadFromTheMenu(home);
        Start.waitFor(() -> uploadWorks().size() > works && uploadWorks().stream().allMatch(w -> w.getState().isFinished()));
        assertEquals(1, youtubeVideos().size());
    }

    private List<WorkInfo> uploadWorks() {
        return Futures.getUnchecked(WorkManager.getInstance(app).getWorkInfosByTag("UploadWorker"));
    }

    @Test
    public void aFreeUsersUploadIsRefusedWithTheProNotification() throws Exception {
        HomeActivity home = home();
        // the trial of the first run ran out
        PrefKeys.edit2().putLong("vjtmxmalffltm", System.currentTimeMillis() - 8 * DAY).commit();
        uploadFromTheMenu(home);

        // The refusal is posted as a notification under id Integer.MAX_VALUE, with the pro title.
        Start.waitFor(() -> shadowOf(notifications).getNotification(Integer.MAX_VALUE) != null);
        Notification pro = shadowOf(notifications).getNotification(Integer.MAX_VALUE);
        assertEquals(app.getString(R.string.dialog_pro_title), shadowOf(pro).getContentTitle().toString());
        // No upload request reached the server.
        assertFalse(requested("POST /upload/"));
        assertNull(uploadedUrl());
    }

    @Test
    public void anUploadWhoseAccountIsGoneAsksForTheAccountAgain() throws Exception {
        HomeActivity home = home();
        // The stored account is not among the device's accounts, so the worker drops it and posts
        // 145 with a link to the settings.
        PrefKeys.PermissionChecker.setGoogleAccount("removed@gmail.example");
        uploadFromTheMenu(home);

        Start.waitFor(() -> shadowOf(notifications).getNotification(145) != null);
        assertNull(PrefKeys.PermissionChecker.getGoogleAccount());
        Notification failed = shadowOf(notifications).getNotification(145);
        assertEquals(app.getString(R.string.select_google_account), shadowOf(failed).getContentText().toString());
        Intent settings = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(AutoPreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        assertFalse(requested("POST /upload/"));
    }

    @Test
    public void aFailedUploadIsRetriedLater() throws Exception {
        HomeActivity home = home();
        // the last retry waited a second, so the next one waits two (the delay doubles): this keeps
        // the test short, as WorkManager counts the delay on the real clock
        PrefKeys.edit2().putLong("KEY_RETRY_UPLOAD", 1).commit();
        // The first upload fails and the retry succeeds, so exactly one video ends on the server.
        Start.server.dropUploads(1);
        uploadFromTheMenu(home);

        // The stored delay doubling from 1 to 2 shows the first attempt failed and a retry was
        // scheduled.
        Start.waitFor(() -> PrefReader.getLong("KEY_RETRY_UPLOAD", 0) == 2);
        assertNull(uploadedUrl());
        assertNull(shadowOf(notifications).getNotification(145));
        // 2.5 s of real time covers the 2-second delay, then 3 s of looper time runs whatever
        // became due.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.waitFor(() -> uploadedUrl() != null);
        assertEquals(1, youtubeVideos().size());
        // A successful upload removes the retry key, so the next failure starts its delay afresh.
        assertFalse(PrefKeys.getPreferences().contains("KEY_RETRY_UPLOAD"));
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        HomeActivity home = home();
        // Uploads are held so the progress notification can be caught; the finally block releases
        // them even if an assert fails, so later tests' uploads are not left waiting.
        Start.server.holdUploads();
        try {
            uploadFromTheMenu(home);
            Start.waitFor(() -> requested("POST /upload/youtube/v3/videos"));
            Notification progress = shadowOf(notifications).getNotification(144);
            assertEquals(app.getString(R.string.cancel), progress.actions[0].title.toString());
            // Sending the first action's PendingIntent is the user's tap on Cancel.
            progress.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Start.server.releaseUploads();
        }

        // The upload lock being released marks that the worker has stopped.
        Start.waitFor(() -> !UploadLock.INSTANCE.getLock().isLocked());
        assertNull(shadowOf(notifications).getNotification(144));
        assertTrue(youtubeVideos().isEmpty());
        // No PUT reached the server, so no content was sent after the cancel.
        assertFalse(requested("PUT /upload/"));
        assertNull(uploadedUrl());
    }
}

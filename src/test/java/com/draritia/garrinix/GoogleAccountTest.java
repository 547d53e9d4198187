package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;


import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.ui.setup.SetupActivity;
import com.draritia.youtube.GoogleAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** J14: the Google account, chosen from the login panel or the settings, and the import of the account's videos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GoogleAccountTest {
    private static final String EMAIL = "driver@gmail.example";

    /**
     * The next start of the given screen. Screens of earlier tests may still listen for an account
     * (the listeners are weakly held) and start screens of their own: those are passed over.
     */
    private static Intent started(Application app, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        Start.waitFor(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The account screen that the app opened, after it asked for an account. */
    private static GoogleAccountActivity accountScreen(Application app) throws InterruptedException {
        return Robolectric.buildActivity(GoogleAccountActivity.class, started(app, GoogleAccountActivity.class)).setup().get();
    }

    /** The user picks the account in the chooser that the account screen started. */
    private static void choose(GoogleAccountActivity screen, String email) {
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    @Test
    public void signInFromTheLoginPanelImportsTheAccountsYoutubeVideos() throws Exception {
        // an account of its own: the stand-in server lives as long as the test run
        String email = "importer@gmail.example";
        Application app = Start.prepareDevice();
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        long start = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
        for (int i = 0; i < 3; i++) {
            Start.server.addWebVideo(email, "https://www.youtube.com/watch?v=video" + i, 37.5, 127.0 + i, 37.6, 127.1 + i,
                    start + i * 600_000L, start + i * 600_000L + 300_000L, "N");
        }
        Activity splash = Start.launch();
        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.googleButton).performClick();
        choose(accountScreen(app), email);

        // the list is process-wide: the import reloads it from this device's database
        Start.waitFor(() -> VideosManager.INSTANCE.getVideoMap().keySet().equals(
                new HashSet<>(Arrays.asList(start, start + 600_000L, start + 1_200_000L))));
        assertEquals(email, PrefKeys.PermissionChecker.getGoogleAccount());
        for (int i = 0; i < 3; i++) {
            Video video = VideosManager.INSTANCE.getVideoMap().get(start + i * 600_000L);
            assertTrue(video.isYoutubeOnlyType());
            // nothing of it is kept on the phone: no media-store entry, no file
            assertNull(video.getUri());
            assertEquals("https://www.youtube.com/watch?v=video" + i, video.getYoutubeUrl());
        }
        assertEquals(3, App.getInstance().getDaoSession().getVideoDao().count());
        assertEquals("Found 3 videos. Saving...", ((TextView) splash.findViewById(R.id.progressText)).getText().toString());
        // the start goes on to the first-run setup
        started(app, SetupActivity.class);
    }

    @Test
    public void aFailedSignInAsksForTheAccountAgain() throws Exception {
        Application app = Start.prepareDevice();
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity splash = Start.launch();
        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.googleButton).performClick();
        GoogleAccountActivity screen = accountScreen(app);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // the login panel is offered again, and a notification offers the other way to sign in
        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        assertTrue(screen.isFinishing());
        assertNull(PrefKeys.PermissionChecker.getGoogleAccount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification retry = shadowOf(notifications).getNotification(96);
        assertEquals(app.getString(R.string.sign_in_failed), shadowOf(retry).getContentTitle().toString());
        Intent again = shadowOf(retry.contentIntent).getSavedIntent();
        GoogleAccountActivity retryScreen = Robolectric.buildActivity(GoogleAccountActivity.class, again).setup().get();
        assertNull(shadowOf(notifications).getNotification(96));
        // the other way is the account picker of Android's accounts
        choose(retryScreen, EMAIL);
        assertEquals(EMAIL, AccountHelper.INSTANCE.getLegacyAccountName());
        Start.waitFor(() -> EMAIL.equals(PrefKeys.PermissionChecker.getGoogleAccount()));
    }

    @Test
    public void aDeniedAccountsPermissionOffersTheLoginPanelAgain() throws Exception {
        Application app = Start.prepareDevice();
        AccountHelper.INSTANCE.setLegacy(true);
        Activity splash = Start.launch();
        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.googleButton).performClick();
        GoogleAccountActivity screen = accountScreen(app);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        assertTrue(screen.isFinishing());
    }
}

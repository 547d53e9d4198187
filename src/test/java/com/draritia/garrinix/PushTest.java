/*
 * Delivers hand-built intents to the app's messaging service and checks the results against
 * Start.server's recorded devices and requests and against Robolectric's notification manager.
 * setUp prepares the device, sets ACCOUNT as the Google account and keeps the NotificationManager.
 * deliver starts FbMessagingService with an intent and waits until the service stops itself.
 * device finds a registered record by its fcmToken. The tests cover registering a new token,
 * resending a token whose send failed, the two kinds of notification tap, and a message with no
 * data.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.draritia.garrinix.PrefKeys.PermissionChecker;
import com.draritia.garrinix.fcm.FbMessagingService;
import com.draritia.garrinix.fcm.MessagingManager;
import com.draritia.garrinix.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** J19: the push token's registration and data messages shown as notification 128. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * This account is expected as the device's userId and in the path of the promotion request.
     */
    private static final String ACCOUNT = "pushed@example.com";
    /**
     * Set in setUp before each test.
     */
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Start.prepareDevice();
        PermissionChecker.setGoogleAccount(ACCOUNT);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newTokenIsRegisteredAtTheServerUnderTheAccount() throws Exception {
        // A NEW_TOKEN intent with the token in its token extra.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-p15-1"));
        // Registration reaches the server asynchronously, so the test polls for the device.
        Start.waitFor(() -> device("token-p15-1") != null);
        Map<String, String> device = device("token-p15-1");
        assertEquals(ACCOUNT, device.get("userId"));
        assertEquals(Start.ANDROID_ID, device.get("androidId"));
    }

    @Test
    public void aTokenWhoseSendFailedIsSentAgainOnTheNextFetch() throws Exception {
        // Port 1 on the loopback address refuses connections, so this send fails.
        PrefReader.getPreferences().edit().putString("SERVER_URL", "http://127.0.0.1:1/").commit();
        MessagingManager.Companion.getInstance().sendTokenToServer("token-p15-lost");
        // The real server address is restored before the fetch, so only the retry can reach it.
        PrefReader.getPreferences().edit().putString("SERVER_URL", Start.server.getUrl()).commit();
        // POST /devices requests already made are counted first, so only a new one satisfies the
        // wait.
        long sent = Start.server.getRequests().stream().filter(r -> r.equals("POST /devices")).count();
        MessagingManager.Companion.getInstance().fetchTokenIfNeeded();
        // A count above the earlier one shows fetchTokenIfNeeded sent the lost token again.
        Start.waitFor(() -> Start.server.getRequests().stream().filter(r -> r.equals("POST /devices")).count() > sent);
    }

    @Test
    public void dataMessageShowsNotification128WhoseTapOpensTheLinkOrElseSplash() throws Exception {
        // A 40 by 20 PNG in the cache directory serves as both picture and icon through a file
        // URI, so the images load without a network.
        File picture = new File(app.getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String link = "garrinix://scheme/event?eventType=Invite";
        deliver(message().putExtra("title", "Road trip").putExtra("message", "Invite a friend")
                .putExtra("ticker", "Invite!").putExtra("imageUrl", picture.toURI().toString())
                .putExtra("iconUrl", picture.toURI().toString()).putExtra("linkUrl", link));
        Notification shown = shadowOf(notifications).getNotification(128);
        assertEquals("Road trip", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Invite a friend", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Invite!", shown.tickerText.toString());
        // The big picture and the large icon must both have been loaded from the file.
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(shown.getLargeIcon());
        // Sending the content PendingIntent stands for a tap on the notification.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // With a linkUrl, the tap opens the link as an ACTION_VIEW intent carrying it as data.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        // an invite link also refreshes the user's invite reward
        Start.waitFor(() -> Start.server.getRequests().contains("GET /users/" + ACCOUNT + "/promotion"));

        // The second message has no linkUrl and reuses id 128, so it replaces the first
        // notification, and its tap opens SplashActivity.
        deliver(message().putExtra("title", "News").putExtra("message", "A new version"));
        Notification plain = shadowOf(notifications).getNotification(128);
        assertEquals("News", plain.extras.getString(Notification.EXTRA_TITLE));
        plain.contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageWithoutDataShowsNothing() throws Exception {
        // Only a gcm.notification.body extra and no data keys, so the service posts nothing under
        // 128.
        deliver(message().putExtra("gcm.notification.body", "Hello"));
        assertNull(shadowOf(notifications).getNotification(128));
    }

    private static Intent message() {
        // Every message built here carries a from extra.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234567890");
    }

    /** Hands the intent to the app's messaging service, as Firebase does, and waits until it is done. */
    private void deliver(Intent intent) throws InterruptedException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must resolve the MESSAGING_EVENT action in this package to
        // FbMessagingService, so the service tested is the one the system would start.
        assertEquals(FbMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // The delivered intent goes to the service itself, started with flags 0 and start id 1.
        ServiceController<FbMessagingService> service = Robolectric.buildService(FbMessagingService.class, intent)
                .create().startCommand(0, 1);
        // The service stops itself once it has handled the intent, and that marks delivery as
        // done.
        Start.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * A linear scan that returns null when no device has the token, which the waits rely on.
     */
    private static Map<String, String> device(String token) {
        for (Map<String, String> device : Start.server.getDevices()) {
            if (token.equals(device.get("fcmToken"))) {
                return device;
            }
        }
        return null;
    }
}

/*
 * Robolectric tests of Bluetooth auto start and stop. A settings helper chooses the car among two
 * bonded fake devices; the tests then send connect and disconnect broadcasts and check the posted
 * notifications, the alarms aimed at AppStopReceiver and the recorder's state. Each broadcast
 * helper idles the main looper, so the receivers run before the assertions. The headset is a
 * device that is never chosen, and its broadcasts must change nothing.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;

import com.draritia.garrinix.recorder.CamcorderRecorder;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.recorder.RecorderState;
import com.draritia.garrinix.scheduler.AppStopReceiver;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** J18: recording starts when a chosen Bluetooth device connects, and stops a while after it disconnects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = RecordingMediaRecorder.class)
public class BluetoothTest {
    /**
     * The device chosen for auto start and auto stop in the tests below.
     */
    private static final String CAR = "00:11:22:33:44:55";
    /**
     * The unchosen control device; it is bonded and named, but never selected.
     */
    private static final String HEADSET = "66:77:88:99:AA:BB";

    @After
    public void leave() {
        // BackgroundService keeps its service controller in a static field, so both are closed
        // here for the next test to start with no service and no screen.
        BackgroundService.close();
        CamcorderScreen.close();
    }

    private static Context context() {
        return App.getInstance().getContext();
    }

    /** The radio reports a device connecting or disconnecting. */
    private static void broadcast(String action, String address) {
        // The shadow adapter returns a device object for any well-formed address; after sending,
        // idling the main looper delivers the broadcast to registered receivers.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        context().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(int id) {
        // Returns null when no notification with that id is posted, which the tests use to assert
        // that none was shown.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The stop alarms set for AppStopReceiver. */
    private static List<ShadowAlarmManager.ScheduledAlarm> stopAlarms() {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Keeps only alarms whose saved intent targets AppStopReceiver, so other alarms, such as
        // recording restarts, are not counted.
        return shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> AppStopReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    /** Settings, from home's drawer: the car, one of the paired devices, is chosen for auto start. */
    private static void chooseForAutoStart(HomeActivity home) throws InterruptedException {
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET);
        shadowOf(car).setName("Car kit");
        shadowOf(headset).setName("Headset");
        // Both devices must be bonded before settings open, so that the preference lists them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(car, headset));

        ((NavigationView) home.findViewById(R.id.menu)).getMenu().performIdentifierAction(R.id.menuSettings, 0);
        ActivityController<AutoPreferenceActivity> settings =
                Robolectric.buildActivity(AutoPreferenceActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        MultiSelectListPreference autoStart = settings.get().mainFragment.findPreference(PrefKeys.autoStartPref);
        // Waits until the auto-start preference lists exactly the two bonded devices.
        Start.waitFor(() -> autoStart.getEntries() != null && autoStart.getEntries().length == 2);
        // The position is looked up by name, because the test does not fix the order of the
        // entries.
        int carItem = List.of(autoStart.getEntries()).indexOf("Car kit");
        autoStart.performClick();
        // Idling lets the multi-choice dialog appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is accepted; the click toggles the car's item, and the positive button then
        // saves the choice.
        dialog.getListView().performItemClick(null, carItem, carItem);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tears the settings screen down so its lifecycle does not run on into the test.
        settings.pause().stop().destroy();
    }

    @Test
    public void theChosenDeviceConnectingOffersToStartRecording() throws Exception {
        HomeActivity home = CamcorderScreen.home();
        chooseForAutoStart(home);
        // The stored set holds the car's address, not its display name.
        assertEquals(Set.of(CAR), PrefReader.getPreferences().getStringSet(PrefKeys.autoStartPref, null));

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, HEADSET);
        // An unchosen device connecting posts no start notification.
        assertNull(notification(123456));

        // on Android 11 and later the user starts it from a notification
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        Notification start = notification(123456);
        assertEquals(context().getString(R.string.auto_start_message), start.extras.getString(Notification.EXTRA_TEXT));
        // Opens the camcorder with the notification's saved intent, as a tap on it would.
        CamcorderActivity_ screen = CamcorderScreen.open(shadowOf(start.contentIntent).getSavedIntent());
        Start.waitFor(() -> screen.state == RecorderState.GUARD && CamcorderRecorder.isRecording());
    }

    @Test
    public void withAMultitaskingAppTheNotificationStartsTheServiceAgainAfterAStop() throws Exception {
        HomeActivity home = CamcorderScreen.home();
        chooseForAutoStart(home);
        // With a multitasking app set, sending the notification's intent leads to a RecordService
        // start, which runStartedServices then runs.
        PrefKeys.edit2().putString(PrefKeys.multitaskingAppPref, "com.example.navigation:com.example.navigation.Main").commit();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        Notification start = notification(123456);
        // The second round reuses the same notification after the service went to standby;
        // runStartedServices then reuses its existing controller instead of building a new one.
        for (int round = 0; round < 2; round++) {
            start.contentIntent.send();
            RecordService service = BackgroundService.runStartedServices();
            BackgroundService.drawPreview(service);
            // Lets recording run for just over two seconds of real time before the stop button is
            // tapped.
            Thread.sleep(2100);
            // the service's stop button: the service goes to standby
            BackgroundService.tap(shadowOf(service).getLastForegroundNotification().contentView, R.id.buttonStop);
            BackgroundService.runStartedServices();
            BackgroundService.waitForRecording(false);
        }
    }

    /** Recording on the camcorder screen, the car is chosen for auto stop, and it disconnects. */
    private static CamcorderActivity_ recordAndDisconnect() throws Exception {
        CamcorderActivity_ screen = CamcorderScreen.open(CamcorderScreen.home());
        // Auto stop is set for the car before recording starts.
        PrefReader.getPreferences().edit().putStringSet(PrefKeys.autoStopPref, Set.of(CAR)).commit();
        screen.findViewById(R.id.buttonRecord).performClick();
        Start.waitFor(CamcorderRecorder::isRecording);

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, HEADSET);
        // An unchosen device disconnecting posts no wait notification.
        assertNull(notification(42));
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        return screen;
    }

    @Test
    public void theChosenDeviceDisconnectingStopsRecordingAfterAWait() throws Exception {
        CamcorderActivity_ screen = recordAndDisconnect();
        Notification wait = notification(42);
        assertEquals(context().getString(R.string.shutting_down), wait.extras.getString(Notification.EXTRA_TITLE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = stopAlarms();
        assertEquals(1, alarms.size());
        // The alarm must lie more than nine seconds ahead; for example, a trigger 10000 ms from
        // now gives 10000 > 9000 and passes.
        assertTrue(alarms.get(0).triggerAtTime - System.currentTimeMillis() > 9000);

        // Sending the alarm's PendingIntent fires it at once, without advancing the clock.
        alarms.get(0).operation.send();
        Start.waitFor(() -> screen.state == RecorderState.STANDBY);
        assertFalse(CamcorderRecorder.isRecording());
    }

    @Test
    public void cancelKeepsRecording() throws Exception {
        CamcorderActivity_ screen = recordAndDisconnect();
        // The second action is taken by position, and its title is checked first so that a change
        // in the order fails here.
        Notification.Action cancel = notification(42).actions[1];
        assertEquals(context().getString(R.string.cancel), cancel.title.toString());

        cancel.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification(42));
        // Cancelling removes both the wait notification and the pending stop alarm.
        assertTrue(stopAlarms().isEmpty());
        assertEquals(RecorderState.GUARD, screen.state);
        assertTrue(CamcorderRecorder.isRecording());
    }

    @Test
    public void theChosenDeviceReconnectingKeepsRecording() throws Exception {
        CamcorderActivity_ screen = recordAndDisconnect();
        // Reconnecting before the alarm fires removes the wait notification and the alarm, and
        // recording goes on.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertNull(notification(42));
        assertTrue(stopAlarms().isEmpty());
        assertEquals(RecorderState.GUARD, screen.state);
    }
}

/*
 * Follows a first start from the splash screen through the login panel, the setup wizard page by
 * page, the restart through Splash, the permission dialog and the camcorder screen, and also a
 * start that skips the wizard because every step is answered. SetupManager's step list depends on
 * the stored answers and the user type, so tests call SetupManager.reset() after changing answers
 * and before reading steps or launching. Screens are not started on their own: each helper takes
 * the intent a screen started, checks its target class and builds that activity with Robolectric,
 * so the steps run in the order the app would take them.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.ui.SplashActivity;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.setup.SetupActivity;
import com.draritia.garrinix.ui.setup.SetupStep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1, J2: the start after the login panel, and the first-run setup wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstRunTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms in a day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The order matters: the permission request must list exactly these five, in this order.
     */
    private static final List<String> PERMISSIONS = Arrays.asList(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);

    @Before
    public void freshInstall() {
        // Each test begins with storage mounted; the last test removes it on purpose to reach the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the steps are a process-wide list: line it up with this test's fresh preferences
        SetupManager.reset();
    }

    @Test
    public void freshInstallGoesThroughTheWizardAndThePermissionsToRecording() throws Exception {
        // The launch shows the login panel first; the guest button closes Splash, which starts the
        // wizard.
        Activity splash = Start.launch();
        Start.waitFor(() -> splash.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.guestButton).performClick();
        assertTrue(splash.isFinishing());

        SetupActivity wizard = openWizard(splash);
        // Going to page 1 and back checks the previous button before the walk begins at page 0.
        next(wizard, 1);
        wizard.findViewById(R.id.button_previous).performClick();
        Start.waitFor(() -> page(wizard) == 0);
        // The loop ends when the wizard finishes itself; page counts the pages as they are shown.
        for (int page = 0; !wizard.isFinishing(); page++) {
            StartItemView view = wizard.getPageViews().get(page);
            String key = view.getSetupStep().getPreferenceKey();
            ListView list = view.findViewById(R.id.list_view);
            // Only three steps take input here: the call number is typed, the speed unit and audio
            // rows are tapped, and every other step keeps its default and moves on with next.
            if (key.equals(PrefKeys.callNumberPref)) {
                ((EditText) view.findViewById(R.id.edit_text)).setText("112");
                next(wizard, page + 1);
            } else if (key.equals(PrefKeys.speedUnitPref) || key.equals("AUDIO")) {
                // a tap on a row answers the step and moves on
                shadowOf(list).performItemClick(key.equals("AUDIO") ? 0 : 1);
                // A copy of page, because the lambda needs an effectively final value; no next tap
                // follows, as the row tap already turned the page.
                int following = page + 1;
                Start.waitFor(() -> page(wizard) == following);
            } else {
                next(wizard, page + 1);
            }
        }
        // The answers read back: row 1 gave "3.6", row 0 gave true, and steps passed with next
        // saved their defaults, such as true for autoArchivePref and "300000" for the record
        // interval.
        SharedPreferences prefs = PrefReader.getPreferences();
        assertEquals("3.6", prefs.getString(PrefKeys.speedUnitPref, null));
        assertEquals("112", prefs.getString(PrefKeys.callNumberPref, null));
        assertTrue(prefs.getBoolean("AUDIO", false));
        assertTrue(prefs.getBoolean(PrefKeys.autoArchivePref, false));
        assertEquals("300000", prefs.getString(PrefKeys.recordIntervalPref, null));
        assertTrue(prefs.getBoolean("xmfkdldjf", false));
        // the trial taken in the wizard gives seven days of Pro
        assertEquals(UserType.TRIAL, PrefKeys.PermissionChecker.getUserType(wizard.getApplication()));
        // Allows up to one minute since the trial began: between 604,740,000 and 604,800,000 ms.
        long left = PrefKeys.PermissionChecker.getTrialRemainingMillis();
        assertTrue(left > 7 * DAY - 60_000 && left <= 7 * DAY);
        assertTrue(PrefKeys.PermissionChecker.canUsePro(wizard.getApplication()));

        // the app restarts from Splash; the trial just taken adds its one Pro step
        SetupActivity proRound = openWizard(restarted(wizard));
        // Only the step added by the trial remains, so one next finishes this wizard and sets
        // backgroundRecordPref.
        assertEquals(1, proRound.getSetupSteps().size());
        proRound.findViewById(R.id.button_next).performClick();
        Start.waitFor(proRound::isFinishing);
        assertTrue(prefs.getBoolean(PrefKeys.backgroundRecordPref, false));

        SplashActivity again = restarted(proRound);
        // The second restart shows a dialog before it starts any screen.
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(again).peekNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to the permission request.
        Start.waitFor(() -> shadowOf(again).getLastRequestedPermission() != null);
        String[] asked = shadowOf(again).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISSIONS, Arrays.asList(asked));

        shadowOf(again.getApplication()).grantPermissions(asked);
        // new int[asked.length] is all zeros, PERMISSION_GRANTED for each permission; granting
        // them in the shadow first makes later permission checks agree with this result.
        again.onRequestPermissionsResult(shadowOf(again).getLastRequestedPermission().requestCode, asked,
                new int[asked.length]);
        Start.waitFor(again::isFinishing);
        // With everything granted, Splash finishes and opens the camcorder screen.
        assertEquals(CamcorderActivity_.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setupStepsFollowTheUserTypeAndSkipAnsweredOnes() {
        // A fresh install lists these nine steps in this order.
        List<String> fresh = keys();
        assertEquals(Arrays.asList("vjtmxmtmxkxm", PrefKeys.speedUnitPref, PrefKeys.autoArchivePref,
                PrefKeys.callNumberPref, "AUDIO", PrefKeys.videoStorageLimitPref, PrefKeys.recordIntervalPref,
                "xmfkdldjf", PrefKeys.reportPref), fresh);
        // offering the trial starts its clock
        assertTrue(PrefReader.getPreferences().contains("vjtmxmalffltm"));

        // After answering the call number and xmfkdldjf and resetting, those two steps drop out,
        // and the trial started by the first listing adds backgroundRecordPref.
        PrefKeys.edit2().putString(PrefKeys.callNumberPref, "112").putBoolean("xmfkdldjf", true).apply();
        SetupManager.reset();
        List<String> trial = keys();
        assertFalse(trial.contains(PrefKeys.callNumberPref));
        assertFalse(trial.contains("xmfkdldjf"));
        assertTrue(trial.contains(PrefKeys.backgroundRecordPref));
        // selectiveUploadPref appears only once autoUploadPref is true.
        assertFalse(trial.contains(PrefKeys.selectiveUploadPref));

        PrefKeys.edit2().putBoolean(PrefKeys.autoUploadPref, true).apply();
        SetupManager.reset();
        assertTrue(keys().contains(PrefKeys.selectiveUploadPref));
    }

    @Test
    public void answeredSignedInInstallSkipsTheWizardAndRegistersItsPushToken() throws Exception {
        String account = "driver@gmail.example";
        PrefKeys.PermissionChecker.setGoogleAccount(account);
        SharedPreferences.Editor answers = PrefKeys.edit2();
        // Every step is marked answered: types 0 and 2 get an empty string and all others false;
        // the login panel is then switched off.
        for (SetupStep step : SetupManager.Companion.getInstance().getSteps()) {
            if (step.getType() == 0 || step.getType() == 2) {
                answers.putString(step.getPreferenceKey(), "");
            } else {
                answers.putBoolean(step.getPreferenceKey(), false);
            }
        }
        answers.putBoolean("SHOULD_SHOW_LOGIN", false).apply();
        // The reset rebuilds the steps from these answers, so the launch finds every step answered
        // and skips the wizard.
        SetupManager.reset();

        // no storage: a toast, and the start ends
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity splash = Start.launch();
        // Waits for both the finish and the toast before reading the text.
        Start.waitFor(() -> splash.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(App.getInstance().getContext().getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
        // No next screen is started while storage is missing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // permissions granted and the camcorder guide already seen: the home screen
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(splash.getApplication()).grantPermissions(PERMISSIONS.toArray(new String[0]));
        // The same flag that CamcorderScreen.home sets for a returning user, so the start is
        // expected to lead to the home screen.
        PrefKeys.edit2().putBoolean("vjtmxmzoazhej", true).apply();
        Activity home = Start.launch();
        Start.waitFor(home::isFinishing);
        // No permission dialog appears, since every permission is already granted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The server must hold a device record pairing this account with the test's Android id.
        Start.waitFor(() -> Start.server.getDevices().stream().anyMatch(device ->
                account.equals(device.get("userId")) && Start.ANDROID_ID.equals(device.get("androidId"))));
    }

    /**
     * The step keys in the order SetupManager lists them.
     */
    private static List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (SetupStep step : SetupManager.Companion.getInstance().getSteps()) {
            keys.add(step.getPreferenceKey());
        }
        return keys;
    }

    private static SetupActivity openWizard(Activity splash) throws InterruptedException {
        // Peeking first keeps the wait from consuming the intent, which is taken only afterwards.
        Start.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        SetupActivity wizard = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        // Pages are filled asynchronously, and the tests index into them, so at least one must
        // exist before returning.
        Start.waitFor(() -> wizard.getPageViews().size() > 0);
        return wizard;
    }

    private static SplashActivity restarted(SetupActivity wizard) {
        // Reads the intent the wizard started when it finished; it must target Splash.
        Intent restart = shadowOf(wizard).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
    }

    private static int page(SetupActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static void next(SetupActivity wizard, int expected) throws InterruptedException {
        wizard.findViewById(R.id.button_next).performClick();
        // Finishing also counts, because next on the last page ends the wizard instead of turning
        // the page.
        Start.waitFor(() -> wizard.isFinishing() || page(wizard) == expected);
    }
}

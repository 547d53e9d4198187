/*
 * Checks three things about Pro under Robolectric: a trial started eight days ago leaves the user
 * free, a purchase made from home's Pro dialog makes the user Pro only when paid, and the licence
 * worker takes back a Pro flag once its wait has run out. homeOfAUserWhoseTrialBegan writes the
 * preferences of a returning user and opens home. getPro presses the dialog's positive button and
 * runs the /pro link it starts in a SchemeActivity. setUp marks external storage as mounted and
 * swaps in a test WorkManager. tearDown resets BillingClient's static paid flag and purchase list
 * and runs the runnable that undoes the WorkManager swap, so no state leaks into the next test.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.draritia.garrinix.PrefKeys.PermissionChecker;
import com.draritia.garrinix.model.UserType;
import com.draritia.garrinix.ui.SchemeActivity;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J16: the 7-day trial, the licence check (LicenseWorker) and buying Pro. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProTest {
    /**
     * One day in milliseconds; eight of them put the trial start past the seven-day trial.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Returned by Start.useTestWorkManager; tearDown runs it to put the previous WorkManager back.
     */
    private Runnable restoreWorkManager;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restoreWorkManager = Start.useTestWorkManager();
    }

    @After
    public void tearDown() {
        HomeScreen.close();
        // testPaid and purchases are static fields, so they outlive the test unless they are reset
        // here.
        BillingClient.testPaid = false;
        BillingClient.purchases.clear();
        restoreWorkManager.run();
    }

    @Test
    public void afterSevenDaysTheUserIsFreeAndAnUnpaidPurchaseKeepsItSo() throws Exception {
        HomeActivity home = homeOfAUserWhoseTrialBegan(8 * DAY);
        Application app = home.getApplication();
        // the check of the user type cleared the user's Pro settings
        assertEquals(UserType.FREE, PermissionChecker.getUserType(app));
        assertFalse(PermissionChecker.canUsePro(app));
        // The default passed is true, so false proves that false was written, not just that the
        // key is absent.
        assertFalse(PrefReader.getBoolean("xmfkdldjf", true));
        assertFalse(PrefReader.getBoolean(PrefKeys.backgroundRecordPref, true));
        // A null default with assertNull means the auto-start set was removed, not emptied.
        assertNull(PrefReader.getPreferences().getStringSet(PrefKeys.autoStartPref, null));
        assertEquals(app.getString(R.string.app_name), shownTitle(home));

        // home offers Pro; the billing stand-in ends the purchase unpaid
        SchemeActivity purchase = getPro(home);
        // An unpaid purchase still closes the scheme screen.
        assertTrue(purchase.isFinishing());
        assertEquals("Payment was not completed", ShadowToast.getTextOfLatestToast());
        assertEquals(UserType.FREE, PermissionChecker.getUserType(app));
        assertEquals(app.getString(R.string.app_name), shownTitle(home));
    }

    @Test
    public void aPaidPurchaseMakesTheUserProAndHomeShowsTheProTitle() throws Exception {
        HomeActivity home = homeOfAUserWhoseTrialBegan(8 * DAY);
        // Set before the purchase runs, so this purchase completes as paid.
        BillingClient.testPaid = true;
        getPro(home);
        // The title changes after the purchase returns, so the test polls for the Pro title.
        Start.waitFor(() -> home.getString(R.string.app_name_pro).equals(shownTitle(home)));
        assertEquals(UserType.PRO, PermissionChecker.getUserType(home));
        assertTrue(PermissionChecker.isProEnabled());
        // One successful check is counted after a paid purchase.
        assertEquals(1, PrefReader.getInt("PRO_SUCCESS_COUNT", 0));
    }

    @Test
    public void aProFlagWithoutALicenceIsTakenBackOnceTheBackOffEnds() throws Exception {
        Application app = Start.prepareDevice();
        // The Pro flag is turned on with no purchase behind it.
        PermissionChecker.setProEnabled(true);
        // one check succeeded, a day ago: the next one waits two days
        PrefKeys.edit2().putInt("PRO_SUCCESS_COUNT", 1).putLong("LATEST_HOUR_CHECKED", System.currentTimeMillis() - DAY)
                .putBoolean(PrefKeys.backgroundRecordPref, true).commit();
        Start.launch();
        // The worker ran to success yet left the flag on, because the last check is younger than
        // the wait.
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("LicenseWorker").get().get(0).getState());
        assertTrue(PermissionChecker.isProEnabled());

        // Moving the last check back three days, past the two-day wait, makes the next launch
        // check the licence again.
        PrefKeys.edit2().putLong("LATEST_HOUR_CHECKED", System.currentTimeMillis() - 3 * DAY).commit();
        Start.launch();
        // The worker clears the flag in the background, so the test waits for it.
        Start.waitFor(() -> !PermissionChecker.isProEnabled());
        assertEquals(UserType.FREE, PermissionChecker.getUserType(app));
        assertFalse(PrefReader.getBoolean(PrefKeys.backgroundRecordPref, true));
        // Taking Pro back also shows the settings-initializing toast.
        assertEquals(app.getString(R.string.toast_settings_initializing), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A returning user (setup answered, permissions granted, a video recorded, the drawer and the
     * list's guide seen) whose trial began that long ago: the app is launched and Splash opens home.
     */
    private static HomeActivity homeOfAUserWhoseTrialBegan(long ago) throws Exception {
        HomeScreen.prepare();
        // The long is written as now minus ago, the trial's beginning in this helper's terms; the
        // other keys mark background recording on and auto-start set to car, which the first test
        // expects to be cleared.
        PrefKeys.edit2().putBoolean("vjtmxmqleldh", true).putLong("vjtmxmalffltm", System.currentTimeMillis() - ago)
                .putBoolean(PrefKeys.backgroundRecordPref, true)
                .putStringSet(PrefKeys.autoStartPref, java.util.Collections.singleton("car")).commit();
        // One video recorded a day ago in group 0 gives home a non-empty list.
        return HomeScreen.open(HomeScreen.video(System.currentTimeMillis() - DAY, 0));
    }

    /** The title on home's screen: the collapsing bar's own if it draws one, else the toolbar's. */
    private static String shownTitle(HomeActivity home) {
        Toolbar toolbar = home.listFragment.getToolbar();
        CollapsingToolbarLayout bar = (CollapsingToolbarLayout) toolbar.getParent();
        // String.valueOf turns a null title into "null", so a missing title fails the comparison
        // instead of throwing.
        return String.valueOf(bar.isTitleEnabled() ? bar.getTitle() : toolbar.getTitle());
    }

    /** Get Pro in home's Pro dialog opens the /pro link, which runs the purchase. */
    private static SchemeActivity getPro(HomeActivity home) {
        // The latest dialog must be the Pro offer home shows to a free user, and it must still be
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, which starts the link's activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(home).getNextStartedActivity();
        // Only the path is checked, so any scheme or host carrying /pro passes.
        assertEquals("/pro", link.getData().getPath());
        // By the time setup returns, the purchase has run as far as the activity's create, start
        // and resume drive it.
        return Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
    }
}

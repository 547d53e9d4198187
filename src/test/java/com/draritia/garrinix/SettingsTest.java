/*
 * Drives the settings screen the way a user reaches it: home's navigation drawer starts a link,
 * the package manager resolves that link to AutoPreferenceActivity, and the test builds the
 * activity with the same intent. A sub-screen opens when a main-screen preference is clicked: the
 * link it starts is fed back into the same activity controller through newIntent, and a fragment
 * then shows in the right-hand drawer. The settings field holds that controller for every helper,
 * so openSettingsFromHome must run before any other helper. The tests then check what the
 * preferences store, the dialogs they show and the intents they start.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.draritia.garrinix.ui.browser.BrowserActivity;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity;
import com.draritia.youtube.GoogleAccountActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

/** J12: the settings screen from home's drawer, its sub-screens and preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * Controller of the settings activity, set by openSettingsFromHome; until then it is null and
     * every helper that calls settings.get() throws a NullPointerException.
     */
    private ActivityController<AutoPreferenceActivity> settings;

    @Before
    public void prepare() throws Exception {
        // Start.prepareDevice returns at once when it sees the same Application again, so its
        // clearing and set-up run once for each test's app.
        Start.prepareDevice();
    }

    @Test
    public void eachSubScreenOpensFromItsLink() throws Exception {
        // With no stored account the upload options preference is disabled (the account test
        // asserts this), and a click on a disabled Preference does nothing, so the upload
        // sub-screen below could not open without this line.
        PrefKeys.PermissionChecker.setGoogleAccount("driver@example.com");
        openSettingsFromHome();
        // A freshly opened screen has no fragment in the right drawer.
        assertNull(rightPane());

        // Each sub-screen is opened and then closed; back() asserts that the drawer is shut and
        // the pane is empty, so each openSubScreen starts from the same state.
        openSubScreen("PRF_ADVANCED", AdvancedPreferenceFragment.class);
        back();
        // The upload preference's key comes from a string resource, while the other two keys are
        // literals.
        openSubScreen(getString(R.string.PRF_UPLOAD), UploadPreferenceFragment.class);
        back();
        openSubScreen("PRF_INFORMATION", InformationPreferenceFragment.class);
        back();

        // The notice screen is reached from the options menu rather than a preference, yet its
        // link still returns through followLink and fills the same right pane.
        shadowOf(settings.get()).clickMenuItem(R.id.menuNotice);
        followLink();
        assertTrue(rightPane() instanceof NoticePreferenceFragment);
        assertTrue(drawerOpen());
    }

    @Test
    public void aChangedPreferenceIsSavedUnderTheKeyTheAppReads() throws Exception {
        openSettingsFromHome();
        PreferenceFragmentCompat advanced = openSubScreen("PRF_ADVANCED", AdvancedPreferenceFragment.class);
        ListPreference speedUnit = advanced.findPreference(PrefKeys.speedUnitPref);
        speedUnit.performClick();
        idle();
        // The cast holds only if the list preference shows an AndroidX AlertDialog, and only that
        // class gives access to its ListView.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry of the list; clicking it closes the dialog and saves that
        // entry's value.
        choices.performItemClick(null, 1, 1);
        idle();

        // The summary shows the chosen entry's label, while the stored value is its entry value,
        // 3.6 for km/h.
        assertEquals("km/h", speedUnit.getSummary().toString());
        assertEquals("3.6", PrefReader.getString(PrefKeys.speedUnitPref, "2.237"));
    }

    @Test
    public void aPremiumPreferenceIsLockedForAFreeUser() throws Exception {
        openSettingsFromHome();
        SwitchPreference background = mainScreen().findPreference(PrefKeys.backgroundRecordPref);
        Preference multitaskingApp = mainScreen().findPreference(PrefKeys.multitaskingAppPref);
        background.performClick();
        idle();

        // With no pro or trial state written, the click is refused: the switch stays off, nothing
        // is saved, and the pro dialog is the latest alert shown.
        assertFalse(background.isChecked());
        // the app opened while recording belongs to background recording
        assertFalse(multitaskingApp.isEnabled());
        assertFalse(PrefReader.getBoolean(PrefKeys.backgroundRecordPref, false));
        assertEquals(getString(R.string.dialog_pro_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // a trial user may turn it on, after a word of caution
        PrefKeys.edit2().putBoolean("xmfkdldjf", true).putLong("vjtmxmalffltm", System.currentTimeMillis()).commit();
        // A current timestamp under the time key keeps the trial running; UploadTest moves the
        // same key eight days back to end it.
        background.performClick();
        idle();

        // The same click now turns the switch on, saves it, enables the dependent preference, and
        // shows the caution message instead of the pro title.
        assertTrue(background.isChecked());
        assertTrue(multitaskingApp.isEnabled());
        assertTrue(PrefReader.getBoolean(PrefKeys.backgroundRecordPref, false));
        assertEquals(getString(R.string.dialog_background_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theAccountChosenInTheSettingsIsStoredShownAndEnablesTheUploadSettings() throws Exception {
        openSettingsFromHome();
        Preference account = mainScreen().findPreference(PrefKeys.googleAccountPref);
        Preference uploadOptions = mainScreen().findPreference(getString(R.string.PRF_UPLOAD));
        Preference autoUpload = mainScreen().findPreference(PrefKeys.autoUploadPref);
        // With no account stored, both upload preferences start disabled.
        assertFalse(uploadOptions.isEnabled() || autoUpload.isEnabled());

        account.performClick();
        // The account preference leaves the settings screen for GoogleAccountActivity; the test
        // builds that activity from the captured intent.
        Intent accountScreen = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(GoogleAccountActivity.class.getName(), accountScreen.getComponent().getClassName());
        GoogleAccountActivity picker = Robolectric.buildActivity(GoogleAccountActivity.class, accountScreen).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        // The picker's chooser, which it started for a result, is answered here with an account
        // name, the way the system account chooser would reply.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@example.com"));
        idle();

        assertEquals("driver@example.com", account.getSummary().toString());
        assertEquals("driver@example.com", PrefKeys.PermissionChecker.getGoogleAccount());
        assertTrue(uploadOptions.isEnabled() && autoUpload.isEnabled());
        // A second settings activity built from scratch shows the same summary, so the account was
        // read back from storage and not only set on the open screen's preference.
        AutoPreferenceActivity again = Robolectric.buildActivity(AutoPreferenceActivity.class).setup().get();
        assertEquals("driver@example.com", again.mainFragment.findPreference(PrefKeys.googleAccountPref).getSummary().toString());
    }

    @Test
    public void theMultitaskingAppIsChosenAmongTheOtherLauncherApps() throws Exception {
        ActivityInfo navigation = new ActivityInfo();
        navigation.packageName = "com.example.navigation";
        navigation.name = "com.example.navigation.MainActivity";
        navigation.nonLocalizedLabel = "Navigation";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = navigation;
        launcher.nonLocalizedLabel = "Navigation";
        // The package manager now answers the MAIN/LAUNCHER query with this one extra app, so the
        // list offers two entries: the no-app choice first, then this app, whose value joins
        // package and class name with a colon.
        shadowOf(App.getInstance().getContext().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // a trial user who records in the background
        PrefKeys.edit2().putBoolean("xmfkdldjf", true).putLong("vjtmxmalffltm", System.currentTimeMillis())
                .putBoolean(PrefKeys.backgroundRecordPref, true).commit();
        // Background recording is already on, because the multitasking preference is disabled
        // while it is off (see the premium test).
        openSettingsFromHome();
        ListPreference apps = mainScreen().findPreference(PrefKeys.multitaskingAppPref);

        assertEquals(2, apps.getEntries().length);
        assertEquals(getString(R.string.use_not), apps.getEntries()[0].toString());
        assertEquals("com.example.navigation:com.example.navigation.MainActivity", apps.getEntryValues()[1].toString());
        apps.performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();

        // The chosen entry's package:class value is what gets saved, not its label.
        assertEquals("com.example.navigation:com.example.navigation.MainActivity",
                PrefReader.getString(PrefKeys.multitaskingAppPref, null));
    }

    @Test
    public void sendLogsSharesTheLogsAsAZip() throws Exception {
        openSettingsFromHome();
        // The send-log preference starts a chooser; its wrapped ACTION_SEND carries the zip as a
        // content URI under the app's provider authority, not as a file path.
        mainScreen().findPreference(getString(R.string.KEY_SEND_LOG)).performClick();

        Intent chooser = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        // Opening Logs.zip from the external cache directory throws if the file is missing or is
        // not a valid zip, which fails the test.
        assertEquals("com.draritia.garrinix.provider", zip.getAuthority());
        // the logs folder, zipped
        new ZipFile(new File(App.getInstance().getContext().getExternalCacheDir(), "Logs.zip")).close();
    }

    @Test
    public void informationOffersProOnlyToUsersWithoutIt() throws Exception {
        openSettingsFromHome();
        PreferenceFragmentCompat information = openSubScreen("PRF_INFORMATION", InformationPreferenceFragment.class);
        information.findPreference(getString(R.string.PRF_GET_PRO)).performClick();
        Intent pro = shadowOf(settings.get()).getNextStartedActivity();
        // A free user's Get-pro link carries the name of the screen it came from as its campaign.
        assertEquals("garrinix://scheme/pro?campaign=Information", pro.getDataString());
        back();

        // After pro is enabled the sub-screen is opened again so that it is built anew; both the
        // category and the preference are then gone entirely, since findPreference returns null.
        PrefKeys.PermissionChecker.setProEnabled(true);
        information = openSubScreen("PRF_INFORMATION", InformationPreferenceFragment.class);
        assertNull(information.findPreference("PRF_GET_PRO_CATEGORY"));
        assertNull(information.findPreference(getString(R.string.PRF_GET_PRO)));
    }

    @Test
    public void aLinkNoAppOpensLeavesTheHomepageShown() throws Exception {
        openSettingsFromHome();
        PreferenceFragmentCompat information = openSubScreen("PRF_INFORMATION", InformationPreferenceFragment.class);
        information.findPreference(getString(R.string.PRF_HOMEPAGE)).performClick();
        Intent page = shadowOf(settings.get()).getNextStartedActivity();
        // The homepage link opens in the app's own BrowserActivity, which is built from the
        // started intent.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        // From here on, startActivity throws when no activity matches an intent, so a URL scheme
        // that no app handles drives the browser's failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The client reports the URL as handled and the browser stays open instead of finishing.
        assertTrue(shadowOf(browser.webView).getWebViewClient().shouldOverrideUrlLoading(browser.webView, "nothing://here"));
        assertFalse(browser.isFinishing());
    }

    @Test
    public void qnaOpensItsDialog() throws Exception {
        openSettingsFromHome();
        PreferenceFragmentCompat information = openSubScreen("PRF_INFORMATION", InformationPreferenceFragment.class);
        information.findPreference(getString(R.string.PRF_QNA)).performClick();
        idle();

        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The QnA dialog puts the FAQ on its neutral button and e-mail on its positive one.
        Button faq = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(getString(R.string.faq), faq.getText().toString());
        assertEquals(getString(R.string.e_mail), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        faq.performClick();
        idle();
        // The FAQ button starts a view intent for the FAQ page.
        assertEquals("http://app.example/qna", shadowOf(settings.get()).getNextStartedActivity().getDataString());
    }

    // ---- the user's path ----

    /** Home's drawer, "Settings": its link opens the settings screen. */
    private void openSettingsFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView menu = home.findViewById(R.id.menu);
        // performIdentifierAction runs the drawer item's handler the way a tap on it would.
        menu.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        Intent link = shadowOf(home).getNextStartedActivity();
        ResolveInfo target = home.getPackageManager().resolveActivity(link, 0);
        // The link must resolve to the settings activity; the activity is then built from that
        // very intent, so its data and extras arrive as they would in the app.
        assertEquals(AutoPreferenceActivity.class.getName(), target.activityInfo.name);
        settings = Robolectric.buildActivity(AutoPreferenceActivity.class, link).setup();
        idle();
    }

    /** A preference of the main screen whose link shows a sub-screen at the side. */
    private PreferenceFragmentCompat openSubScreen(String key, Class<? extends Fragment> type) {
        // The click only starts a link; followLink delivers it, and the new fragment must appear
        // in the right drawer with the drawer open.
        mainScreen().findPreference(key).performClick();
        followLink();
        Fragment shown = rightPane();
        assertEquals(type, shown.getClass());
        assertTrue(drawerOpen());
        return (PreferenceFragmentCompat) shown;
    }

    /** The link the settings screen started comes back to it (singleTop). */
    private void followLink() {
        Intent link = shadowOf(settings.get()).getNextStartedActivity();
        ResolveInfo target = settings.get().getPackageManager().resolveActivity(link, 0);
        assertEquals(AutoPreferenceActivity.class.getName(), target.activityInfo.name);
        // Only links whose data host is preferences are expected from these clicks.
        assertEquals("preferences", link.getData().getHost());
        // newIntent hands the link to the running activity, as a singleTop launch would, and
        // frames lets the drawer animation finish before the asserts run.
        settings.newIntent(link);
        frames(settings.get());
    }

    /** Back closes the side pane. */
    private void back() {
        settings.get().onBackPressed();
        frames(settings.get());
        // After back, both the drawer and its fragment must be gone, so the next sub-screen starts
        // from an empty pane.
        assertFalse(drawerOpen());
        assertNull(rightPane());
    }

    private PreferenceFragmentCompat mainScreen() {
        return settings.get().mainFragment;
    }

    private Fragment rightPane() {
        // The right drawer's container holds whichever sub-screen fragment is open, or nothing.
        return settings.get().getSupportFragmentManager().findFragmentById(R.id.rightDrawer);
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) settings.get().findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.RIGHT);
    }

    private static String getString(int id) {
        return App.getInstance().getContext().getString(id);
    }

    private static void idle() {
        // The main looper is paused under Robolectric; this advances its clock by one second and
        // runs every task due in that time, such as dialogs being shown and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen is drawn frame by frame for a second, as a display would: animations run to their end. */
    static void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; a width or height of 0 would make
        // createBitmap throw, so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms make one second. Drawing after each step lets the view animations
        // advance to their end.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(canvas);
        }
        // A last second of idling runs whatever the final frame posted.
        idle();
    }
}

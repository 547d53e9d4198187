/*
 * Robolectric tests of the home screen, built on the HomeScreen helpers. Each test makes Video
 * records backed by real files, opens home through the launch path, and waits with Start.waitFor
 * on the adapter count, the database or the started intents before it asserts, because the list
 * and its rows fill after open returns. The @After step tears down the activity controller, so
 * each test begins without a live home screen. The private helpers find the drawer's footer, find
 * an action-mode button anywhere in the view tree, and name the activity that an intent resolves
 * to.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.recorder.RecordService;
import com.draritia.garrinix.ui.camera.CamcorderActivity_;
import com.draritia.garrinix.ui.home.DrawerFooterView;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity;
import com.draritia.garrinix.ui.vom.VideoOnMapActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Arrays;

/** J3, J4: the home screen that the start opens: its list, menu, header, drawer and footer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class HomeTest {
    /**
     * 3,600,000 ms; start times are set as offsets from now so that videos land on chosen days and
     * in a chosen order.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * JUnit makes a new instance for each test, so every test measures its offsets from its own
     * start.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void leave() {
        // @After runs even when a test fails, so no home screen from one test is still alive in
        // the next.
        HomeScreen.close();
    }

    @Test
    public void homeListsTheStoredVideosInGroupsNewestFirst() throws Exception {
        // Videos 30 h back go in group 1, and videos 20 and 10 minutes back go in group 2.
        Video old = HomeScreen.video(now - 30 * HOUR, 1);
        Video earlier = HomeScreen.video(now - 20 * 60 * 1000L, 2);
        Video latest = HomeScreen.video(now - 10 * 60 * 1000L, 2);
        // They are passed out of order (old, latest, earlier), so the order checked below comes
        // from the screen and not from insertion.
        HomeActivity home = HomeScreen.open(old, latest, earlier);
        RecyclerView list = home.findViewById(R.id.recycler);
        // Five items are two date headers plus three videos.
        Start.waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Start.shot's result is printed, so the run's output names the picture taken of the
        // screen.
        System.out.println("picture: " + Start.shot(home, "home"));

        // The headers must match the default-locale date format, so the expected text is built
        // with the same formatter.
        DateFormat date = DateFormat.getDateInstance();
        // The newer group comes first with its header, and its videos run newest first: latest (10
        // min) before earlier (20 min), then group 1's header and old.
        assertEquals(Arrays.asList(date.format(latest.startAt), latest.startAt, earlier.startAt,
                date.format(old.startAt), old.startAt), HomeScreen.shown(home));
    }

    @Test
    public void aFilterNarrowsTheList() throws Exception {
        // All three videos share group 1: normal is neither kept nor an accident, accident is
        // both, and kept is kept only.
        Video normal = HomeScreen.video(now - 30 * 60 * 1000L, 1);
        Video accident = HomeScreen.video(now - 20 * 60 * 1000L, 1);
        accident.type = Video.Type.ACCIDENT;
        accident.isKept = true;
        Video kept = HomeScreen.video(now - 10 * 60 * 1000L, 1);
        kept.isKept = true;
        HomeActivity home = HomeScreen.open(normal, accident, kept);
        RecyclerView list = home.findViewById(R.id.recycler);
        // One header plus three videos.
        Start.waitFor(() -> list.getAdapter().getItemCount() == 4);

        // a group's date, then its videos
        int[] filters = {R.id.menuFilterStandard, R.id.menuFilterArchive, R.id.menuFilterNotArchive,
                R.id.menuFilterAll, R.id.menuFilterAccident};
        // Each count is one date header plus the videos that filter leaves. For example, 4 for all
        // is the header and all three videos, and 2 for the accident filter is the header and the
        // single ACCIDENT video.
        int[] counts = {3, 3, 2, 4, 2};
        for (int i = 0; i < filters.length; i++) {
            // clickMenuItem returns true only when the activity handled the item, so a missing or
            // ignored filter fails here.
            assertTrue(shadowOf(home).clickMenuItem(filters[i]));
            // Copied to a local because the lambda needs an effectively final value, and i
            // changes.
            int count = counts[i];
            Start.waitFor(() -> list.getAdapter().getItemCount() == count);
        }
        // With the accident filter last, index 0 is the header and index 1 its only video.
        assertEquals(accident.startAt, HomeScreen.shown(home).get(1));
    }

    @Test
    public void deleteAllEmptiesTheDatabaseAndTheList() throws Exception {
        Video first = HomeScreen.video(now - 20 * 60 * 1000L, 1);
        Video second = HomeScreen.video(now - 10 * 60 * 1000L, 1);
        HomeActivity home = HomeScreen.open(first, second);
        RecyclerView list = home.findViewById(R.id.recycler);
        Start.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Delete all asks first, and nothing is removed until the positive button of the latest
        // dialog is clicked.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menuDeleteAll));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Each of the three results is waited for, because the delete completes after the click
        // returns.
        Start.waitFor(() -> App.getInstance().getDaoSession().getVideoDao().count() == 0);
        // Zero means not even a header is left.
        Start.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // These are the files HomeScreen.video wrote, so the check shows that the delete reaches
        // the disk as well as the rows.
        Start.waitFor(() -> !new File(first.filePath).exists() && !new File(second.filePath).exists());
    }

    @Test
    public void selectedVideosAreArchivedFromTheActionMode() throws Exception {
        Video first = HomeScreen.video(now - 20 * 60 * 1000L, 1);
        Video second = HomeScreen.video(now - 10 * 60 * 1000L, 1);
        HomeActivity home = HomeScreen.open(first, second);
        RecyclerView list = home.findViewById(R.id.recycler);
        Start.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Lays the window out, so the list has child views to press; without a layout, getChildAt
        // may find none.
        HomeScreen.shown(home);

        // a long press selects a video and starts the action mode
        list.getChildAt(1).findViewById(R.id.vCvVideo).performLongClick();
        // Child 1 is the first row under the header, which is the newest video: second, started 10
        // min back.
        assertTrue(home.listFragment.isActionModeActive());
        assertTrue(second.isSelected());

        // Lays out again, so the bar of the new action mode has its item views before the tree is
        // searched.
        HomeScreen.shown(home);
        actionItem(home.getWindow().getDecorView(), R.id.menuArchiveSelected).performClick();
        assertFalse(home.listFragment.isActionModeActive());
        // Rows are loaded by startAt, the key the DAO uses here; the write is waited for because
        // it is not done when the click returns.
        Start.waitFor(() -> App.getInstance().getDaoSession().getVideoDao().load(second.startAt).isKept);
        // The unselected video stays as it was.
        assertFalse(App.getInstance().getDaoSession().getVideoDao().load(first.startAt).isKept);
    }

    @Test
    public void theHeaderShowsTheLatestThumbnailAndTheMultitaskingAppAndATapStartsRecording() throws Exception {
        // Prepared before open, so the package and prefs below are in place first; open then sees
        // the prepared instance and does not prepare again.
        Application app = HomeScreen.prepare();
        PackageInfo navigation = new PackageInfo();
        navigation.packageName = "com.example.navigation";
        navigation.applicationInfo = new ApplicationInfo();
        navigation.applicationInfo.packageName = navigation.packageName;
        navigation.applicationInfo.nonLocalizedLabel = "Navigation";
        // The package manager now knows the package, so the app can read its label, Navigation.
        shadowOf(app.getPackageManager()).installPackage(navigation);
        // The value is the package and an activity class, joined by a colon.
        PrefKeys.edit2().putString(PrefKeys.multitaskingAppPref, "com.example.navigation:com.example.navigation.Main").commit();
        // the latest video's thumbnail, made when the list first showed it
        Video video = HomeScreen.video(now - HOUR, 1);
        // The thumbnail file is named by the video's startAt, in a thumbs folder under the app's
        // files dir.
        File thumbs = new File(app.getFilesDir(), "thumbs");
        thumbs.mkdirs();
        // A solid red 64×36 image, so the header's centre pixel can show that this file was used.
        Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(thumbs, String.valueOf(video.startAt)))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomeActivity home = HomeScreen.open(video);

        TextView textApp = home.findViewById(R.id.textApp);
        // The header appends the app's label after " & ".
        Start.waitFor(() -> " & Navigation".contentEquals(textApp.getText()));
        Bitmap header = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageThumbnail)).getDrawable()).getBitmap();
        int pixel = header.getPixel(header.getWidth() / 2, header.getHeight() / 2);
        // The check allows a tolerance rather than exact red, since the bitmap passes through PNG
        // and may be scaled for the view.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);

        // With a multitasking app set, the tap starts RecordService with the start action instead
        // of opening an activity.
        home.findViewById(R.id.vGroupStart).performClick();
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), record.getComponent().getClassName());
        assertEquals("com.draritia.garrinix.action.START_RECORD", record.getAction());

        // Without that pref, the same tap opens the camera screen instead.
        PrefKeys.edit2().remove(PrefKeys.multitaskingAppPref).commit();
        home.findViewById(R.id.vGroupStart).performClick();
        assertEquals(CamcorderActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerItemsOpenWhatTheyName() throws Exception {
        // The returned Application is needed for shadowOf; open reuses this preparation.
        Application app = HomeScreen.prepare();
        HomeActivity home = HomeScreen.open(HomeScreen.video(now - HOUR, 1));
        NavigationView menu = home.findViewById(R.id.menu);

        // performIdentifierAction fires the item as a tap on it would.
        menu.getMenu().performIdentifierAction(R.id.menuVideoOnMap, 0);
        assertEquals(VideoOnMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        // Settings and notices are checked through resolve, because the system picks their
        // activity from the intent.
        assertEquals(AutoPreferenceActivity.class.getName(), resolve(app, shadowOf(app).getNextStartedActivity()));
        menu.getMenu().performIdentifierAction(R.id.menuNotice, 0);
        Intent notice = shadowOf(app).getNextStartedActivity();
        // Notice is a deep link, and it resolves to the same settings activity.
        assertEquals("garrinix://preferences/notice", notice.getDataString());
        assertEquals(AutoPreferenceActivity.class.getName(), resolve(app, notice));
    }

    @Test
    public void theFooterFollowsTheUserType() throws Exception {
        HomeActivity home = HomeScreen.open(HomeScreen.video(now - HOUR, 1));
        DrawerFooterView footer = openDrawer(home);
        // This is the trial state that prepare wrote into "xmfkdldjf" and "vjtmxmalffltm".
        assertEquals("free trial", footer.textTitle.getText().toString());
        assertTrue(((TextView) footer.findViewById(R.id.textPromotion)).getText().toString().startsWith("~ "));
        // a user who is not Pro sees the ad on a tall screen
        assertTrue(footer.vGroupParent.getChildAt(0) instanceof FacebookAdView);
        System.out.println("picture: " + Start.shot(home, "home-drawer"));
        // Closed before the prefs change, so the next open builds a fresh home screen that reads
        // them.
        HomeScreen.close();

        // the trial ended a day ago, and the user state was cleared when it ended
        PrefKeys.edit2().putBoolean("xmfkdldjf", false).putLong("vjtmxmalffltm", now - 8 * 24 * HOUR).commit();
        // Its start time, which is also its file name and key, differs from the first video's, and
        // that video is still stored.
        home = HomeScreen.open(HomeScreen.video(now - 2 * HOUR, 1));
        // The promotion now begins with the expired string.
        assertTrue(((TextView) openDrawer(home).findViewById(R.id.textPromotion)).getText().toString().startsWith(home.getString(R.string.expired)));
    }

    /** Opens the drawer and returns its footer once the footer shows. */
    private static DrawerFooterView openDrawer(HomeActivity home) throws Exception {
        // opened at once: the slide would need frames drawn
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // Lays the window out, so the drawer and its footer are measured.
        HomeScreen.shown(home);
        NavigationView menu = home.findViewById(R.id.menu);
        DrawerFooterView footer = null;
        // The footer is looked for among the NavigationView's direct children; if several match,
        // the last one wins.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof DrawerFooterView) {
                footer = (DrawerFooterView) menu.getChildAt(i);
            }
        }
        // Copied to an effectively final local for the lambda.
        DrawerFooterView shown = footer;
        Start.waitFor(() -> shown.isShown());
        return footer;
    }

    /** The button of an action mode's item. */
    private static View actionItem(View view, int id) {
        // The search is depth first in child order, and it returns the first item view whose menu
        // id matches.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree carries that item.
        return null;
    }

    private static String resolve(Application app, Intent intent) {
        // Names the activity class the package manager chooses for the intent, so intents that are
        // implicit or carry a link can be checked.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }
}

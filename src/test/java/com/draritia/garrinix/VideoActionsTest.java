/*
 * Robolectric tests of the popup menu on each row of the home list. Each test opens HomeActivity
 * through HomeScreen with a few videos. It then clicks a row's more icon and picks a menu item
 * from the latest ShadowPopupMenu. Finally it checks the result in the DAO, the files on disk, the
 * started intents or the dialog shown. choose idles the main looper after the pick, so posted UI
 * work has run before any assertion, and slower effects are awaited through Start.waitFor. Videos
 * are passed oldest first, so row returns the newest one's row.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** J5: one video's actions, from the popup menu of its row in the home list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class VideoActionsTest {
    /**
     * Fixed once per test instance; videos are placed before it, e.g. now - 600_000L is ten
     * minutes earlier, now - 1_200_000L twenty.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Only the share and rebinding tests set it, because they need the package manager or the
     * started activities; in the other tests it stays null.
     */
    private Application app;
    /**
     * Kept from row so tests can reach the RecyclerView or look up other rows afterwards.
     */
    private HomeActivity home;

    @After
    public void leave() {
        HomeScreen.close();
    }

    /** Opens home with the videos (the newest last) and returns the newest one's row. */
    private VideoItemView row(Video... videos) throws Exception {
        home = HomeScreen.open(videos);
        // The last argument is taken, so callers must pass the newest video last; a call with no
        // videos fails on the index -1.
        return HomeScreen.itemOf(home, videos[videos.length - 1]);
    }

    /**
     * Opens the row's overflow popup and selects an item by id; the assertion fails if the menu
     * has no enabled item with that id to perform.
     */
    private static void choose(VideoItemView row, int item) {
        row.findViewById(R.id.vIcMore).performClick();
        // Relies on the click just above having shown a popup; without it this would be an older
        // popup or null.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(item, 0));
        // Runs what the selection posted to the main thread, so dialogs and list updates exist
        // before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void archiveMarksTheStoredVideoAndTheListShowsIt() throws Exception {
        Video video = HomeScreen.video(now - 600_000L, 1);
        VideoItemView row = row(video);
        View archived = row.findViewById(R.id.vIcArchive);
        // An unarchived video starts with its archive icon hidden.
        assertEquals(View.GONE, archived.getVisibility());

        choose(row, R.id.menuArchive);
        // The stored row is loaded by startAt, the video's key, and the test waits until its
        // isKept flag is set before checking the icon.
        Start.waitFor(() -> App.getInstance().getDaoSession().getVideoDao().load(video.startAt).isKept);
        assertEquals(View.VISIBLE, archived.getVisibility());

        // The same menu item toggles: a second choice clears isKept and hides the icon again.
        choose(row, R.id.menuArchive);
        Start.waitFor(() -> !App.getInstance().getDaoSession().getVideoDao().load(video.startAt).isKept);
        assertEquals(View.GONE, archived.getVisibility());
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() throws Exception {
        Video kept = HomeScreen.video(now - 1_200_000L, 1);
        Video video = HomeScreen.video(now - 600_000L, 1);
        VideoItemView row = row(kept, video);
        // its subtitles beside it, in the app's folder (whose path has dots)
        File subtitles = new File(video.filePath.replace(".mp4", ".srt"));
        // createNewFile returning true proves the .srt did not exist before, so its later absence
        // shows that the delete removed it.
        assertTrue(subtitles.createNewFile());

        choose(row, R.id.menuDelete);
        // Deletion is checked in order: first the DB row, then both files on disk, then the list.
        Start.waitFor(() -> App.getInstance().getDaoSession().getVideoDao().load(video.startAt) == null);
        Start.waitFor(() -> !new File(video.filePath).exists() && !subtitles.exists());
        RecyclerView list = home.findViewById(R.id.recycler);
        // After one of two videos is deleted, the adapter still counts 2, so it holds one item
        // besides the remaining video's row. HomeScreen.shown reports the kept video at index 1.
        Start.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The other video's file must survive, because the delete touches only the chosen video.
        assertTrue(new File(kept.filePath).exists());
        assertEquals(kept.startAt, HomeScreen.shown(home).get(1));
    }

    @Test
    public void shareSendsTheVideoAndItsRouteAsContentUris() throws Exception {
        // Called directly because the share target must be registered on the Application before
        // the rows exist.
        app = HomeScreen.prepare();
        // a messenger that takes shared videos and mails
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        Video plain = HomeScreen.video(now - 1_200_000L, 1);
        Video route = HomeScreen.video(now - 600_000L, 1);
        // locationCount = 1 together with a stored Location whose video id is the start time gives
        // this video a route. The Location is inserted before home opens.
        route.locationCount = 1;
        route.address = "Main Street";
        Location point = new Location();
        point.setVideoId(route.startAt);
        point.setTime(route.startAt);
        point.setLat(37.5);
        point.setLon(127.0);
        App.getInstance().getDaoSession().getLocationDao().insert(point);
        VideoItemView row = row(plain, route);

        // a video with a route: the dialog offers the video alone, or the video with its route
        choose(row, R.id.menuShare);
        // Item 1 of the dialog is the video together with its route.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // This intent is started directly, not wrapped in a chooser. It carries two content URIs
        // from the app's provider authority, with the address in its text.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertEquals("content", file.getScheme());
            assertEquals("com.draritia.garrinix.provider", file.getAuthority());
        }
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Main Street"));

        // a video without a route is shared at once
        choose(HomeScreen.itemOf(home, plain), R.id.menuShare);
        // Without a route no dialog appears, and the next started activity is already a chooser
        // wrapping an ACTION_SEND.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void detailsShowTheVideosTimeSizeAndPlace() throws Exception {
        Video video = HomeScreen.video(now - 600_000L, 1);
        video.address = "Main Street";
        VideoItemView row = row(video);

        choose(row, R.id.menuDetails);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // The message view is android.R.id.message, the standard slot of an AlertDialog that shows
        // a plain message.
        String text = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        // Passing text as the failure message shows what the dialog actually said. The expected
        // date uses the default locale's date-time format, so the dialog must format startAt the
        // same way.
        assertTrue(text, text.contains(DateFormat.getDateTimeInstance().format(new Date(video.startAt))));
        assertTrue(text, text.contains("2 KBytes"));
        assertTrue(text, text.contains("Main Street"));
    }

    @Test
    public void aRowReboundToAnotherVideoOffersThatVideo() throws Exception {
        app = HomeScreen.prepare();
        Video plain = HomeScreen.video(now - 1_800_000L, 1);
        Video suwon = PlayerTest.recorded(now - 1_200_000L, 1, 37.26, 127.02, "Suwon");
        VideoItemView row = row(plain, suwon, PlayerTest.recorded(now - 600_000L, 1, 37.56, 126.97, "Seoul"));
        // next is the Suwon video's row, one position below row.
        VideoItemView next = HomeScreen.itemOf(home, suwon);
        next.findViewById(R.id.vIcMore).performClick();
        choose(row, R.id.menuDetails);
        // Opening both popups and both dialogs once before the delete means the checks below would
        // catch menu or dialog content kept from the old binding.
        choose(row, R.id.menuShare);

        // the newest video is deleted: the rows show the next ones
        choose(row, R.id.menuDelete);
        // Compared by reference: after the delete the same view objects are rebound, so each row
        // now holds the next older video.
        Start.waitFor(() -> row.video == suwon && next.video == plain);
        next.findViewById(R.id.vIcMore).performClick();
        // plain was given no coordinates, unlike the two recorded videos, so its rebound popup
        // must not offer the map item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuMap));
        choose(row, R.id.menuDetails);
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Suwon"));
        choose(row, R.id.menuShare);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The route share now names Suwon, not the deleted Seoul video.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Suwon"));
    }
}

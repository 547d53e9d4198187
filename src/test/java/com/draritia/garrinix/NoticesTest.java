/*
 * End-to-end tests of notices against StubServer. Before each test the server is replaced, the
 * device is prepared, and Rx io work is forced onto the calling thread, so notice requests finish
 * inside the call that makes them. The helpers follow the user's path: they build home once, tap
 * Notice in the drawer, replay the started intent as the settings activity, and read the notice
 * rows from its list. Badge checks cycle home through restart so its onStart runs again. Cache age
 * is faked by rewriting KEY_FETCHED_TIME.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.garrinix.stub.StubServer;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.preference.AutoPreferenceActivity;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J13: notices from the notice server (the stand-in), per user type, cached 48 h, badge on home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NoticesTest {
    /**
     * An inline image as a data URI, so loading it needs no network.
     */
    private static final String IMAGE = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==";

    /**
     * Null at the start of each test, since JUnit makes a new instance; startHome builds it once
     * and the helpers reuse it.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void freshServer() throws Exception {
        // The previous test's server is stopped, so its notices and request log do not carry over.
        if (Start.server != null) {
            Start.server.stop();
        }
        // Start.server is static, and the later calls here read it from there.
        Start.server = StubServer.start();
        Start.prepareDevice();
        // the app's background work (the notice requests) runs at once, on the thread that asks
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        // Restores the default schedulers, so other test classes do not run Rx work on the
        // trampoline.
        RxJavaPlugins.reset();
    }

    @Test
    public void noticesOfTheUserTypeAppearInTheNoticeScreen() throws Exception {
        Start.server.addNotice("First <b>news</b>", "Hello <a href=\"https://app.example/\">there</a>", null, null);
        // Only this notice's user type is PRO; the others are for all users or FREE.
        Start.server.addNotice("For Pro users", "Only Pro", "PRO", null);
        Start.server.addNotice("Second news", "A picture: <img src=\"" + IMAGE + "\">", "FREE", null);

        AutoPreferenceActivity settings = openNoticesFromHome();
        List<View> rows = rows(settings);

        // The PRO notice is left out for this user, so two of the three notices remain.
        assertEquals(2, rows.size());
        // The notice added last is listed first.
        assertEquals("Second news", text(rows.get(0), R.id.textTitle));
        // HTML tags are dropped and only their text is shown.
        assertEquals("First news", text(rows.get(1), R.id.textTitle));
        assertEquals("Hello there", text(rows.get(1), R.id.textContent));
        // a notice's content unfolds when its title is tapped
        View content1 = rows.get(1).findViewById(R.id.vGroupContent);
        // A folded row's content has zero height.
        assertEquals(0, content1.getHeight());
        rows.get(1).findViewById(R.id.vGroupTitle).performClick();
        // Runs frames, so the unfold animation and layout finish before the height is read.
        SettingsTest.frames(settings);
        assertTrue(content1.getHeight() > 0);
        // the image is fetched with Glide and shown at 80% of the screen width, in its proportions
        TextView content = rows.get(0).findViewById(R.id.textContent);
        // Waits both for the cache entry and for the text's first ImageSpan to hold that same
        // drawable instance.
        Start.waitFor(() -> ImageCache.getDrawables().containsKey(IMAGE)
                && ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0].getDrawable()
                == ImageCache.getDrawables().get(IMAGE));
        Rect bounds = ImageCache.getDrawables().get(IMAGE).getBounds();
        // 576 is 80% of 720 px, the 360dp screen at xhdpi (2 px per dp); 288 keeps the image's 2:1
        // proportions.
        assertEquals(576, bounds.width());
        assertEquals(288, bounds.height());
    }

    @Test
    public void aRecycledRowShowsItsOwnNotice() throws Exception {
        // Twenty notices are more than the screen holds, so the list has to recycle rows as it
        // scrolls.
        for (int i = 1; i <= 20; i++) {
            Start.server.addNotice("News " + i, "Text " + i, null, null);
        }
        AutoPreferenceActivity settings = openNoticesFromHome();
        NoticeView first = (NoticeView) rows(settings).get(0);
        first.findViewById(R.id.vGroupTitle).performClick();
        SettingsTest.frames(settings);
        // scrolled down, the rows come back for other notices: all closed
        RecyclerView list = settings.findViewById(R.id.noticeList);
        for (int i = 0; i < 20; i++) {
            // 20 × 100 px, about 2000 px down.
            list.scrollBy(0, 100);
        }
        SettingsTest.frames(settings);
        for (View row : rows(settings)) {
            // Every visible row is folded, so the open state of the first notice did not follow
            // its view into reuse.
            assertEquals(0, row.findViewById(R.id.vGroupContent).getHeight());
        }
        // a row rebound before its picture arrives keeps the notice it shows now
        ImageCache.getDrawables().remove(IMAGE);
        first.bindNotice(new NoticeData(1, "Picture", "<img src=\"" + IMAGE + "\">", new Date()));
        first.bindNotice(new NoticeData(2, "Plain", "Just text", new Date()));
        Start.waitFor(() -> ImageCache.getDrawables().containsKey(IMAGE));
        // Lets the late image callback run before the row is checked.
        idle();
        assertEquals("Just text", text(first, R.id.textContent));
    }

    @Test
    public void theHomeBadgeShowsWhileANoticeIsUnread() throws Exception {
        Start.server.addNotice("Welcome", "Hello", null, null);
        startHome();
        // One notice has not been read, so the badge shows on the first start.
        assertTrue(badgeShown());

        openNoticesFromHome();
        backHome();
        // Viewing the list marks the notices read.
        assertTrue(!badgeShown());

        // two days later, nothing new: no badge
        makeCacheOld();
        backHome();
        // The refetch after 48 h brings back the same notice, which is already read.
        assertTrue(!badgeShown());

        Start.server.addNotice("News", "More", null, null);
        backHome();
        // A new notice shows the badge once the old cache triggers a fetch.
        assertTrue(badgeShown());
        backHome();
        // It stays across restarts until the list is opened.
        assertTrue(badgeShown());

        assertEquals(2, rows(openNoticesFromHome()).size());
        backHome();
        assertTrue(!badgeShown());
    }

    @Test
    public void aSecondFetchWithin48HoursIsServedFromTheCache() throws Exception {
        Start.server.addNotice("Welcome", "Hello", null, null);
        assertEquals(1, rows(openNoticesFromHome()).size());
        // The number of requests after the first fetch.
        int requests = Start.server.getRequests().size();
        Start.server.addNotice("News", "More", null, null);

        assertEquals(1, rows(openNoticesFromHome()).size());
        // No new request was made, and the notice added in the meantime is not shown.
        assertEquals(requests, Start.server.getRequests().size());

        makeCacheOld();
        // Once the cache is older than 48 h, the next open fetches again and shows both notices.
        assertEquals(2, rows(openNoticesFromHome()).size());
    }

    @Test
    public void aServerErrorLeavesTheListAsItWas() throws Exception {
        Start.server.addNotice("Welcome", "Hello", null, null);
        assertEquals(1, rows(openNoticesFromHome()).size());

        makeCacheOld();
        // the notice server answers an error (404) from now on
        PrefReader.getPreferences().edit().putString("SERVER_URL", Start.server.getUrl() + "down/").commit();
        List<View> rows = rows(openNoticesFromHome());

        // The failed refetch keeps the cached notice.
        assertEquals(1, rows.size());
        assertEquals("Welcome", text(rows.get(0), R.id.textTitle));
    }

    // ---- the user's path ----

    private void startHome() {
        // Built only once per test, so later calls come back to the same home screen.
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup();
            idle();
        }
    }

    /** Back on the home screen (the screens above it closed): its onStart runs again. */
    private void backHome() {
        // stop then restart drives onRestart and onStart, as returning from a covering screen
        // does.
        home.pause().stop().restart().resume();
        idle();
    }

    /** Home's drawer, "Notice": the link opens the settings screen with the notices at its side. */
    private AutoPreferenceActivity openNoticesFromHome() {
        startHome();
        NavigationView menu = home.get().findViewById(R.id.menu);
        menu.getMenu().performIdentifierAction(R.id.menuNotice, 0);
        // Robolectric records started activities without launching them, so the intent is replayed
        // to build the settings screen.
        Intent link = shadowOf(home.get()).getNextStartedActivity();
        AutoPreferenceActivity settings = Robolectric.buildActivity(AutoPreferenceActivity.class, link).setup().get();
        SettingsTest.frames(settings);
        DrawerLayout drawer = settings.findViewById(R.id.drawerLayout);
        // The notices fragment sits in the right drawer, which the link opens.
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.rightDrawer) instanceof NoticePreferenceFragment);
        return settings;
    }

    private static List<View> rows(AutoPreferenceActivity settings) {
        RecyclerView list = settings.findViewById(R.id.noticeList);
        // Idles first, so pending binds and layouts land before the children are read.
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean badgeShown() {
        View badge = home.get().findViewById(R.id.noticeBadge);
        // Only VISIBLE counts; both GONE and INVISIBLE read as not shown.
        return badge.getVisibility() == View.VISIBLE;
    }

    /** The notices were fetched two days ago. */
    private static void makeCacheOld() {
        Context context = App.getInstance().getContext();
        // 49 h is just past the 48 h cache window.
        context.getSharedPreferences("notices", Context.MODE_PRIVATE).edit()
                .putLong("KEY_FETCHED_TIME", System.currentTimeMillis() - 49 * 3600_000L).commit();
    }

    private static void idle() {
        // Runs main-looper tasks that are due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

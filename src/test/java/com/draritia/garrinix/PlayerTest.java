/*
 * Checks, on a phone-sized portrait screen, four things about stored videos: a tap on a list item
 * opens the player on that video with its route drawn on the map, the player's next button and
 * delete menu act on the stored videos, the item menu's route map draws the same route, and
 * leaving the player ends its refresher thread. Helpers build videos whose three-point routes go
 * into the location table. They open the activity that the last started intent names, and they
 * read the drawn polyline back from the MapsFragment. HomeScreen.prepare and
 * Start.installPlayServices run before each test, and HomeScreen.close runs after it.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideosManager;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.player.MapsActivity;
import com.draritia.garrinix.ui.player.PlayerActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J10: the player (from a tap on a list item) with its route map and menu; the route map screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {
    /**
     * One minute in milliseconds, used to space the videos' start times so their order by start
     * time is fixed.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * Read once when the instance is created, so every video in a test is offset from the same
     * instant; JUnit makes a new instance for each test method.
     */
    private final long now = System.currentTimeMillis();

    /** A recorded video whose route runs east from (lat, lon) in three points, stored with it. */
    static Video recorded(long startAt, int groupId, double lat, double lon, String address) throws Exception {
        // HomeScreen.video gives the Video for that start time and group; the lines below add the
        // route summary.
        Video video = HomeScreen.video(startAt, groupId);
        video.address = address;
        // This matches the three Location rows inserted below.
        video.locationCount = 3;
        video.latStart = lat;
        video.lonStart = lon;
        for (int i = 0; i < 3; i++) {
            // Each row is keyed by the video's startAt, the same key routeOf queries, and the rows
            // are one second apart; longitude grows by 0.001 per point, so lon 126.9780 gives
            // 126.9780, 126.9790 and 126.9800.
            App.getInstance().getDaoSession().getLocationDao().insert(new Location(null, startAt,
                    startAt + i * 1000L, lat, lon + i * 0.001, 50f, 90f, 0f, address, Video.Type.NORMAL));
        }
        // The Video row itself is not inserted here; callers hand it to HomeScreen.open or
        // HomeScreen.store.
        return video;
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so successive calls see
     * successive starts; the activity is then built from that same intent so its extras reach it.
     */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<LatLng> routeOn(FragmentActivity activity) throws Exception {
        // Both PlayerActivity and MapsActivity hold the map under R.id.map, so one helper serves
        // both screens.
        MapsFragment map = (MapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The polyline is set later than setup returns, so the helper waits for it before reading
        // points.
        Start.waitFor(() -> map.polyline != null);
        return map.polyline.getPoints();
    }

    /**
     * The expected route, taken from the location query in the order it returns, so it can be
     * compared point for point with the drawn polyline.
     */
    private static List<LatLng> routeOf(Video video) {
        List<LatLng> points = new ArrayList<>();
        for (Location location : VideosManager.INSTANCE.getLocationsQueryBuilder(video.startAt).list()) {
            points.add(new LatLng(location.getLat(), location.getLon()));
        }
        return points;
    }

    /** The player as a tap on the video's list item opens it. */
    private static PlayerActivity openPlayer(Video video, Video... others) throws Exception {
        // The others are stored first, in the order given, and the video under test is stored
        // last.
        List<Video> all = new ArrayList<>(List.of(others));
        all.add(video);
        HomeScreen.store(all.toArray(new Video[0]));
        Context app = RuntimeEnvironment.getApplication();
        // Opens the player with the intent that AutoIntent.createVideoIntent builds for the start
        // time, without going through the home screen.
        return Robolectric.buildActivity(PlayerActivity.class, AutoIntent.createVideoIntent(app, video.startAt)).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        HomeScreen.prepare();
        Start.installPlayServices();
    }

    @After
    public void tearDown() {
        HomeScreen.close();
    }

    @Test
    public void tapOnAStoredVideoPlaysItWithItsRouteOnTheMap() throws Exception {
        Video video = recorded(now - 30 * MINUTE, 1, 37.5665, 126.9780, "Seoul");
        // The other video is newer (10 minutes against 30) and lies elsewhere, so a wrong item or
        // route would show.
        HomeActivity home = HomeScreen.open(recorded(now - 10 * MINUTE, 1, 37.4, 127.0, "Suwon"), video);
        // The item is found by its video rather than by its position, and the click goes to its
        // vCvVideo view.
        HomeScreen.itemOf(home, video).findViewById(R.id.vCvVideo).performClick();
        PlayerActivity player = next(PlayerActivity.class);

        assertEquals(video.startAt, player.currentVideo.startAt);
        // The VideoView must be given the stored file path of the tapped video.
        assertEquals(video.filePath, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
        assertEquals(routeOf(video), routeOn(player));
    }

    @Test
    public void nextOpensTheVideoRecordedAfterThisOne() throws Exception {
        Video older = recorded(now - 50 * MINUTE, 1, 37.5, 127.0, "A");
        Video newer = recorded(now - 20 * MINUTE, 1, 37.6, 127.0, "C");
        // Three videos of group 1 start at -50, -30 and -20 minutes; the player opens on B at -30,
        // so next must open C at -20 and not the older A.
        PlayerActivity player = openPlayer(recorded(now - 30 * MINUTE, 1, 37.55, 127.0, "B"), older, newer);

        ViewGroup controller = player.findViewById(R.id.mediaController);
        controller.findViewById(R.id.nextButton).performClick();

        // Next finishes this player rather than reloading it, and it starts a new PlayerActivity.
        assertTrue(player.isFinishing());
        assertEquals(newer.startAt, next(PlayerActivity.class).currentVideo.startAt);
    }

    @Test
    public void deleteFromThePlayerMenuRemovesTheVideo() throws Exception {
        Video video = recorded(now - 30 * MINUTE, 1, 37.5665, 126.9780, "Seoul");
        PlayerActivity player = openPlayer(video);

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(player).clickMenuItem(R.id.menuDelete));

        assertTrue(player.isFinishing());
        // The in-memory map entry is already gone here; the file removal may finish later, so it
        // is waited for before the table checks.
        assertFalse(VideosManager.INSTANCE.getVideoMap().containsKey(video.startAt));
        Start.waitFor(() -> !new File(video.filePath).exists());
        assertNull(App.getInstance().getDaoSession().getVideoDao().load(video.startAt));
        // The video's location rows are removed along with it.
        assertTrue(routeOf(video).isEmpty());
    }

    @Test
    public void routeMapFromTheItemMenuDrawsThatVideosRoute() throws Exception {
        Video video = recorded(now - 30 * MINUTE, 1, 37.5665, 126.9780, "Seoul");
        // The other video is in Busan, so its route could not match Seoul's.
        HomeActivity home = HomeScreen.open(recorded(now - 10 * MINUTE, 1, 35.1, 129.0, "Busan"), video);
        VideoItemView item = HomeScreen.itemOf(home, video);
        item.findViewById(R.id.vIcMore).performClick();
        // vIcMore opens the item's popup, and performIdentifierAction runs the menuMap entry as if
        // the user had chosen it.
        item.getPopup().getMenu().performIdentifierAction(R.id.menuMap, 0);

        MapsActivity routeMap = next(MapsActivity.class);
        assertEquals(video.startAt, routeMap.video.startAt);
        assertEquals(routeOf(video), routeOn(routeMap));
    }

    @Test
    public void aRecordingWithoutPicturePlaysAndLeavingThePlayerEndsItsRefresher() throws Exception {
        Video video = recorded(now - 30 * MINUTE, 1, 37.5665, 126.9780, "Seoul");
        HomeScreen.store(video);
        // The controller is kept so the test can later run the activity down through pause, stop
        // and destroy.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                AutoIntent.createVideoIntent(RuntimeEnvironment.getApplication(), video.startAt)).setup();
        VideoView view = player.get().findViewById(R.id.videoView);
        // A snapshot of the live threads, so the refresher found later is one this playback
        // started and not a leftover.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        // sound only: the prepared media has no picture size
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        // The prepared callback alone must start playback.
        assertTrue(view.isPlaying());
        // findFirst().get() throws when no new thread named PlayerView refresher appeared, which
        // fails the test.
        Thread refresher = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PlayerView refresher") && !before.contains(t)).findFirst().get();

        player.pause().stop().destroy();
        // join waits at most two seconds; the assertion then tells an ended thread from a timeout.
        refresher.join(2000);
        assertFalse(refresher.isAlive());
    }
}

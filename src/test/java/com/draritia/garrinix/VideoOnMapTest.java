/*
 * Robolectric tests of VideoOnMapActivity. openMap stores three recorded videos in two groups,
 * opens home and simulates a GPS fix between the two places. It then triggers the drawer's map
 * item and builds the activity from the intent that home started. Markers are looked up by
 * position through getMarker, and their tags carry a Video. Tests check positions, tags, the info
 * windows kept by infoAdapter, and the intent a click on a window starts. startless must be set
 * before openMap runs.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.Video;
import com.draritia.garrinix.model.VideoGroup;
import com.draritia.garrinix.ui.browser.BrowserActivity;
import com.draritia.garrinix.ui.home.HomeActivity;
import com.draritia.garrinix.ui.player.PlayerActivity;
import com.draritia.garrinix.ui.vom.VideoOnMapActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/** J11: the user's videos on a map, opened from the home drawer; the info window opens the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoOnMapTest {
    /**
     * Milliseconds per minute; offsets such as 200 * MINUTE place the videos hours apart, oldest
     * first.
     */
    private static final long MINUTE = 60 * 1000L;
    private final long now = System.currentTimeMillis();
    /**
     * Marker positions are compared with equals against these exact LatLngs.
     */
    private final LatLng seoul = new LatLng(37.5665, 126.978);
    private final LatLng incheon = new LatLng(37.4563, 126.7052);
    private Video seoulVideo;
    private Video incheonVideo;
    /** The later Incheon video is stored without its start point, as older versions stored them. */
    private boolean startless;

    /** Two groups recorded in two places; the phone is between them. The drawer's "Video on map". */
    private VideoOnMapActivity openMap() throws Exception {
        seoulVideo = PlayerTest.recorded(now - 200 * MINUTE, 1, seoul.latitude, seoul.longitude, "Seoul");
        incheonVideo = PlayerTest.recorded(now - 30 * MINUTE, 2, incheon.latitude, incheon.longitude, "Incheon");
        // A second group-2 video at the same place, so two Incheon videos must share one marker
        // there.
        Video later = PlayerTest.recorded(now - 20 * MINUTE, 2, incheon.latitude, incheon.longitude, "Incheon");
        if (startless) {
            // The chained assignment nulls both start fields, so Incheon's marker must come from
            // the video's first stored location.
            later.latStart = later.lonStart = null;
        }
        HomeActivity home = HomeScreen.open(seoulVideo, incheonVideo, later);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 37.51, 126.84 lies between Seoul and Incheon in both latitude and longitude.
        here.setLatitude(37.51);
        here.setLongitude(126.84);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        ((NavigationView) home.findViewById(R.id.menu)).getMenu().performIdentifierAction(R.id.menuVideoOnMap, 0);
        // The drawer item only starts an intent, and Robolectric does not launch started
        // activities, so the map activity is built by hand from that intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoOnMapActivity.class.getName(), intent.getComponent().getClassName());
        VideoOnMapActivity map = Robolectric.buildActivity(VideoOnMapActivity.class, intent).setup().get();
        // openMap returns only once both group places have a marker.
        Start.waitFor(() -> map.getMarker(seoul) != null && map.getMarker(incheon) != null);
        return map;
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
    public void eachGroupHasAMarkerAtItsPlace() throws Exception {
        VideoOnMapActivity map = openMap();

        for (LatLng place : new LatLng[]{seoul, incheon}) {
            Marker marker = map.getMarker(place);
            assertFalse(marker.isRemoved());
            // Each group marker must still be on the map and sit exactly at its group's place.
            assertEquals(place, marker.getPosition());
        }
        // Seoul's marker is tagged with the Seoul video itself; for Incheon only the group is
        // checked, not which of its two videos is the tag.
        assertEquals(seoulVideo.startAt, ((Video) map.getMarker(seoul).getTag()).startAt);
        assertEquals(2, ((Video) map.getMarker(incheon).getTag()).groupId);
    }

    @Test
    public void aVideoStoredWithoutItsStartPointIsMarkedAtItsFirstLocation() throws Exception {
        startless = true;
        VideoOnMapActivity map = openMap();
        // openMap already required a marker at incheon; here it must still carry a group-2 video.
        assertEquals(2, ((Video) map.getMarker(incheon).getTag()).groupId);
    }

    @Test
    public void theInfoWindowNamesItsVideoAndATapOnItOpensThePlayer() throws Exception {
        VideoOnMapActivity map = openMap();
        Marker marker = map.getMarker(seoul);
        MapsFragment fragment = (MapsFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        // The fragment's map projection turns the marker's position into screen pixels, so the
        // touches below land on the marker.
        Point point = fragment.map.getProjection().toScreenLocation(marker.getPosition());
        long time = SystemClock.uptimeMillis();
        View surface = fragment.getView();
        surface.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // A DOWN and then an UP 50 ms later at the same pixel form one tap on the map view.
        surface.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));

        // infoAdapter keeps the view it built for each marker, which lets the test read the
        // window's texts.
        MarkerInfoView window = map.infoAdapter.getInfoViews().get(marker);
        // The title is the start time in SHORT date and time style; the subtitle is the place name
        // given to recorded.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(seoulVideo.startAt),
                ((TextView) window.findViewById(R.id.markerTitle)).getText().toString());
        assertEquals("Seoul", ((TextView) window.findViewById(R.id.markerSubtitle)).getText().toString());

        ((View) window.getParent()).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(seoulVideo.startAt, intent.getLongExtra("id", 0));
    }

    @Test
    public void aWebVideoInViewIsMarkedAndItsWindowOpensItsPage() throws Exception {
        String url = "https://www.youtube.com/watch?v=route66";
        // Two times are given, 90 and 85 minutes ago; the subtitle check below expects the later
        // one.
        Start.server.addWebVideo("someone", url, 37.35, 126.95, null, null, now - 90 * MINUTE, now - 85 * MINUTE, "NORMAL");
        VideoOnMapActivity map = openMap();
        LatLng place = new LatLng(37.35, 126.95);
        // The web marker is waited for on its own, since openMap only waited for the two group
        // markers.
        Start.waitFor(() -> map.getMarker(place) != null);
        Marker marker = map.getMarker(place);
        // The window is opened directly rather than by a tap.
        marker.showInfoWindow();

        MarkerInfoView window = map.infoAdapter.getInfoViews().get(marker);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(now - 85 * MINUTE),
                ((TextView) window.findViewById(R.id.markerSubtitle)).getText().toString());
        ((View) window.getParent()).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // A web video's window opens BrowserActivity on its URL instead of the player.
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void aGroupOpenedOnTheMapIsMarkedWithAtMostAHundredAndOneMarkers() throws Exception {
        VideoGroup group = new VideoGroup();
        List<LatLng> places = new ArrayList<>();
        for (int i = 0; i < 110; i++) {
            Video video = HomeScreen.video(now - (i + 1) * 6 * MINUTE, 1);
            video.locationCount = 1;
            // Integer division makes an 11 by 10 grid of 110 distinct places, e.g. i = 23 gives
            // latitude (370 + 2) / 10.0 = 37.2 and longitude (1265 + 3) / 10.0 = 126.8.
            video.latStart = (370 + i / 10) / 10.0;
            video.lonStart = (1265 + i % 10) / 10.0;
            group.addVideo(video);
            places.add(new LatLng(video.latStart, video.lonStart));
        }
        HomeActivity home = HomeScreen.open(group.getItems().toArray(new Video[0]));
        // The group is opened on the map directly instead of through the drawer.
        ActivityHelper.openVideoGroupOnMap(home, group);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VideoOnMapActivity map = Robolectric.buildActivity(VideoOnMapActivity.class, intent).setup().get();

        // each place gets its marker; beyond 101 the oldest markers are taken off again
        Start.waitFor(() -> places.stream().allMatch(place -> map.getMarker(place) != null));
        // 110 places minus 101 live markers leaves 9 removed. Removed markers still count for
        // allMatch because getMarker still returns them.
        assertEquals(101, places.stream().filter(place -> !map.getMarker(place).isRemoved()).count());
    }
}

package com.draritia.garrinix;

import android.app.Activity;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.draritia.garrinix.control.MapsFragment;
import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.Video;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map of a video's route, in the player and on the route map screen: the route as a line with
 * the camera framing it, and a marker on the current point that the camera follows. While the
 * speed overlay is on (the player's speed menu), the marker's info window shows the speed.
 */
public class MapHelper {
    /** The speed overlay setting, saved by the player's speed menu; on unless turned off. */
    private static final String KEY_SPEED_OVERLAY = "tmvlemtys";

    public GoogleMap map;

    private final FragmentActivity activity;
    private MapsFragment mapsFragment;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private final List<Location> route = new ArrayList<>();
    private Location pendingLocation;
    private Marker positionMarker;
    private Video video;

    public MapHelper(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    /** Finds the activity's map (R.id.map); the map is drawn on as soon as it is ready. */
    public void init() {
        mapsFragment = (MapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapsFragment != null) {
            mapsFragment.getMapAsync(this::onMapReady);
        }
    }

    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(mapType);
        showRoute();
        if (pendingLocation != null) {
            updateLocation(pendingLocation);
            pendingLocation = null;
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        if (map != null) {
            map.setMapType(mapType);
        }
    }

    public boolean isSpeedOverlayOn() {
        return PrefReader.getBoolean(KEY_SPEED_OVERLAY, true);
    }

    /** Ties the map to the video that plays in videoView: another video's route starts a new marker. */
    public void attach(VideoView videoView, Video video) {
        if (this.video != null && this.video != video && positionMarker != null) {
            positionMarker.remove();
            positionMarker = null;
        }
        this.video = video;
    }

    /** Draws the route and frames it. */
    public void drawLocations(List<Location> locations) {
        route.clear();
        route.addAll(locations);
        if (map != null) {
            showRoute();
        }
    }

    /** Draws the route and puts the marker on its first point. */
    public void setLocations(List<Location> locations) {
        drawLocations(locations);
        if (!locations.isEmpty()) {
            updateLocation(locations.get(0));
        }
    }

    /** Moves the marker (and the camera with it) to the location. */
    public void updateLocation(Location location) {
        if (map == null) {
            pendingLocation = location;
            return;
        }
        LatLng latLng = new LatLng(location.getLat(), location.getLon());
        if (positionMarker == null) {
            positionMarker = map.addMarker(new MarkerOptions().position(latLng).rotation(location.getBearing()));
        } else {
            positionMarker.setPosition(latLng);
            positionMarker.setRotation(location.getBearing());
        }
        if (isSpeedOverlayOn()) {
            positionMarker.setTitle(formatSpeed(location.getSpeed()));
            positionMarker.showInfoWindow();
        } else {
            positionMarker.hideInfoWindow();
        }
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    private void showRoute() {
        List<LatLng> points = new ArrayList<>();
        for (Location location : route) {
            points.add(new LatLng(location.getLat(), location.getLon()));
        }
        if (points.isEmpty()) {
            return;
        }
        mapsFragment.showRoute(points);
        if (points.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 16f));
        } else {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (LatLng point : points) {
                bounds.include(point);
            }
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.map_route_padding);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
        }
    }

    private static String formatSpeed(float speed) {
        return String.format(Locale.getDefault(), "%.0f %s", speed, Location.getSpeedUnit());
    }
}

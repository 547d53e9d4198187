/*
 * Google Maps fragment that holds the map once it is ready and draws routes and camera moves on
 * it. onCreateView requests the map asynchronously with this fragment as the callback. onMapReady
 * stores the map, sets UI options, centres on the last saved position and replays any camera move
 * that arrived earlier through pendingLocation. Static helpers cache whether Play services can be
 * used and keep the last known position in preferences, which defaultCameraPosition reads back.
 * getMap is the only method that waits for the map; the others act on the field as it stands.
 */
package com.draritia.garrinix.control;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.draritia.garrinix.App;
import com.draritia.garrinix.Logger2;
import com.draritia.garrinix.PrefKeys;
import com.draritia.garrinix.R;
import com.draritia.garrinix.model.Location;

import java.util.Objects;

public class MapsFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * Cached result of isGoogleMapsAvailable. It is null until the first check and then stays
     * fixed for the life of the process.
     */
    public static Boolean googlePlayAvailable;

    public GoogleMap map;
    public Polyline polyline;
    public int polylineColor;
    /**
     * Camera target requested before the map was ready; onMapReady applies it and then clears it.
     */
    public Location pendingLocation;

    public static CameraPosition cameraAt(LatLng center) {
        return new CameraPosition.Builder().
                target(center).
                zoom(15f).
                build();
    }

    public static CameraPosition defaultCameraPosition() {
        // Reads the coordinates stored by saveLastLocation. When nothing has been saved, it falls
        // back to the fixed defaults written here.
        float lat = PrefKeys.getPreferences().getFloat("fktmxmfoxlxbem", 40.7488f);
        float lng = PrefKeys.getPreferences().getFloat("fktmxmfhdrlxbem", -73.9922f);
        return cameraAt(new LatLng(lat, lng));
    }

    public static boolean isGoogleMapsAvailable() {
        if (googlePlayAvailable == null) {
            try {
                // Throws if the Play Store package is not installed, and the catch turns that into
                // FALSE.
                App.getInstance().getContext().getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getInstance().getContext());
                if (resultCode != ConnectionResult.SUCCESS) {
                    googlePlayAvailable = Boolean.FALSE;
                } else {
                    googlePlayAvailable = Boolean.TRUE;
                }
            } catch (Throwable e) {
                Logger2.error(e, "You can't use Google Maps!");
                googlePlayAvailable = Boolean.FALSE;
            }
        }
        return googlePlayAvailable;
    }

    /**
     * Removes any earlier route before drawing, so only one polyline exists at a time. The width
     * of 20 is in screen pixels.
     */
    private void addRoute(Iterable<LatLng> locations, GoogleMap map) {
        if (polyline != null) {
            polyline.remove();
        }
        polyline = map.addPolyline(new PolylineOptions().geodesic(true).addAll(locations).color(polylineColor).width(20));
    }

    public static void saveLastLocation(android.location.Location loc) {
        PrefKeys.getPreferences().edit().putFloat("fktmxmfoxlxbem", (float) loc.getLatitude()).putFloat("fktmxmfhdrlxbem", (float) loc.getLongitude()).apply();
    }

    public GoogleMap getMap() {
        // Thread id 1 is treated as the main thread, which gets the field at once even if it is
        // still null.
        if (Thread.currentThread().getId() == 1) {
            return map;
        }

        // Off the main thread, wait until the map becomes ready
        while (true) {
            // Polls every 10 ms with no timeout, so a caller keeps waiting for as long as
            // onMapReady has not run.
            if (map != null) {
                return map;
            } else {
                SystemClock.sleep(10);
            }
        }
    }

    public void moveCamera(Location location) {
        CameraPosition.Builder cBuilder = new CameraPosition.Builder();
        // Zoom 16 and tilt 45 are always applied. When location is null, no target is set.
        cBuilder.zoom(16).tilt(45);

        if (location != null) {
            LatLng latLng = new LatLng(location.getLat(), location.getLon());
            cBuilder.target(latLng);
        }

        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cBuilder.build()), 1, null);
        } else {
            // Only the latest request is kept, and onMapReady replays it.
            pendingLocation = location;
        }
    }

    public void showRoute(final Iterable<LatLng> locations) {
        // A colour of 0 means it has not been resolved yet. It is loaded once from resources,
        // which requires the fragment to be attached to a context.
        if (this.polylineColor == 0) {
            Context context = getContext();
            Objects.requireNonNull(context);
            polylineColor = ContextCompat.getColor(context, R.color.blue_500);
        }

        if (this.map == null) {
            // With no map yet, the route is drawn in a one-off callback, and that callback does
            // not store the map in the field.
            getMapAsync(googleMap -> addRoute(locations, googleMap));
        } else {
            if (polyline != null) {
                polyline.remove();
            }

            // When the fragment is detached, the old route stays removed and nothing new is drawn.
            if (getActivity() == null) {
                return;
            }

            polyline = map.addPolyline(new PolylineOptions().geodesic(true).addAll(locations).color(polylineColor).width(20));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            view = super.onCreateView(inflater, container, savedInstanceState);
            getMapAsync(this);
        } catch (Throwable e) {
            Logger2.error(e);

            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }

            view = new FrameLayout(getActivity());
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if (googleMap != null && googleMap.getUiSettings() != null) {
            try {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.setTrafficEnabled(true);

                // A duration of 1 ms makes the move to the saved or default position practically
                // immediate.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition()), 1, null);
            } catch (Throwable e) {
                Logger2.error(e);
            }
        }

        // Runs after the default move, so a pending target overrides it.
        if (pendingLocation != null) {
            moveCamera(pendingLocation);
            pendingLocation = null;
        }
    }
}

/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps, not served). Nothing is drawn: the map
 * keeps its markers, lines, camera and settings in memory, shows the map type as its view's
 * colour, works out what its view shows with the Web Mercator projection, reports camera changes
 * and the ready state on the main thread, and shows a marker's info window in its view when the
 * marker is tapped or asked to (showInfoWindow), as the real map does by default.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the real map, which draws tiles in its own view, this class keeps markers, lines and the
 * camera as plain state. moveCamera clamps zoom to Projection's fixed range of 2 to 21, where the
 * real limits depend on map type and place. A tap hits a marker within 24 dp of its point, where
 * the real map tests the marker's icon.
 */
public final class GoogleMap implements Marker.Host, Polyline.Host {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * The real interface also has onCancel, called when another camera move interrupts an
     * animation; this stub has only onFinish.
     */
    public interface CancelableCallback {
        void onFinish();
    }

    /** How close (in dp) a tap must come to a marker's point to hit it. */
    private static final float MARKER_HIT_DP = 24f;

    private final FrameLayout view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<>());
    private final List<Polyline> polylines = Collections.synchronizedList(new ArrayList<>());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), (float) Projection.MIN_ZOOM);
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, viewport());
        CameraPosition.Builder builder = new CameraPosition.Builder(next);
        if (next.target == null) {
            builder.target(camera.target);
        }
        builder.zoom((float) Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, next.zoom)));
        camera = builder.build();
        if (infoWindow != null) {
            placeInfoWindow();
        }
        final OnCameraChangeListener listener = cameraChangeListener;
        final CameraPosition position = camera;
        if (listener != null) {
            mainHandler.post(() -> listener.onCameraChange(position));
        }
    }

    /** Nothing is drawn, so the camera is at its end at once; the callback hears of it next. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and the camera jumps at once; onFinish is posted to the main thread
     * right after, whereas the real map calls it when its animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    public Projection getProjection() {
        return new Projection(camera, viewport());
    }

    /** The app switches between MAP_TYPE_NORMAL and MAP_TYPE_HYBRID only. */
    public void setMapType(int type) {
        // no tiles are drawn; the view's colour tells the map types apart
        if (type == MAP_TYPE_HYBRID) {
            view.setBackgroundColor(Color.rgb(0x48, 0x55, 0x3E));
        } else {
            // Every type other than hybrid, including the real map's satellite, terrain and none
            // types, gets this normal colour here.
            view.setBackgroundColor(Color.rgb(0xE8, 0xE5, 0xDE));
        }
    }

    /** Nothing is drawn, so there is no traffic layer to switch. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
    }

    @Override
    public void onPolylineRemoved(Polyline polyline) {
        polylines.remove(polyline);
    }

    @Override
    public void showInfoWindow(final Marker marker) {
        closeInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    window = frame(contents);
                }
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getTitle());
            window = frame(text);
        }
        if (window == null) {
            return;
        }
        detach(window);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindowMarker = marker;
        infoWindow = window;
        // The window is added as a live child view, so its own child views can take touches; the
        // real map renders the info window as a still image and only reports clicks on the whole
        // window.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            closeInfoWindow();
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /** A tap on the map's view: a marker near it shows its info window, otherwise it is a map click. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float reach = MARKER_HIT_DP * density();
        Marker hit = null;
        double best = reach * reach;
        synchronized (markers) {
            for (Marker marker : markers) {
                Point point = projection.toScreenLocation(marker.getPosition());
                double dx = point.x - x;
                double dy = point.y - y;
                double distance = dx * dx + dy * dy;
                if (distance <= best) {
                    best = distance;
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            showInfoWindow(hit);
        } else {
            closeInfoWindow();
            if (mapClickListener != null) {
                mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
            }
        }
    }

    private View frame(View contents) {
        detach(contents);
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * density());
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    private static void detach(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** Puts the info window just above its marker's point. */
    private void placeInfoWindow() {
        Point point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
        infoWindow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoWindow.getLayoutParams();
        params.leftMargin = Math.max(0, point.x - infoWindow.getMeasuredWidth() / 2);
        params.topMargin = Math.max(0, point.y - infoWindow.getMeasuredHeight() - (int) (MARKER_HIT_DP * density()));
        infoWindow.setLayoutParams(params);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size, or the screen's while the view is not laid out yet. */
    private Projection.Viewport viewport() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection.Viewport(width, height, metrics.density);
    }
}

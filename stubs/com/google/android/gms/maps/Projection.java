/*
 * Stand-in for Google Maps' Projection (play-services-maps, not served): turns points into screen
 * pixels and back for the camera and view size of the moment, with the Web Mercator projection
 * (the world is 256 dp wide at zoom 0 and doubles with each zoom level; tilt and bearing are not
 * drawn, so they are left out).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MIN_ZOOM = 2.0;
    static final double MAX_ZOOM = 21.0;

    /** The view the map is drawn in: its size in pixels and the size of a zoom-0 world in pixels. */
    static final class Viewport {
        final int width;
        final int height;
        final double tileSize;

        Viewport(int width, int height, float density) {
            this.width = width;
            this.height = height;
            this.tileSize = 256.0 * density;
        }
    }

    private final CameraPosition camera;
    private final Viewport viewport;

    Projection(CameraPosition camera, Viewport viewport) {
        this.camera = camera;
        this.viewport = viewport;
    }

    static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    /** 0 at longitude -180, 1 at +180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    private double worldSize() {
        return viewport.tileSize * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize();
        double x = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * world;
        double y = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * world;
        return new Point((int) Math.round(x + viewport.width / 2.0), (int) Math.round(y + viewport.height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize();
        double x = mercatorX(camera.target.longitude) + (point.x - viewport.width / 2.0) / world;
        double y = mercatorY(camera.target.latitude) + (point.y - viewport.height / 2.0) / world;
        return new LatLng(latitudeOf(Math.max(0.0, Math.min(1.0, y))), longitudeOf(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, viewport.height));
        LatLng northeast = fromScreenLocation(new Point(viewport.width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}

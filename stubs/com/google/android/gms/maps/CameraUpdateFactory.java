/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps, not served): camera moves to a
 * position, to a point (keeping or setting the zoom) and to fit a box in the map's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, viewport) -> position);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, viewport) ->
                new CameraPosition.Builder(current).target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, viewport) ->
                new CameraPosition.Builder(current).target(latLng).zoom(zoom).build());
    }

    /** Fits the box in the view, leaving padding pixels free on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, viewport) -> {
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double east = Projection.mercatorX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double spanX = east - west;
            double spanY = south - north;
            double freeX = Math.max(1, viewport.width - 2 * padding);
            double freeY = Math.max(1, viewport.height - 2 * padding);
            double zoom = Projection.MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, Projection.log2(freeX / (spanX * viewport.tileSize)));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, Projection.log2(freeY / (spanY * viewport.tileSize)));
            }
            // the map clamps the zoom when it applies the move
            LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2.0),
                    Projection.longitudeOf((west + east) / 2.0));
            return new CameraPosition(center, (float) zoom);
        });
    }
}

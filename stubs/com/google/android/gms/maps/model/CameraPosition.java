/*
 * Stand-in for Google Maps' CameraPosition (play-services-maps, not served): where the camera
 * looks (target) and its zoom level. Tilt is taken but not kept, as nothing is drawn. A null
 * target means "keep the current one" when the position is applied to the stand-in map.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}

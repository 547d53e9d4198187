/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps, not served): a camera move, worked out
 * against the map it is applied to (its current camera and its view size).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, Projection.Viewport viewport);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, Projection.Viewport viewport) {
        return move.apply(current, viewport);
    }
}

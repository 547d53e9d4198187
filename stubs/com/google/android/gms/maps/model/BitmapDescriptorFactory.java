/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps, not served): makes marker
 * images. Nothing is drawn, so the bitmap is not kept (the caller may recycle it).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}

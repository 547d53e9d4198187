/*
 * Turns a drawable resource into a Google Maps marker icon. It draws the drawable onto a new
 * transparent bitmap of the requested pixel size, and the drawable is stretched to fill that size
 * whatever its own aspect ratio.
 */
package com.draritia.garrinix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Map marker icons drawn from the app's drawables.
 */
public final class MarkerIcons {
    private MarkerIcons() {
    }

    public static final class MarkerIconFactory {
        private MarkerIconFactory() {
        }

        /**
         * The drawable drawn at width x height pixels.
         */
        public static BitmapDescriptor create(Context context, int drawableRes, int width, int height) {
            Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bounds cover the whole bitmap, and they are what make the drawable scale to
            // width x height.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }
}

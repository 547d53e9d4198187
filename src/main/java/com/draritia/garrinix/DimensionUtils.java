/*
 * Turns dp into pixels and reads the screen size, both from the app's current display metrics.
 */
package com.draritia.garrinix;

import android.graphics.Point;
import android.util.DisplayMetrics;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel: 10 dp at density 2.75 is
     * 27.5, rounded to 28.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * App.getInstance().getResources().getDisplayMetrics().density);
    }

    /** Width (x) and height (y) of the screen in pixels. */
    public static Point getScreenSize() {
        DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}

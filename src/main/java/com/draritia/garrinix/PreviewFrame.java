package com.draritia.garrinix;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * The content of the floating preview window, on which the camera preview is placed; black
 * where the preview does not cover it.
 */
public class PreviewFrame extends FrameLayout {
    public PreviewFrame(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}

/*
 * Stand-in for Facebook Audience Network's MediaView (not served): the place of an ad's image or
 * icon, a plain FrameLayout here that stays empty (no ad media is ever delivered).
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

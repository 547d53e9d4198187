/*
 * Stand-in for Facebook Audience Network's NativeAdLayout (not served): the container a native ad
 * is laid out in, a plain FrameLayout here.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

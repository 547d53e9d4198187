/*
 * Stand-in for Facebook Audience Network's AdOptionsView (not served): the AdChoices icon of a
 * native ad, a plain empty view here.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}

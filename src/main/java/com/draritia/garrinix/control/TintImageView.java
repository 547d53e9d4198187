/*
 * Image view that applies a colour filter taken from the first entry of its styled attributes when
 * it is inflated.
 */
package com.draritia.garrinix.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.draritia.garrinix.AttrIds;

public class TintImageView extends AppCompatImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.tintImageView);
        int color = a.getColor(0, 0);
        // A colour of 0, also the default when the attribute is absent, leaves the image untinted.
        if(color!=0) {
            setColorFilter(color);
        }
    }
}

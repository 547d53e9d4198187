/*
 * Card view that caps its measured width and height at maximums read from layout attributes,
 * shrinking only the size part of each measure spec and keeping the mode before the card does its
 * own measuring.
 */
package com.draritia.garrinix.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.draritia.garrinix.AttrIds;

public class BoundedCardView extends CardView {
    public final int maxWidth;
    public final int maxHeight;

    public BoundedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.boundedView);
        // Index 1 of the styled array feeds maxWidth and index 0 feeds maxHeight. A missing
        // attribute gives 0, which turns that cap off.
        maxWidth = a.getDimensionPixelSize(1, 0);
        maxHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int visibleWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Clamps only when a cap is set and is smaller than the offered size. With maxWidth 300,
        // AT_MOST 500 becomes AT_MOST 300, while UNSPECIFIED with size 0 is left alone because 300
        // < 0 is false.
        if (maxWidth > 0 && maxWidth < visibleWidth) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            //noinspection WrongConstant
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }
        int visibleHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < visibleHeight) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            //noinspection WrongConstant
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

package com.draritia.garrinix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps a given aspect ratio: it measures to the largest size of that ratio
 * that fits the space it is given.
 */
public class PreviewBase extends TextureView {
    private int ratioWidth;
    private int ratioHeight;

    public PreviewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the ratio of width to height matters; sizes of 0 or less are ignored. May be called
     * from any thread: the new layout is requested on the thread of the view's window.
     */
    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        ratioWidth = width;
        ratioHeight = height;
        Handler handler = getHandler();
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            requestLayout();
        } else {
            post(this::requestLayout);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0 || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}

// Stands in for com.pixplicity.multiviewpager.MultiViewPager (library not served by the Maven
// registry): a ViewPager that shows its pages side by side; here every page keeps the pager's
// full width, which is all the setup wizard needs (paging, adapter, current item, listeners).
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MultiViewPager extends ViewPager {
    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * RecyclerView that lays out its items with a LinearLayoutManager created in its constructor,
 * which is vertical by default. It returns that manager with its concrete type and does not let a
 * failed scroll-offset calculation propagate.
 */
package com.draritia.garrinix.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritia.garrinix.Logger2;

public class LinearRecyclerView extends RecyclerView {
    public LinearLayoutManager layoutManager;

    public LinearRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    public int computeVerticalScrollOffset() {
        try {
            return super.computeVerticalScrollOffset();
        } catch (Throwable e) {
            Logger2.error(e);
            return 0;
        }
    }
}

package com.draritia.garrinix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Guided tour of a screen: one popup at a time, under the view it explains; a tap on it shows the
 * next one. Each tour is known by its key and is shown once: showing it stores the key in the
 * preferences, and shouldShow is false from then on.
 */
public class GuideHelper {
    private static GuideHelper instance;

    private PopupWindow popup;

    public static synchronized GuideHelper getInstance() {
        if (instance == null) {
            instance = new GuideHelper();
        }
        return instance;
    }

    /** One stop of a tour: the id of the view it points at, and its text. */
    public static class Item {
        public final int id;
        public final String text;

        public Item(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /** True while the tour under this key has not been shown. */
    public boolean shouldShow(String key) {
        return !PrefKeys.getPreferences().getBoolean(key, false);
    }

    public void show(Activity activity, List<Item> items, String key) {
        PrefKeys.edit2().putBoolean(key, true).apply();
        dismiss();
        showItem(activity, items, 0);
    }

    /** Shows the first item from index on whose view is on screen; items without one are skipped. */
    private void showItem(Activity activity, List<Item> items, int index) {
        if (activity.isFinishing()) {
            return;
        }
        View anchor = null;
        while (index < items.size()) {
            anchor = activity.findViewById(items.get(index).id);
            if (anchor != null && anchor.isShown()) {
                break;
            }
            index++;
        }
        if (index >= items.size()) {
            return;
        }
        TextView textView = new TextView(activity);
        int padding = DimensionUtils.dpToPx(12);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(ContextCompat.getColor(activity, R.color.auto_indigo_dark));
        textView.setText(items.get(index).text);
        PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int next = index + 1;
        textView.setOnClickListener(v -> {
            window.dismiss();
            showItem(activity, items, next);
        });
        popup = window;
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}

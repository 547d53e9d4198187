/*
 * Shows a long toast from a string resource or a message; the text is resolved immediately, while
 * making and showing the toast runs later through a runnable posted to sHandler.
 */
package com.draritia.garrinix;

import android.widget.Toast;

import com.draritia.android.global.GlobalApplication;

public class AutoBaseApplication extends GlobalApplication {
    public static void showToast(int resId) {
        showToast(getContext().getString(resId));
    }

    public static void showToast(final String message) {

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}

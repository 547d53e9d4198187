package com.draritia.garrinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A prompt with a title, a message and a confirm button (the positive button of a dialog window,
 * so it can be shown before the screen's layout exists). The confirm listener gets the button.
 */
public class GpsDialog {
    private final AlertDialog dialog;
    private View.OnClickListener confirmListener;
    private DialogOptions options;

    private GpsDialog(Activity activity, int titleRes, int messageRes) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.location_settings, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onConfirm));
    }

    /**
     * parentId names the screen's root view, over which the dialog window shows.
     */
    public static GpsDialog create(Activity activity, int titleRes, int messageRes, int parentId) {
        return new GpsDialog(activity, titleRes, messageRes);
    }

    private void onConfirm(View view) {
        if (confirmListener != null) {
            confirmListener.onClick(view);
        } else {
            dismiss();
        }
    }

    public GpsDialog setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public GpsDialog setOptions(DialogOptions options) {
        this.options = options;
        return this;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (options != null && window != null) {
            window.setLayout(options.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

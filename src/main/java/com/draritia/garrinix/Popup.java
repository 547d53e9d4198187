package com.draritia.garrinix;

import android.app.Activity;
import android.app.AlertDialog;

import com.draritia.garrinix.model.Location;

/**
 * The emergency prompt after a crash: call the emergency number, or send it a text message with
 * where the car is (the last saved location's address and coordinates).
 */
public class Popup {
    private final AlertDialog dialog;

    private Popup(final Activity activity, final Location location) {
        final String number = PrefReader.getString(PrefKeys.callNumberPref, "911");
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.state_emergency)
                .setMessage(activity.getString(R.string.emergency_message, number))
                .setPositiveButton(R.string.emergency_call, (d, which) -> ActivityHelper.dialPhone(activity, number))
                .setNeutralButton(R.string.emergency_sms, (d, which) -> ActivityHelper.sendSms(activity, number, createMessage(activity, location)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Shows the prompt; location may be null when there has been no fix.
     */
    public static Popup create(Activity activity, Location location) {
        return new Popup(activity, location);
    }

    /**
     * E.g. "Emergency: Main St 1 (37.5,127.0)".
     */
    static String createMessage(Activity activity, Location location) {
        String message = activity.getString(R.string.state_emergency);
        if (location != null) {
            if (location.getAddress() != null) {
                message += ": " + location.getAddress();
            }
            if (location.getLat() != 0) {
                message += "(" + location.getLat() + "," + location.getLon() + ")";
            }
        }
        return message;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

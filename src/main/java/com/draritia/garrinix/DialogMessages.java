package com.draritia.garrinix;

/**
 * Message texts of the app's prompts.
 */
public final class DialogMessages {
    /** GPS is off: asks to turn it on in the location settings. */
    public static final int gpsMessage = R.string.dialog_gps_message;

    private DialogMessages() {
    }
}

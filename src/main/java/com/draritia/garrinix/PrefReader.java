package com.draritia.garrinix;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Plain reads of the app's default shared preferences (the file the settings screens write).
 * PrefKeys adds the key names and runs the migration before its own reads.
 */
public class PrefReader {
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance().getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }
}

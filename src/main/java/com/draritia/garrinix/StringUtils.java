/*
 * Static text checks that accept null; the private constructor keeps the class from being
 * instantiated.
 */
package com.draritia.garrinix;

import android.text.TextUtils;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * Two nulls count as equal and one null as unequal; otherwise characters are compared, so a
     * String and a StringBuilder with the same contents match.
     */
    public static boolean areEqual(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }
}

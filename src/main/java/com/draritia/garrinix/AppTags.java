package com.draritia.garrinix;

/**
 * Log tags.
 */
public final class AppTags {
    private AppTags() {
    }

    /**
     * The simple name of the class that calls this, e.g. "DashboardView".
     */
    public static String tag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String className = stack.length > 1 ? stack[1].getClassName() : AppTags.class.getName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
}

package com.draritia.garrinix;

import android.app.Activity;

/**
 * A {@link ActivityHandler} implementation that does nothing.
 */
public final class NoOpActivityHandler implements ActivityHandler {

    /**
     * Leaves the activity untouched, so callers get no side effects.
     */
    @Override
    public void handle(Activity activity) {
    }
}

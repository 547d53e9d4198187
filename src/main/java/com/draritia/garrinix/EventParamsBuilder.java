package com.draritia.garrinix;

import android.os.Bundle;

/** Builds the parameters of an Analytics event. */
public final class EventParamsBuilder {
    private final Bundle bundle = new Bundle();

    public EventParamsBuilder put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}

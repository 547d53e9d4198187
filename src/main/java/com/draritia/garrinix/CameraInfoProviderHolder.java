package com.draritia.garrinix;

import android.content.Context;

/**
 * Hands out the camera info of one context.
 */
public class CameraInfoProviderHolder {
    private final CameraInfoProvider provider;

    public CameraInfoProviderHolder(Context context) {
        provider = new CameraInfoProvider(context);
    }

    public CameraInfoProvider getProvider() {
        return provider;
    }
}

package com.draritia.garrinix;

import android.content.Context;

/**
 * Hands out the camera info of one context.
 */
public class CameraInfoProviderHolder {
    private final CameraInfoProvider service;

    public CameraInfoProviderHolder(Context context) {
        service = new CameraInfoProvider(context);
    }

    public CameraInfoProvider getService() {
        return service;
    }
}

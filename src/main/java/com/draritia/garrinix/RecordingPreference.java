package com.draritia.garrinix;

import java.util.HashMap;

/**
 * The recording-preferences server's answer for one device model and build: for each
 * resolution label ("480p", "720p", "1080p", "2160p") whether recording in it worked.
 */
public class RecordingPreference {
    private HashMap<String, Boolean> resolutionMap;

    public HashMap<String, Boolean> getResolutionMap() {
        return resolutionMap;
    }
}

package com.draritia.garrinix;

import com.draritia.garrinix.model.Video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Videos that have been handed to SaveVideoService, by start time.
 */
public class VideoCache {
    private static final VideoCache instance = new VideoCache();
    private final ConcurrentHashMap<Long, Video> videos = new ConcurrentHashMap<>();

    public static VideoCache getInstance() {
        return instance;
    }

    public void put(long startAt, Video video) {
        videos.put(startAt, video);
    }
}

package com.draritia.garrinix;

import com.draritia.garrinix.model.Location;
import com.draritia.garrinix.model.Video;

/**
 * Posted on the EventBus by CamcorderRecorder for each handled GPS fix: the video being recorded
 * and the location saved for it.
 */
public class VideoLocationEvent {
    private final Video video;
    private final Location location;

    public VideoLocationEvent(Video video, Location location) {
        this.video = video;
        this.location = location;
    }

    public Video getVideo() {
        return video;
    }

    public Location getLocation() {
        return location;
    }
}

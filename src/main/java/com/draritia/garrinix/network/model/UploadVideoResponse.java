/*
 * Upload response model carrying the new video's id.
 */
package com.draritia.garrinix.network.model;

public class UploadVideoResponse {
    public long videoId;
    
    public long getVideoId() {
        return videoId;
    }
}

/*
 * Collects the videos of one group and takes the group id from the first video added.
 */
package com.draritia.garrinix.model

import com.draritia.garrinix.Group

class VideoGroup : Group<Video> {
    /**
     * Int.MIN_VALUE marks an id not yet taken from a video.
     */
    var id = Int.MIN_VALUE
    internal var videos: MutableList<Video> = ArrayList()
    override val items: MutableList<Video>
        get() = videos

    fun addVideo(video: Video) {
        // Videos already present by equals are skipped, and later videos never change the id, even
        // if their groupId differs.
        if (!videos.contains(video)) videos.add(video)
        if (id == Int.MIN_VALUE) id = video.groupId
    }

    /**
     * Groups match on id and video count only, not on which videos they hold.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is VideoGroup) {
            id == other.id && videos.size == other.videos.size
        } else false
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + videos.hashCode()
        return result
    }
}

/*
 * Holds one video entry with its URL, start and end coordinates and links; equals compares id,
 * url, title, thumbnailUrl and start coordinates, while hashing and ordering use only id.
 */
package com.draritia.garrinix.model

import com.draritia.garrinix.StringUtils

class VideoWeb : Comparable<VideoWeb> {
    var id: Long = 0
    var url: String? = null
    var type: String? = null
    var title: String? = null
    var latStart: Double = 0.0
    var lonStart: Double = 0.0
    var latEnd: Double = 0.0
    var lonEnd: Double = 0.0
    var stopAt: Long = 0
    var bearing: Float = 0.toFloat()
    var isMine = false
    var thumbnailUrl: String? = null
    var externalUrl: String? = null

    override fun equals(other: Any?): Boolean {
        return other is VideoWeb && (id == other.id
                && StringUtils.areEqual(url, other.url)
                && StringUtils.areEqual(title, other.title)
                && StringUtils.areEqual(thumbnailUrl, other.thumbnailUrl)
                && latStart == other.latStart && lonStart == other.lonStart)
    }

    /**
     * Consistent with equals, since equal entries always share an id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Returns 0 for two entries with the same id even when equals is false.
     */
    override operator fun compareTo(other: VideoWeb): Int {
        return id.compareTo(other.id)
    }
}

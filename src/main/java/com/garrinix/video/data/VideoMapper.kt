/*
 * Converts web-service video objects into the app's Trip model, one video or a whole list.
 */
package com.garrinix.video.data

import com.draritia.garrinix.Trip

/**
 * Convert result from web service into model
 */
class VideoMapper {
    /**
     * Maps each element in order through the single-video overload; an empty input gives an empty
     * list.
     */
    fun transform(dtoVideos: List<V1Video>): List<Trip> {
        val videos = mutableListOf<Trip>()

        dtoVideos.forEach {
            videos += transform(it)
        }

        return videos
    }

    /**
     * Copies every field one to one, with no checks or conversions.
     */
    fun transform(dto: V1Video): Trip {
        return Trip(
                id = dto.id,
                stopAt = dto.stopAt,
                url = dto.url,
                thumbnailUrl = dto.thumbnailUrl,
                title = dto.title,
                externalUrl = dto.externalUrl,
                type = dto.type,
                bearing = dto.bearing,
                latStart = dto.latStart,
                lonStart = dto.lonStart,
                latEnd = dto.latEnd,
                lonEnd = dto.lonEnd,
                isMine = dto.isMine
        )
    }
}

/*
 * Rx calls to the web-video server: pages of videos by account or by map area, one video by id,
 * and saving a newly shared video.
 */
package com.draritia.garrinix

import com.google.android.gms.maps.model.LatLng
import io.reactivex.Single

/**
 * Videos that users share on the web-video server, as [Trip]s.
 */
interface VideoRepository {
    /**
     * token is the cursor from an earlier TripPage, and null for the first page.
     */
    fun getUserWebVideos(account: String, token: String?): Single<TripPage>

    fun getWebVideo(id: Long): Single<Trip>

    /**
     * The area is given by its southwest and northeast corners; cursor pages as in
     * getUserWebVideos.
     */
    fun getWebVideos(southwest: LatLng, northeast: LatLng, account: String?, cursor: String?): Single<TripPage>

    /**
     * The Single carries no value, so VideoServerClient drops it with ignoreElement.
     */
    fun saveWebVideo(
            userId: String,
            url: String,
            startPosition: LatLng,
            stopPosition: LatLng?,
            startTimestamp: Long,
            stopTimestamp: Long,
            type: String
    ): Single<Void>
}

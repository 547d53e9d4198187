package com.draritia.garrinix

import com.google.android.gms.maps.model.LatLng
import io.reactivex.Completable

/**
 * Reports a public YouTube upload to the web-video server. UploadComponent sets the repository.
 */
class VideoServerClient {
    lateinit var repository: VideoRepository

    /**
     * Nothing is reported without a Google account: the server files videos under it.
     */
    fun uploadVideoToServerIfItNeeds(
        account: String?,
        url: String,
        start: LatLng,
        end: LatLng?,
        startAt: Long,
        stopAt: Long,
        type: String
    ): Completable {
        if (StringUtils.isEmpty(account)) {
            return Completable.complete()
        }
        return repository.saveWebVideo(account!!, url, start, end, startAt, stopAt, type).ignoreElement()
    }
}

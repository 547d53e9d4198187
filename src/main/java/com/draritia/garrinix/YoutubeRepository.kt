package com.draritia.garrinix

import io.reactivex.Single

/**
 * The account's YouTube videos as the web-video server knows them (reported after each public
 * upload). ApiComponent sets the repository.
 */
class YoutubeRepository {
    lateinit var videoRepository: VideoRepository

    fun getVideos(account: String, pageToken: String?): Single<TripPage> =
        videoRepository.getUserWebVideos(account, pageToken)
}

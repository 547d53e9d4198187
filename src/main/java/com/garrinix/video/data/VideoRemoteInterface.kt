package com.garrinix.video.data

import com.draritia.garrinix.Field
import com.draritia.garrinix.FormUrlEncoded
import com.draritia.garrinix.GET
import com.draritia.garrinix.POST
import com.draritia.garrinix.Path
import com.draritia.garrinix.Query
import com.draritia.garrinix.RxSingle

/**
 * Retrofit endpoints resolved against the base URL set in WebVideoRepositoryImpl.
 */
interface VideoRemoteInterface {
    @GET("/users/{id}/videos")
    fun getUserVideosRes(@Path("id") id: String, @Query("accessToken") token: String?): RxSingle<V1GetVideos>

    @GET("video/{id}")
    fun getVideoRes(@Path("id") id: Long): RxSingle<V1GetVideo>

    /**
     * Area query by two corner points; a null cursor asks for the first page.
     */
    @GET("videos")
    fun getVideosRes(
            @Query("swLat") swLat: Double,
            @Query("swLon") swLon: Double,
            @Query("neLat") neLat: Double,
            @Query("neLon") neLon: Double,
            @Query("id") id: String?,
            @Query("cursor") cursor: String?
    ): RxSingle<V1GetVideos>

    /**
     * latEnd and lonEnd are nullable so a video can be posted without a stop position.
     */
    @FormUrlEncoded
    @POST("videos")
    fun postVideo(
            @Field("id") userId: String,
            @Field("url") url: String,
            @Field("latStart") latStart: Double,
            @Field("lonStart") lonStart: Double,
            @Field("latEnd") latEnd: Double?,
            @Field("lonEnd") lonEnd: Double?,
            @Field("startAt") startAt: Long,
            @Field("stopAt") stopAt: Long,
            @Field("type") type: String
    ): RxSingle<Void>
}

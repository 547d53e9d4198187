/*
 * Retrofit description of the video web service: three reads return Gson-parsed pages or single
 * videos as RxJava Singles, and one form POST uploads a recorded video.
 */
package com.garrinix.video.data

import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VideoRemoteInterface {
    /**
     * The leading slash makes this path start at the host root, ignoring any path in the base URL,
     * unlike the relative endpoints below.
     */
    @GET("/users/{id}/videos")
    fun getUserVideosRes(@Path("id") id: String, @Query("accessToken") token: String?): Single<V1GetVideos>

    @GET("video/{id}")
    fun getVideoRes(@Path("id") id: Long): Single<V1GetVideo>

    /**
     * Retrofit leaves out null query values, so a null id or cursor drops that parameter; the
     * cursor from a previous page requests the next one.
     */
    @GET("videos")
    fun getVideosRes(
            @Query("swLat") swLat: Double,
            @Query("swLon") swLon: Double,
            @Query("neLat") neLat: Double,
            @Query("neLon") neLon: Double,
            @Query("id") id: String?,
            @Query("cursor") cursor: String?
    ): Single<V1GetVideos>

    /**
     * Fields are sent as a form body; null latEnd and lonEnd are left out by Retrofit, so a trip
     * without an end position still posts.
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
    ): Single<Void>
}

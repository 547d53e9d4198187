/*
 * Gson response body for a page of videos plus an optional paging cursor.
 */
package com.garrinix.video.data

import com.google.gson.annotations.SerializedName

data class V1GetVideos(
        @SerializedName("videos")
        val videos: List<V1Video>?,
        @SerializedName("cursor")
        val cursor: String?
)

/*
 * Gson response body for a single-video lookup, holding the nullable video.
 */
package com.garrinix.video.data

import com.google.gson.annotations.SerializedName

data class V1GetVideo(
        @SerializedName("video")
        val video: V1Video?
)

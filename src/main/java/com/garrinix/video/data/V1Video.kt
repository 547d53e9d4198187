/*
 * Gson transfer object for one video as the web service sends it, copied field by field into the
 * app's Trip model by VideoMapper. Each property's JSON key is fixed by its SerializedName, so
 * renaming a property leaves the wire format unchanged; bearing, the coordinates and isMine have
 * defaults only for Kotlin callers.
 */
package com.garrinix.video.data

import com.google.gson.annotations.SerializedName

data class V1Video(
        @SerializedName("id")
        var id: Long,
        @SerializedName("stopAt")
        var stopAt: Long,
        @SerializedName("url")
        var url: String,
        @SerializedName("thumbnailUrl")
        var thumbnailUrl: String,
        @SerializedName("title")
        var title: String,
        @SerializedName("externalUrl")
        var externalUrl: String,
        @SerializedName("type")
        var type: String,
        @SerializedName("bearing")
        var bearing: Float = 0f,
        @SerializedName("latStart")
        var latStart: Double = 0.0,
        @SerializedName("lonStart")
        var lonStart: Double = 0.0,
        @SerializedName("latEnd")
        var latEnd: Double = 0.0,
        @SerializedName("lonEnd")
        var lonEnd: Double = 0.0,
        @SerializedName("isMine")
        var isMine: Boolean = false
)

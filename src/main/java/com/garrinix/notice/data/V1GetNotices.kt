/*
 * Gson body of a notices response: a poll interval and a nullable notice list.
 */
package com.garrinix.notice.data

import com.google.gson.annotations.SerializedName

data class V1GetNotices(
    @SerializedName("interval")
    val interval:Int = 2,
    @SerializedName("notices")
    val notices: List<V1Notice>?
)

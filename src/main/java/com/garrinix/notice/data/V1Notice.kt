/*
 * Gson-mapped notice record with an id, nullable title and content, and an update time read into a
 * Date.
 */
package com.garrinix.notice.data

import com.google.gson.annotations.SerializedName
import java.util.Date

data class V1Notice(
    @SerializedName("id")
    var id: Long = 0,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("content")
    var content: String? = null,
    @SerializedName("updatedAt")
    var updatedAt: Date
)

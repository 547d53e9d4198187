/*
 * Gson-mapped promotion window with start and end dates, converted by UserMapper.
 */
package com.garrinix.user.data

import com.google.gson.annotations.SerializedName
import java.util.Date

data class V1Promotion(
    @SerializedName("startedAt")
    val startedAt: Date,
    @SerializedName("endedAt")
    val endedAt: Date
)

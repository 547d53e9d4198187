/*
 * Gson-mapped referral config carrying a single link, converted by UserMapper.
 */
package com.garrinix.user.data

import com.google.gson.annotations.SerializedName

data class V1ReferralConfig(
    @SerializedName("link")
    val link: String
)

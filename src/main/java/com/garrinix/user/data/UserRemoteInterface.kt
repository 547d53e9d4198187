package com.garrinix.user.data

import com.draritia.garrinix.FormUrlEncoded
import com.draritia.garrinix.GET
import com.draritia.garrinix.POST
import com.draritia.garrinix.Field
import com.draritia.garrinix.Path
import com.draritia.garrinix.v02

interface UserRemoteInterface {

    @GET("/referral/configs/{userId}")
    fun getReferralConfig(@Path("userId") userId: String): v02<V1ReferralConfig>

    @FormUrlEncoded
    @POST("/referrals")
    fun postReferral(
        @Field("userId") userId: String,
        @Field("raw") raw: String
    ): v02<Void>

    @GET("users/{userId}/promotion")
    fun getUserPromotion(@Path("userId") userId: String): v02<V1Promotion>
}

/*
 * Retrofit endpoint declarations for the user service, answered as RxJava Singles or a
 * Completable; UserRepositoryImpl builds the implementation.
 */
package com.garrinix.user.data

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Field
import retrofit2.http.Path

interface UserRemoteInterface {

    @GET("/referral/configs/{userId}")
    fun getReferralConfig(@Path("userId") userId: String): Single<V1ReferralConfig>

    @FormUrlEncoded
    @POST("/referrals")
    fun postReferral(
        @Field("userId") userId: String,
        @Field("raw") raw: String
    ): Completable

    /**
     * Without a leading slash, this path resolves under the base URL's path; the slash-led paths
     * above resolve from the host root.
     */
    @GET("users/{userId}/promotion")
    fun getUserPromotion(@Path("userId") userId: String): Single<V1Promotion>
}

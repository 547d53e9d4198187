/*
 * Retrofit interface that posts the user ID, Android ID and FCM token as form fields to devices,
 * ignoring the response body.
 */
package com.draritia.garrinix

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface DeviceApi {
    @FormUrlEncoded
    @POST("devices")
    fun registerDevice(
            @Field("userId") userId: String,
            @Field("androidId") androidId: String, @Field("fcmToken")
    fcmToken: String
    ): Call<Void>
}

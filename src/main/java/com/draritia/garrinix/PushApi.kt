package com.draritia.garrinix

import android.content.Context
import android.provider.Settings
import retrofit2.Call
import retrofit2.Retrofit

/**
 * Registers this device's push token for a user on the server's "devices" endpoint.
 */
class PushApi(private val context: Context) {
    fun registerToken(userId: String, token: String): Call<Void> {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return Retrofit.Builder()
            .baseUrl(PrefKeys.getServerUrl("https://service.example/"))
            .build()
            .create(DeviceApi::class.java)
            .registerDevice(userId, androidId, token)
    }
}

package com.draritia.garrinix

interface DeviceApi {
    /**
     * Sends the three values as form fields to "devices"; the response carries no body.
     */
    @FormRequest
    @Endpoint("devices")
    fun registerDevice(
            @FormField("userId") userId: String,
            @FormField("androidId") androidId: String, @FormField("fcmToken")
    fcmToken: String
    ): Call2<Void>
}

package com.draritia.garrinix

/**
 * The fields of a push data message; a missing field is null.
 */
class PushMessage(
    val title: String?,
    val message: String?,
    val ticker: String?,
    val imageUrl: String?,
    val iconUrl: String?,
    val linkUrl: String?
) {
    companion object {
        @JvmStatic
        fun fromData(data: Map<String, String>): PushMessage {
            return PushMessage(
                data["title"], data["message"], data["ticker"],
                data["imageUrl"], data["iconUrl"], data["linkUrl"]
            )
        }
    }
}

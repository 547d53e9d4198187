package com.draritia.garrinix

/**
 * One video queued for YouTube upload. Queued as Gson JSON in the upload work's input data;
 * equality over all fields lets the worker skip an entry that is already pending.
 */
data class UploadInfo(
    val publishAt: Long,
    val videoPath: String,
    val subtitles: String?,
    val tags: List<String>,
    val title: String,
    val content: String,
    val visibility: Visibility
) {
    /**
     * The key of the video in VideosManager.videoMap: its start time.
     */
    fun getVideoKey(): Long = publishAt

    enum class Visibility(val value: String) {
        PRIVATE("private"), PUBLIC("public"), UNLISTED("unlisted");

        companion object {
            /**
             * Throws IllegalArgumentException for a value that names no visibility.
             */
            @JvmStatic
            fun fromValue(value: String?): Visibility {
                for (visibility in values()) {
                    if (visibility.value == value) {
                        return visibility
                    }
                }
                throw IllegalArgumentException("Unknown visibility: $value")
            }
        }
    }
}

package com.draritia.garrinix

import com.garrinix.video.data.WebVideoRepositoryImpl

/**
 * The upload component (what Dagger would generate, written by hand): built with a ContextHolder,
 * it gives a VideoServerClient its web-video repository.
 */
class UploadComponent private constructor(private val contextHolder: ContextHolder) {

    fun inject(client: VideoServerClient) {
        client.repository = WebVideoRepositoryImpl(contextHolder.getIoScheduler(), contextHolder.context)
    }

    class Builder {
        private var contextHolder: ContextHolder? = null

        fun contextHolder(contextHolder: ContextHolder): Builder {
            this.contextHolder = contextHolder
            return this
        }

        fun build(): UploadComponent {
            return UploadComponent(contextHolder ?: throw IllegalStateException("ContextHolder must be set"))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

package com.draritia.garrinix

import com.garrinix.video.data.WebVideoRepositoryImpl
import io.reactivex.schedulers.Schedulers

/**
 * The API component (what Dagger would generate, written by hand): built with an ActivityModule,
 * it gives a YoutubeRepository its web-video repository.
 */
class ApiComponent private constructor(private val activityModule: ActivityModule) {

    fun inject(repository: YoutubeRepository) {
        repository.videoRepository = WebVideoRepositoryImpl(Schedulers.io(), activityModule.activity)
    }

    class Builder {
        private var activityModule: ActivityModule? = null

        fun activityModule(activityModule: ActivityModule): Builder {
            this.activityModule = activityModule
            return this
        }

        fun build(): ApiComponent {
            return ApiComponent(activityModule ?: throw IllegalStateException("ActivityModule must be set"))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

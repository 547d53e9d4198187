package com.draritia.garrinix

/**
 * The app's component (what Dagger would generate, written by hand): built with an AppModule,
 * it hands out what the module provides.
 */
class AppComponent private constructor(private val appModule: AppModule) {

    fun noticeRepository(): NoticeRepository = appModule.provideNoticeRepository()

    class Builder {
        private var appModule: AppModule? = null

        fun appModule(appModule: AppModule): Builder {
            this.appModule = appModule
            return this
        }

        fun build(): AppComponent {
            return AppComponent(appModule ?: throw IllegalStateException("AppModule must be set"))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

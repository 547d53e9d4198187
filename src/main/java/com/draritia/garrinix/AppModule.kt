package com.draritia.garrinix

import android.content.Context
import com.garrinix.notice.data.NoticeRepositoryImpl
import io.reactivex.schedulers.Schedulers

/**
 * What the app's component hands out (a Dagger module, written by hand).
 */
class AppModule(private val context: Context) {

    /**
     * The notice cache keeps its own preferences file: clearing the cache clears the whole file.
     */
    fun provideNoticeRepository(): NoticeRepository =
            NoticeRepositoryImpl(Schedulers.io(), context.getSharedPreferences("notices", Context.MODE_PRIVATE), context)
}

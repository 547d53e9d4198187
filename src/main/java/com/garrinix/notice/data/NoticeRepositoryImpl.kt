package com.garrinix.notice.data

import android.content.Context
import android.content.SharedPreferences
import com.draritia.garrinix.NoticeData
import com.draritia.garrinix.NoticeRepository
import com.draritia.garrinix.ak0
import com.draritia.garrinix.od1
import com.draritia.garrinix.ov1
import com.draritia.garrinix.sh0
import com.draritia.garrinix.tx1
import com.draritia.garrinix.uw1
import com.draritia.garrinix.v02
import com.draritia.garrinix.y02
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class NoticeRepositoryImpl(
        private val scheduler: tx1,
        preferences: SharedPreferences,
        context: Context
) : NoticeRepository {

    /**
     * Read once at construction; getPackageInfo throws if the package name is not found.
     */
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /**
     * Captured once, so a later change of the device locale is not sent by this instance.
     */
    private val locale = Locale.getDefault()
    private val apiUrl = "https://api.example/"

    private var okHttpClient: od1
    private var retrofit: ov1
    private var noticeCache: NoticeCache
    private var noticeRemoteInterface: NoticeRemoteInterface
    private var noticeMapper: NoticeMapper

    init {
        noticeMapper = NoticeMapper()
        // logs requests and responses including their bodies
        val logging = ak0()
        logging.b(ak0.a.BODY)
        okHttpClient = od1().B()
                .a(logging)
                // every request carries the app version and platform headers
                .a { chain ->
                    val newRequest = chain.b()
                            .h()
                            .a("X-App-Version", appVersion)
                            .a("X-Platform", "android")
                            .b()
                    chain.a(newRequest)
                }
                .c(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .H(READ_TIMEOUT, TimeUnit.SECONDS).b()
        retrofit = ov1.b()
                .d(apiUrl)
                .g(okHttpClient)
                .a(uw1.d())
                .b(sh0.f())
                .e()
        noticeCache = NoticeCache(preferences)
        // Needs the retrofit instance built above.
        noticeRemoteInterface = retrofit.b(NoticeRemoteInterface::class.java)
    }

    fun clear() {
        noticeCache.clear()
    }

    override fun getNewNoticeAvailable(userType: String): v02<Boolean> {
        // Not yet due: emits false without any network call.
        if (!noticeCache.isTimeToFetch(userType)) {
            return v02.b { emitter: y02<Boolean> ->
                emitter.onSuccess(false)
            }
        }

        // Null only when no notice list has ever been saved.
        val lastId = noticeCache.getLastId()
        // With a known lastId, the response is not cached, so the fetch time stays unchanged and
        // later calls fetch again.
        return noticeRemoteInterface.getNoticesRes(locale.toString(), userType, lastId)
                .i(scheduler)
                .c { notices ->
                    // the cache is filled only when no notice id is known yet
                    if (lastId == null) noticeCache.saveNotices(notices.getNotices()!!, userType)
                }
                .d { !it.getNotices()!!.isEmpty() }
                .f { false }
                .j(scheduler)
    }

    override fun getNotices(userType: String): v02<List<NoticeData>> {
        // Within the interval, or for the same user type, cached notices are served without a
        // network call.
        if (!noticeCache.isTimeToFetch(userType)) {
            return v02.b { emitter: y02<List<NoticeData>> ->
                emitter.onSuccess(noticeMapper.transform(noticeCache.loadNotices()))
            }.i(scheduler)
        }

        // A null lastId asks for the full list, which then replaces the cache.
        return noticeRemoteInterface.getNoticesRes(locale.toString(), userType, null)
                .i(scheduler)
                .c { noticeCache.saveNotices(it.getNotices()!!, userType) }
                .d { noticeMapper.transform(it.getNotices()!!) }
                // on failure the cached notices are returned
                .f { noticeMapper.transform(noticeCache.loadNotices()) }
                .j(scheduler)
    }

}

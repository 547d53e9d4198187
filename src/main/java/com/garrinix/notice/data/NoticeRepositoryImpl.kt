/*
 * Answers notice queries as RxJava Singles, from the NoticeCache when isTimeToFetch says the data
 * is fresh and from the notices endpoint otherwise. The init block builds the OkHttp client,
 * Retrofit service, cache and mapper once per instance. Network results are saved through
 * NoticeCache and turned into NoticeData by NoticeMapper, and a failure becomes a fallback value
 * rather than an error.
 */
package com.garrinix.notice.data

import android.content.Context
import android.content.SharedPreferences
import com.draritia.garrinix.NoticeData
import com.draritia.garrinix.NoticeRepository
import com.draritia.garrinix.PrefKeys
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

const val TAG = "NoticeRepositoryImpl"

const val CONNECT_TIMEOUT: Long = 5
const val READ_TIMEOUT: Long = 15

/**
 * 48 hours in milliseconds: 1000 × 60 × 60 × 48 = 172,800,000.
 */
const val FETCH_INTERVAL = 1000L * 60 * 60 * 48

internal class NoticeRepositoryImpl(
        private val scheduler: Scheduler,
        preferences: SharedPreferences,
        context: Context
) : NoticeRepository {

    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /**
     * Read once at construction; its toString, such as en_US, is sent as the locale query.
     */
    private val locale = Locale.getDefault()
    private val apiUrl = PrefKeys.getServerUrl("https://api.example/")

    private var okHttpClient: OkHttpClient
    private var retrofit: Retrofit
    private var noticeCache: NoticeCache
    private var noticeRemoteInterface: NoticeRemoteInterface
    private var noticeMapper: NoticeMapper

    init {
        noticeMapper = NoticeMapper()
        // logs requests and responses including their bodies
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // Logging is added first, so it records each request before the next interceptor adds its
        // two headers.
        okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(logging)
                // every request carries the app version and platform headers
                .addInterceptor { chain ->
                    val newRequest = chain.request()
                            .newBuilder()
                            .addHeader("X-App-Version", appVersion)
                            .addHeader("X-Platform", "android")
                            .build()
                    chain.proceed(newRequest)
                }
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).build()
        retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        noticeCache = NoticeCache(preferences)
        noticeRemoteInterface = retrofit.create(NoticeRemoteInterface::class.java)
    }

    fun clear() {
        noticeCache.clear()
    }

    /**
     * Asks the server for notices after the cached last id, and true means the response list was
     * non-empty. Within the interval and for the same user type it emits false without a request.
     * The response is saved only when no id is cached, so otherwise the fetch time stays old and
     * later calls keep querying. Failures, including any thrown while saving or mapping, give
     * false.
     */
    override fun hasNewNotice(userType: String): Single<Boolean> {
        if (!noticeCache.isTimeToFetch(userType)) {
            return Single.create { emitter: SingleEmitter<Boolean> ->
                emitter.onSuccess(false)
            }
        }

        val lastId = noticeCache.getLastId()
        return noticeRemoteInterface.getNoticesRes(locale.toString(), userType, lastId)
                .subscribeOn(scheduler)
                .doOnSuccess { notices ->
                    // the cache is filled only when no notice id is known yet
                    if (lastId == null) noticeCache.saveNotices(notices.notices!!, userType)
                }
                .map { !it.notices!!.isEmpty() }
                .onErrorReturn { false }
                .unsubscribeOn(scheduler)
    }

    override fun getNotices(userType: String): Single<List<NoticeData>> {
        if (!noticeCache.isTimeToFetch(userType)) {
            // Cached notices are read and mapped on the scheduler, and with nothing cached the
            // list is empty.
            return Single.create { emitter: SingleEmitter<List<NoticeData>> ->
                emitter.onSuccess(noticeMapper.transform(noticeCache.loadNotices()))
            }.subscribeOn(scheduler)
        }

        // A null lastId is left out of the query, so the full list is requested, saved and mapped.
        return noticeRemoteInterface.getNoticesRes(locale.toString(), userType, null)
                .subscribeOn(scheduler)
                .doOnSuccess { noticeCache.saveNotices(it.notices!!, userType) }
                .map { noticeMapper.transform(it.notices!!) }
                // on failure the cached notices are returned
                .onErrorReturn { noticeMapper.transform(noticeCache.loadNotices()) }
                .unsubscribeOn(scheduler)
    }

}

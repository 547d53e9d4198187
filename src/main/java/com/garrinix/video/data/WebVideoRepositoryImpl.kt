/*
 * Implements the app's VideoRepository over HTTP. The constructor builds an OkHttp client with
 * body logging, app-version and platform headers and timeouts, then a Retrofit instance with
 * RxJava and Gson support. Each method calls one VideoRemoteInterface endpoint on the injected
 * scheduler and maps responses to Trip or TripPage through VideoMapper.
 */
package com.garrinix.video.data

import android.content.Context
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.TripPage
import com.draritia.garrinix.Trip
import com.draritia.garrinix.VideoRepository
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Scheduler
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Seconds, for the OkHttp connect and read timeouts set in init.
 */
const val CONNECT_TIMEOUT = 5L
const val READ_TIMEOUT = 15L
const val TAG = "VideoRepositoryImpl"

class WebVideoRepositoryImpl(private val scheduler: Scheduler, context: Context) : VideoRepository {
    private var retrofit: Retrofit
    private var remoteInterface: VideoRemoteInterface
    private val mapper: VideoMapper
    private var okHttpClient: OkHttpClient
    /**
     * Base URL for Retrofit; the relative endpoint paths resolve against it.
     */
    private val apiUrl = PrefKeys.getServerUrl("https://videos.dashcam.example/")
    private val appVersion: String

    init {
        mapper = VideoMapper()
        // Read before the interceptor is built, which captures it for every request;
        // getPackageInfo throws if the package is not found.
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // BODY level logs headers and full bodies of every request and response.
        val logger = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        val builder = OkHttpClient().newBuilder().apply {
            addInterceptor(logger)
            // Added after the logger, so the logged request does not yet carry these headers.
            addInterceptor { chain ->
                val original = chain.request()

                val request = original.newBuilder()
                        .addHeader("X-App-Version", appVersion)
                        .addHeader("X-Platform", "android")
                        .build()

                chain.proceed(request)
            }
            connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        }
        okHttpClient = builder.build()

        retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        remoteInterface = retrofit.create(VideoRemoteInterface::class.java)
    }

    /**
     * The user endpoint is treated as one page, so the cursor is always null; a response without
     * videos fails the Single with a NullPointerException.
     */
    override fun getUserWebVideos(account: String, token: String?): Single<TripPage> {
        return remoteInterface.getUserVideosRes(account, token)
                .subscribeOn(scheduler)
                .map { page ->
                    TripPage(mapper.transform(page.videos!!), null)
                }
                .unsubscribeOn(scheduler)
    }

    override fun getWebVideo(id: Long): Single<Trip> {
        return remoteInterface.getVideoRes(id)
                .subscribeOn(scheduler)
                .map { dto ->
                    mapper.transform(dto.video!!)
                }
                .unsubscribeOn(scheduler)
    }

    /**
     * Passes the response cursor on so the caller can request the next page with it.
     */
    override fun getWebVideos(southwest: LatLng, northeast: LatLng, account: String?, cursor: String?): Single<TripPage> {
        return remoteInterface.getVideosRes(
                southwest.latitude, southwest.longitude, northeast.latitude, northeast.longitude, account, cursor
        )
                .subscribeOn(scheduler)
                .map { page ->
                    TripPage(mapper.transform(page.videos!!), page.cursor)
                }
                .unsubscribeOn(scheduler)
    }

    /**
     * A null stopPosition sends no end coordinates; the Single only signals success or failure.
     */
    override fun saveWebVideo(
            userId: String,
            url: String,
            startPosition: LatLng,
            stopPosition: LatLng?,
            startTimestamp: Long,
            stopTimestamp: Long,
            type: String
    ): Single<Void> {
        return remoteInterface.postVideo(
                userId, url, startPosition.latitude, startPosition.longitude,
                stopPosition?.latitude, stopPosition?.longitude,
                startTimestamp, stopTimestamp, type
        )
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
    }
}

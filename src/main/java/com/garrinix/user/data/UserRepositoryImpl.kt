/*
 * Implements UserRepository over HTTP. The constructor builds one OkHttp client and one Retrofit
 * instance. Each method wraps a remote call so that it subscribes and unsubscribes on the injected
 * scheduler and logs success. The two lookups map their wire records through UserMapper.
 * getUserPromotion handles errors with onErrorReturn, while the other two pass errors on to the
 * subscriber.
 */
package com.garrinix.user.data

import android.content.Context
import android.util.Log
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.Promotion
import com.draritia.garrinix.ReferralConfig
import com.draritia.garrinix.UserRepository
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Both timeouts are in seconds and are applied to the OkHttp client in the init block.
 */
const val CONNECT_TIMEOUT = 5L
const val READ_TIMEOUT = 15L
const val TAG = "UserRepositoryImpl"

internal class UserRepositoryImpl(
    private val scheduler: Scheduler,
    context: Context
) :
    UserRepository {

    /**
     * Read once at construction and sent as the X-App-Version header on every request.
     */
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    /**
     * PrefKeys.getServerUrl receives this URL as its argument, and Retrofit requires the resulting
     * base URL to end in a slash.
     */
    private val apiUrl = PrefKeys.getServerUrl("https://service.example/")
    private val userMapper = UserMapper()
    private val okHttpClient: OkHttpClient
    private val retrofit: Retrofit
    private var userRemoteInterface: UserRemoteInterface

    init {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BODY level logs headers and full request and response bodies.
            level = HttpLoggingInterceptor.Level.BODY
        }
        okHttpClient = OkHttpClient().newBuilder().apply {
            addInterceptor(loggingInterceptor)
            // Tags every request with the app version and platform
            addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .addHeader("X-App-Version", appVersion)
                        .addHeader("X-Platform", "android")
                        .build()
                )
            }
            connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        }.build()

        retrofit = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Retrofit generates this implementation from the interface annotations, and every
        // repository method calls through it.
        userRemoteInterface = retrofit.create(UserRemoteInterface::class.java)
    }

    override fun getReferralConfig(userId: String): Single<ReferralConfig> {
        // subscribeOn runs the network call on the injected scheduler. The success log comes
        // before map, so it prints the wire record rather than the mapped model.
        return userRemoteInterface.getReferralConfig(userId)
            .subscribeOn(scheduler)
            .doOnSuccess { Log.d(TAG, "getReferralConfig() - $it") }
            .map { userMapper.transform(it) }
            .unsubscribeOn(scheduler)
    }

    override fun getUserPromotion(userId: String): Single<Promotion?> {
        return userRemoteInterface.getUserPromotion(userId)
            .subscribeOn(scheduler)
            .doOnSuccess { Log.d(TAG, "getUserPromotion() - $it") }
            .map<Promotion?> { userMapper.transform(it) }
            // A failed lookup is logged and yields no promotion
            .onErrorReturn {
                Log.w(TAG, it)
                null
            }
            .unsubscribeOn(scheduler)
    }

    /**
     * Completes with no value, and errors from the POST reach the subscriber without being logged
     * here.
     */
    override fun sendReferral(userId: String, raw: String): Completable {
        return userRemoteInterface.postReferral(userId, raw)
            .subscribeOn(scheduler)
            .doOnComplete { Log.d(TAG, "sendReferral() - success") }
            .unsubscribeOn(scheduler)
    }

}

package com.garrinix.user.data

import android.content.Context
import android.util.Log
import com.draritia.garrinix.GsonConverterFactory
import com.draritia.garrinix.HttpLoggingInterceptor
import com.draritia.garrinix.OkHttpClient
import com.draritia.garrinix.Promotion
import com.draritia.garrinix.ReferralConfig
import com.draritia.garrinix.Retrofit
import com.draritia.garrinix.Scheduler
import com.draritia.garrinix.UserRepository
import com.draritia.garrinix.uw1
import com.draritia.garrinix.v02
import java.util.concurrent.TimeUnit

const val CONNECT_TIMEOUT = 5L
const val READ_TIMEOUT = 15L
const val TAG = "UserRepositoryImpl"

internal class UserRepositoryImpl(
    private val scheduler: Scheduler,
    context: Context
) :
    UserRepository {

    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    private val apiUrl = "https://service.example/"
    private val userMapper = UserMapper()
    private val okHttpClient: OkHttpClient
    private val retrofit: Retrofit
    private var userRemoteInterface: UserRemoteInterface

    init {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        okHttpClient = OkHttpClient().newBuilder().apply {
            a(loggingInterceptor)
            // Tags every request with the app version and platform
            a { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .a("X-App-Version", appVersion)
                        .a("X-Platform", "android")
                        .build()
                )
            }
            c(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            H(READ_TIMEOUT, TimeUnit.SECONDS)
        }.build()

        retrofit = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(okHttpClient)
            .addCallAdapterFactory(uw1.d())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        userRemoteInterface = retrofit.create(UserRemoteInterface::class.java)
    }

    override fun getReferralConfig(userId: String): v02<ReferralConfig> {
        return userRemoteInterface.getReferralConfig(userId)
            .i(scheduler)
            .c { Log.d(TAG, "getReferralConfig() - $it") }
            .d { userMapper.transform(it) }
            .j(scheduler)
    }

    override fun getUserPromotion(userId: String): v02<Promotion?> {
        return userRemoteInterface.getUserPromotion(userId)
            .i(scheduler)
            .c { Log.d(TAG, "getUserPromotion() - $it") }
            .d<Promotion?> { userMapper.transform(it) }
            // A failed lookup is logged and yields no promotion
            .f {
                Log.w(TAG, it)
                null
            }
            .j(scheduler)
    }

    override fun sendReferral(userId: String, raw: String): v02<Void> {
        return userRemoteInterface.postReferral(userId, raw)
            .i(scheduler)
            .c { Log.d(TAG, "sendReferral() - success") }
            .j(scheduler)
    }

}

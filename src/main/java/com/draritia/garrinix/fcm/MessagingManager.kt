/*
 * Registers this installation's Firebase token with the push server under the signed-in Google
 * account and records success in private preferences. fetchTokenIfNeeded gets a fresh token only
 * while SENT_TO_SERVER is false and passes it to sendTokenToServer. sendTokenToServer clears the
 * flag and posts the token asynchronously. On a successful response, it sets the flag and stores
 * the token together with the app version code. A single eagerly built instance, using the App
 * context, is shared through getInstance.
 */
package com.draritia.garrinix.fcm

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.installations.FirebaseInstallations
import com.draritia.garrinix.App
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys.PermissionChecker
import com.draritia.garrinix.PushApi
import com.draritia.garrinix.StringUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessagingManager {
    private val appContext: Context = App.getInstance().context
    private val pushApi = PushApi(appContext)


    private fun getPreferences(): SharedPreferences {
        return appContext.getSharedPreferences("FbMessagingManager", Context.MODE_PRIVATE)
    }

    fun sendTokenToServer(token: String) {
        if (StringUtils.isEmpty(token)) return
        // The flag is cleared before the request, so a failed or unanswered upload leaves
        // fetchTokenIfNeeded free to try again later.
        getPreferences().edit().putBoolean("SENT_TO_SERVER", false).apply()
        val id = PermissionChecker.getGoogleAccount()
        // Without a Google account nothing is sent and the flag stays false.
        if (StringUtils.isEmpty(id).not()) {
            pushApi.registerToken(id!!, token).enqueue(object: Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (!response.isSuccessful) return
                    getPreferences().edit().putBoolean("SENT_TO_SERVER", true).apply()
                    saveRegistrationId(appContext, token)
                }

                // Failures are ignored here; the flag left at false is what allows a later
                // attempt.
                override fun onFailure(call: Call<Void>, t: Throwable) {
                }
            })
        }

    }
    fun fetchTokenIfNeeded() {
        if (getPreferences().getBoolean("SENT_TO_SERVER", false)) return
        val id = PermissionChecker.getGoogleAccount()
        if (StringUtils.isEmpty(id).not()) {
            // getToken(true) forces a new installation token rather than a cached one.
            FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener(OnCompleteListener {
                    if (it.isSuccessful && it.result != null) {
                        val token = it.result!!.token
                        sendTokenToServer(token)
                    } else Log.w(TAG, "getInstanceId failed", it.exception)
                })
        }
    }

    private fun saveRegistrationId(context: Context, regId: String) {
        val prefs = getPreferences()
        val appVersion = readVersionCode(context)
        if (App.isDebug()) Logger2.info(TAG, "Saving regId on app version $appVersion")
        prefs.edit().putString("FCM_TOKEN", regId).putInt("APP_VERSION", appVersion).apply()
    }

    companion object {
        private const val TAG = "FbMessagingManager"

        fun getInstance() = INSTANCE
        private val INSTANCE = MessagingManager()

        private fun readVersionCode(context: Context): Int {
            try {
                // Looks up the app's own package. A NameNotFoundException is rethrown as an
                // unchecked RuntimeException, which would surface inside the response callback
                // that calls saveRegistrationId.
                val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }
        }
    }
}

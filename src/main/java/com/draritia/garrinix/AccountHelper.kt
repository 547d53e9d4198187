/*
 * Handles Google account sign-in. It builds one OAuth scope string from a fixed scope list,
 * fetches a token for an email through GoogleAuthUtil, and keeps a weak registry of result
 * callbacks. startAccountActivity launches GoogleAccountActivity and registers the caller's
 * callback, and notifyListeners later reports an outcome to every callback still held. fetchToken
 * can run on a worker thread through startTokenThread, because GoogleAuthUtil.getToken blocks. The
 * legacy-mode flag and the legacy account name are stored in preferences.
 */
package com.draritia.garrinix

import android.accounts.Account
import android.app.Activity
import android.content.Intent

import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.api.Scope
import com.draritia.youtube.GoogleAccountActivity

import java.io.IOException
import java.util.WeakHashMap

object AccountHelper {
    private val scopes = arrayListOf(
        "profile", "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.force-ssl",
        "https://www.googleapis.com/auth/youtube.readonly", "https://www.googleapis.com/auth/youtube.upload"
    )
    /**
     * Object property initializers run in declaration order, so scopes must stay above this line
     * or buildScopeString would iterate a null list.
     */
    private val oauthScopeString = buildScopeString()
    /**
     * buildScopeString ends with a space, so appending "email" gives a single separator, e.g.
     * "oauth2:profile … email".
     */
    private val tokenScope = "$oauthScopeString email"
    /**
     * Keyed weakly by the callback itself, so registering one callback twice keeps one entry and a
     * callback nothing else holds can be collected.
     */
    private val listeners = WeakHashMap<AccountCallback, Boolean>()

    var isLegacy: Boolean
        get() = PrefReader.getBoolean("LEGACY", false)
        set(legacy) = PrefKeys.edit2().putBoolean("LEGACY", legacy).apply()

    var legacyAccountName: String?
        get() = PrefReader.getString("LEGACY_GOOGLE_ACCOUNT_NAME", null)
        set(googleAccountName) = PrefKeys.edit2().putString("LEGACY_GOOGLE_ACCOUNT_NAME", googleAccountName).apply()

    /**
     * Returns a copy, so callers cannot modify the backing scopes list.
     */
    val scopeList: List<String>
        get() = scopes.toList()

    val gmsScopes: List<Scope>
        get() {
            // Builds a new list on each read, with one GMS Scope per scope string, in list order.
            val result = ArrayList<Scope>()
            for (scope in scopes)
                result.add(Scope(scope))
            return result
        }

    fun notifyListeners(success: Boolean, message: String?) {
        // Entries are not removed after notification, so a callback stays registered until it is
        // garbage-collected.
        for (callback in listeners.keys) {
            callback.onResult(success, message)
        }
    }

    /**
     * Produces "oauth2:" followed by each scope and a trailing space, e.g. scopes a and b give
     * "oauth2:a b ".
     */
    fun buildScopeString(): String {
        val builder = StringBuilder("oauth2:")
        for (scope in scopes) {
            builder.append(scope).append(" ")
        }
        return builder.toString()
    }

    /**
     * First requests a token with tokenScope, which includes email. If that needs user consent, it
     * retries with the scopes alone. If the retry also needs consent, it starts the recovery
     * intent from the first failure so the user can grant access, then returns null. Any other
     * exception is logged and also gives null.
     */
    @Throws(IOException::class, GoogleAuthException::class)
    fun fetchToken(activity: Activity, email: String): String? {
        val account = Account(email, "com.google")
        try {
            return GoogleAuthUtil.getToken(activity, account, tokenScope)
        } catch (authException: UserRecoverableAuthException) {
            val intent = authException.intent
            try {
                return GoogleAuthUtil.getToken(activity, account, oauthScopeString)
            } catch (gmsAuth: UserRecoverableAuthException) {
                activity.startActivity(intent)
            } catch (e: Exception) {
                Logger2.error(e)
            }

        } catch (e: Exception) {
            Logger2.error(e)
        }

        return null
    }

    /**
     * Calls fetchToken off the caller's thread for its side effects, such as starting the consent
     * screen.
     */
    private class TokenFetchThread(private val activity: Activity, private val account: String) : Thread() {

        override fun run() {
            AccountHelper.fetchToken(activity, account)
        }
    }

    fun startTokenThread(activity: Activity, account: String) {
        TokenFetchThread(activity, account).start()
    }

    fun startAccountActivity(activity: Activity, callback: AccountCallback?) {
        val intent = Intent(activity, GoogleAccountActivity::class.java)
        activity.startActivity(intent)

        // A null callback only launches the activity.
        if (callback != null) {
            listeners[callback] = true
        }
    }
}

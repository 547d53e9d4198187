/*
 * Sets up the process when it starts: it registers itself for activity lifecycle events, which it
 * only logs in debug builds, installs itself as the default uncaught exception handler, reports
 * the stored account as the crash reporter's user ID on a background thread, and starts analytics
 * and the Audience Network SDK. On a crash it may clear stored preferences, then passes the
 * throwable on to the handler it replaced. The companion object also offers snackbar helpers that
 * share one cached background color.
 */
package com.draritia.garrinix

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.system.exitProcess

class AutoApplication : Application(), Thread.UncaughtExceptionHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Null until onCreate stores the handler that was installed before this one; uncaughtException
     * then forwards to it, or exits when it is still null.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()
        // App.init runs first, before any App.isDebug check in this method.
        App.init(this)
        registerActivityLifecycleCallbacks(this)
        if (App.isDebug()) {
            DebugLog.begin("AutoApplication.onCreate()")
        }
        // Replaces the default handler for every thread and keeps the previous one (the crash
        // reporter's or the system's), which uncaughtException hands the crash on to.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        // Started after this class becomes the default handler, so an exception thrown by
        // reportUserId on the new thread reaches uncaughtException.
        reportUserIdInBackground()
        Analytics.initialize("YOUR_API_KEY")
        AudienceNetworkAds.initialize(this)
        if (App.isDebug()) DebugLog.end("AutoApplication.onCreate()")
        if (App.isDebug()) Logger2.info("AutoApplication", "AutoApplication.onCreate()")
    }

    fun reportUserIdInBackground() {
        try {
            Thread { reportUserId() }.start()
        } catch (e: Throwable) {
            Logger2.error(e)
        }
    }

    /**
     * commit writes synchronously, so the cleared preferences are on disk before the previous
     * handler or exitProcess ends the process.
     */
    @SuppressLint("ApplySharedPref")
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (App.isDebug()) {
            Logger2.error(ex, "FATAL EXCEPTION")
        }
        val message = ex.message
        // Preferences are cleared only for a ClassCastException with a non-null message; every
        // other crash leaves them untouched.
        if (ex is ClassCastException) {
            if (message != null) {
                // Clear all stored preferences before the process exits
                PrefReader.getPreferences().edit().clear().commit()
            }
        }
        try {
            Thread.sleep(1000)
        } catch (e: Exception) {
        }

        // The previous handler records the crash and ends the process; without one it exits with a
        // failure status.
        previousHandler?.uncaughtException(thread, ex) ?: exitProcess(1)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (App.isDebug()) Logger2.debug("AutoApplication", "onActivityCreated() - activity: " + activity.javaClass)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (App.isDebug()) Logger2.debug("AutoApplication", "onActivityDestroyed() - activity: " + activity.javaClass)
    }

    override fun onActivityPaused(activity: Activity) {
        if (App.isDebug()) Logger2.verbose("AutoApplication", "onActivityPaused() - activity: " + activity.javaClass)
    }

    override fun onActivityResumed(activity: Activity) {
        if (App.isDebug()) Logger2.verbose("AutoApplication", "onActivityResumed() - activity: " + activity.javaClass)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (App.isDebug()) Logger2.verbose("AutoApplication", "onActivitySaveInstanceState() - activity: " + activity.javaClass)
    }

    override fun onActivityStarted(activity: Activity) {
        if (App.isDebug()) Logger2.verbose("AutoApplication", "onActivityStarted() - activity: " + activity.javaClass)
    }

    override fun onActivityStopped(activity: Activity) {
        if (App.isDebug()) Logger2.verbose("AutoApplication", "onActivityStopped() - activity: " + activity.javaClass)
    }

    companion object {
        /**
         * Zero means not yet resolved; the first snackbar reads the color resource and later calls
         * reuse it.
         */
        private var snackbarColor = 0

        @JvmStatic
        fun showSnackbar(viewGroup: View, @StringRes stringId: Int) {
            showSnackbarMessage(viewGroup, viewGroup.resources.getText(stringId))
        }

        fun showSnackbarMessage(viewGroup: View, sequence: CharSequence?) {
            // A null sequence throws NullPointerException here, before any snackbar is built.
            val snackbar = Snackbar.make(viewGroup, sequence!!, Snackbar.LENGTH_LONG)
            val snackbarView = snackbar.view
            if (snackbarColor == 0) {
                snackbarColor = ResourcesCompat.getColor(viewGroup.resources, R.color.auto_indigo_dark, null)
            }
            snackbarView.setBackgroundColor(snackbarColor)
            snackbar.show()
        }

        fun reportUserId() {
            val account = PrefKeys.PermissionChecker.getGoogleAccount()
            // The Crashlytics user ID is set only when StringUtils.isEmpty reports the account as
            // non-empty; otherwise nothing is sent.
            if (!StringUtils.isEmpty(account)) {
                FirebaseCrashlytics.getInstance().setUserId(account)
            }
        }
    }
}

/*
 * Runs a background license check and turns its outcome into stored Pro state, toasts, an
 * analytics event and a LICENSE broadcast. doWork stops early when there is no network or while a
 * Pro user's backoff wait is still running. Otherwise it records the check time and, if the user
 * is not Pro or a recheck is pending, asks the checker from LicenseCheckerFactory to verify the
 * license. The checker reports back through onResult, with this worker as its listener. The
 * backoff state lives in preferences that persist across runs: PRO_SUCCESS_COUNT,
 * LATEST_HOUR_CHECKED and SHOULD_RECHECK_LICENSE.
 */
package com.draritia.garrinix.account

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Parcelable
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.App
import com.draritia.garrinix.BillingResultListener
import com.draritia.garrinix.LicenseCheckerFactory
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefKeys.PermissionChecker
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.R
import com.draritia.garrinix.SetupManager
import com.draritia.garrinix.WidgetRefresher
import com.draritia.garrinix.billing.AutoBillingResult
import com.draritia.garrinix.model.UserType
import java.util.Calendar

class LicenseWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params), BillingResultListener {
    override fun onResult(value: AutoBillingResult, message: String?) {
        when (value) {
            AutoBillingResult.Success -> {
                incrementProSuccessCount() //성공 횟수 저장
                PrefKeys.edit2().remove("SHOULD_RECHECK_LICENSE").apply()
                App.getInstance().showToast(applicationContext.getString(R.string.license_result)
                    + "\n" + applicationContext.getString(R.string.result_succeeded))
                sendSuccessResult()
                recordProDays()
            }
            AutoBillingResult.Fail,
            AutoBillingResult.Canceled -> {
                PrefKeys.edit2().remove("SHOULD_RECHECK_LICENSE").apply()
                App.getInstance().showToast(applicationContext.getString(R.string.license_result)
                    + "\n" + applicationContext.getString(R.string.result_denied))
            }
            AutoBillingResult.Error -> {
                PrefKeys.edit2().remove("SHOULD_RECHECK_LICENSE").apply()
                App.getInstance().showToast(applicationContext.getString(R.string.license_result)
                    + "\n" + applicationContext.getString(R.string.result_postponed))
            }
            // Temporary keeps Pro active and sets SHOULD_RECHECK_LICENSE, so a later doWork calls
            // checkLicense even for a Pro user. Every other outcome clears that flag. The flag is
            // read only after the backoff check has passed.
            AutoBillingResult.Temporary -> {
                //일단 유지하고 다음에 다시 확인한다
                sendSuccessResult()
                PrefKeys.edit2().putBoolean("SHOULD_RECHECK_LICENSE", true).apply()
            }
        }

    }

    override fun doWork(): Result {
        Logger2.debug("LicenseWorker", "doWork()")
        if (!hasNetwork()) {
            Logger2.info("LicenseWorker", "doWork() - Network is disconnected")
            // Success is returned so that WorkManager does not retry this run.
            return Result.success()
        }
        if (isRecheckTooSoon()) {
            Logger2.info("LicenseWorker", "doWork() - It is too early to recheck the license")
            return Result.success()
        }
        // The time is saved before the check starts, so the backoff counts from this attempt
        // whatever its result.
        saveLastCheckHour()
        val checker = LicenseCheckerFactory.create(applicationContext)
        if (checker.isAvailable()) {
            if (hasNetwork().not() && PermissionChecker.canUsePro(applicationContext).not()) {
                App.getInstance().showToast(R.string.toast_network_fail)
                return Result.success()
            }
            // A Pro user is rechecked only when a Temporary result left SHOULD_RECHECK_LICENSE
            // set.
            if (PermissionChecker.getUserType(applicationContext) != UserType.PRO
                || PrefReader.getBoolean("SHOULD_RECHECK_LICENSE", false)
            ) {
                checker.checkLicense(this)
            }
        } else {
            // When no checker is available, a trial user is left as is and everyone else loses
            // Pro. If Pro was usable and clearUserState returns true, the user also gets a reset
            // toast and a Fail broadcast.
            if (PermissionChecker.getUserType(applicationContext) == UserType.TRIAL) {
                return Result.success()
            }
            if (PermissionChecker.canUsePro(applicationContext)) {
                if (PermissionChecker.clearUserState()) {
                    App.getInstance().showToast(R.string.toast_settings_initializing)
                    sendFailResult()
                }
            }
            PermissionChecker.setProEnabled(false)
        }
        return Result.success()
    }

    /**
     * Backoff applies only to Pro users. The wait is one day times 2 to the power of the success
     * count, with the count capped at 10. For example, 3 successes give 8 days (691,200,000 ms),
     * and 10 or more give 1024 days. With no stored check time, the difference from 0 exceeds
     * every wait.
     */
    fun isRecheckTooSoon(): Boolean{
        var requestCount = proSuccessCount
        if (requestCount > 10) requestCount = 10
        var waitTime = (86400000 * Math.pow(2.0, requestCount.toDouble())).toLong()
        return PermissionChecker.getUserType(applicationContext) == UserType.PRO && currentTime - lastCheckedHour < waitTime
    }

    /**
     * Holds the epoch milliseconds written by saveLastCheckHour, not an hour count, and reads 0
     * when nothing has been saved.
     */
    val lastCheckedHour: Long
        get() = PrefReader.getLong("LATEST_HOUR_CHECKED", 0)

    val currentTime: Long
        get() = System.currentTimeMillis()


    val proSuccessCount: Int
        get() = PrefReader.getInt("PRO_SUCCESS_COUNT", 0)


    /**
     * Called only on Success, so each confirmed license doubles the next wait until the cap.
     */
    fun incrementProSuccessCount() {
        PrefKeys.edit2().putInt("PRO_SUCCESS_COUNT", 1 + proSuccessCount).apply()
    }


    fun hasNetwork(): Boolean {
        // A missing ConnectivityManager or no active network counts as offline.
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.run {
                isAvailable && isConnected
        } ?: false
    }

        fun saveLastCheckHour() {
        PrefKeys.edit2().putLong("LATEST_HOUR_CHECKED", currentTime).apply()
    }

    fun recordProDays() {
        // If no start time was stored, the default of now gives 0 days.
        val proStartedTime = PrefReader.getLong("vjtmxmalffltm", System.currentTimeMillis())
        val proStarted = Calendar.getInstance()
        proStarted.timeInMillis = proStartedTime
        val now = Calendar.getInstance()
        now.timeInMillis = System.currentTimeMillis()

        // Whole days, truncated: 36 hours give 1.
        val days: Int = ((System.currentTimeMillis() - proStartedTime) / 86400000).toInt()
        val bundle = Bundle().apply {
            putInt("days", days)

        }
        Analytics.logEvent("purchase", bundle)

    }

    /**
     * Enables Pro, resets setup state and refreshes all widgets. It then broadcasts Success on the
     * LICENSE action under the Result key.
     */
    fun sendSuccessResult() {
        PermissionChecker.setProEnabled(true)
        SetupManager.reset()
        WidgetRefresher.refresh(null)
        val intent = Intent("com.draritia.garrinix.action.LICENSE")
        putResult(intent, "Result", AutoBillingResult.Success)
        applicationContext.sendBroadcast(intent)
    }

    /**
     * Counterpart of sendSuccessResult: it disables Pro and broadcasts Fail, without resetting
     * setup or refreshing widgets.
     */
    fun sendFailResult() {
        PermissionChecker.setProEnabled(false)
        val intent = Intent("com.draritia.garrinix.action.LICENSE")
        putResult(intent, "Result", AutoBillingResult.Fail)
        applicationContext.sendBroadcast(intent)
    }

    fun putResult(intent: Intent, key: String, parcelable: Parcelable) {
        intent.putExtra(key, parcelable)
    }
}

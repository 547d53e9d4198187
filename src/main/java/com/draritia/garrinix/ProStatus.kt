package com.draritia.garrinix

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.draritia.garrinix.account.LicenseWorker

/**
 * The Pro state as the licence check leaves it: update() runs LicenseWorker, which re-checks the
 * licence when it is due and sets or clears the pro flag.
 */
object ProStatus {
    @JvmStatic
    fun update() {
        WorkManager.getInstance(App.getInstance().context).enqueueUniqueWork(
            "LicenseWorker", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(LicenseWorker::class.java)
        )
    }

    /**
     * Tells the user that a Pro feature was refused.
     */
    @JvmStatic
    fun notifyLimited() {
        App.getInstance().showToast(R.string.dialog_pro_message)
    }
}

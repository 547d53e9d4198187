/*
 * Shows the stored Google account as the preference summary and lets the user change it through a
 * dialog. A click opens the account dialog and passes this preference as its AccountCallback. A
 * successful result with a non-null account is saved, shown as the summary and passed to the
 * change listener. launchAccountPicker starts a token thread for the saved account, or shows a
 * toast asking the user to pick one when none is stored.
 */
package com.draritia.garrinix.ui.preference.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.draritia.garrinix.AccountCallback
import com.draritia.garrinix.AccountHelper
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.App
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R

class GoogleAccountPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs), AccountCallback {
    private var activity: Activity

    init {
        activity = context as Activity
        setSummary(PrefKeys.PermissionChecker.getGoogleAccount())
    }

    override fun onClick() {
        super.onClick()
        ActivityHelper.showGoogleAccountDialog(activity, false, this)
    }

    override fun onResult(isSuccess: Boolean, account: String?) {
        if (isSuccess && account != null) {
            PrefKeys.PermissionChecker.setGoogleAccount(account)
            setSummary(account)
            // callChangeListener runs after the account has been stored and shown. A listener that
            // returns false does not undo either step.
            callChangeListener(account)
        }
    }

    companion object {
        fun launchAccountPicker(activity: Activity) {
            val account = PrefKeys.PermissionChecker.getGoogleAccount()
            if (account != null) {
                try {
                    AccountHelper.startTokenThread(activity, account)
                } catch (e: Exception) {
                    Logger2.error(e)
                }

            } else {
                App.getInstance().showToast(R.string.select_google_account)
            }
        }
    }
}

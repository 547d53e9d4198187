/*
 * Routes an incoming deep link to one action chosen by its URI path, and closes the activity once
 * that action completes or when the link is missing, empty or unrecognised. onCreate dispatches to
 * handleProLink, handleEventLink, requestPermission or an email report. The pro and event paths
 * finish later through their listeners. The permission path finishes in onRequestPermissionsResult
 * when it had to ask. Every exit calls the overridden finish, so each close uses the same fade
 * transition.
 */
package com.draritia.garrinix.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.common.base.Strings
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.App
import com.draritia.garrinix.InviteManager
import com.draritia.garrinix.IapRequest
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.ProStatus
import com.draritia.garrinix.R
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.billing.AutoBillingResult
import com.draritia.garrinix.util.Reporter

/**
 * Handles deep links by their path:
 * "/pro", "/permission?name=...", "/email" and "/event?eventType=Invite".
 */
class SchemeActivity : Activity() {

    /**
     * Collects the billing outcome into the analytics bundle and refreshes pro status on success.
     * For any result other than Success or Canceled it warns and shows a toast. It then logs
     * "iap_pro" and closes the activity. Because it holds the bundle from handleProLink, the
     * campaign value, when present, is logged with the result.
     */
    private class BillingResultListener(private val bundle: Bundle, private val activity: SchemeActivity) : com.draritia.garrinix.BillingResultListener {
        override fun onResult(value: AutoBillingResult, s: String?) {
            // The enum constant name, lowercased, becomes the "result" value; for example, Success
            // is logged as "success".
            val result = value.name.lowercase()
            bundle.putString("result", result)
            // A null or empty message leaves the bundle holding only campaign and result.
            if (!StringUtils.isEmpty(s)) {
                bundle.putString("message", s)
            }
            when (value) {
                AutoBillingResult.Success -> ProStatus.update()
                AutoBillingResult.Canceled -> {
                }
                else -> {
                    Logger2.warn("SchemeActivity", "BillingResultListener.response: $value, $s")
                    App.getInstance().showToast(s.toString())
                }
            }
            // Logged for every result, Canceled included, before the activity finishes.
            Analytics.logEvent("iap_pro", bundle)
            activity.finish()
        }
    }

    private fun handleProLink(uri: Uri) {
        val bundle = Bundle()
        // The campaign parameter is optional; a missing or empty value is simply left out of the
        // bundle.
        val campaignQuery = uri.getQueryParameter("campaign")
        if (!Strings.isNullOrEmpty(campaignQuery)) {
            bundle.putString("campaign", campaignQuery)
        }
        // The activity stays open until the listener receives a billing result and finishes it.
        IapRequest(this, BillingResultListener(bundle, this)).startConnection()
    }

    private fun handleEventLink(uri: Uri) {
        val eventType = uri.getQueryParameter("eventType")
        if ("Invite" == eventType) {
            // Only the "Invite" event type is handled; any other closes at once. Both invite
            // callbacks finish the activity, and an error is shown as a toast first.
            InviteManager.getInstance().start(this, object : InviteManager.InviteListener {
                override fun onSuccess() {
                    finish()
                }

                override fun onError(message: String) {
                    App.getInstance().showToast(message)
                    finish()
                }
            })
        } else {
            finish()
        }
    }

    /**
     * Finishes at once when the permission is already granted. Otherwise it asks the system with
     * request code 128, and onRequestPermissionsResult finishes on that code whatever the user
     * chose.
     */
    private fun requestPermission(permission: String) {
        val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 128)
        } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            finish()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 128)
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fade_fast_in, R.anim.fade_fast_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without data has nothing to route, so it closes immediately.
        val data = intent.data
        if (data == null) {
            finish()
            return
        }
        val path = data.path
        if (Strings.isNullOrEmpty(path)) {
            finish()
            return
        }
        // Paths must match exactly, so a trailing slash or a different case falls through to the
        // finish below.
        when (path) {
            "/pro" -> {
                handleProLink(data)
                return
            }
            "/event" -> {
                handleEventLink(data)
                return
            }
            "/email" -> {
                // The email report is launched and the activity closes right away without waiting
                // for it.
                Reporter.viaEmail(this, null)
                finish()
                return
            }
            "/permission" -> {
                // A permission link without a name query parameter closes without asking for
                // anything.
                val permissionName = data.getQueryParameter("name")
                if (permissionName != null) {
                    requestPermission(permissionName)
                } else {
                    finish()
                }
                return
            }
        }
        finish()
    }

    @TargetApi(Build.VERSION_CODES.M)
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the code used in requestPermission closes the activity; the grant results
        // themselves are not inspected.
        if (requestCode == 128) {
            finish()
        }
    }
}

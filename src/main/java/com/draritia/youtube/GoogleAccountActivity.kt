/*
 * Runs a sign-in flow with no transition animation and reports its outcome through
 * AccountHelper.notifyListeners. It takes one of two paths: the account picker, which first needs
 * the GET_ACCOUNTS permission, or Google Sign-In. AccountHelper.isLegacy is shared state that
 * holds the path last chosen. A failed attempt posts notification 96, and tapping it reopens this
 * activity with TRY_DIFFERENT_LOGIN set, which switches to the other path. onCreate cancels that
 * notification and starts the flow, and the result comes back through onActivityResult or
 * onRequestPermissionsResult.
 */
package com.draritia.youtube

import android.Manifest
import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.AccountPicker
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.draritia.garrinix.AccountHelper
import com.draritia.garrinix.App
import com.draritia.garrinix.ChannelNotifier
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.NotificationChannelType
import com.draritia.garrinix.R

class GoogleAccountActivity : AppCompatActivity() {
    fun cancelUploadNotification() {
        // Uses id 96, the same id showRetryNotification posts under, so an earlier retry prompt is
        // removed when a new attempt starts.
        NotificationManagerCompat.from(applicationContext).cancel(96)
    }

    fun hasAccountPermission(): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.GET_ACCOUNTS) == PERMISSION_GRANTED
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Zero animations here and in finish make opening and closing this activity invisible.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        if (App.isDebug()) Logger2.debug(TAG, "onCreate()")
        cancelUploadNotification()
        startAccountFlow()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    fun showRetryNotification() {
        val retryIntent = Intent(applicationContext, GoogleAccountActivity::class.java)
        // startAccountFlow reads this extra to switch to the other sign-in path.
        retryIntent.putExtra("TRY_DIFFERENT_LOGIN", true)
        val notification = ChannelNotifier.createBuilder(this, NotificationChannelType.UPLOAD)
                .setSmallIcon(R.drawable.ic_stat_notify_general)
                .setContentTitle(getString(R.string.sign_in_failed))
                .setContentText("You can try different sign in.").setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(applicationContext, 0,
                        retryIntent, PendingIntent.FLAG_CANCEL_CURRENT
                            or PendingIntent.FLAG_IMMUTABLE))
                .setWhen(System.currentTimeMillis()).build()
        NotificationManagerCompat.from(applicationContext).notify(
                96, notification)
    }

    fun startAccountFlow() {
        // With the extra and isLegacy false, isLegacy becomes true and the picker path runs.
        // Without the extra, the same path as last time is used.
        val isLegacy =
                if (intent.extras?.getBoolean("TRY_DIFFERENT_LOGIN") == true) {
                    !AccountHelper.isLegacy
                } else AccountHelper.isLegacy
        if (isLegacy) {
            // The chosen path is stored, as signInWithGoogle stores false, so later runs without
            // the extra keep this path.
            AccountHelper.isLegacy = true
            if (hasAccountPermission()) {
                launchAccountPicker()
            } else {
                // The answer arrives in onRequestPermissionsResult under code 144.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.GET_ACCOUNTS),
                        144)
            }
        } else {
            signInWithGoogle()
        }
    }

    fun launchAccountPicker() {
        try {
            val accountIntent = AccountPicker.newChooseAccountIntent(
                    null,
                    null,
                    arrayOf("com.google"),
                    false,
                    null,
                    null,
                    null,
                    null)
            // If no activity handles the picker intent, the exception is only logged and this
            // method ends.
            startActivityForResult(accountIntent, accountSelectedByLegacy)
        } catch (e: ActivityNotFoundException) {
            Logger2.error(e)
        }
    }

    fun signInWithGoogle() {
        AccountHelper.isLegacy = false
        val builder = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
        for (scope in AccountHelper.gmsScopes) {
            builder.requestScopes(scope)
        }
        val googleSignInOptions = builder.build()
        val googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        // Signing out first clears the cached account, so the sign-in intent asks for an account
        // instead of reusing the last one.
        googleSignInClient.signOut()
        startActivityForResult(googleSignInClient.signInIntent, signInWithGoogleRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result counts as success only with RESULT_OK and non-null data. Every branch below
        // reaches finish at the end.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                accountSelectedByLegacy -> {
                    val email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    AccountHelper.legacyAccountName = email!!
                    AccountHelper.notifyListeners(true, email)
                }
                signInWithGoogleRequest -> {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    // With RESULT_OK, a task that fails notifies listeners of failure but posts no
                    // retry notification, unlike the outer else branch.
                    if (task.isSuccessful) {
                        val googleSignInAccount = task.result!!
                        val credential = GoogleAccountCredential.usingOAuth2(
                                this, AccountHelper.scopeList)
                        val account = googleSignInAccount.account
                        credential.selectedAccount = googleSignInAccount.account
                        if (App.isDebug())
                            Logger2.info(TAG, "${account!!}")
                        // Listeners receive the email of the signed-in account.
                        AccountHelper.notifyListeners(true, googleSignInAccount.email)
                    } else { // Google Sign In failed, notify listeners
                        if (App.isDebug())
                            Logger2.warn(TAG, String.format(
                                    "Sign-in failed. %s", task.exception))
                        AccountHelper.notifyListeners(false, null)
                    }
                }
            }
        } else {
            // In debug builds, every extra of a failed result is logged as key and value.
            if (App.isDebug()) {
                Logger2.warn(TAG, String.format("Sign-in failed. %d", resultCode))
                if (data != null) {
                    val bundle = data.extras
                    if (bundle != null) {
                        for (key in bundle.keySet()) {
                            Logger2.warn(TAG, "$key : ${bundle[key]}")
                        }
                    }
                }
            }
            AccountHelper.notifyListeners(false, null)
            // Posts the prompt that lets the user retry on the other sign-in path.
            showRetryNotification()
        }
        finish()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            144 ->
                for (i in permissions.indices) {
                    if (App.isDebug()) Logger2.debug(TAG, "grantResult: ${grantResults[i]}")
                    if (grantResults[i] == PERMISSION_GRANTED) {
                        launchAccountPicker()
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // User denied some permissions, and checked NEVER ASK AGAIN.
                        val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null))
                        // The settings screen starts in its own task because this activity
                        // finishes right after.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        AccountHelper.notifyListeners(false, null)
                        finish()
                    } else {
                        AccountHelper.notifyListeners(false, null)
                        finish()
                    }
                }
        }
    }

    companion object {
        private const val TAG = "GoogleAccountActivity"
        /**
         * These request codes let onActivityResult tell the picker result from the Google Sign-In
         * result.
         */
        private const val accountSelectedByLegacy = 145
        private const val signInWithGoogleRequest = 146
    }
}

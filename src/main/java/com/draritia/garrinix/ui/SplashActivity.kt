/*
 * Runs app startup. initialize wires the login buttons and starts loadData on a background thread.
 * loadData passes a fixed series of gates: login panel, pending setup steps, external storage,
 * stopping background recording and runtime permissions, returning early at whichever gate diverts
 * startup. The login panel leads back into loadData, either directly for a guest or, for a Google
 * account, through onResult, fetchVideos and its listener. Missing permissions show a dialog, and
 * onRequestPermissionsResult resumes at proceedAfterVideos, which opens recording or the home
 * screen. Because helpers such as showProgress, showLoginPanel and updateLoadProgress are called
 * from worker threads, they post their view changes with runOnUiThread.
 */
package com.draritia.garrinix.ui

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.UserRecoverableAuthException
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.AccountCallback
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.App
import com.draritia.garrinix.BaseActivity
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.DebugLog
import com.draritia.garrinix.EnvironmentChecker
import de.greenrobot.event.EventBus
import com.draritia.garrinix.EventParamsBuilder
import com.draritia.garrinix.GuideHelper
import com.draritia.garrinix.IntentUtils
import com.draritia.garrinix.InviteManager
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.ProStatus
import com.draritia.garrinix.R
import com.draritia.garrinix.SetupManager
import com.draritia.garrinix.StringUtils
import com.draritia.garrinix.UploadManager
import com.draritia.garrinix.fcm.MessagingManager
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.recorder.CamcorderRecorder
import com.draritia.garrinix.recorder.RequestEvent
import com.draritia.garrinix.ui.setup.SetupActivity

/**
 * Startup flow: optional login panel, pending setup steps, storage check and runtime permissions,
 * then either recording or the home screen.
 */
@SuppressLint("Registered")
class SplashActivity : BaseActivity(), AccountCallback {
    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing when the activity goes away.
     */
    private var permissionDialog: AlertDialog? = null

    @TargetApi(Build.VERSION_CODES.M)
    fun addIfNotGranted(permission: String, permissionToRequest: MutableList<String>) {
        // Adds the permission only when it is not yet granted, so the list ends up holding just
        // what still has to be requested.
        if (((ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED))) {
            permissionToRequest.add(permission)
        }
    }

    /**
     * Runs on the worker thread started by onResult. It marks login as done, switches the bar to
     * determinate mode and loads the account's videos. Both success and failure continue into
     * loadData, so a failed fetch never blocks startup.
     */
    private fun fetchVideos(account: String?) {
        try {
            PrefKeys.edit2().putBoolean("SHOULD_SHOW_LOGIN", false).apply()
            // Determinate mode lets updateLoadProgress show counts such as 3 of 10 while the
            // videos load.
            resetProgressSpinner()
            Analytics.logEvent("initial_screen", EventParamsBuilder().put("content_type", "Google - Finish").build())
            VideosManager.getYoutubeVideos(account, null, this, object : VideosManager.OnYoutubeVideosListener {
                override fun onSuccess() {
                    showProgress()
                    loadData()
                }

                override fun onProgress(total: Int, current: Int, message: String?) {
                    updateLoadProgress(total, current, message)
                }

                override fun onFail() {
                    showProgress()
                    loadData()
                }
            })
        } catch (e: UserRecoverableAuthException) {
            try {
                // The exception's intent asks the user to grant access. Its result returns to
                // onActivityResult under REQ_PERMISSION, which retries sign-in on RESULT_OK.
                startActivityForResult(e.intent, REQ_PERMISSION)
            } catch (t: Throwable) {
                Logger2.error(t)
                App.getInstance().showToast(R.string.try_again_later)
            }
        } catch (e: Exception) {
            // Any other error is logged, and startup continues as it does after a failed fetch.
            Logger2.error(e)
            showProgress()
            loadData()
        }
    }

    /**
     * Called from onCreate after setContentView, because it looks up the buttons by id.
     */
    private fun initialize() {
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - InviteManager")
        ProStatus.update()
        if (EnvironmentChecker.isNetworkConnected(this)) {
            InviteManager.getInstance().sync()
            // When the network is up, the flag is set and no Google account is stored, the account
            // dialog opens at once with this activity as its callback.
            val needGoogleAccount = PrefReader.getBoolean("KEY_NEED_GOOGLE_ACCOUNT", false)
            if (needGoogleAccount && StringUtils.isEmpty(PrefKeys.PermissionChecker.getGoogleAccount())) {
                ActivityHelper.showGoogleAccountDialog(this, true, this)
            }
        }
        run {
            val clickListener = View.OnClickListener { signInWithGoogle() }
            findViewById<Button>(ControllerIds.googleButton).setOnClickListener(clickListener)
        }
        run {
            val clickListener = View.OnClickListener { continueAsGuest() }
            findViewById<Button>(ControllerIds.guestButton)
                .setOnClickListener(clickListener)
        }
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - InviteManager")
        // loadData runs on a new thread, so initialize returns without waiting for it.
        Thread(Runnable { loadData() }).start()
    }

    private fun showProgress() {
        runOnUiThread(Runnable {
            val progressBar: ProgressBar? = findViewById(ControllerIds.progressBar)
            progressBar?.setIndeterminate(true)
        })
    }

    private fun finishAndGoHome() {
        runOnUiThread(Runnable {
            finish()
            ActivityHelper.openHome(this@SplashActivity)
        })
    }

    private fun finishAndStart() {
        runOnUiThread(Runnable {
            ActivityHelper.startRecording(this@SplashActivity)
            finish()
        })
    }

    private fun proceedAfterVideos() {
        // Recording starts only when no videos are known and the camcorder guide has not been shown
        // yet. In every other case the home screen opens.
        if (VideosManager.videoMap.isEmpty() && GuideHelper.getInstance().shouldShow("vjtmxmzoazhej")) {
            finishAndStart()
        } else {
            finishAndGoHome()
        }
    }

    private fun requestMissingPermissions(permissionToRequest: ArrayList<String>) {
        runOnUiThread(Runnable {
            // Skips showing a dialog on an activity that is already closing.
            if (isFinishing) return@Runnable
            findViewById<ProgressBar>(ControllerIds.progressBar).setVisibility(View.GONE)
            // The dialog is given REQ_PERMISSION, the code that onRequestPermissionsResult checks
            // before resuming with proceedAfterVideos.
            permissionDialog = ActivityHelper.createPermissionDialog(this@SplashActivity,
                    permissionToRequest.toTypedArray(),
                    REQ_PERMISSION)
            permissionDialog!!.show()
        })
    }

    /**
     * Errors in the preference block and the messaging block are logged, and the flow then falls
     * through to the next stage instead of stopping.
     */
    private fun loadData() {
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - Preferences")
        try {
            PrefKeys.getPreferences()
            // The login panel is shown only while SHOULD_SHOW_LOGIN is unset or true and something
            // can open the Play Store page for Google Play services. Without such a handler, the
            // flag is cleared so later launches skip this check.
            if (PrefReader.getBoolean("SHOULD_SHOW_LOGIN", true)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.google.android.gms")
                if (IntentUtils.canResolve(this, intent)) {
                    showLoginPanel()
                    return
                }
                PrefKeys.edit2().putBoolean("SHOULD_SHOW_LOGIN", false).apply()
            }
            val prefList = SetupManager.getInstance().steps
            if (App.isDebug()) Logger2.debug(TAG, "checkStartManager() - prefList: " + prefList.size)
            // Any pending setup steps are handed to SetupActivity as a parcelable list, and this
            // activity closes, so none of the later stages run in that launch.
            if (prefList.isNotEmpty()) {
                val intent = Intent(this, SetupActivity::class.java)
                intent.putParcelableArrayListExtra("KEY_PREFS", prefList)
                startActivity(intent)
                finish()
                return
            }
        } catch (t: Throwable) {
            Logger2.error(t)
        }
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - Preferences")
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - Videos")
        VideosManager.videoMap
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - Videos")
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - Gcm")
        try {
            MessagingManager.getInstance().fetchTokenIfNeeded()
            // Without mounted external storage, startup stops with a toast. With storage mounted,
            // a true auto-upload preference schedules an upload with argument 0.
            if (!EnvironmentChecker.isExternalStorageMounted()) {
                App.getInstance().showToast(R.string.no_storage)
                finish()
                return
            } else {
                if (PrefReader.getBoolean(PrefKeys.autoUploadPref, false)) {
                    UploadManager.scheduleUpload(0)
                }
            }
        } catch (t: Throwable) {
            Logger2.error(t)
        }
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - Gcm")
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - Start Background")
        val doFinish = intent.getBooleanExtra("finish", false)
        // Kotlin binds && tighter than ||. A stop request is therefore posted when background
        // recording is enabled and the intent lacks a true "finish" extra, or whenever the
        // camcorder is already recording.
        if (PrefReader.getBoolean(PrefKeys.backgroundRecordPref, false) && !doFinish
                || CamcorderRecorder.isRecording()) {
            EventBus.getDefault().post(RequestEvent(RequestEvent.RequestType.REQUEST_STOP))
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(33555)
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - Start Background")
        if (App.isDebug()) DebugLog.begin("SplashActivity.loadData() - Check permission")
        val permissionToRequest: ArrayList<String> = ArrayList<String>()
        addIfNotGranted(Manifest.permission.CAMERA, permissionToRequest)
        addIfNotGranted(Manifest.permission.RECORD_AUDIO, permissionToRequest)
        // WRITE_EXTERNAL_STORAGE is checked only below Android 10 (Q). Coarse location and
        // BLUETOOTH_CONNECT are checked only from Android 12 (S) on. For example, on Android 13
        // with everything granted except the camera, the list holds only CAMERA.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            addIfNotGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionToRequest)
        }
        addIfNotGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissionToRequest)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfNotGranted(Manifest.permission.ACCESS_COARSE_LOCATION, permissionToRequest)
            addIfNotGranted(Manifest.permission.BLUETOOTH_CONNECT, permissionToRequest)
        }
        // When anything is missing, the flow pauses here and proceedAfterVideos runs later from
        // onRequestPermissionsResult. The debug end marker below is then not reached.
        if (permissionToRequest.isNotEmpty()) {
            requestMissingPermissions(permissionToRequest)
            return
        }
        proceedAfterVideos()
        if (App.isDebug()) DebugLog.end("SplashActivity.loadData() - Check permission")
    }

    /**
     * Swaps the login panel for the progress view and clears SHOULD_SHOW_LOGIN so the panel is not
     * offered on the next start. It then runs loadData directly on the calling thread.
     */
    private fun continueAsGuest() {
        val progressView = findViewById<LinearLayout>(ControllerIds.progressLayout)
        progressView.setVisibility(View.VISIBLE)
        val loginView = findViewById<LinearLayout>(ControllerIds.loginLayout)
        loginView.setVisibility(View.GONE)
        PrefKeys.edit2().putBoolean("SHOULD_SHOW_LOGIN", false).apply()
        Analytics.logEvent("initial_screen", EventParamsBuilder().put("content_type", "Guest").build())
        loadData()
    }

    /**
     * Called from the video listener's onProgress with the total and the current count. The text
     * changes only for a non-empty message, so an empty one keeps the previous text.
     */
    private fun updateLoadProgress(max: Int, progress: Int, message: String?) {
        runOnUiThread(Runnable {
            val progressBar = findViewById<ProgressBar>(ControllerIds.progressBar)
            progressBar.setProgress(progress)
            progressBar.setMax(max)
            if (!StringUtils.isEmpty(message)) {
                findViewById<TextView>(ControllerIds.progressText).setText(message)
            }
        })
    }

    /**
     * The extra set here makes the "Google - Start" event log only once per intent, even when
     * sign-in repeats, for example after onActivityResult.
     */
    private fun signInWithGoogle() {
        val progressView = findViewById<LinearLayout>(ControllerIds.progressLayout)
        progressView.setVisibility(View.VISIBLE)
        val loginView = findViewById<LinearLayout>(ControllerIds.loginLayout)
        loginView.setVisibility(View.GONE)
        if (!intent.hasExtra("Google - Start")) {
            intent.putExtra("Google - Start", true)
            Analytics.logEvent("initial_screen", EventParamsBuilder().put("content_type", "Google - Start").build())
        }
        ActivityHelper.showGoogleAccountDialog(this, false, this)
    }

    private fun resetProgressSpinner() {
        runOnUiThread(Runnable {
            val progressBar: ProgressBar = findViewById(ControllerIds.progressBar)
            progressBar.setIndeterminate(false)
        })
    }

    /**
     * Reached from the account dialog. A true result with a non-null token stores that token as
     * the Google account. An empty token returns to the login panel; otherwise videos are fetched
     * on a new thread. Any failed result also shows the login panel.
     */
    override fun onResult(success: Boolean, token: String?) {
        if (success && token != null) {
            PrefKeys.PermissionChecker.setGoogleAccount(token)
            if (StringUtils.isEmpty(token)) {
                showLoginPanel()
            } else {
                Thread(Runnable { fetchVideos(token) }).start()
            }
        } else {
            showLoginPanel()
        }
    }

    private fun showLoginPanel() {
        runOnUiThread(Runnable {
            val progressView = findViewById<LinearLayout>(ControllerIds.progressLayout)
            progressView.setVisibility(View.INVISIBLE)
            val loginView = findViewById<LinearLayout>(ControllerIds.loginLayout)
            loginView.setVisibility(View.VISIBLE)
        })
    }

    /**
     * Handles the return from the recovery intent started in fetchVideos.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                signInWithGoogle()
            } else {
                showLoginPanel()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initialize()
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The reference is cleared only when the dialog was still showing and has been dismissed.
        val thisDialog = permissionDialog
        if (thisDialog != null) {
            if (thisDialog.isShowing) {
                thisDialog.dismiss()
                permissionDialog = null
            }
        }
        showProgress()
        super.onDestroy()
    }

    /**
     * Grant results are only logged, and only in debug builds. Startup continues through
     * proceedAfterVideos whether or not each permission was granted.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_PERMISSION) {
            for (i in permissions.indices) {
                if (App.isDebug()) Logger2.debug(TAG, "grantResult: " + grantResults[i])
            }
            proceedAfterVideos()
        }
    }

    companion object {
        val TAG = SplashActivity::class.java.simpleName
        /**
         * Shared by the recovery intent in fetchVideos and the permission dialog, so
         * onActivityResult and onRequestPermissionsResult both match it.
         */
        private const val REQ_PERMISSION = 128
    }
}

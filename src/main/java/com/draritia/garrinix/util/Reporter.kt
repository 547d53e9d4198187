/*
 * Builds an email send intent for a report whose body holds device and app details, and whose
 * attachment, if any, comes through AutoFileProvider. The three info strings are lazy, so each is
 * computed only once, on first use, and then reused for the life of the process.
 */
package com.draritia.garrinix.util

import android.content.Context
import android.content.Intent
import com.draritia.garrinix.CameraSettings
import com.draritia.garrinix.FileDeleter
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.App
import android.os.Build
import java.io.File

/**
 * Contains some methods of making report.
 */
object Reporter {
    private const val MAIL_TO = "reports@mail.example"
    private const val MAIL_TITLE = "GarriNix report"
    /**
     * The free space figure is read once, on first access, so later reports repeat that same value
     * even if storage has changed since.
     */
    private val deviceAndAppInformation: String by lazy {
        val freeSpaceRatio = FileDeleter
                .instance.getFreeSpaceGb(PrefKeys.getSdCardDir())
        "[$deviceInformation Free: $freeSpaceRatio GB]\n[$appInformation]"
    }
    val appInformation: String by lazy {
        // Any error here, including the package lookup, is logged and leaves only the camera
        // settings text, without version or user type.
        try {
            val app = App.getInstance().context
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            "Ver:" + packageInfo.versionName +
                    " UT: " + PrefKeys.PermissionChecker.getUserType(app).name.subSequence(0, 1) +
                    " / " + CameraSettings.getInstance(false)
        } catch (e: Throwable) {
            Logger2.error(e)
            CameraSettings.getInstance(false).toString()
        }
    }
    val deviceInformation: String by lazy {
        ("Device:" + Build.MODEL + "/" + Build.MANUFACTURER + " SDK:" +
                Build.VERSION.RELEASE + " Build:" + Build.DISPLAY)
    }

    fun viaEmail(context: Context, attachment: File?) {
        val email = Intent(Intent.ACTION_SEND)
        email.putExtra(Intent.EXTRA_SUBJECT, MAIL_TITLE)
        email.type = "message/rfc822"
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(MAIL_TO))
        email.putExtra(Intent.EXTRA_TEXT, deviceAndAppInformation)
        // The stream is attached only when attachment is non-null and is a regular file; null, a
        // directory or a missing path sends the mail without one.
        if (attachment?.isFile == true) {
            email.putExtra(Intent.EXTRA_STREAM, AutoFileProvider.getFileUri(context, attachment))
        }
        context.startActivity(email)
    }
}

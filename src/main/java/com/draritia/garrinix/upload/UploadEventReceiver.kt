/*
 * Handles any broadcast it receives, such as the upload notification's cancel action, by
 * cancelling every upload through UploadManager.
 */
package com.draritia.garrinix.upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draritia.garrinix.UploadManager

class UploadEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        UploadManager.cancelAll()
    }
}

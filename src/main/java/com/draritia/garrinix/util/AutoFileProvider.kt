package com.draritia.garrinix.util

import android.content.Context
import android.net.Uri
import android.os.StrictMode
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands out content URIs under the "com.draritia.garrinix.provider" authority, falling back to a
 * plain file URI for files the provider cannot serve.
 */
class AutoFileProvider : FileProvider() {
    companion object {
        var ignoreFileUriExposure: Boolean = false
        fun getFileUri(context: Context, file: File): Uri {
            return try {
                getUriForFile(
                        context,
                        "com.draritia.garrinix.provider",
                        file
                )
            } catch (e: IllegalArgumentException) {
                // getUriForFile throws IllegalArgumentException for a file outside the configured
                // roots. The VM policy is reset only on the first such failure per process; later
                // fallbacks reuse it.
                if (!ignoreFileUriExposure) {
                    ignoreFileUriExposure = true
                    clearVmPolicy()
                }
                Uri.fromFile(file)
            }
        }

        /**
         * Resets the VM policy so that a plain file:// URI can be handed out
         * when the provider cannot serve the file.
         */
        fun clearVmPolicy() {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }
}

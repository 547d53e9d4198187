/*
 * File utilities reached through one shared instance: deleting a file with a rename fallback,
 * wiping the app's external files directory on a background thread, reporting free space in
 * gigabytes, and finding the most recently modified file in a directory.
 */
package com.draritia.garrinix

import java.io.File
import java.io.FileFilter
import kotlin.math.abs

class FileDeleter private constructor() {

    fun deleteFile(file: File?): Boolean {
        // Only regular files count; if delete fails, the file is renamed with the current millis
        // appended to its path and the renamed file is deleted.
        return if (file != null && file.isFile && (file.delete() || File(file.absolutePath + System.currentTimeMillis()).let { file.renameTo(it) && it.delete() })) {
            true
        } else false
    }

    fun clearInBackground() {
        Thread { clearExternalFiles() }.start()
    }

    fun getFreeSpaceGb(root: File): Float {
        var freeSpace = -1f
        if (root.isDirectory) {
            try {
                // Multiplying by 100 before the integer division keeps two decimals: 1610612736
                // bytes gives 150, which is returned as 1.5.
                freeSpace = (root.freeSpace * 100 / (1024 * 1024 * 1024)).toFloat()
            } catch (e: Throwable) {
                // fall back to the storage checker below
            }

        }
        // -1 means the root was not a directory or the read threw, so the figure comes from
        // EnvironmentChecker instead.
        if (freeSpace == -1f) {
            freeSpace = (EnvironmentChecker.getAvailableStorageBytes(App.getInstance().context) * 100 / (1024 * 1024 * 1024)).toFloat()
        }

        return abs(freeSpace) / 100
    }

    fun findNewestFile(dir: String): File? {
        var newestFile: File? = null
        var lastModifiedTime = Long.MIN_VALUE
        val files = File(dir).listFiles(object : FileFilter {
            override fun accept(pathname: File): Boolean {
                return isRegularFile(pathname)
            }
        })
        if (files != null) {
            for (file in files) {
                if (file.lastModified() > lastModifiedTime) {
                    newestFile = file
                    lastModifiedTime = file.lastModified()
                }
            }
        }
        return newestFile
    }

    companion object {
        val instance = FileDeleter()

        private val isRegularFile: (File) -> Boolean
            get() = File::isFile

        private fun clearExternalFiles() {
            val dir = File(App.getInstance().context.getExternalFilesDir(null).toString())
            if (dir.canWrite()) {
                val files = dir.listFiles()
                if (files != null) {
                    for (file in files) {
                        file.delete()
                    }
                }
                dir.delete()
            }
        }
    }
}

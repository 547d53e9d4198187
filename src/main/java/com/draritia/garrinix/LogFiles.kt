package com.draritia.garrinix

import java.io.File
import java.io.IOException

/**
 * The folder of the app's log files. The app logs through Android's log, so the folder gets the
 * app's current log (its logcat) written into it when asked for.
 */
object LogFiles {

    @JvmStatic
    fun getLogFolder(): File? {
        val folder = File(App.getInstance().getContext().cacheDir, "logs")
        if (!folder.isDirectory && !folder.mkdirs()) return null
        try {
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time"))
            process.inputStream.use { input ->
                File(folder, "logcat.txt").outputStream().use { output -> input.copyTo(output) }
            }
        } catch (e: IOException) {
            Logger2.error(e)
        }
        return folder
    }
}

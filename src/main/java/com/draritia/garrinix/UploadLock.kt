package com.draritia.garrinix

import java.util.concurrent.locks.ReentrantLock

/**
 * Lets one upload run at a time across workers.
 */
object UploadLock {
    private val lock = ReentrantLock()

    fun getLock(): ReentrantLock = lock
}

package com.draritia.garrinix

import io.reactivex.Single

/**
 * The notices of the notice server for one user type (PRO, TRIAL, FREE, DEV), cached between
 * fetches.
 */
interface NoticeRepository {
    fun getNotices(userType: String): Single<List<NoticeData>>

    /** True when the server has notices newer than the cached ones. */
    fun hasNewNotice(userType: String): Single<Boolean>
}

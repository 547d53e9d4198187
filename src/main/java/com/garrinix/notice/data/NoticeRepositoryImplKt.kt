@file:JvmName("NoticeRepositoryImplKt")

package com.garrinix.notice.data

const val TAG = "NoticeRepositoryImpl"

const val CONNECT_TIMEOUT: Long = 5
const val READ_TIMEOUT: Long = 15

/**
 * 48 hours: 1000 × 60 × 60 × 48 = 172,800,000 ms.
 */
const val FETCH_INTERVAL = 1000L * 60 * 60 * 48

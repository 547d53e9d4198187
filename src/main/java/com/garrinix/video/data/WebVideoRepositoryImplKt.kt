package com.garrinix.video.data

/**
 * Timeouts in seconds for the HTTP client built in WebVideoRepositoryImpl.
 */
const val CONNECT_TIMEOUT = 5L
const val READ_TIMEOUT = 15L
const val TAG = "VideoRepositoryImpl"

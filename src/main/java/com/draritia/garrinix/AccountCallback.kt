package com.draritia.garrinix

interface AccountCallback {
    /**
     * message is non-null by type, so it must be supplied even on success.
     */
    fun onResult(success: Boolean, message: String)
}

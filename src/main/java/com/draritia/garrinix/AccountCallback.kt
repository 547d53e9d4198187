/*
 * Reports a success flag and an optional message through one callback method.
 */
package com.draritia.garrinix

interface AccountCallback {
    fun onResult(success: Boolean, message: String?)
}

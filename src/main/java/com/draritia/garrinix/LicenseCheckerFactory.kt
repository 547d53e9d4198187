package com.draritia.garrinix

import android.content.Context

/**
 * The key app's licence service when it is installed, otherwise the Play purchase check.
 */
object LicenseCheckerFactory {
    fun create(context: Context): LicenseChecker {
        val licenseVerifier = LicenseVerifier(context)
        return if (licenseVerifier.isAvailable()) licenseVerifier else BillingChecker(context)
    }
}

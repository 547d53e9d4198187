package com.draritia.garrinix

/**
 * One way of checking the licence: the key app's licence service (LicenseVerifier) or a Play
 * purchase (BillingChecker). isAvailable tells whether this way can grant the licence here;
 * checkLicense reports the outcome to the listener.
 */
interface LicenseChecker {
    fun isAvailable(): Boolean

    fun checkLicense(resultListener: BillingResultListener)
}

/*
 * Checks a license by binding to a service in the separate package com.draritia.garrinix.key and
 * reporting the outcome to a BillingResultListener. isAvailable resolves the license action to
 * that package's service and writes its explicit class name into licenseIntent, so it must return
 * true before checkLicense binds with the same intent. When the service connects, its binder is
 * wrapped and a callback is registered. The service's integer answer arrives in that callback,
 * which unregisters itself and maps the code to an AutoBillingResult. Within a day of the key
 * package's first install, denial and postponement become a temporary result instead.
 */
package com.draritia.garrinix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import com.draritia.garrinix.billing.AutoBillingResult

class LicenseVerifier(private val context: Context) : LicenseChecker, ServiceConnection {

    private var remoteService: IRemoteService? = null
    val licenseIntent = Intent("com.draritia.garrinix.action.LICENSE_VERIFICATION")
    private var resultListener: BillingResultListener? = null

    private val serviceCallback = object : IRemoteServiceCallback.Stub() {
        override fun onLicenseResult(result: Int) {
            // Unregisters the callback and clears remoteService before reporting; result codes
            // other than 0, 1 and 2 reach no listener at all.
            onServiceDisconnected(null)
            when (result) {
                0 -> {
                    resultListener?.onResult(
                            AutoBillingResult.Success, null)
                }

                1 -> {
                    if (isProInstalledWithinDay()) {
                        resultListener?.onResult(
                                AutoBillingResult.Temporary, "newly pro installed - postponed")
                    } else {
                        resultListener?.onResult(
                                AutoBillingResult.Error, "postponed")
                    }
                }

                2 -> {
                    if (isProInstalledWithinDay()) {
                        resultListener?.onResult(
                                AutoBillingResult.Temporary, "newly pro installed - denied")
                    } else {
                        resultListener?.onResult(
                                    AutoBillingResult.Fail, "failed")
                    }
                }
            }
        }
    }

    override fun checkLicense(resultListener: BillingResultListener) {
        this.resultListener = resultListener
        Log.i("BillingByProApp", "bindService()")
        // Recent Android rejects implicit service intents, and isAvailable sets the
        // component on licenseIntent.
        context.bindService(licenseIntent, this, Context.BIND_AUTO_CREATE)
    }

    override fun isAvailable(): Boolean {
        val packageManager = context.packageManager
        // Only the first resolved service is examined, so if it belongs to another package the
        // method returns false even when a later match would fit.
        packageManager.queryIntentServices(licenseIntent, 0).takeIf { it.isNotEmpty() }?.run {
            val serviceInfo = get(0).serviceInfo!!

            // Make sure the service is from proper application!
            if (serviceInfo.packageName == "com.draritia.garrinix.key") {

                // Set the package name explicitly for the service intent
                val licenseIntent2 = licenseIntent
                // licenseIntent2 is the same Intent object, so this sets the component on
                // licenseIntent itself.
                licenseIntent2.setClassName(serviceInfo.packageName, serviceInfo.name)
                return true
            }
        }
        return false
    }

    fun isProInstalledWithinDay(): Boolean {
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(
                    "com.draritia.garrinix.key", 0)
            // 86400000 ms is 24 hours counted from firstInstallTime; a missing key package falls
            // through to false.
            if (System.currentTimeMillis()
                    - packageInfo.firstInstallTime < 86400000L) {
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Key app is not installed
        }
        return false
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        remoteService = IRemoteService.Stub.asInterface(service)
        remoteService?.apply {
            try {
                registerCallback(serviceCallback)
            } catch (e: Exception) {
                Log.e("BillingByProApp", e.message, e)
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        remoteService?.apply {
            try {
                unregisterCallback(serviceCallback)
            } catch (e: Exception) {
                Log.e("BillingByProApp", e.message, e)
            }
            remoteService = null
        }
    }
}

/*
 * Checks whether an in-app product is owned through Google Play Billing, blocking the calling
 * thread on latches until the asynchronous callbacks arrive. isAvailable builds a fresh client,
 * waits up to 30 seconds for setup, then queries owned in-app purchases for up to 20 more seconds
 * and stores the outcome in lastResult. checkLicense only replays that stored outcome, so it must
 * follow an isAvailable call whose setup finished. Purchases that arrive later through the
 * listener are acknowledged when needed, and the response is only logged.
 */
package com.draritia.garrinix

import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.draritia.garrinix.billing.AutoBillingResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class BillingChecker constructor(private val context: Context) : LicenseChecker, PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    private var purchased: Boolean = false
    private var lastResult: AutoBillingResult? = null

    override fun checkLicense(resultListener: BillingResultListener) {
        // lastResult stays null until an isAvailable call finishes setup, and then the !! throws
        // NullPointerException; the second argument is always null.
        resultListener.onResult(lastResult!!, null)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.d("BillingCheckerByIAP", "onPurchasesUpdated() - code: ${billingResult.responseCode}")
        purchases?.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                val ackParam = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The acknowledge response is only logged and changes neither purchased nor
                // lastResult.
                billingClient.acknowledgePurchase(ackParam, ::logAcknowledgeResult)
            }
        }
    }

    override fun isAvailable(): Boolean {
        // Released when billing setup finishes or the service disconnects
        val latch = CountDownLatch(1)

        var setupFinished = false

        // Each call replaces billingClient, so the purchase query and later acknowledgements use
        // the newest client.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this@BillingChecker)
            .build()

        Thread {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    setupFinished = true
                    latch.countDown()
                }

                override fun onBillingServiceDisconnected() {
                    latch.countDown()
                }
            })
        }.start()
        // The wait ends after 30 seconds even if no callback fired, and a disconnect releases it
        // without setting setupFinished; in both cases the query below is skipped.
        latch.await(30, TimeUnit.SECONDS)

        if (setupFinished) {
            lastResult = queryInAppPurchases()
            if (lastResult == AutoBillingResult.Success) {
                purchased = true
            }
        }

        // purchased is never reset, so once any call has seen Success, later calls return true
        // even if their own setup fails.
        return purchased
    }

    private fun queryInAppPurchases(): AutoBillingResult {
        // Stays Fail unless the first purchase in PURCHASED state is already acknowledged.
        // Example: for [pending, purchased unacknowledged, purchased acknowledged] the loop skips
        // the first entry, sends an acknowledgement for the second and stops, so the result is
        // Fail.
        var result = AutoBillingResult.Fail

        val latch = CountDownLatch(1)

        val params = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()
        billingClient.queryPurchasesAsync(params, object : PurchasesResponseListener, AcknowledgePurchaseResponseListener {
            override fun onQueryPurchasesResponse(
                billingResult: BillingResult,
                purchases: MutableList<Purchase>
            ) {
                var done = true
                if (purchases.size != 0) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                            continue
                        }

                        if (purchase.isAcknowledged) {
                            result = AutoBillingResult.Success
                            break
                        }

                        val ackParam = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient.acknowledgePurchase(ackParam, this)
                        // The acknowledge response releases the latch
                        done = false
                        break
                    }
                }

                // An empty list, a list with no PURCHASED entry, or an acknowledged one releases
                // the latch here; while an acknowledgement is in flight, its response releases it
                // instead.
                if (done) {
                    latch.countDown()
                }
            }

            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                Log.d("BillingCheckerByIAP", "getBillingResult.onAcknowledgePurchaseResponse() - code: ${billingResult.responseCode}")
                latch.countDown()
            }
        })
        // On timeout the current result is returned, which is Fail unless the query callback has
        // already set Success.
        latch.await(20, TimeUnit.SECONDS)

        return result
    }

    private fun logAcknowledgeResult(billingResult: BillingResult) {
        Log.d("BillingCheckerByIAP", "onPurchasesUpdated.onAcknowledgePurchaseResponse() - code: ${billingResult.responseCode}")
    }
}

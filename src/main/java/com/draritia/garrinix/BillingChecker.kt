package com.draritia.garrinix

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.draritia.garrinix.billing.AutoBillingResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class BillingChecker constructor(private val context: Context) : LicenseChecker, vm1 {
    private lateinit var billingClient: od
    private var purchased: Boolean = false
    private var lastResult: AutoBillingResult? = null

    override fun reportResult(resultListener: BillingResultListener) {
        resultListener.onResult(lastResult!!, null)
    }

    override fun b(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.d("BillingCheckerByIAP", "onPurchasesUpdated() - code: ${billingResult.responseCode}")
        purchases?.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                val ackParam = x1.b()
                    .b(purchase.purchaseToken)
                    .a()
                billingClient.a(ackParam, ::logAcknowledgeResult)
            }
        }
    }

    override fun connect(): Boolean {
        // Released when billing setup finishes or the service disconnects
        val latch = CountDownLatch(1)

        var setupFinished = false

        billingClient = od.c(context)
            .b()
            .c(this@BillingChecker)
            .a()

        Thread {
            billingClient.f(object : pd {
                override fun a(billingResult: BillingResult) {
                    setupFinished = true
                    latch.countDown()
                }

                override fun b() {
                    latch.countDown()
                }
            })
        }.start()
        latch.await(30, TimeUnit.SECONDS)

        if (setupFinished) {
            lastResult = queryInAppPurchases()
            if (lastResult == AutoBillingResult.Success) {
                purchased = true
            }
        }

        return purchased
    }

    private fun queryInAppPurchases(): AutoBillingResult {
        var result = AutoBillingResult.Fail

        val latch = CountDownLatch(1)

        val params = kn1.a()
            .b("inapp")
            .a()
        billingClient.e(params, object : um1, y1 {
            override fun a(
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

                        val ackParam = x1.b()
                            .b(purchase.purchaseToken)
                            .a()
                        billingClient.a(ackParam, this)
                        // The acknowledge response releases the latch
                        done = false
                        break
                    }
                }

                if (done) {
                    latch.countDown()
                }
            }

            override fun b(billingResult: BillingResult) {
                Log.d("BillingCheckerByIAP", "getBillingResult.onAcknowledgePurchaseResponse() - code: ${billingResult.responseCode}")
                latch.countDown()
            }
        })
        latch.await(20, TimeUnit.SECONDS)

        return result
    }

    private fun logAcknowledgeResult(billingResult: BillingResult) {
        Log.d("BillingCheckerByIAP", "onPurchasesUpdated.onAcknowledgePurchaseResponse() - code: ${billingResult.responseCode}")
    }
}

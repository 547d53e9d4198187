/*
 * Runs one in-app purchase of the "pro_upgrade" product through the Play Billing library and
 * reports each outcome to resultListener as an AutoBillingResult plus an optional message.
 * startConnection builds and connects the client. Successful setup triggers queryProducts, whose
 * async response launches the purchase flow for the matching product, and the library then
 * delivers the purchase result to onPurchasesUpdated. startConnection must run before any other
 * method, since all of them use the lateinit billingClient.
 */
package com.draritia.garrinix

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.common.collect.ImmutableList
import com.draritia.garrinix.billing.AutoBillingResult

class IapRequest(private val activity: Activity,
                 val resultListener: BillingResultListener) : PurchasesUpdatedListener {

    /**
     * Set only by startConnection, so calling queryProducts or launchBillingFlow first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    fun startConnection() {
        // Registering this instance as the listener is what routes purchase results to
        // onPurchasesUpdated; each call replaces the previous client in the field.
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // 0 is BillingResponseCode.OK, so any other setup code ends the flow with an Error
                // result.
                if (billingResult.responseCode == 0) {
                    queryProducts()
                } else {
                    resultListener.onResult(
                        AutoBillingResult.Error,
                        "billing setup failed: ${billingResult.debugMessage}"
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only reported as Fail; nothing here reconnects.
                resultListener.onResult(AutoBillingResult.Fail, "billing service is disconnected")
            }
        })
    }

    // receiving purchase result
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode

        if (responseCode == 0) {
            // A null list counts as empty, and pending purchases are dropped, so a result holding
            // only pending purchases reports Fail with "purchase is not completed".
            val completedPurchases = purchases.orEmpty().filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }

            if (completedPurchases.isEmpty()) {
                Log.w(TAG, "onPurchasesUpdated() - purchase is not completed")
                resultListener.onResult(AutoBillingResult.Fail, "purchase is not completed")
                return
            }

            Log.i(TAG, "onPurchasesUpdated() - Success")
            // Success is reported before acknowledgment runs, and acknowledgment results are only
            // logged, never passed to resultListener.
            resultListener.onResult(AutoBillingResult.Success, null)

            completedPurchases.forEach {
                // Purchases that are already acknowledged are skipped, so a repeated delivery does
                // not acknowledge twice.
                if (!it.isAcknowledged) {
                    val acknowledgeRequest = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                    billingClient.acknowledgePurchase(acknowledgeRequest) { result ->
                        logAcknowledgeResult(result)
                    }
                }
            }
        } else if (responseCode == 1) {
            // 1 is BillingResponseCode.USER_CANCELED.
            Log.d(TAG, "onPurchasesUpdated() - User canceled")
            resultListener.onResult(AutoBillingResult.Canceled, null)
        } else {
            Log.w(TAG, "onPurchasesUpdated() - " + billingResult.debugMessage)
            // Every other response code becomes Fail, with the library's debug message as the
            // text.
            resultListener.onResult(AutoBillingResult.Fail, billingResult.debugMessage)
        }
    }

    private fun logAcknowledgeResult(result: BillingResult) {
        Log.d(TAG, "IAPRequest.onAcknowledgePurchaseResponse() - code: ${result.responseCode}")
    }

    fun launchBillingFlow(productDetails: ProductDetails) {
        val flowObjects = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(flowObjects)
            .build()

        // The launch response code is only logged and is not sent to resultListener.
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode
        Log.d(TAG, "requestIAP() - responseCode: $responseCode")
    }

    fun queryProducts() {

        // Asks for exactly one product, "pro_upgrade", with type "inapp", the value of
        // ProductType.INAPP.
        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("pro_upgrade")
                    .setProductType("inapp")
                    .build()
            ))
            .build();

        // The response arrives asynchronously, after queryProducts has already returned.
        billingClient.queryProductDetailsAsync(queryParams) { billingResult: BillingResult, productDetailsList: MutableList<ProductDetails> ->
            onProductDetailsResponse(billingResult, productDetailsList)
        }
    }

    private fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        if (billingResult.responseCode == 0) {
            // The first entry whose productId is "pro_upgrade" launches the flow and returns
            // early, which skips the Error report below.
            for (it in productDetailsList) {
                val productName = it.productId
                if ("pro_upgrade" == productName) {
                    launchBillingFlow(it)
                    return
                }
            }
        }

        // Reached when the code is not 0 or no product matched; for example, code 0 with an empty
        // list reports "failed to query product, code - 0".
        resultListener.onResult(
            AutoBillingResult.Error,
            "failed to query product, code - ${billingResult.responseCode}"
        )
    }

    companion object {
        private const val TAG = "IAPRequest"
    }
}

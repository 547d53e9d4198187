/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not
 * served). A plain billing service on this device: setup succeeds, every product asked for is on
 * sale, but a purchase flow ends UNPAID, so no purchase is ever owned. Only test code may set
 * testPaid, after which a purchase flow ends paid and the purchase is kept (in memory, for the
 * process) like a Play account's purchases. Listeners are called at once, on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    /** Hook for tests only: nothing in the app or the stubs sets it. */
    public static volatile boolean testPaid = false;

    /** The purchases this device's account owns; a test may clear it. */
    public static final List<Purchase> purchases = new ArrayList<>();

    private static final int OK = 0;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProductType().equals(params.getProductType())) {
                    owned.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(OK, ""), owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase found = null;
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    found = purchase;
                }
            }
        }
        if (found == null) {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED, "item not owned"));
            return;
        }
        found.setAcknowledged();
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        responseListener.onProductDetailsResponse(new BillingResult(OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            ProductDetails details = item.getProductDetails();
            if (testPaid) {
                bought.add(new Purchase(details.getProductType(), UUID.randomUUID().toString()));
            }
        }
        if (bought.isEmpty()) {
            listener.onPurchasesUpdated(new BillingResult(ERROR, "Payment was not completed"), null);
        } else {
            synchronized (purchases) {
                purchases.addAll(bought);
            }
            listener.onPurchasesUpdated(new BillingResult(OK, ""), bought);
        }
        return new BillingResult(OK, "");
    }
}

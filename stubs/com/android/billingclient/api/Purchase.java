/*
 * Stand-in for Google Play Billing's Purchase (not served): one owned product of the billing
 * stand-in's store.
 */
package com.android.billingclient.api;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productType;
    private final String purchaseToken;
    private volatile boolean acknowledged;

    Purchase(String productType, String purchaseToken) {
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED in this stub; Play Billing reports the real state, which can also be
     * pending.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getProductType() {
        return productType;
    }

    void setAcknowledged() {
        acknowledged = true;
    }
}

// Stand-in for the Play billing library (no store here): a past purchase of one product.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

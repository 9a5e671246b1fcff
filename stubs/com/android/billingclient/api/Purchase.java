// Stand-in for the Play Billing library: a purchase that the store keeps.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public class Purchase {
    public interface PurchaseState { int PURCHASED = 1; }

    final SkuDetails skuDetails;
    private final String token = UUID.randomUUID().toString();
    private final long time = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(SkuDetails skuDetails) { this.skuDetails = skuDetails; }

    public String getSku() { return skuDetails.getSku(); }
    public String getPurchaseToken() { return token; }
    public long getPurchaseTime() { return time; }
    /**
     * Always PURCHASED here; the real class can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return acknowledged; }

    public static class PurchasesResult extends BillingResult {
        private final List<Purchase> purchases;

        PurchasesResult(int code, List<Purchase> purchases) { super(code); this.purchases = purchases; }
        public List<Purchase> getPurchasesList() { return purchases; }
    }
}

// Stand-in for Play Billing and its in-memory store, answering later on the main thread; nests what only BillingManager names.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface SkuType { String INAPP = "inapp", SUBS = "subs"; }
    public interface BillingResponseCode { int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8; }
    public interface BillingClientStateListener { void onBillingSetupFinished(BillingResult result); }
    public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult result, List<Purchase> purchases); }
    public interface ConsumeResponseListener { void onConsumeResponse(BillingResult result, String purchaseToken); }

    public static class BillingFlowParams {
        SkuDetails skuDetails;

        public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
        public BillingFlowParams setSkuDetails(SkuDetails skuDetails) { this.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return this; }
    }

    public static class ConsumeParams {
        String purchaseToken;

        public static ConsumeParams newBuilder() { return new ConsumeParams(); }
        public ConsumeParams setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return this; }
    }

    public static class SkuDetailsParams {
        List<String> skusList;
        String type;

        public static SkuDetailsParams newBuilder() { return new SkuDetailsParams(); }
        public SkuDetailsParams setSkusList(List<String> skusList) { this.skusList = skusList; return this; }
        public SkuDetailsParams setType(String type) { this.type = type; return this; }
        public SkuDetailsParams build() { return this; }
    }

    public static boolean paid; // off: the store answers unpaid; test code alone turns it on
    private static final List<Purchase> store = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean connected;

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }
    public BillingClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
    public BillingClient enablePendingPurchases() { return this; }
    public BillingClient build() { return this; }
    public void endConnection() { connected = false; }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // Setup always reports OK here; the real client can report failures, such as billing being
        // unavailable.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = !connected ? SERVICE_DISCONNECTED : paid ? OK : USER_CANCELED;
        Purchase purchase = new Purchase(params.skuDetails);
        if (code == OK) store.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), code == OK ? Collections.singletonList(purchase) : null));
        return new BillingResult(connected ? OK : code);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // Unlike the real client, which answers SERVICE_DISCONNECTED when not connected, this
        // stub's consume, acknowledge and query methods ignore the connected flag.
        int code = store.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken)) ? OK : ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = ITEM_NOT_OWNED;
        for (Purchase purchase : store)
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) { purchase.acknowledged = true; code = OK; }
        BillingResult result = new BillingResult(code);
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) details.add(new SkuDetails(sku, params.type));
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : store) if (purchase.skuDetails.type.equals(skuType)) purchases.add(purchase);
        return new Purchase.PurchasesResult(OK, purchases);
    }
}

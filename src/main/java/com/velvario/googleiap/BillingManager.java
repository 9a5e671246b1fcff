/*
 * Wraps a Play Billing client for one activity and forwards its results to a single
 * BillingUpdatesListener. The constructor starts the connection at once. When setup succeeds, the
 * listener hears onBillingClientSetupFinished and then gets a merged list of owned purchases from
 * OnQueryPurchases. Purchase-flow results, consume replies and owned-purchase queries reach the
 * listener through onPurchasesUpdated, onConsumeFinished or onFailedHandle. Acknowledgement and
 * SKU detail lookups instead hand the caller's own listener straight to the client.
 */
package com.velvario.googleiap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.*;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private final String TAG = "BillingManager";
    private final Activity m_Activity;
    private final BillingUpdatesListener m_Listener;
    private final BillingClient m_BillingClient;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String purchaseToken, int responseCode);
        void onPurchasesUpdated(List<Purchase> purchasesList);
        void onFailedHandle(int responseCode);
    }

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        m_Activity = activity;
        m_Listener = listener;
        // Registering this object as the purchases listener routes every purchase-flow result into
        // onPurchasesUpdated below; the client is final, so one client serves the object's whole
        // life.
        m_BillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup notifies the listener and loads owned purchases; any other code
                // is only logged, so the listener never hears that setup finished.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    m_Listener.onBillingClientSetupFinished();
                    OnQueryPurchases();
                } else {
                    Log.w(TAG, "setup code = " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Results of launchBillingFlow arrive here: OK passes the purchase list on, and every other
     * code, a user cancel included, goes to onFailedHandle with that code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            m_Listener.onPurchasesUpdated(purchases);
        } else {
            m_Listener.onFailedHandle(billingResult.getResponseCode());
        }
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        m_BillingClient.launchBillingFlow(m_Activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    /**
     * The listener gets the token the client echoes back and the raw response code whether or not
     * the consume succeeded, so it must check the code itself.
     */
    public void consumeAsync(String purchaseToken) {
        m_BillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                m_Listener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        });
    }

    /**
     * Unlike consumeAsync, only the caller's listener receives this result; BillingManager's
     * listener is not told.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        m_BillingClient.acknowledgePurchase(params, listener);
    }

    public void querySkuDetailsAsync(String billingType, List<String> skuList, SkuDetailsResponseListener listener) {
        m_BillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(billingType).build(), listener);
    }

    /**
     * Queries in-app and then subscription purchases and merges them; a type whose query is not OK
     * is skipped without notice. The listener is called even with an empty list, through the same
     * method used for new purchases, so it cannot tell restored purchases from new ones.
     */
    public void OnQueryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String type : new String[]{SkuType.INAPP, SkuType.SUBS}) {
            Purchase.PurchasesResult result = m_BillingClient.queryPurchases(type);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                purchases.addAll(result.getPurchasesList());
            }
        }
        m_Listener.onPurchasesUpdated(purchases);
    }

    /**
     * Ends the connection but keeps the client, so later calls on this object reach a client that
     * is no longer connected.
     */
    public void destroy() {
        m_BillingClient.endConnection();
    }
}

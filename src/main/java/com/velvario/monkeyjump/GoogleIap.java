/*
 * Bridges Google Play Billing to a Unity scene. The activity creates a BillingManager, loads
 * product details, starts purchases, and consumes or acknowledges them. Every outcome goes to the
 * Unity object IapHandle as a dot-separated string. Product queries need both a product list from
 * Unity and a finished billing setup, in either order, and run only once both flags are set.
 * Purchases are cached by token and by sku in static tables, so consumeAsync finds them by sku and
 * onConsumeFinished finds them by token. InitBilling must run before BuyProduct, consumeAsync or
 * addProduct, because they all use m_BillingManager.
 */
package com.velvario.monkeyjump;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velvario.googleiap.BillingManager;
import com.unity3d.player.UnityPlayer;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class GoogleIap extends UnityPlayerActivity implements BillingManager.BillingUpdatesListener {

    private final String TAG = "GoogleIap";
    private static GoogleIap _instance;
    private BillingManager m_BillingManager;

    private final String Buy = "Buy";
    private final String Consume = "Consume";
    private final String Success = "Success";

    public static GoogleIap instance() {
        Log.w("GoogleIap", "instance");

        // Returns the activity recorded by onCreate; a plain object is constructed here only when
        // none was recorded.
        if (_instance == null) {
            _instance = new GoogleIap();
        }
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the running activity so static callers reach it rather than a separately
        // constructed object.
        _instance = this;
        Log.w(TAG, "GoogleIap");
    }

    public void InitBilling(String Nothing) {
        Log.w(TAG, "InitBilling");
        // Passes this activity as both context and listener, so setup, purchase and consume
        // callbacks all arrive in this class.
        m_BillingManager = new BillingManager(this,this);
    }

    public void InitProduceList(String list)
    {

        // For example "coin#gem" yields "coin" and "gem"; each call appends to ProductKeys and
        // keeps earlier or duplicate keys.
        String[] Productlist = list.split("#");

        for (String pk : Productlist) {
            ProductKeys.add(pk);
        }
        bInitProduct = true;

        BeginQueryProduct();
    }

    private void BeginQueryProduct()
    {
        // Whichever of InitProduceList or onBillingClientSetupFinished runs second triggers the
        // query; the first one returns without querying.
        if(bInitProduct && bSetupFinished)
        {
            // The same keys are queried as one-time products and as subscriptions, and both
            // results land in ProductList keyed by sku.
            addProduct(ProductKeys, BillingClient.SkuType.INAPP);
            addProduct(ProductKeys, BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Static, so these caches are shared by every GoogleIap object and outlive a single activity.
     */
    static private Dictionary<String,Purchase> m_PurchaseListByToken = new Hashtable<>();
    static private Dictionary<String,Purchase> m_PurchaseListBySku = new Hashtable<>();
    static private List<String> ProductKeys = new LinkedList<>();
    private boolean bInitProduct;
    private boolean bSetupFinished;

    /**
     * Google 店 SDK连接成功后调用回调
     */
    @Override
    public void onBillingClientSetupFinished() {
        bSetupFinished = true;
        //表示连接成功,保存价格信息
        Log.i(TAG, "onBillingClientSetupFinished");
        BeginQueryProduct();
    }

    /**
     * 购买成功消耗一次性商品后的回调
     *
     * @param purchaseToken 购买令牌
     * @param responseCode 响应码
     */
    @Override
    public void onConsumeFinished(String purchaseToken, int responseCode) {
        // Looks up the token stored by onPurchasesUpdated; an unknown token sends nothing to
        // Unity.
        Purchase purchase = m_PurchaseListByToken.get(purchaseToken);
        Log.i(TAG, "onConsumeFinished (purchase)=>" + purchase);
        if (purchase != null) {
            // For example sku "coin", code 0 and time 1234567 give "Consume.coin.0.1234567"; the
            // time stays in milliseconds, unlike in the Buy message.
            String msg = String.format("%s.%s.%s.%s", Consume, purchase.getSku(), responseCode, purchase.getPurchaseTime());
            UnitySendMessage(msg);
            // Only the token entry is removed here; consumeAsync already removed the sku entry.
            m_PurchaseListByToken.remove(purchase.getPurchaseToken());
        }
    }



    @Override
    public void onPurchasesUpdated(List<Purchase> purchasesList) {

        // "State.0" and "State.1" bracket the batch, so Unity can tell when all Buy messages for
        // one update have arrived.
        UnitySendMessage("State.0");

        for (Purchase purchase : purchasesList) {

            // Purchases that are neither purchased nor acknowledged, such as pending ones, are
            // skipped.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged())
            {
                m_PurchaseListByToken.put(purchase.getPurchaseToken(), purchase);
                // A later purchase of the same sku replaces the earlier entry in the sku table.
                m_PurchaseListBySku.put(purchase.getSku(), purchase);


                // For example sku "coin" with time 1234567 ms gives "Buy.coin.0.1234"; the
                // division turns milliseconds into seconds.
                String msg = String.format("%s.%s.0.%s", Buy, purchase.getSku(), purchase.getPurchaseTime() / 1000);

                //订单状态
                UnitySendMessage(msg);
            }else
            {
                continue;
            }
        }

        //数据加载完毕
        UnitySendMessage("State.1");
        Log.i(TAG, "onPurchasesUpdated");
    }

    /**
     * 支付失败处理
     *
     * @param responseCode 响应码
     */
    @Override
    public void onFailedHandle(int responseCode) {
        // The sku field -1 marks a failure; for example code 1 gives "Buy.-1.1.0".
        String msg = String.format("%s.-1.%s.0", Buy, responseCode);
        Log.i(TAG,"onFailedHandle code = " + msg);
        UnitySendMessage(msg);
    }

    public static Dictionary<String,SkuDetails> ProductList = new Hashtable<>();


    /**
     * 购买指定商品
     *
     * @param productId 商品ID
     */
    public void BuyProduct(String productId) {
        Log.d(TAG, "BuyProduct:" + productId);

        // Only skus returned by addProduct's queries are found, so a request made before those
        // callbacks arrive is logged and dropped.
        SkuDetails skuDetails = ProductList.get(productId);

        if (skuDetails != null) {
            m_BillingManager.initiatePurchaseFlow(skuDetails);
        } else {
            Log.w(TAG, "not found  product in ProductList ,product=> " + productId);
        }
    }

    /**
     * 消耗或确认商品
     *
     * @param product 商品ID
     * @param type "1" 消耗，"0" 确认
     */
    public void consumeAsync(String product, String type) {
        Log.i(TAG, "consumeAsync product = " + product + ",type = " + type);
        Purchase purchase = m_PurchaseListBySku.get(product);
        if (purchase != null) {
            // The entry is removed before the consume or acknowledge starts. A repeat call for the
            // same sku does nothing until onPurchasesUpdated caches the purchase again. A type
            // other than "1" or "0" still removes the entry.
            m_PurchaseListBySku.remove(product);
            if (type.equals("1")) {
                //消耗一次性
                m_BillingManager.consumeAsync(purchase.getPurchaseToken());
            } else if (type.equals("0")) {
                //去确认商品
                if(!purchase.isAcknowledged()) {
                    Log.i(TAG,"前往确认商品");
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    m_BillingManager.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.i(TAG,"前往确认商品返回 code = " + billingResult.getResponseCode());
                            // The acknowledge reply carries no sku; for example code 0 gives
                            // "Consume.-1.0.-1".
                            String msg = String.format("%s.-1.%s.-1", Consume, billingResult.getResponseCode());
                            UnitySendMessage(msg);
                        }
                    });
                }else {
                    // A purchase that is already acknowledged is reported at once with code 0,
                    // without calling the billing manager.
                    String msg = String.format("%s.-1.0.-1", Consume);
                    UnitySendMessage(msg);
                }
            }
        }
    }

    /**
     * 查询商品的详细信息
     *
     * @param skuList 商品ID
     * @param billingType 商品类型
     */
    public void addProduct(List<String> skuList, String billingType) {

        m_BillingManager.querySkuDetailsAsync(billingType, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Unsuccessful query for type: " + billingType
                            + ". Error code: " + billingResult.getResponseCode());
                    return;
                }

                // A null or empty list leaves ProductList unchanged.
                if (skuDetailsList == null || skuDetailsList.size() <= 0)
                    return;

                for (SkuDetails skuDetails : skuDetailsList) {
                    Log.i(TAG, "Adding sku: " + skuDetails);
                    // A repeated query replaces earlier details for the same sku.
                    ProductList.put(skuDetails.getSku(), skuDetails);
                }
            }
        });
    }





    private void UnitySendMessage(String parameter)
    {
        Log.i(TAG,"UnitySendMessage(parameter)=>" + parameter);
        // Delivers the string to the AndroidToUnity method of the Unity GameObject named
        // IapHandle.
        UnityPlayer.UnitySendMessage("IapHandle", "AndroidToUnity", parameter);
    }

    @Override
    protected void onDestroy() {
        // m_BillingManager is null when InitBilling was never called.
        if (m_BillingManager != null) {
            m_BillingManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_BillingManager != null) {
            // Asks the manager to query purchases again each time the activity returns to the
            // foreground.
            m_BillingManager.OnQueryPurchases();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs after super so that the base context is already attached when MultiDex installs.
        MultiDex.install(this);
    }

    public boolean isApkDebugable() {
        try {
            ApplicationInfo info = getApplicationInfo();
            // Tests the debuggable bit of the application flags; any exception yields false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    //返回系统语言的默认值
    public static String getLanguage(Context context){
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Returns the language code of the configuration's locale, such as "en".
        return configuration.locale.getLanguage();
    }
}

/*
 * Wraps the Play Billing client. It connects on construction, then queries owned purchases and
 * fills a static product-details cache for a fixed set of subscription and one-time product IDs.
 * Purchase results arrive either from the owned-purchase query or from the purchase flow. Both go
 * through adapterPurchasesUpdated, which checks signatures, stores a bought flag, acknowledges and
 * consumes purchased items, and notifies the updates listener. Any request that needs the service
 * is wrapped in a Runnable and sent through executeServiceRequest, which runs it now or after a
 * connection attempt. initiatePurchaseFlow picks an offer token, saves the chosen plan and token
 * in SaveUtils for analytics, and launches the flow; destroy ends the connection and nulls the
 * client.
 */
package com.cydalin.wutsapper.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.cydalin.wutsapper.billing.dialog.BillingMonthDialog;
import com.cydalin.wutsapper.billing.event.EventManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mt.cydalin.baselibrary.bean.billing.SkuDetailBean;
import mt.cydalin.baselibrary.bean.billing.SubscriptionOfferDetail;
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig;
import mt.cydalin.baselibrary.utils.EncryptedFileUtil;
import mt.cydalin.baselibrary.utils.SaveUtils;
import mt.cydalin.baselibrary.utils.StringUtils;
import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics;

import account.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's listener in initBillClient, so results of launchBillingFlow come back
 * through onPurchasesUpdated below.
 */
public class BillingManager implements PurchasesUpdatedListener {
    // Default value of mBillingClientResponseCode until BillingManager is initialized
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private static final String TAG = "BillingManager";
    /**
     * Static, so it is shared by every instance and outlives destroy; keyed by product ID. Filled
     * by the setup queries and by setSkuDetailToStaticMap, and read by querySkuDetailsAsync to
     * skip the network when every requested ID is already present.
     */
    private static final HashMap<String, ProductDetails> MAP_OF_SKU_DETAILS = new HashMap<>();

    /**
     * One-time product IDs, queried with product type INAPP; "lifetime" is also the product
     * matched in the in-app purchase history query.
     */
    private static final List<String> LIST_OF_SKU_PRODUCT = Collections.unmodifiableList(
            new ArrayList<String>() {
                {
                    add("wutsapper_transfer_number_3");
                    add("90_wutsapper_transfer_number_3");
                    add("80_wutsapper_transfer_number_3");
                    add("70_wutsapper_transfer_number_3");
                    add("wutsapper_transfer_number_1");
                    add("90_wutsapper_transfer_number_1");
                    add("80_wutsapper_transfer_number_1");
                    add("70_wutsapper_transfer_number_1");
                    add("lifetime");
                }
            });

    /**
     * Subscription IDs, queried with product type SUBS; the size of this list plus the product
     * list is what the setup runnable compares with the cache size.
     */
    private static final List<String> LIST_OF_SKU_SUBSCRIPTION = Collections.unmodifiableList(
            new ArrayList<String>() {
                {
                    add(BillConstant.getOldSku());
                    add(BillConstant.getSKU_WB());
                    add(BillConstant.getSKU_PACKAGE_PRICE());
                    add(BillConstant.getSKU_BUY_ADD_WB());
                    add("wa_add_wb_wutsapper_subscription");
                    add(BillConstant.getSKU_HIGH_COUNTRY_HIGH_PRICE());
                    add(BillConstant.getSKU_LOW_COUNTRY_LOW_PRICE());
                    add("gb_wutsapper_subscription");
                }
            });

    /**
     * Purchases kept by handlePurchase. Only onQueryPurchasesFinished clears it, so results from
     * the purchase flow add to what the last query left here. This same list object is handed to
     * the listener.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private BillingClient mBillingClient;
    // Is the billing service connected?
    private boolean mIsServiceConnected;
    /**
     * Overwritten by every setup result that is not null, including non-OK codes, so it holds the
     * latest setup outcome rather than the first one.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Created on the first consumeAsync call; tokens are never removed, so each token is sent for
     * consumption at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;
    private Context mContext;
    // Listener to the updates that happen when purchases list was updated or consumption of the
    // item was finished
    private BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Holds the listener of the last querySkuDetailsAsync call that missed the cache; destroy
     * clears it.
     */
    private ProductDetailsResponseListener skuDetailsResponseListener;

    /**
     * Listener interface for ServiceConnected.
     */

    public interface ServiceConnectedListener {
        public void onServiceConnected(int resultCode);
    }

    /**
     * Callbacks to the owner. purchaseFlowStatus is called only with code 1 (user cancelled).
     * onBillingClientSetupFinished fires after the first connection attempt whatever its result.
     * onConsumeFinished gets the token and result code. onPurchasesUpdated receives the live
     * mPurchases list.
     */
    public interface BillingUpdatesListener {

        void purchaseFlowStatus(int code);

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * The listener is assigned before initBillClient runs, so the setup runnable can call it; the
     * client itself is built on the application context.
     */
    public BillingManager(Context context, BillingUpdatesListener updatesListener) {
        KLog.d(TAG, "Creating Billing client.");
        mContext = context;
        mBillingUpdatesListener = updatesListener;
        initBillClient();
    }

    /**
     * Matches the saved buy token against the month and quarter plan SKUs and sends a
     * Purchase_Done event tagged "monthly" or "Quarterly". The prefix is wb_ or wa_, depending on
     * the business-mode flag. Any exception is printed and ignored so analytics cannot break
     * purchase handling.
     */
    private void CollectMonthlyQuarterlyDoneInfo(List<Purchase> purchases) {
        try {
            if (BillingMonthDialog.Companion.getMonthPlanSku().equals(SaveUtils.getBuyToken())) {
                SparrowAnalytics.getInstance().collectEvent(SaveUtils.isTransBusinessBoolean() ? "wb_Purchase_Done" : "wa_Purchase_Done", "monthly");
            } else if (BillingMonthDialog.Companion.getQuarterPlanSku().equals(SaveUtils.getBuyToken())) {
                SparrowAnalytics.getInstance().collectEvent(SaveUtils.isTransBusinessBoolean() ? "wb_Purchase_Done" : "wa_Purchase_Done", "Quarterly");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the PurchaseFail payload. BasePlanID falls back to the SKU when no plan ID is saved.
     * For example, a one-time product saves its product ID as the plan ID, so BasePlanID and SkuID
     * end up equal. fail_code is sent as text.
     */
    private void collectBuFailInfo(String sku, int result) {
        JSONObject data = new JSONObject();
        try {
            if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                data.put("BasePlanID", SaveUtils.getBuySkuPlanId());
            } else {
                data.put("BasePlanID", sku);
            }
            data.put("Campaign", EventManager.Companion.getInstance(UIUtils.getContext()).getTestPlanTitle());
            data.put("SkuID", sku);
            data.put("fail_code", result + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even after a JSONException, carrying only the fields put before the failure.
        SparrowAnalytics.getInstance().collect("PurchaseFail", data);
    }

    /**
     * Runs the request at once only when the last setup reported OK. Otherwise it goes to
     * startServiceConnection, which runs it after setup finishes or after a disconnect, whatever
     * the result. So every request must cope with a client that is not ready.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect.
            startServiceConnection(runnable);
        }
    }

    /**
     * Handle a result from querying of authorized purchases
     */
    private void handlePurchase(Purchase purchase) {
        // A null client (after destroy) or a failed signature drops the purchase before it reaches
        // mPurchases, so the listener never sees it.
        if (mBillingClient == null || !verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            KLog.e(
                    TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        KLog.d(TAG, "Got a verified purchase: " + purchase);

        // Added before the state check, so pending purchases are reported to the listener too, but
        // they are neither acknowledged nor consumed.
        mPurchases.add(purchase);

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                // Acknowledgement runs only for purchases not yet acknowledged; the result is only
                // logged, and nothing waits for it before the consume below.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                        new AcknowledgePurchaseResponseListener() {

                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    KLog.i(TAG, "Acknowledge purchase success");
                                } else {
                                    KLog.i(TAG, "Acknowledge purchase failed,code=" + billingResult.getResponseCode() + ",\nerrorMsg=" + billingResult.getDebugMessage());
                                }
                            }
                        };
                if (mBillingClient != null) {
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            acknowledgePurchaseResponseListener);
                }
            }

            // Every PURCHASED item is also consumed, whether it is a subscription or a one-time
            // product; consumeAsync skips tokens it has already scheduled.
            if (mBillingClient != null) {
                consumeAsync(purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Start a connection to Google Play, and initiate the supported bill features.
     */
    private void initBillClient() {

        // The library requires enablePendingPurchases to build the client. setListener(this)
        // routes purchase-flow results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        KLog.d(TAG, "Starting setup.");

        // This runnable runs after the first setup attempt, also when it failed or the service
        // disconnected. In that case queryPurchases goes through executeServiceRequest and tries
        // to connect again.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                }
                KLog.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();

                // Skips the detail queries when the static cache already holds as many entries as
                // both ID lists combined. That can happen from an earlier instance, because the
                // map is static.
                if (MAP_OF_SKU_DETAILS.size() != LIST_OF_SKU_SUBSCRIPTION.size() + LIST_OF_SKU_PRODUCT.size()) {
                    // Subscription details are fetched first; the in-app query is started from
                    // inside this callback, so the two requests run one after the other.
                    querySkuDetailsAsync(BillingClient.ProductType.SUBS, LIST_OF_SKU_SUBSCRIPTION,
                            (billingResult, list) -> {
                                // Process the result.
                                if (billingResult == null) {
                                    Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                                    return;
                                }
                                // Only an OK result with a non-empty list is cached here.
                                // querySkuDetailsAsync also puts the same entries after calling
                                // this listener, and equal keys simply overwrite.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {

                                    for (ProductDetails details : list) {
                                        MAP_OF_SKU_DETAILS.put(details.getProductId(), details);
                                    }
                                }
                                // Runs after any non-null result, so in-app details are still
                                // fetched when the subscription query fails.
                                queryInAppSkuDetail();
                            });
                }
            }
        });
    }

    /**
     * Clearing first makes a query result replace the previous list instead of adding to it. On a
     * bad code the listener gets the now-empty list and purchase history is checked; on OK the
     * purchases go through the shared handler with fromQuery true.
     */
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        mPurchases.clear();
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            KLog.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
            }
            queryPurchasesHistory();
            return;
        }

        KLog.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        adapterQueryPurchasesFinished(result, purchases);
    }

    /**
     * Fetches in-app product details with the same caching rule as the subscription query; the
     * callback only fills the static map and notifies nobody.
     */
    private void queryInAppSkuDetail() {
        List<String> listSku = LIST_OF_SKU_PRODUCT;
        if (listSku.size() > 0) {
            querySkuDetailsAsync(BillingClient.ProductType.INAPP, listSku,
                    (billingResult, list) -> {
                        // Process the result.
                        if (billingResult == null) {
                            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {

                            for (ProductDetails details : list) {
                                MAP_OF_SKU_DETAILS.put(details.getProductId(), details);
                            }
                        }
                    });
        }
    }

    /**
     * Checks if subscriptions Billing Library API are supported.
     */
    public boolean areSubscriptionsSupported() {
        // Logs any non-OK code and returns true only for OK; it reads mBillingClient directly,
        // without going through executeServiceRequest.
        BillingResult billingResult =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            KLog.w(TAG, "areSubscriptionsSupported() got an error response: "
                    + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * A null list, as a failed query may return, is ignored; entries overwrite older details with
     * the same product ID.
     */
    private void setSkuDetailToStaticMap(List<ProductDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (ProductDetails skuDetails : skuDetailsList) {
                MAP_OF_SKU_DETAILS.put(skuDetails.getProductId(), skuDetails);
            }
        }
    }

    /**
     * Start a set up Billing Library API.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // A client that is null, CONNECTING or CONNECTED counts as ready, and the runnable runs at
        // once. A request made while a connection is still pending does not wait for it.
        if (mBillingClient == null || mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING || mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            if (executeOnSuccess != null)
                executeOnSuccess.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult != null) {
                    int billingResponseCode = billingResult.getResponseCode();
                    KLog.d(TAG, "Setup finished. Response code: " + billingResponseCode);
                    // Only OK marks the service connected; any other code leaves the flag as it
                    // was, so the next executeServiceRequest tries to connect again.
                    if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true;
                    }
                    mBillingClientResponseCode = billingResponseCode;
                }
                // Runs whatever the setup outcome, so a runnable may execute against a client that
                // failed to connect.
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // A later disconnect after a successful setup reaches this same listener, so the
                // runnable passed to startConnection can run a second time.
                mIsServiceConnected = false;
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // Checks the purchase JSON and signature against the base64 public key from
            // AppKeyAndIdConfig; only IOException is turned into false here.
            return Security.verifyPurchase(AppKeyAndIdConfig.getInstance().getBASE_64_ENCODED_PUBLIC_KEY(), signedData, signature);
        } catch (IOException e) {
            KLog.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Shared handler for both sources. fromQuery is true for the owned-purchase query and false
     * for the purchase flow. Only flow results send the Purchase_Done and PurchaseFail analytics.
     */
    public void adapterPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases, boolean fromQuery) {
        int responseCode = result.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                if (!fromQuery) {
                    CollectMonthlyQuarterlyDoneInfo(purchases);
                }
                // Counts purchases that are both PURCHASED and correctly signed. For example, one
                // signed PURCHASED item plus one PENDING item gives 1, so the bought flag is saved
                // true. An empty list gives 0 and saves false, replacing an earlier true.
                int isBuySku = 0;
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        isBuySku++;
                    }
                    // Called for every purchase, pending or not; handlePurchase checks the
                    // signature again itself.
                    handlePurchase(purchase);
                }
                // With an OK code and a null list this is skipped, so the saved flag keeps its old
                // value.
                SaveUtils.saveIsBuySku(isBuySku > 0);
            }
        } else if (responseCode == 1) {
            if (mBillingUpdatesListener != null)
                mBillingUpdatesListener.purchaseFlowStatus(responseCode);
            // Handle an error caused by a user cancelling the purchase flow.
            KLog.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            // Handle any other error codes.
            KLog.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode+" Response msg:"+result.getDebugMessage());
            // Failure analytics only for flow results, and only when initiatePurchaseFlow saved a
            // SKU ID.
            if (!fromQuery && !StringUtils.isEmpty(SaveUtils.getBuySkuId())) {
                collectBuFailInfo(SaveUtils.getBuySkuId(), responseCode);
            }
        }
        // The listener is called on every branch; on error branches it gets whatever mPurchases
        // already held.
        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        }
        // With nothing kept, purchase history decides the lifetime and history flags instead.
        if (mPurchases.isEmpty()) {
            queryPurchasesHistory();
        }
    }

    /**
     * Entry for owned-purchase query results; passing true suppresses the purchase-flow analytics.
     */
    public void adapterQueryPurchasesFinished(@NonNull BillingResult result, List<Purchase> purchase) {
        adapterPurchasesUpdated(result, purchase, true);
    }

    /**
     * Handler to billing updates
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Entry for purchase-flow results delivered by the client; passing false enables the
        // Purchase_Done and PurchaseFail analytics.
        adapterPurchasesUpdated(billingResult, purchases, false);
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        // The try only covers building and scheduling the request; exceptions raised later inside
        // the async callbacks are not caught here.
        try {

            Runnable queryToExecute = new Runnable() {
                @Override
                public void run() {
                    // Taken when the runnable starts, so the second pair of logs reports the time
                    // for both queries together.
                    long time = System.currentTimeMillis();
                    if (mBillingClient == null) {
                        return;
                    }
                    // SUBS is queried first, and INAPP is started from its callback, so the merged
                    // list is complete before anything is reported.
                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
                                List<Purchase> purchases = new ArrayList<>();
                                if (billingResult != null) {
                                    KLog.i(TAG, "Querying purchases and subscriptions elapsed time: "
                                            + (System.currentTimeMillis() - time) + "ms");
                                    KLog.i(TAG, "Querying subscriptions result code: "
                                            + billingResult.getResponseCode());
                                    KLog.i(TAG, "Querying subscriptions list size: "
                                            + (list == null ? 0 : list.size()));
                                }
                                if (list != null) {
                                    purchases.addAll(list);
                                }
                                mBillingClient.queryPurchasesAsync(
                                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (inappResult, inappList) -> {
                                            if (inappResult != null) {
                                                KLog.i(TAG, "Querying purchases and subscriptions elapsed time: "
                                                        + (System.currentTimeMillis() - time) + "ms");
                                                KLog.i(TAG, "Querying subscriptions result code: "
                                                        + inappResult.getResponseCode());
                                                KLog.i(TAG, "Querying subscriptions  list size: "
                                                        + (inappList == null ? 0 : inappList.size()));
                                            }
                                            if (inappList != null) {
                                                purchases.addAll(inappList);
                                            }
                                            KLog.i(TAG, "Querying subscriptions INAPP list size: "
                                                    + purchases.size());
                                            // Here we combine the results of the subscription and INAPP queries
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                onQueryPurchasesFinished(billingResult, purchases);
                                            } else if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                onQueryPurchasesFinished(inappResult, purchases);
                                            } else {
                                                onQueryPurchasesFinished(billingResult, purchases);
                                            }
                                        });

                            });
                }
            };

            executeServiceRequest(queryToExecute);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts two independent history queries and does nothing when the client is null. The INAPP
     * query decides the lifetime state and the encrypted-file value; the SUBS query only sets the
     * history flag.
     */
    public void queryPurchasesHistory() {
        if (mBillingClient != null) {
            QueryPurchaseHistoryParams inappQueryHistoryParams =
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

            mBillingClient.queryPurchaseHistoryAsync(inappQueryHistoryParams,
                    (billingResult, purchaseHistoryRecordList) -> {
                        // Stays false on an error code, a null list or an empty history, so each
                        // of these outcomes ends by writing "-1".
                        boolean hasLifetime = false;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                            if (!purchaseHistoryRecordList.isEmpty()) {
                                KLog.d("PurchaseHistoryINAPP", purchaseHistoryRecordList);
                                // Any in-app record at all marks the user as having bought before;
                                // this flag is only ever set true here, never cleared.
                                SaveUtils.saveIsHistoryBuySku(true);
                                for (PurchaseHistoryRecord record:purchaseHistoryRecordList){
                                    // Any record whose products include "lifetime" marks the
                                    // user as bought and ends the trial. It also writes
                                    // Integer.MAX_VALUE as text, "2147483647", to the encrypted
                                    // file.
                                    if(record.getProducts().contains("lifetime")) {
                                        KLog.d("life time order info："+record);
                                        hasLifetime = true;
                                        SaveUtils.setIsTry(false);
                                        SaveUtils.saveIsBuySku(true);
                                        EncryptedFileUtil.INSTANCE.writeToEncryptedFile(Integer.MAX_VALUE+"");
                                    }
                                }
                            }
                        }
                        // Written whenever no lifetime record was found, replacing an earlier
                        // lifetime value in the file.
                        if(!hasLifetime){
                            EncryptedFileUtil.INSTANCE.writeToEncryptedFile("-1");
                        }
                    }
            );

            QueryPurchaseHistoryParams subsQueryHistoryParams =
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

            mBillingClient.queryPurchaseHistoryAsync(subsQueryHistoryParams,
                    (billingResult, purchaseHistoryRecordList) -> {
                        // Process the result.
                        KLog.d("PurchaseHistorySUBS", purchaseHistoryRecordList);
                        // Only sets the history flag on a non-empty OK result; nothing here clears
                        // it or touches the lifetime state.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                            if (!purchaseHistoryRecordList.isEmpty()) {
                                SaveUtils.saveIsHistoryBuySku(true);
                            }
                        }
                    }
            );

        }
    }

    /**
     * Returns the response code of the subscriptions feature check.
     */
    public int getFeatureSupportedCode() {
        // Returns the raw response code of the subscriptions feature check; the client must not
        // have been destroyed.
        return mBillingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
    }

    /**
     * Checks if subscriptions Billing Library API are supported.
     */
    public boolean isFeatureSupported() {
        // Same test as areSubscriptionsSupported, without the logging.
        return getFeatureSupportedCode() ==
                BillingClient.BillingResponseCode.OK;
    }

    /**
     * Launching the UI to make a purchase without replacing old SKUs.
     */
    public void initiatePurchaseFlow(final Activity activity, final ProductDetails skuDetails, final String offerToken, String campaign) {
        // Passes null for oldSkus; that argument only appears in the launch log line.
        initiatePurchaseFlow(activity, skuDetails, offerToken, null, campaign);
    }

    /**
     * Launching the UI to make a purchase.
     */
    public void initiatePurchaseFlow(final Activity activity, final ProductDetails skuDetails,
                                     final String offerToken, final ArrayList<String> oldSkus, final String campaign) {
        // Saved before the connection step, so the ID is stored even when the flow never launches;
        // adapterPurchasesUpdated reads it for failure analytics.
        SaveUtils.saveBuySkuId(skuDetails.getProductId());
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                KLog.d(TAG, "Launching in-app purchase flow. Replace old SKU? "
                        + (oldSkus != null));

                // Returns quietly after destroy or without an activity; no failure analytics are
                // sent in that case.
                if (mBillingClient == null || activity == null) {
                    return;
                }

                // Three cases follow: a caller-supplied offer token; a product with no
                // subscription offers, handled as a one-time purchase; and a subscription with no
                // token, where the offer is chosen here.
                if (offerToken != null && !offerToken.isEmpty()) {
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );

                    // Looks up the offer whose token matches, to save its base plan ID and token.
                    // If none matches, the previously saved values stay in place.
                    List<SubscriptionOfferDetail> listOffer = SkuDetailBean.jsonToSkuDetail(skuDetails.toString()).getSubscriptionOfferDetails();

                    for (SubscriptionOfferDetail subscriptionOfferDetail : listOffer) {
                        String offer = subscriptionOfferDetail.getOfferIdToken();
                        if (offer.equals(offerToken)) {
                            SaveUtils.saveBuySkuPlanId(subscriptionOfferDetail.getBasePlanId());
                            //保存到本地
                            SaveUtils.saveBuyToken(offerToken);
                            break;
                        }
                    }

                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(AccountInfo.INSTANCE.getAccountId() + ":" + Adjust.getAdid())
                                    .build();
                    BillingResult billingResult = mBillingClient.launchBillingFlow(activity, purchaseParams);
                    // A non-OK launch sends PurchaseFail with the launch code; OK only means the
                    // flow was shown and increments the dialog count. The purchase outcome arrives
                    // later in onPurchasesUpdated.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        collectBuFailInfo(skuDetails.getProductId(), billingResult.getResponseCode());
                    } else {
                        SaveUtils.addBillDialogShowCount();
                    }
                } else if (mBillingClient == null || activity == null || skuDetails.getSubscriptionOfferDetails() == null) {
                    //兼容处理
                    if (mBillingClient == null || activity == null || skuDetails.getOneTimePurchaseOfferDetails() == null) {
                        return;
                    }
                    // A one-time product has no offer token in Play Billing 5.1: the token is empty.
                    String offerToken = "";
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );

                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(AccountInfo.INSTANCE.getAccountId() + ":" + Adjust.getAdid())
                            .build();

                    // Saves the product ID in place of a plan ID, so PurchaseFail reports the same
                    // value as BasePlanID and SkuID.
                    SaveUtils.saveBuySkuPlanId(skuDetails.getProductId());
                    SaveUtils.saveBuyToken(offerToken);
                    BillingResult billingResult = mBillingClient.launchBillingFlow(activity, purchaseParams);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        collectBuFailInfo(skuDetails.getProductId(), billingResult.getResponseCode());
                    } else {
                        SaveUtils.addBillDialogShowCount();
                    }
                } else {
                    SkuDetailBean skuDetailBean = SkuDetailBean.jsonToSkuDetail(skuDetails.toString());
                    // The default is the last subscription offer listed for the product.
                    String offerToken = skuDetails.getSubscriptionOfferDetails().get(skuDetails.getSubscriptionOfferDetails().size() - 1).getOfferToken();
                    // With a received coupon of at least 10 percent, BillingHelper maps the
                    // percent to an offer ID to look up. For example, 5 percent keeps the
                    // last-offer default and leaves the saved plan and token unchanged.
                    if (skuDetailBean != null && skuDetailBean.hasSubscriptionOffer() && SaveUtils.hadReceiveCouponPercent() >= 10) {
                        SubscriptionOfferDetail offerDetail = skuDetailBean.findSkuOfferDetail(BillingHelper.INSTANCE.getCouponOfferId(SaveUtils.hadReceiveCouponPercent()));
                        if (offerDetail != null) {
                            offerToken = offerDetail.getOfferIdToken();
                            SaveUtils.saveBuySkuPlanId(offerDetail.getBasePlanId());
                            //保存到本地
                            SaveUtils.saveBuyToken(offerToken);
                        }
                    }

                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );

                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(AccountInfo.INSTANCE.getAccountId() + ":" + Adjust.getAdid())
                            .build();

                    BillingResult billingResult = mBillingClient.launchBillingFlow(activity, purchaseParams);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        collectBuFailInfo(skuDetails.getProductId(), billingResult.getResponseCode());
                    } else {
                        SaveUtils.addBillDialogShowCount();
                    }
                }
            }
        };

        // Runs now, or after a connection attempt; the runnable checks the client again, since it
        // may run after destroy.
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Clean up the billing flow, if it exists.
     */
    public void destroy() {
        // After this the manager cannot reconnect, since initBillClient runs only from the
        // constructor. Runnables that check for a null client then do nothing, and later callbacks
        // find no listener to notify.
        KLog.d(TAG, "Destroying the manager.");

        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        mContext = null;
        mBillingUpdatesListener = null;
        skuDetailsResponseListener = null;
    }

    /**
     * Consumes the purchase with the given token once and notifies the listener when done.
     *
     * @param purchaseToken The token to consume.
     */
    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            // The first call only creates the set, so its token is never treated as a duplicate.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            KLog.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Recorded before the request is sent. If the consume fails, the token stays in the set
        // and later calls for it are skipped.
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                if (mBillingUpdatesListener != null) {
                    // Called for success and failure alike; the listener must check the code.
                    mBillingUpdatesListener.onConsumeFinished(s, billingResult.getResponseCode());
                }
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                if (mBillingClient == null) {
                    return;
                }
                // The consume runs through executeServiceRequest, so it may wait for a connection
                // attempt or be dropped if the client is destroyed by then.
                mBillingClient.consumeAsync(
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build(),
                        onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Returns the value Billing client response code or BILLING_MANAGER_NOT_INITIALIZED if the
     * client connection response was not received yet.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * True only after an OK setup, and false again after a disconnect; a CONNECTING client still
     * reads as false here.
     */
    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * Query sku details from the Billing library
     */
    public void querySkuDetailsAsync(String productType, final List<String> skuList,
                                     final ProductDetailsResponseListener listener) {
        // Serves from the static cache only when every requested ID is present, the list is
        // non-empty and a listener exists. The listener then gets a synthetic OK result. For
        // example, if 7 of 8 IDs are cached, all 8 are queried again.
        KLog.d("search price detail skus=" + skuList);
        List<ProductDetails> listDetails = new ArrayList<>();
        for (String sku : skuList) {
            ProductDetails detail = MAP_OF_SKU_DETAILS.get(sku);
            if (detail != null) {
                listDetails.add(detail);
            }
        }
        if (listDetails.size() == skuList.size() && skuList.size() > 0 && listener != null) {
            //本地存有 直接使用缓存
            KLog.d("sku info use old data.");
            listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listDetails);
            return;
        }
        // Stored only on a cache miss; the callbacks below call the listener captured by the
        // closure, not this field.
        skuDetailsResponseListener = listener;

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                try {
                    // One Product entry per ID, all sharing the single productType; passing IDs of
                    // mixed types in one call is not split.
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String e : skuList) {
                        QueryProductDetailsParams.Product product =
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(e)
                                        .setProductType(productType)
                                        .build();
                        productList.add(product);
                    }
                    ImmutableList<QueryProductDetailsParams.Product> productImmutableList = ImmutableList.copyOf(productList);
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productImmutableList)
                                    .build();
                    if (mBillingClient != null) {
                        // The listener is called before the cache update, so it sees the result
                        // before the map changes. A null list from a failed query leaves the cache
                        // untouched.
                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> {
                            if (listener != null) {
                                listener.onProductDetailsResponse(billingResult, list);
                            }
                            setSkuDetailToStaticMap(list);

                        });
                    } else {
                        KLog.e("mBillingClient == null");
                        if (listener != null) {
                            // A destroyed client yields a synthetic SERVICE_DISCONNECTED result
                            // with an empty list, so callers always get a response.
                            listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build(), new ArrayList<>());
                        }
                    }
                } catch (Exception e) {
                    KLog.e("mBillingClient query sku error:" + e.getMessage());
                    if (listener != null) {
                        // Any exception while building or sending the query is reported as a
                        // synthetic SERVICE_TIMEOUT with an empty list.
                        listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT).build(), new ArrayList<>());
                    }
                    e.printStackTrace();
                }

            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Set the callback listener
     */
    public void setBillingUpdatesListener(BillingUpdatesListener listener) {

        // Replaces the updates listener; null is allowed, and every callback site checks for it.
        mBillingUpdatesListener = listener;
    }
}

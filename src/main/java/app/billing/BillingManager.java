/*
 * Runs Play billing as one shared object: connect starts the client and broadcasts whether setup
 * succeeded, while purchase results from the billing flow, from querySubscriptions or from a relay
 * posted onto handler all end in handlePurchases. handlePurchases keeps verified purchases in the
 * purchases list and sends each purchased entry, verified or not, to a PurchaseSyncTask. It resets
 * premium preferences when no kept purchase has premium_monthly, then broadcasts the result.
 * Queries from other components arrive through the ServiceEventReceiver callbacks and are answered
 * by local broadcasts that go out only while that receiver is registered. Methods that use
 * billingClient or handler do nothing while those fields are null.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.activity.MiscHelpers;
import androidx.activity.AppHelpers;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mivatec.R;
import com.mivatec.services.backup.BackupWorker;

import app.billingclient.PurchaseResultListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.WorkoutEventListener;
import app.prefs2.ProviderPreferences;
import app.workout2.InstIdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Play billing for the app: connects the library's BillingClient, keeps the purchases whose
 * signature verifies against the key the server supplies (MiscHelpers.K), and reports purchases and
 * product details through broadcasts.
 */
public final class BillingManager implements WorkoutEventListener, PurchaseResultListener {
    /**
     * Filled by getInstance on its first call.
     */
    public static BillingManager instance;
    public final ServiceEventReceiver broadcaster;
    public BillingClient billingClient;
    public final Context context;
    /**
     * Cleared when connect's setup callback finishes.
     */
    public boolean initializing;
    /**
     * Thread the relays post results onto; while it is null, relay results are dropped.
     */
    public Handler handler;
    /**
     * Becomes true after a setup that reports code 0; a failed setup or a disconnect leaves it
     * unchanged.
     */
    public boolean connected;
    /**
     * Stays -1 until a setup finishes, so onReady can report that no setup result exists yet.
     */
    public int lastResponseCode = -1;
    /**
     * Latest product details stored by SkuDetailsHandlerRelay; onError broadcasts their ids.
     */
    public final ArrayList<ProductDetails> skuDetailsList = new ArrayList<>();
    /**
     * Preferences store that supplies the key under bpk used to check purchase signatures.
     */
    public final ProviderPreferences storage;
    /**
     * Purchases that passed signature verification in handlePurchases; it starts null because the
     * constructor does not set it.
     */
    public ArrayList purchases;

    /**
     * Creates the manager on the first call with that call's context; later calls return the same
     * object and ignore their context. The lock plus the second null check keep two threads from
     * each constructing one.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets itself as the new receiver's billingListener, so receiver callbacks such as onMessage
     * and onReady reach this object.
     */
    public BillingManager(Context context) {
        this.context = context;
        broadcaster = new ServiceEventReceiver(context.getApplicationContext(), ServiceEventReceiver.DEFAULT_FILTER);
        broadcaster.billingListener = this;
        storage = ProviderPreferences.getInstance(context);
    }

    /**
     * Answers a purchased-check for productId with a broadcast carrying the id and the result;
     * nothing is sent while the receiver is unregistered.
     */
    @Override
    public final void onMessage(String productId) {
        boolean purchased = isProductPurchased(productId);
        ServiceEventReceiver receiver = this.broadcaster;
        if (receiver.registered) {
            Intent intent = new Intent("BC_SEND_ISPRODUCTPURCHASED");
            intent.putExtra("EX_ISPRODUCTPURCHASEDPRODUCTID", productId);
            intent.putExtra("EX_ISPRODUCTPURCHASEDPURCHASED", purchased);
            LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
    }

    /**
     * Refreshes subscription purchases; the relay runs handlePurchases on handler, so a null
     * handler drops the result.
     */
    @Override
    public final void onStart2() {
        querySubscriptions(new PurchaseUpdateRelay(this));
    }

    /**
     * Returns the original JSON of each kept purchase, in list order; purchases must be non-null
     * here.
     */
    public final String[] getPurchasedSkus() {
        String[] productIds = new String[purchases.size()];
        for (int i = 0; i < productIds.length; i++) {
            Purchase purchase = (Purchase) purchases.get(i);
            productIds[i] = purchase.getOriginalJson();
        }
        return productIds;
    }

    /**
     * True only when a kept purchase lists skuId among its products and is in the PURCHASED state;
     * a null list gives false.
     */
    public final boolean isProductPurchased(String skuId) {
        if (purchases != null) {
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();

                if (purchase.getProducts().contains(skuId)) {
                    // Pending purchases don't count.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * On code 0 with a list it verifies, keeps, acknowledges and reports each purchased entry and
     * may reset preferences; every branch ends by broadcasting the code with the kept purchases'
     * JSON.
     */
    public final void handlePurchases(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        // Code 0 is BillingResponseCode.OK; an OK result with a null list falls through to the
        // final else branch.
        if (responseCode == 0 && purchaseList != null) {
            ArrayList purchaseJsonList = new ArrayList();
            Iterator iterator = purchaseList.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                // Same state rule as isProductPurchased: pending purchases are skipped entirely and
                // are not reported to the sync task.
                final String payload = purchase.getSignature();
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    boolean verified = false;
                    try {
                        // The signature is checked against the original JSON with the stored key;
                        // an IOException leaves verified false.
                        verified = MiscHelpers.K(storage.getString("bpk", ""), purchase.getOriginalJson(), payload);
                    } catch (IOException e) {
                        // a failed check leaves the purchase unverified
                    }
                    // Only verified purchases join the kept list; unverified ones are still
                    // reported below with verified false.
                    if (verified) {
                        this.purchases.add(purchase);
                        // acknowledge verified purchases that are not acknowledged yet; the
                        // purchase stays in the list whether or not acknowledgement succeeds
                        if (!purchase.isAcknowledged() && billingClient != null) {
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            // The callback ignores the outcome, so a purchase still unacknowledged
                            // is tried again only when a later call sees it.
                            billingClient.acknowledgePurchase(params, result -> { });
                        }
                    }
                    try {
                        // Each purchased entry becomes an object with purchase, signature and
                        // verified; a JSON error skips only that entry.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("purchase", purchase.getOriginalJson());
                        jsonObject.put("signature", purchase.getSignature());
                        jsonObject.put("verified", verified);
                        purchaseJsonList.add(jsonObject);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            JSONObject[] purchaseJsonArray = new JSONObject[purchaseJsonList.size()];
            purchaseJsonList.toArray(purchaseJsonArray);
            InstIdManager instMgr = InstIdManager.getInstance(context);
            // All entries go out in one sync task built with the value of InstIdManager's
            // getInstId.
            PurchaseSyncTask purchaseSyncTask = new PurchaseSyncTask(context, instMgr.getInstId());
            purchaseSyncTask.execute(purchaseJsonArray);

            // Scans every kept purchase, including ones kept by earlier calls, for the product
            // premium_monthly; the inner break ends at the first match and the outer break stops
            // the scan.
            boolean hasPremium = false;
            if (purchases != null) {
                for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                    for (String sku : purchase.getProducts()) {
                        if (sku.equals("premium_monthly")) {
                            hasPremium = true;
                            break;
                        }
                    }
                    if (hasPremium) {
                        break;
                    }
                }
            }

            // no premium subscription found: reset the affected preferences
            if (!hasPremium) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // The reset below runs only when AppHelpers.L also returns false.
                boolean result = AppHelpers.L(context);
                if (!result) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(context.getString(R.string.pref_key_mem_inactive), false);
                    editor.putBoolean(context.getString(R.string.pref_key_update_connection_hr), false);
                    editor.putBoolean(context.getString(R.string.pref_key_ad_show_test), true);
                    editor.putBoolean(context.getString(R.string.pref_key_info_show_in_native_language), false);
                    editor.putString(context.getString(R.string.pref_key_report_workout), "0");
                    // Backup is switched off alongside the preference edits, before apply is
                    // called.
                    BackupWorker.setBackupIfPossible(context, false);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_ap), false);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_ap_rp), true);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_premium_reminder), false);
                    editor.apply();
                    MiscHelpers.applyNightModePreference(context);
                }
            }
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        } else if (responseCode == 1) {
            // Code 1 is USER_CANCELED; it and every other code get the same broadcast as success,
            // with the current kept list.
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        } else {
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        }

    }

    /**
     * Asks for the subs purchases and hands the result to listener; with no client nothing happens
     * and the listener is never called.
     */
    public final void querySubscriptions(PurchaseResultListener listener) {
        BillingClient client = this.billingClient;
        if (client != null) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    listener::onPurchasesUpdated);
        }
    }

    /**
     * Starts the client connection; task runs only after a setup that reports code 0.
     */
    public final void connect(Runnable task) {
        BillingClient client = this.billingClient;
        if (client != null) {
            // The library answers at once when already connected, and with an error code when the
            // device has no Play store to bind to.
            client.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult result) {

                    if (result.getResponseCode() == 0) {
                        connected = true;
                        if (task != null) {
                            task.run();
                        }
                    }

                    // Both purchase queries discard their results, so they change nothing in this
                    // object.
                    BillingClient current = billingClient;
                    if (current != null) {
                        current.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (r, list) -> { });
                        current.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (r, list) -> { });
                    }

                    // The code is saved so onReady can repeat this broadcast later.
                    lastResponseCode = result.getResponseCode();

                    broadcaster.sendBillingServiceConnected(lastResponseCode, connected);
                    initializing = false;
                }

                // A disconnect changes no state and starts no reconnection.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Starts Play's purchase flow for a subscription product with its first offer. The result
     * arrives in onPurchasesUpdated; a product Play doesn't offer is reported as a purchases
     * result with the query's code.
     */
    public final void startPurchase(String productId, Activity activity) {
        BillingClient client = this.billingClient;
        if (client == null) {
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType("subs").build()))
                .build();
        client.queryProductDetailsAsync(params, (result, details) -> {
            // A failed or empty details query is broadcast as a purchases result; a null kept list
            // becomes an empty array instead of being read.
            if (result.getResponseCode() != 0 || details == null || details.isEmpty()) {
                broadcaster.sendPurchases(result.getResponseCode(), purchases != null ? getPurchasedSkus() : new String[0]);
                return;
            }
            // Only the first returned product is used.
            ProductDetails product = details.get(0);
            BillingFlowParams.ProductDetailsParams.Builder productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                // Without offers the params carry no offer token.
                productParams.setOfferToken(offers.get(0).getOfferToken());
            }
            // Launches on the client captured at the start, even if billingClient has changed
            // since.
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productParams.build())).build());
        });
    }

    /** Purchases made or changed through the billing flow. */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // These results go to handlePurchases directly, without being posted to handler as
        // PurchaseUpdateRelay does.
        handlePurchases(billingResult, purchaseList);
    }

    /**
     * Broadcasts the ids of skuDetailsList in order, so two stored products give a two-element
     * array; nothing is sent while the receiver is unregistered.
     */
    @Override
    public final void onError() {
        ArrayList skuArrayList = new ArrayList();

        for (ProductDetails detail : this.skuDetailsList) {
            skuArrayList.add(detail.getProductId());
        }

        String[] skuAry = new String[skuArrayList.size()];
        skuArrayList.toArray(skuAry);
        ServiceEventReceiver receiver = this.broadcaster;
        if (receiver.registered) {
            Intent intent = new Intent("BC_SEND_SKUDETAILS");
            intent.putExtra("EX_SKUDETAILS", skuAry);
            LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
    }

    /**
     * These receiver events need no billing work.
     */
    @Override
    public final void onPause2() {
    }

    @Override
    public final void onItemsReceived(int value, String[] id) {
    }

    @Override
    public final void onResume2() {
    }

    @Override
    public final void onReady() {
        // Replays the last setup result, which is -1 with false if no setup has finished.
        broadcaster.sendBillingServiceConnected(lastResponseCode, connected);
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onCancel() {
    }
}

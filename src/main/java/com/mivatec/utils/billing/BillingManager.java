/*
 * Wraps the Play Billing client in a singleton that connects to the billing service, queries and
 * verifies purchases and SKU details, and reports results through a BroadcastCommunicator.
 * startConnection() builds a client and connects; once setup succeeds, it loads in-app and
 * subscription purchases. Every request runs through executeServiceRequest(), which runs it at
 * once when connected or connects first. Purchases loaded at connection, by queryPurchases(String)
 * or from the library's purchase callback, end in onPurchasesUpdated(). That method and the
 * listener in getPurchases() keep only completed purchases whose signature verifies against a key
 * read from ProviderPreferences, then broadcast their JSON.
 */
package com.mivatec.utils.billing;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import app.prefs2.ProviderPreferences;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorBillingCallback;
import com.mivatec.utils.InstIdService;
import com.mivatec.utils.ProFeatureManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener, PriceChangeConfirmationListener, BroadcastCommunicatorBillingCallback {

    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    public static final String BILLING_ENABLED_KEY = "BILLING_ENABLED_KEY";
    private static final boolean DEBUG = false;
    private static final boolean USE_MOCKUPSKUS = false;
    private static final boolean USE_MOCKUPPURCHASES = false;
    /**
     * Holds the single instance created by getInstance(); the context of the first caller is the
     * one kept, and later arguments are ignored.
     */
    private static BillingManager mBillingManagerInstance;
    private static final String TAG = "BillingManager";

    private BillingClient mBillingClient;
    /**
     * Set true only by a successful setup callback and cleared by endConnection() or a service
     * disconnect; executeServiceRequest() reads it to decide whether to connect first.
     */
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private Context mContext;
    private ProviderPreferences mDbSharedPreferences;
    private BroadcastCommunicator mBroadcastCommunicator;

    private BillingManager(Context applicationContext) {
        mContext = applicationContext;
        // The communicator gets the application context, while mContext keeps the context exactly
        // as passed in.
        mBroadcastCommunicator = new BroadcastCommunicator(applicationContext.getApplicationContext(),
                BroadcastCommunicator.BillingFilter, TAG);
        mBroadcastCommunicator.setBillingCallback(this);

        mDbSharedPreferences = ProviderPreferences.getInstance(mContext);

    }

    public static BillingManager getInstance(Context context) {

        if (mBillingManagerInstance == null) {
            mBillingManagerInstance = new BillingManager(context);
        }
        return mBillingManagerInstance;
    }

    public void startConnection() {
        // A connected manager keeps its current client; the communicator is activated on every
        // call, connected or not.
        if (!mIsServiceConnected) {
            // The library will not build a client without enablePendingPurchases(); pending
            // purchases are filtered out later by their purchase state.
            mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();

            // queryPurchases() runs only after setup reports OK, so the first purchase broadcast
            // follows a successful connection.
            startServiceConnection(() -> queryPurchases());
        }

        mBroadcastCommunicator.activate();
    }

    public void endConnection() {
        // The flag is cleared even when the client was not ready, so the next request tries to
        // connect again.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mIsServiceConnected = false;

        mBroadcastCommunicator.deactivate();
    }

    public void initiatePurchaseFlow(Activity activity, @Nullable final SkuDetails skuDetails, String replacedSKU) {

            // Going through executeServiceRequest() means the billing flow waits for a reconnect
            // when the service has dropped, and is never launched if that reconnect fails.
            executeServiceRequest(()-> {

                BillingFlowParams browseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                        mBillingClient.launchBillingFlow(activity, browseParams);
            });
    }

    private void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                      final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(() -> {
            // Query the sku details async
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(itemType);
            // Checked again inside the runnable because it may run later, from the setup callback,
            // after endConnection() has set the client to null.
            if(mBillingClient!=null) {
                mBillingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> listener.onSkuDetailsResponse(responseCode, skuDetailsList));
            }
        });
    }

    /**
     * With no client nothing happens and executeOnSuccess is dropped, so requests made before
     * startConnection() or after endConnection() get no callback at all.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if(mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int billingResponseCode = billingResult.getResponseCode();
                    // Any other code leaves the flag false and discards executeOnSuccess; only the
                    // code is stored in mBillingClientResponseCode.
                    if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true;
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                    mBillingClientResponseCode = billingResponseCode;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only clears the flag; reconnecting is left to the next
                    // executeServiceRequest() call.
                    mIsServiceConnected = false;
                }
            });
        }
    }

    /**
     * The runnable is handed over as the success callback, so when not connected it runs only if
     * setup succeeds, and a failed connect drops it.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public void queryPurchasesAsync(@BillingClient.SkuType final String skuType, final PurchasesUpdatedListener purchasesUpdatedListener) {
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            // Example: SUBS on a device without subscription support, or any type other than SUBS
            // and INAPP, reaches the else branch, and the listener gets ERROR with a null list.
            if ((skuType.equals(BillingClient.SkuType.SUBS) && areSubscriptionsSupported())
                    || skuType.equals(BillingClient.SkuType.INAPP)) {
                mBillingClient.queryPurchasesAsync(skuType, purchasesUpdatedListener::onPurchasesUpdated);
            } else {
                //getResponseCode for ERROR
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
            }

        });
    }

    private void queryPurchases() {
        executeServiceRequest(() -> {
            if (mBillingClient != null) {
                long time = System.currentTimeMillis();
                // In-app purchases are fetched first, and subscriptions are appended when
                // supported and OK, but the in-app result decides the outcome. Example: in-app OK
                // with one purchase plus failed subscriptions gives a one-item list that is still
                // processed, while a failed in-app query drops the whole batch in
                // onQueryPurchasesFinished().
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (purchasesResult, inappPurchases) -> {
                    // Copied into a new ArrayList so that subscription results can be appended to
                    // it.
                    List<Purchase> purchases = new ArrayList<>(inappPurchases);
                    // Checked again because endConnection() may have cleared the client while the
                    // in-app query was running.
                    if (mBillingClient != null && areSubscriptionsSupported()) {
                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subscriptionResult, subscriptions) -> {
                            if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchases.addAll(subscriptions);
                            }
                            onQueryPurchasesFinished(purchasesResult, purchases);
                        });
                    } else {
                        onQueryPurchasesFinished(purchasesResult, purchases);
                    }
                });
            }

        });
    }


    /**
     * Unlike queryPurchasesAsync(), an unsupported type gets no callback at all; results pass
     * through onQueryPurchasesFinished() and so reach onPurchasesUpdated().
     */
    public void queryPurchases(@BillingClient.SkuType String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                if ((skuType.equals(BillingClient.SkuType.SUBS) && areSubscriptionsSupported())
                        || skuType.equals(BillingClient.SkuType.INAPP)) {
                    mBillingClient.queryPurchasesAsync(skuType, (result, purchases) -> onQueryPurchasesFinished(result, purchases));
                }

            }

        });

    }

    /**
     * Failed queries end here with no broadcast, whereas onPurchasesUpdated() broadcasts an empty
     * list for a failed result.
     */
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or no or bad result, then quit.
        if (mBillingClient == null || result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }

        // Update the UI and purchases inventory with new list of purchases
        onPurchasesUpdated(result, purchases);
    }

    /**
     * Requires a non-null mBillingClient; support is asked of the client on each call rather than
     * cached.
     */
    private boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        int supported = BillingClient.BillingResponseCode.OK;
        return responseCode == supported;
    }

    /**
     * The public key is read from ProviderPreferences under "bpk". If no key is stored, every
     * purchase fails verification.
     */
    private boolean verifyPurchase(Purchase purchase) {
        return verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // A stored key that BillingSecurity cannot parse throws IOException, which is caught
            // below and reported as an unverified purchase.
            String base64Key = mDbSharedPreferences.getString("bpk", "");
            return BillingSecurity.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException ignored) {
        }
        return false;
    }


    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // An OK result with a null list takes the else branch, like any error, and broadcasts an
        // empty array.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            String[] purchasesJsons;

            List<JSONObject> jsonPurchases = new ArrayList<>();
            List<Purchase> verifiedPurchases = new ArrayList<>();

            // Every purchase goes into the upload list with its verified flag, while only
            // verified, fully purchased ones reach verifiedPurchases and the broadcast.
            for (Purchase purchase : purchases) {
                boolean verified = false;
                // Pending purchases (reported since billing 2) are not paid yet.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
                    verifiedPurchases.add(purchase);
                    verified = true;
                }

                try {
                    JSONObject jsonPurchase = new JSONObject();
                    jsonPurchase.put("purchase", purchase.getOriginalJson());
                    jsonPurchase.put("signature", purchase.getSignature());
                    jsonPurchase.put("verified", verified);
                    jsonPurchases.add(jsonPurchase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            JSONObject[] jsonPurcharesArray = new JSONObject[jsonPurchases.size()];
            jsonPurchases.toArray(jsonPurcharesArray);

            String instb64_id = InstIdService.getInstance(mContext).getCurrentInstId();

            new UploadPurchasesAsync(mContext, instb64_id).execute(jsonPurcharesArray);

            purchasesJsons = new String[verifiedPurchases.size()];
            for (int i = 0; i < purchasesJsons.length; ++i) {
                purchasesJsons[i] = verifiedPurchases.get(i).getOriginalJson();
            }

            // Example: an OK result holding only a pending monthly subscription gives an empty
            // array here, so premium settings are reset; an error result never reaches this reset.
            boolean premiumState = BillingUtils.isPremiumMonthlySubscribed(purchasesJsons);
            if(!premiumState) {
                ProFeatureManager.resetPremiumFeaturesSetting(mContext);
            }

            // Receivers get the original JSON of verified purchases only, together with the
            // library's response code.
            mBroadcastCommunicator.sendPurchases(responseCode, purchasesJsons);

        } else {
            String[] purchasesJsons = new String[0];
            mBroadcastCommunicator.sendPurchases(responseCode, purchasesJsons);
        }
    }

    @Override
    public void onPriceChangeConfirmationResult(BillingResult billingResult) {

    }

    /**
     * Requests details for the given type and broadcasts each entry, in list order, as the JSON
     * string from BillingUtils.SkuDetailsToJson().
     */
    @Override
    public void getSkuDetails(String skuType, String skuName) {

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                String[] skuDetailsJsons = new String[skuDetailsList.size()];
                for (int i = 0; i < skuDetailsJsons.length; ++i) {
                    skuDetailsJsons[i] = BillingUtils.SkuDetailsToJson(skuDetailsList.get(i));
                }
                mBroadcastCommunicator.sendSkuDetails(skuDetailsJsons);
            }
        };

        List<String> skus = new ArrayList<>();
        querySkuDetailsAsync(skuType, skus, listener);
    }

    public void onRewardResponse(int resp) {

    }

    @Override
    public void onSkuDetail(SkuDetails skuDetails) {

    }

    /**
     * Applies the same filter as onPurchasesUpdated() but only broadcasts: there is no upload and
     * no premium-settings reset here.
     */
    @Override
    public void getPurchases(@BillingClient.SkuType String type) {
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                    List<String> verifiedJsons = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
                            verifiedJsons.add(purchase.getOriginalJson());
                        }
                    }

                    String[] purchaseJsons = new String[verifiedJsons.size()];
                    verifiedJsons.toArray(purchaseJsons);

                    mBroadcastCommunicator.sendPurchases(responseCode, purchaseJsons);

                } else {
                    String[] purchaseJsons = new String[0];
                    mBroadcastCommunicator.sendPurchases(responseCode, purchaseJsons);
                }
            }
        };

        // An unsupported type still produces a broadcast: an empty array with the ERROR code from
        // queryPurchasesAsync().
        queryPurchasesAsync(type, listener);
    }

    @Override
    public void onPurchases(int billingClientResponseCode, String[] purchases) {

    }

    @Override
    public void onSkuDetails(String[] skuDetails) {

    }
}

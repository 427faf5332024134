package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.activity.b0_2;
import androidx.activity.c0_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.google.android.gms.internal.play_billing.zzaf;
import com.google.android.gms.internal.play_billing.zzb;
import com.mivatec.R;
import com.mivatec.services.backup.BackupWorker;

import signout.SignOutFailureListener;
import app.billingclient.AcknowledgeParams;
import app.billingclient.AcknowledgeTask;
import app.billingclient.AcknowledgeTimeoutTask;
import app.billingclient.BillingClientCore;
import app.billingclient.BillingEventsListener;
import app.billingclient.BillingLogger;
import app.billingclient.BillingServiceBinding;
import app.billingclient.PurchaseResultListener;
import app.billingclient.QueryPurchasesTask;
import app.billingclient.QueryPurchasesTimeoutTask;
import app.billingclient.SetupListener;
import app.billingclient.SkuDetailsItem;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.WorkoutEventListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.prefs2.ProviderPreferences;
import app.subscriptions.SubscriptionsQueryListener;
import app.util.StringUtils2;
import app.workout2.InstIdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class BillingManager implements BillingEventsListener, WorkoutEventListener {
    public static BillingManager instance;
    public final ServiceEventReceiver broadcaster;
    public BillingClientCore billingClient;
    public final Context context;
    public boolean initializing;
    public Handler handler;
    public boolean connected;
    public int lastResponseCode = -1;
    public final ArrayList skuDetailsList = new ArrayList();
    public final ProviderPreferences storage;
    public ArrayList purchases;

    /**
     * The first caller's context is kept; contexts passed in later calls are ignored once the
     * instance exists.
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

    public BillingManager(Context context) {
        this.context = context;
        broadcaster = new ServiceEventReceiver(context.getApplicationContext(), ServiceEventReceiver.DEFAULT_FILTER);
        broadcaster.billingListener = this;
        storage = ProviderPreferences.getInstance(context);
    }

    @Override
    public final void onMessage(String productId) {
        // The reply is only broadcast when the receiver is enabled; otherwise the computed answer
        // is dropped.
        boolean purchased = isProductPurchased(productId);
        ServiceEventReceiver receiver = this.broadcaster;
        if (receiver.enabled) {
            Intent intent = new Intent("BC_SEND_ISPRODUCTPURCHASED");
            intent.putExtra("EX_ISPRODUCTPURCHASEDPRODUCTID", productId);
            intent.putExtra("EX_ISPRODUCTPURCHASEDPURCHASED", purchased);
            LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
    }

    @Override
    public final void onStart2() {
        querySubscriptions(new SubscriptionsQueryListener(this));
    }

    /**
     * Requires purchases to be non-null; an empty list yields an empty array.
     */
    public final String[] getPurchasedSkus() {
        String[] productIds = new String[purchases.size()];
        for (int i = 0; i < productIds.length; i++) {
            Purchase purchase = (Purchase) purchases.get(i);
            productIds[i] = purchase.a;
        }
        return productIds;
    }

    /**
     * Returns true for the first purchase listing skuId whose state counts as purchased; a null
     * purchases list means false.
     */
    public final boolean isProductPurchased(String skuId) {
        if (purchases != null) {
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();

                if (purchase.a().contains(skuId)) {
                    JSONObject purchaseJson = purchase.c;
                    // A missing purchaseState defaults to 1, so such purchases count as purchased;
                    // only a value of 4 excludes them.
                    int state = purchaseJson.optInt("purchaseState", 1) != 4 ? 1 : 2;
                    if (state == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only a zero response code with a non-null list updates purchases; every path ends by
     * broadcasting the code and the currently held SKUs.
     */
    public final void handlePurchases(a_2 billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.a;
        if (responseCode == 0 && purchaseList != null) {
            ArrayList purchaseJsonList = new ArrayList();
            Iterator iterator = purchaseList.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                JSONObject purchaseJson = purchase.c;

                // Same state rule as isProductPurchased: purchases with purchaseState 4 are
                // skipped entirely and are not reported to the sync task.
                int state = purchaseJson.optInt("purchaseState", 1) != 4 ? 1 : 2;
                final String payload = purchase.b;
                if (state == 1) {
                    boolean verified = false;
                    try {
                        // Only purchases for which this check returns true are kept; an
                        // IOException counts as false.
                        verified = b0_2.K(storage.getString("bpk", ""), purchase.a, payload);
                    } catch (IOException e) {
                        // a failed check leaves the purchase unverified
                    }
                    if (verified) {
                        this.purchases.add(purchase);
                        // A missing acknowledged field defaults to true, so such purchases are
                        // never acknowledged here.
                        boolean ack = purchaseJson.optBoolean("acknowledged", true);
                        // acknowledge verified purchases that are not acknowledged yet
                        if (!ack) {
                            // Falls back from "token" to "purchaseToken" when the first key is
                            // absent.
                            String token = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            AcknowledgeParams params = new AcknowledgeParams();
                            params.purchaseToken = token;
                            b0_2 listener = new b0_2();

                            BillingClientCore client = billingClient;
                            BillingLogger eventReporter = client.logger;
                            // Each failed precondition is only logged; the purchase stays in the
                            // list whether or not acknowledgement starts.
                            if (!client.isReady()) {
                                eventReporter.logFailure(b0_2.O(2, 3, b_2.j));
                            } else if (TextUtils.isEmpty(params.purchaseToken)) {
                                zzb.zzk("BillingClient", "Please provide a valid purchase token.");
                                eventReporter.logFailure(b0_2.O(26, 3, b_2.g));
                            } else if (!client.supportsAcknowledge) {
                                eventReporter.logFailure(b0_2.O(27, 3, b_2.b));
                            } else if (client.submitTask(new AcknowledgeTask(client, params, listener), 30000L, new AcknowledgeTimeoutTask(client, listener), client.callbackHandler()) == null) {
                                a_2 result = client.connectionErrorResult();
                                eventReporter.logFailure(b0_2.O(25, 3, result));
                            }
                        }
                    }
                    // Every purchase that passed the state check is reported, verified or not,
                    // with the verified flag telling them apart.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("purchase", purchase.a);
                        jsonObject.put("signature", purchase.b);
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
            PurchaseSyncTask purchaseSyncTask = new PurchaseSyncTask(context, instMgr.getInstId());
            // Runs even when the array is empty, so the sync task sees an empty batch.
            purchaseSyncTask.execute(purchaseJsonArray);

            // Scans the whole held list, not just this batch; stops both loops at the first
            // premium_monthly SKU.
            boolean hasPremium = false;
            if (purchases != null) {
                for (Purchase purchase : (ArrayList<Purchase>) purchases) {
                    for (String sku : (ArrayList<String>) purchase.a()) {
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
                // The preferences below are reset only when this returns false.
                boolean result = c0_2.L(context);
                if (!result) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(context.getString(R.string.pref_key_mem_inactive), false);
                    editor.putBoolean(context.getString(R.string.pref_key_update_connection_hr), false);
                    editor.putBoolean(context.getString(R.string.pref_key_ad_show_test), true);
                    editor.putBoolean(context.getString(R.string.pref_key_info_show_in_native_language), false);
                    editor.putString(context.getString(R.string.pref_key_report_workout), "0");
                    // Called before apply(), so it runs while the edits above are not yet written.
                    BackupWorker.setBackupIfPossible(context, false);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_ap), false);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_ap_rp), true);
                    editor.putBoolean(context.getString(R.string.pref_key_remove_premium_reminder), false);
                    editor.apply();
                    b0_2.J(context);
                }
            }
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        } else if (responseCode == 1) {
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        } else {
            broadcaster.sendPurchases(responseCode, getPurchasedSkus());
        }

    }

    /**
     * With no client nothing happens and the listener is never called; each failure path hands it
     * an empty list.
     */
    public final void querySubscriptions(PurchaseResultListener listener) {
        BillingClientCore client = this.billingClient;
        if (client != null) {
            a_2 result;
            if (!client.isReady()) {
                client.logger.logFailure(b0_2.O(2, 9, b_2.j));
                listener.onPurchasesUpdated(b_2.j, zzaf.zzk());
            } else if (TextUtils.isEmpty("subs")) {
                zzb.zzk("BillingClient", "Please provide a valid product type.");
                result = b_2.e;
                client.logger.logFailure(b0_2.O(50, 9, result));
                listener.onPurchasesUpdated(result, zzaf.zzk());
            } else if (client.submitTask(new QueryPurchasesTask(client, "subs", listener), 30000L, new QueryPurchasesTimeoutTask(client, listener), client.callbackHandler()) == null) {
                result = client.connectionErrorResult();
                client.logger.logFailure(b0_2.O(25, 9, result));
                listener.onPurchasesUpdated(result, zzaf.zzk());
            }

        }
    }

    /**
     * The task only runs after a setup result with code 0; a null client means neither task nor
     * broadcast happens.
     */
    public final void connect(Runnable task) {
        BillingClientCore client = this.billingClient;
        if (client != null) {

            final SetupListener setupListener = new SetupListener() {

                public final void onSetupFinished(a_2 result) {

                    if (result.a == 0) {
                        // connected is set here but never cleared, so after one success it stays
                        // true through later failed setups.
                        connected = true;
                        if (task != null) {
                            task.run();
                        }
                    }

                    // Both purchase queries are issued after every setup result, successful or
                    // not.
                    BillingClientCore current = billingClient;
                    if (current != null) {
                        current.queryPurchases("inapp", new SignOutFailureListener(5));
                        current.queryPurchases("subs", new StringUtils2());
                    }

                    lastResponseCode = result.a;

                    broadcaster.sendBillingServiceConnected(lastResponseCode, connected);
                    // Cleared only after the broadcast, so listeners never see initializing false
                    // before the result is stored.
                    initializing = false;
                }
            };
            // An already ready client reports success straight away without binding again.
            if (client.isReady()) {
                zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
                client.logger.logEvent(b0_2.P(6));
                setupListener.onSetupFinished(b_2.i);
            } else {
                // While a setup is already under way a second call fails at once instead of
                // binding twice.
                if (client.connectionState == 1) {
                    zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
                    a_2 result = b_2.d;
                    client.logger.logFailure(b0_2.O(37, 6, result));
                    setupListener.onSetupFinished(result);
                } else if (client.connectionState == 3) {
                    zzb.zzk("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                    a_2 result = b_2.j;
                    client.logger.logFailure(b0_2.O(38, 6, result));
                    setupListener.onSetupFinished(result);
                } else {
                    // Marked as connecting before binding so concurrent calls take the branch
                    // above.
                    client.connectionState = 1;
                    zzb.zzj("BillingClient", "Starting in-app billing setup.");
                    client.serviceConnection = new BillingServiceBinding(client, setupListener);
                    Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    bindIntent.setPackage("com.android.vending");
                    List<ResolveInfo> services = client.context.getPackageManager().queryIntentServices(bindIntent, 0);
                    int errorCode = 1;
                    if (services != null && !services.isEmpty()) {
                        // Only the first resolved service is considered; a null serviceInfo keeps
                        // errorCode at 1.
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String serviceName = serviceInfo.name;
                            // The service must belong to com.android.vending and have a class
                            // name, otherwise code 40.
                            if ("com.android.vending".equals(packageName) && serviceName != null) {
                                ComponentName component = new ComponentName(packageName, serviceName);
                                Intent serviceIntent = new Intent(bindIntent);
                                serviceIntent.setComponent(component);
                                serviceIntent.putExtra("playBillingLibraryVersion", client.libraryVersion);
                                // The flag 1 is Context.BIND_AUTO_CREATE; on success the method
                                // returns with connectionState still 1 and the failure path below
                                // skipped.
                                if (client.context.bindService(serviceIntent, client.serviceConnection, 1)) {
                                    zzb.zzj("BillingClient", "Service was bonded successfully.");
                                    return;
                                }

                                zzb.zzk("BillingClient", "Connection to Billing service is blocked.");
                                errorCode = 39;
                            } else {
                                zzb.zzk("BillingClient", "The device doesn't have valid Play Store.");
                                errorCode = 40;
                            }
                        }
                    } else {
                        // No service matched the bind intent at all.
                        errorCode = 41;
                    }

                    // Reset so a later connect call can try binding again.
                    client.connectionState = 0;
                    zzb.zzj("BillingClient", "Billing service unavailable on device.");
                    a_2 result = b_2.c;
                    client.logger.logFailure(b0_2.O(errorCode, 6, result));
                    setupListener.onSetupFinished(result);
                }
            }
        }
    }

    @Override
    public final void onError() {
        ArrayList skuArrayList = new ArrayList();

        // Sends details of every cached SKU; an empty cache still broadcasts an empty array while
        // the receiver is enabled.
        for (SkuDetailsItem detail : (ArrayList<SkuDetailsItem>) this.skuDetailsList) {
            skuArrayList.add(detail.details);
        }

        String[] skuAry = new String[skuArrayList.size()];
        skuArrayList.toArray(skuAry);
        ServiceEventReceiver receiver = this.broadcaster;
        if (receiver.enabled) {
            Intent intent = new Intent("BC_SEND_SKUDETAILS");
            intent.putExtra("EX_SKUDETAILS", skuAry);
            LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
        }
    }

    @Override
    public final void onPause2() {
    }

    @Override
    public final void onPurchasesReceived(int value, String[] id) {
    }

    @Override
    public final void onResume2() {
    }

    @Override
    public final void onReady() {
        // Replays the last setup result; before any setup finishes this sends -1 and false.
        broadcaster.sendBillingServiceConnected(lastResponseCode, connected);
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onCancel() {
    }
}

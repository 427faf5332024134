/*
 * Decides which premium features are unlocked and reports status changes to one StatusListener.
 * When isPremiumEnabled is true, each has* method answers from local preferences, either a flag or
 * the expiry date; otherwise it asks the connected BillingManager. Preference changes and billing
 * broadcasts, received through ServiceEventReceiver, are mapped onto the listener's three
 * callbacks. attachListener starts both sources and detachListener stops them again.
 */
package app.workout2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.billing.BillingManager;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.WorkoutEventListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;
import com.android.billingclient.api.ProductDetails;
import com.mivatec.R;
import com.mivatec.services.backup.BackupWorker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class PremiumManager implements
        SharedPreferences.OnSharedPreferenceChangeListener, WorkoutEventListener {
    /**
     * Which callback fires depends on the preference key or billing event that arrived; see
     * onSharedPreferenceChanged and the billing callbacks.
     */
    public static interface StatusListener {
        void onTitleChanged();

        void onRefresh();

        void onStatusChanged();
    }

    public final Context context;
    public final SharedPreferences prefs;

    public StatusListener listener;
    public final String premiumSku;
    public final ServiceEventReceiver syncHelper;

    public final String keyEnabled;
    public final String keyMonthly;
    public final String keyYearly;
    public final String keyExpiry;
    public final String keyLifetime;
    public final String keyBackup;

    /**
     * Preference keys are resolved once from string resources. premiumSku is read from
     * ProviderPreferences and is the product that every billing-based check below asks about.
     */
    public PremiumManager(Context context) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        ProviderPreferences providerPrefs = ProviderPreferences.getInstance(context.getApplicationContext());

        keyEnabled = context.getString(R.string.preferences_premium_enabled_key);
        keyMonthly = context.getString(R.string.billingPrefs_key_monthly);
        keyYearly = context.getString(R.string.billingPrefs_key_yearly);

        keyExpiry = context.getResources().getString(R.string.billingPrefs_key_expiry);
        context.getResources().getString(2131952770);
        keyLifetime = context.getResources().getString(R.string.billingPrefs_key_lifetime);
        keyBackup = context.getResources().getString(R.string.billingPrefs_key_backup);

        // The receiver is built for these broadcast actions but is only registered in
        // attachListener.
        syncHelper = new ServiceEventReceiver(context.getApplicationContext(), new String[]{
                "BC_SEND_SKUDETAILS",
                "BC_SEND_PURCHASES",
                "BC_SEND_PURCHASES",
                "BC_SEND_SKUDETAILS_UPDATED"});

        premiumSku = providerPrefs.getString("bilpdi1", "");
    }

    @Override
    public final void onItemsReceived(int responseCode, String[] skusPurchased) {
        // Any purchase result, whatever its response code, only asks the listener to refresh.
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Returns the billing manager only while it is connected; while disconnected, every
     * billing-based check answers false.
     */
    public final BillingManager getPurchaseState() {
        BillingManager instance = BillingManager.getInstance(context.getApplicationContext());
        return instance != null && instance.connected ? instance : null;
    }

    /**
     * True only when premium or backup access holds and BackupWorker.hasSyncError reports true.
     */
    public final boolean canBackup() {
        return isPremiumEnabled() ? BackupWorker.hasSyncError(context) :
                hasBackupAccess() ? BackupWorker.hasSyncError(context) : false;
    }

    /**
     * A missing or malformed expiry parses to 0 and gives an empty string. The date parses as
     * midnight in the default time zone, so an expiry whose day has already begun shows as
     * expired.
     */
    public final String getStatusText() {
        new UnitFormatter(context);
        String expiryKey = context.getResources().getString(R.string.billingPrefs_key_expiry);
        String expiryText = prefs.getString(expiryKey, "");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long expiry;
        try {
            expiry = dateFormat.parse(expiryText).getTime();
        } catch (ParseException e) {
            expiry = 0;
        }
        if (expiry != 0) {
            long now = TimeSource.getInstance2().now();
            if (expiry < now) {
                return context.getResources().getString(R.string.billingStatus_expired) + " " +
                        UnitFormatter.formatDateTime(3, 3, expiry);
            }
            return context.getResources().getString(R.string.billingStatus_until) + " " +
                    UnitFormatter.formatDateTime(3, 3, expiry);
        }
        return "";
    }

    // Returns the formatted price of the first pricing phase found for the monthly subscription.
    public final String findPremiumSku() {
        String sku = null;
        BillingManager purchaseState = getPurchaseState();
        if (purchaseState != null && purchaseState.skuDetailsList != null) {
            Iterator skuDetailsIterator = purchaseState.skuDetailsList.iterator();
            while (skuDetailsIterator.hasNext()) {
                ProductDetails skuDetails = (ProductDetails) skuDetailsIterator.next();
                if (skuDetails.getProductId().equals("premium_monthly")) {
                    List subscriptionOffers = skuDetails.getSubscriptionOfferDetails();
                    if (subscriptionOffers != null) {
                        Iterator offersIterator = subscriptionOffers.iterator();
                        while (offersIterator.hasNext()) {
                            Iterator phaseIterator = ((ProductDetails.SubscriptionOfferDetails) offersIterator.next()).getPricingPhases().getPricingPhaseList().iterator();
                            if (phaseIterator.hasNext()) {
                                sku = ((ProductDetails.PricingPhase) phaseIterator.next()).getFormattedPrice();
                            }
                            if (sku != null) {
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return sku;
    }

    /**
     * There are three outcomes: with local premium on, the expiry text plus the sync status; with
     * billing-based backup access, the premium text plus the sync status; otherwise the unlock
     * prompt.
     */
    public final String getSummary() {
        return isPremiumEnabled() ?
                getStatusText() + "\n" + BackupWorker.getSyncStatus(context) :
                hasBackupAccess() ? context.getString(R.string.premium_text) + "\n" +
                        BackupWorker.getSyncStatus(context) :
                        context.getString(R.string.billingStatus_unlock);
    }

    /**
     * Every has* method follows one pattern. With local premium on, it answers from a preference
     * flag or from isExpiryValid. Otherwise it asks billing about premiumSku, either by its
     * presence in the product list (hasPurchase) or by its purchase state (isSkuAvailable).
     */
    public final boolean hasMonthlyPlan() {
        return isPremiumEnabled() ? prefs.getBoolean(keyMonthly, false) : hasPurchase(premiumSku);
    }

    public final boolean hasYearlyPlan() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    public final boolean hasLifetimePlan() {
        return isPremiumEnabled() ? prefs.getBoolean(keyLifetime, false) : hasPurchase(premiumSku);
    }

    public final boolean hasBackupAccess() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    public final boolean hasReminderAccess() {
        return isPremiumEnabled() ? prefs.getBoolean(keyMonthly, false) : hasPurchase(premiumSku);
    }

    public final boolean hasSyncAccess() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    public final boolean hasExportAccess() {
        return isPremiumEnabled() ? prefs.getBoolean(keyYearly, false) : hasPurchase(premiumSku);
    }

    public final boolean hasCloudAccess() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    public final boolean hasMapAccess() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    public final boolean hasFullAccess() {
        return isPremiumEnabled() ? isExpiryValid() : isSkuAvailable(premiumSku);
    }

    /**
     * True when any loaded product has this id; it looks only at the product details list, not at
     * purchases.
     */
    public final boolean hasPurchase(String sku) {
        BillingManager purchaseState = PremiumManager.this.getPurchaseState();
        if (purchaseState != null && purchaseState.skuDetailsList != null) {
            Iterator iterator = purchaseState.skuDetailsList.iterator();
            while (iterator.hasNext()) {
                ProductDetails skuDetails = (ProductDetails) iterator.next();
                if (skuDetails.getProductId().equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The expiry must be strictly later than now. The date parses to the start of its day, so
     * access ends as that day begins, and unparseable text gives 0 and therefore false.
     */
    public final boolean isExpiryValid() {
        String expiryText = prefs.getString(keyExpiry, "");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long expiry;
        try {
            expiry = dateFormat.parse(expiryText).getTime();
        } catch (ParseException e) {
            expiry = 0;
        }
        return expiry > TimeSource.getInstance2().now();
    }

    /**
     * Both the stored flag and AppHelpers.L must hold; the flag alone is not enough.
     */
    public final boolean isPremiumEnabled() {
        boolean enabled = prefs.getBoolean(keyEnabled, false);
        return androidx.activity.AppHelpers.L(context) && enabled;
    }

    public final boolean isSkuAvailable(String sku) {
        BillingManager billingManager = getPurchaseState();
        return billingManager != null && billingManager.isProductPurchased(sku);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (keyEnabled.equals(key)) {
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.onTitleChanged();
            }
        } else if (keyExpiry.equals(key)) {
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.onRefresh();
            }
        } else if (keyMonthly.equals(key)) {
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged();
            }
        } else if (keyYearly.equals(key)) {
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged();
            }
        } else if (keyBackup.equals(key)) {
            StatusListener listener = this.listener;
            if (listener != null) {
                listener.onStatusChanged();
            }
        }
    }

    /**
     * Arriving product details only signal a status change to the listener.
     */
    public final void onSkuDetailsReceived() {
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged();
        }
    }

    /**
     * The workout event callbacks from here down do nothing in this class.
     */
    @Override
    public final void onFinish() {
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onError() {
    }

    @Override
    public final void onMessage(String msg) {
    }

    @Override
    public final void onResume2() {
    }

    @Override
    public final void onPause2() {
    }

    @Override
    public final void onStart2() {
    }

    @Override
    public final void onReady() {
    }

    /**
     * The listener is set before registering, so callbacks that arrive right away find it. A
     * product details request is broadcast only when the receiver was already registered before
     * this call, and register() follows in either case.
     */
    public final void attachListener(StatusListener statusListener) {
        this.listener = statusListener;
        prefs.registerOnSharedPreferenceChangeListener(this);
        ServiceEventReceiver receiverHelper = this.syncHelper;
        receiverHelper.billingListener = this;

        if (receiverHelper.registered) {
            Intent intent = new Intent("BC_REQUEST_SKUDETAILS");
            LocalBroadcastManager.getInstance(receiverHelper.context).sendBroadcast(intent);
        }
        receiverHelper.register();
    }

    /**
     * Teardown stops preference and broadcast delivery first, then drops the back-references, so
     * no callback reaches a listener that is being cleared.
     */
    public final void detachListener() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        ServiceEventReceiver receiverHelper = this.syncHelper;
        receiverHelper.unregister();
        receiverHelper.billingListener = null;
        this.listener = null;
    }
}

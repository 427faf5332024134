package app.billingclient;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Receives the purchases that Play billing reports, from a purchase or a purchases query. It is
 * the library's own listener, so a BillingClient can hand results to it directly.
 */
public interface PurchaseResultListener extends PurchasesUpdatedListener {
}

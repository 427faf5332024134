/*
 * Moves a purchase result onto the manager's handler and runs handlePurchases there, so the kept
 * list changes on that handler's thread; with no handler the result is dropped.
 */
package app.billing;

import android.os.Handler;

import app.billingclient.PurchaseResultListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchaseUpdateRelay implements PurchaseResultListener {
    public final BillingManager manager;

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Runnable runnable = () -> manager.handlePurchases(billingResult, list);
        Handler handler = this.manager.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public PurchaseUpdateRelay(BillingManager billingManager) {
        this.manager = billingManager;
    }
}

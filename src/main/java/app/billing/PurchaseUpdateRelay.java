package app.billing;

import android.os.Handler;

import app.billingclient.PurchaseResultListener;
import app.tasks.ResultRunnable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import java.util.List;

/**
 * Moves purchase results onto the manager's handler before they are acted on.
 */
public final class PurchaseUpdateRelay implements PurchaseResultListener {
    public final BillingManager manager;

    @Override
    public final void onPurchasesUpdated(a_2 billingResult, List<Purchase> list) {
        ResultRunnable runnable = new ResultRunnable(this, billingResult, list, 1);
        Handler handler = this.manager.handler;
        // With no handler set yet, the result is dropped rather than run on the calling thread.
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public PurchaseUpdateRelay(BillingManager billingManager) {
        this.manager = billingManager;
    }
}

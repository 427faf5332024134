/*
 * Delivers product details results to BillingManager on its handler: the manager's stored list is
 * replaced by the new one, then onError broadcasts their ids. With no handler the result is
 * discarded and the stored list stays as before.
 */
package app.billing;

import android.os.Handler;

import app.billingclient.SkuDetailsResultListener;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;

public final class SkuDetailsHandlerRelay implements SkuDetailsResultListener {
    public final BillingManager manager;

    @Override
    public final void onSkuDetailsResult(BillingResult billingResult, ArrayList arrayList) {
        // The list is posted unchanged to the manager's handler, which keeps it and broadcasts it.
        Runnable runnable = () -> {
            // Clearing first means the stored list holds only this result, even when it is empty.
            manager.skuDetailsList.clear();
            manager.skuDetailsList.addAll(arrayList);
            manager.onError();
        };
        Handler handler = this.manager.handler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public SkuDetailsHandlerRelay(BillingManager billingManager) {
        this.manager = billingManager;
    }
}

package app.billing;

import android.os.Handler;

import app.billingclient.SkuDetailsResultListener;
import app.dispatch.ListRunnable;

import com.android.billingclient.api.a_2;

import java.util.ArrayList;

public final class SkuDetailsHandlerRelay implements SkuDetailsResultListener {
    public final BillingManager manager;

    @Override
    public final void onSkuDetailsResult(a_2 billingResult, ArrayList arrayList) {
        // The list is posted unchanged to the manager's handler.
        ListRunnable runnable = new ListRunnable(3, this, arrayList);
        Handler handler = this.manager.handler;
        // A null handler means the result is silently discarded.
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public SkuDetailsHandlerRelay(BillingManager billingManager) {
        this.manager = billingManager;
    }
}

package tasks;

import android.app.Activity;

import app.billing.BillingManager;

/**
 * Starts Play's purchase flow for a product from a screen once billing is connected (kind 1: the
 * premium screen).
 */
public final class PurchaseTask implements Runnable {
    public final BillingManager manager;
    public final String productId;
    public final Activity activity;
    public final int kind;

    public PurchaseTask(BillingManager manager, String productId, Activity activity, int kind) {
        this.manager = manager;
        this.productId = productId;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.startPurchase(productId, activity);
    }
}

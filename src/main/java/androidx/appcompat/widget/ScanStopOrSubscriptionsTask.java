package androidx.appcompat.widget;

import app.broadcast.WorkoutEventListener;

import settings.dialog.BluetoothDevicePreferenceDialog;

/**
 * A task posted or handed on by the app: kind 2 ends the device dialog's scan (posted 5 s after
 * it starts), kind 3 asks billing for the subscriptions held once it has connected.
 */
public final class ScanStopOrSubscriptionsTask implements Runnable {
    public final Object target;
    public final int kind;

    public ScanStopOrSubscriptionsTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((BluetoothDevicePreferenceDialog) target).stopScanning();
        } else {
            // billing (app.billing.BillingManager) queries its subscriptions
            ((WorkoutEventListener) target).onStart2();
        }
    }
}

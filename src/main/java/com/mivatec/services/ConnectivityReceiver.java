package com.mivatec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import app.prefs2.NetworkUtils;

/**
 * Forwards connectivity to the listener only when it differs from the last seen value.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final Context context;
    public ConnectivityReceiver(final Context context) {

        this.context = context;
    }


    /*
     * Notifies the listener when the connectivity state has changed
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
         // Uses the broadcast's context, not the one stored at construction.
         boolean connected = NetworkUtils.isNetworkAvailable(context);

        // lastState is null until the first broadcast, so the first one always notifies. It is
        // updated even without a listener, so a listener attached later hears only the next
        // change.
        if (lastState == null || lastState != connected) {
            if (listener != null) {
                listener.onConnectivityChanged(connected);
            }
            lastState = connected;
        }
    }

    /*
     * Check if any type of connectivity currently exists
     */
    public final boolean isConnected() {
         return NetworkUtils.isNetworkAvailable(this.context);
    }
    public @Nullable
    ConnectivityListener listener;
    public interface ConnectivityListener {
        /**
         * Listener called on connectivity change event
         *
         * @param newConnectvityValue
         *            New connectivity on or off
         */
        void onConnectivityChanged(boolean newConnectvityValue);
    }
    public @Nullable
    Boolean lastState = null;
}

/*
 * Keeps one broadcast receiver on the application context for the developer-message broadcast. On
 * each broadcast it re-evaluates the stored developer status from two stored flags, writes back
 * any change through ProviderPreferences, and then tells every registered Listener on the main
 * thread. Listeners are keys of a WeakHashMap, so ones no longer referenced elsewhere drop out
 * without being removed. The receiver also registers itself for preference changes, but that
 * handler does nothing.
 */
package app.workout2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import app.prefs2.ProviderPreferences;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

public final class DeveloperStatusReceiver extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static DeveloperStatusReceiver instance;
    public final Context context;
    public final Handler mainHandler;
    public final ProviderPreferences preferences;
    public final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();

    public interface Listener {
        void onChanged();
    }

    /** The one receiver, registered on the application context the first time it is asked for. */
    public static synchronized DeveloperStatusReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new DeveloperStatusReceiver(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The receiver is registered on, and stays registered with, the context passed here;
     * getInstance passes the application context for this.
     */
    public DeveloperStatusReceiver(Context context) {
        this.context = context;
        this.preferences = ProviderPreferences.getInstance(context);
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        this.mainHandler = new Handler(context.getMainLooper());
        IntentFilter intentFilter = new IntentFilter("com.mivatec.action.DEVELOPER_MESSAGE_PROCESSED");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean accepted = this.preferences.getBoolean("developer_accepted", false);
        boolean confirmed = this.preferences.getBoolean("developer_confirmed", false);
        int status = this.preferences.getInt("developer_status", 1);
        // Transitions: 2 becomes 3 when accepted; 3 becomes 4 when accepted and confirmed; 4 stays
        // 4 only while both flags hold. Any of these that fails its test falls back to 1, and any
        // other status is left as it is. Example: status 3 with accepted true and confirmed false
        // gives 1.
        int newStatus = 1;
        if (status == 2) {
            if (accepted) {
                newStatus = 3;
            }
        } else if (status == 3) {
            if (accepted && confirmed) {
                newStatus = 4;
            }
        } else if (status != 4 || (accepted && confirmed)) {
            newStatus = status;
        }
        // Only a real change is written, so repeated broadcasts with unchanged flags cause no
        // preference write.
        if (newStatus != status) {
            ProviderPreferences.ProviderEditor providerEditor = (ProviderPreferences.ProviderEditor) this.preferences.edit();
            providerEditor.putInt("developer_status", newStatus);
            providerEditor.applyChanges();
        }
        // Listeners are called directly when the broadcast is handled on the main thread;
        // otherwise the notification is posted to the main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (Listener listener : this.listeners.keySet()) {
                if (listener != null) {
                    listener.onChanged();
                }
            }
            return;
        }
        this.mainHandler.post(new NotifyRunnable(this));
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}

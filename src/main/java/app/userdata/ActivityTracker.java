/*
 * Tracks whether any of the app's activities is in the foreground, and starts or stops shared
 * services each time the app switches between visible and hidden. The application-wide lifecycle
 * callbacks record every started activity in a map. A resume of a screen other than splash or
 * setup, while the app is hidden, marks the app visible. It then registers event broadcasts,
 * rebuilds and connects billing, and posts a service start. The stop that leaves no started
 * activity reverses this. All state lives in the single instance returned by getInstance.
 */
package app.userdata;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.billing.BillingManager;
import app.broadcast.ServiceEventReceiver;
import app.workout.model.UserSettings;
import app.workout2.RouteRepository;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.mivatec.services.DataCollectorService;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by simple class name plus instance identity, so two instances of one activity class
     * keep separate entries.
     */
    public final HashMap<String, Boolean> startedActivities = new HashMap<>();

    public final UserStatusLoader userStatus;
    public final RouteRepository routeRepository;
    public final ServiceEventReceiver broadcasts;
    public final BillingManager syncManager;
    public final Handler handler;
    /**
     * Set by a qualifying resume and cleared only when a stop leaves no started activity.
     * startServiceRunnable reads it to decide whether to start the service and whether to retry.
     */
    public boolean appVisible;
    /**
     * Created lazily by getInstance from the application context. It is volatile so the
     * double-checked lock in getInstance sees a fully built object.
     */
    public static volatile ActivityTracker instance = null;

    /**
     * Starts the data collector service only while appVisible. If the start throws and the app is
     * still visible, it reposts itself every 100 ms, so retries end once the app is hidden.
     */
    public final Runnable startServiceRunnable;

    public ActivityTracker(Context context) {
        ((Application) context).registerActivityLifecycleCallbacks(this);
        userStatus = new UserStatusLoader(context);
        broadcasts = new ServiceEventReceiver(context.getApplicationContext(), ServiceEventReceiver.DEFAULT_CONFIG);
        syncManager = BillingManager.getInstance(context.getApplicationContext());
        // Called only to create the shared settings instance; the result is not kept.
        UserSettings.getInstance(context.getApplicationContext());
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // startServiceRunnable and its retries run on that looper.
        handler = new Handler();
        startServiceRunnable = new Runnable() {
            public void run() {
                boolean result = false;
                if (appVisible) {
                    try {
                        Intent serviceIntent = new Intent(context.getApplicationContext(), DataCollectorService.class);
                        context.getApplicationContext().startService(serviceIntent);
                        result = true;
                    } catch (Exception ignored) {
                    }
                }
                if (!result && handler != null) {
                    if (appVisible) {
                        Log.e("b", "Retry SyncService Start in 100ms");
                        handler.postDelayed(startServiceRunnable, 100);
                    }
                }
            }
        };
        routeRepository = RouteRepository.getInstance(context.getApplicationContext());
    }

    public static ActivityTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) instance = new ActivityTracker(context.getApplicationContext());
            }
        }
        return instance;
    }

    public final void onActivityResumed(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        // Splash and setup screens never turn the app visible, so services start only once a
        // regular screen resumes.
        if (!activityName.equalsIgnoreCase("SplashscreenActivity") && !activityName.equalsIgnoreCase("SetupActivity")) {
            if (!appVisible) {
                appVisible = true;
                broadcasts.register();
                // Listeners get BC_SEND_ISSTARTED with EX_ISSTARTED true only if the receiver
                // registered. The matching false is sent in onActivityStopped.
                if (broadcasts.registered) {
                    Intent intent = new Intent("BC_SEND_ISSTARTED");
                    intent.putExtra("EX_ISSTARTED", true);
                    LocalBroadcastManager.getInstance(broadcasts.context).sendBroadcast(intent);
                }
                // A fresh main-looper handler is given to the billing manager on each show,
                // because onActivityStopped sets it to null.
                syncManager.handler = new Handler(Looper.getMainLooper());
                // Skips billing setup while connected or while a connection is under way, so a
                // quick hide and show does not build a second client.
                if (!syncManager.connected && !syncManager.initializing) {
                    syncManager.purchases = new ArrayList<>();
                    ServiceEventReceiver eventReceiver = syncManager.broadcaster;
                    eventReceiver.register();
                    eventReceiver.billingListener = syncManager;
                    // Resets the stored response code to -1 before the new connection reports
                    // anything.
                    syncManager.lastResponseCode = -1;
                    syncManager.initializing = true;
                    if (syncManager.context == null) {
                        throw new IllegalArgumentException("Please provide a valid Context.");
                    }
                    syncManager.billingClient = BillingClient.newBuilder(syncManager.context)
                            .setListener(syncManager).enablePendingPurchases().build();
                    // Once connected, the current purchases are loaded.
                    syncManager.connect(syncManager::onStart2);
                }
                // Posted rather than run directly, so the service start happens after this
                // callback returns.
                handler.post(startServiceRunnable);
            }
        }
    }

    public final void onActivityStarted(Activity activity) {
        if (activity != null) {
            // Every started activity is recorded, splash and setup screens included. Stopping
            // another screen while one of these is started therefore does not hide the app.
            String activityName = keyOf(activity);
            startedActivities.put(activityName, Boolean.TRUE);
        }
    }

    public final void onActivityPaused(Activity activity) {
    }

    public final void onActivityStopped(Activity activity) {
        if (activity != null) {
            // Removed also while not visible, so a splash or setup screen leaves no stale entry.
            startedActivities.remove(keyOf(activity));
            if (appVisible) {
                boolean loop = false;
                // Every stored value is TRUE, so this loop only asks whether any activity is still
                // started. For example, with A and B started, stopping A leaves B in the map and
                // the app stays visible.
                for (String s : startedActivities.keySet()) {
                    if (startedActivities.get(s)) {
                        loop = true;
                        break;
                    }
                }
                if (!loop) {
                    // The hide path undoes the resume setup, and it sends the false broadcast
                    // while the receiver is still registered.
                    appVisible = false;
                    if (broadcasts.registered) {
                        Intent intent = new Intent("BC_SEND_ISSTARTED");
                        intent.putExtra("EX_ISSTARTED", false);
                        LocalBroadcastManager.getInstance(broadcasts.context).sendBroadcast(intent);
                    }
                    broadcasts.unregister();

                    BillingClient billingClient = syncManager.billingClient;
                    // Only a ready client has its connection ended and is dropped; a client that
                    // is not ready stays in place.
                    if (billingClient != null && billingClient.isReady()) {
                        billingClient.endConnection();
                        // A new client is built on the next visible resume.
                        syncManager.billingClient = null;
                    }

                    syncManager.broadcaster.billingListener = null;
                    syncManager.broadcaster.unregister();
                    // Clearing connected lets the next visible resume run the billing setup again.
                    syncManager.connected = false;
                    syncManager.handler = null;
                }
            }
        }
    }

    private static String keyOf(Activity activity) {
        // For example, an activity of class MainActivity with identity hash 0x1f3a gives the key
        // MainActivity@1f3a.
        return activity.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

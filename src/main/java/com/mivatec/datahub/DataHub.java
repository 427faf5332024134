/*
 * Ties app-wide background work to whether any activity is visible, acting as the activity
 * lifecycle callback registered on the Application. It records each started activity. On resume of
 * any activity other than the splash screen, it starts the data collector service, activates the
 * broadcast communicator, announces the started state and connects the billing manager. When the
 * last tracked activity stops, it announces the stop, deactivates the communicator and ends the
 * billing connection. It also answers the communicator's callbacks, keeping a goal id that it
 * rebroadcasts and a last recording workout id that it hands to the service.
 */
package com.mivatec.datahub;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivatec.activity.SplashscreenActivity;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorApplicationCallback;
import com.mivatec.services.DataCollectorService;
import com.mivatec.utils.billing.BillingManager;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "EmptyMethod", "SameParameterValue"})
public class DataHub implements BroadcastCommunicatorApplicationCallback, Application.ActivityLifecycleCallbacks {

    private static final boolean DEBUG        = false;
    private static final boolean BILLINGMANAGER  = false;
    private static final String  TAG          = "DataHub";

    // Keyed by local class name plus instance identity and true while started. Each instance has
    // its own entry.
    private       Map<String, Boolean> mLinkedAktivities = new HashMap<>();
    private final Context              mContext;

    private boolean                mStarted;
    private CheckSettingsFilledOut mCheckSettingsFilledOut;

    private long                    mGoalId                = -1;
    private BroadcastCommunicator   mBroadcastCommunicator;
    private BillingManager          mBillingManager;
    private long                    mLastRecordingWorkoutId = -1;

    // The context must be the Application itself, because it is cast to Application to register
    // the lifecycle callbacks; newInstance guarantees this by converting to the application
    // context.
    private DataHub(Context context) {
        mContext = context;

        ((Application) mContext).registerActivityLifecycleCallbacks(this);

        mCheckSettingsFilledOut = new CheckSettingsFilledOut(mContext);
        mCheckSettingsFilledOut.setChecked(false);

        mBroadcastCommunicator = new BroadcastCommunicator(mContext.getApplicationContext(), BroadcastCommunicator.ApplicationFilter, TAG);
        this.mBroadcastCommunicator.setApplicationCallback(this);

        mBillingManager = BillingManager.getInstance(mContext.getApplicationContext());
    }

    // Each call builds a new instance and registers another set of lifecycle callbacks on the
    // Application.
    public static synchronized DataHub newInstance(Context context) {
        context = context.getApplicationContext();
        return new DataHub(context);
    }

    public CheckSettingsFilledOut getCheckSettingsFilledOut() { return mCheckSettingsFilledOut; }

    public BillingManager getGlobalBillingManager() { return mBillingManager; }

    @Override
    public void sendSetGoalId(long goalID) {
        // Stored so that a later requestGoalId can rebroadcast it; the value is -1 until first
        // set.
        this.mGoalId = goalID;
        this.mBroadcastCommunicator.sendGoalId(this.mGoalId);
    }

    @Override
    public void sendSetLastRecordingWorkoutId(long workoutID) { mLastRecordingWorkoutId = workoutID; }

    @Override
    public void sendResetLastRecordingWorkoutId() { mLastRecordingWorkoutId = -1; }

    @Override
    public void requestWorkoutId() { }

    @Override
    public void requestGoalId() {
        this.mBroadcastCommunicator.sendGoalId(this.mGoalId);
    }

    @Override
    public void sendIsStarted(boolean isStarted) { }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity != null) {
            String name = activity.getLocalClassName() + "@" + System.identityHashCode(activity);
            mLinkedAktivities.put(name, true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The comparison uses the simple class name, case-insensitively. The splash screen
        // therefore never starts the service, the communicator or the billing connection.
        boolean isSplashscreen = activity.getClass().getSimpleName().equalsIgnoreCase(SplashscreenActivity.class.getSimpleName());
        if (!isSplashscreen) {
            try {
                // This runs on every resume, not only the first. Each time, the service receives
                // startService again with the current last recording workout id, which is -1 when
                // none was set or after a reset.
                final Intent intent = new Intent(mContext, DataCollectorService.class);
                intent.putExtra("LastRecordingWorkoutId", mLastRecordingWorkoutId);
                mStarted = true;
                mContext.getApplicationContext().startService(intent);
                this.mBroadcastCommunicator.activate();
                this.mBroadcastCommunicator.sendIsStarted(true);
                mBillingManager.startConnection();
            } catch (Exception e) {
            }
        }
    }

    public void start(String methode) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != null) {
            String name = activity.getLocalClassName() + "@" + System.identityHashCode(activity);
            mLinkedAktivities.remove(name);
            // The stopping activity is removed before this check so it no longer counts. If
            // nothing was started, for example when only the splash screen ran, there is nothing
            // to tear down.
            if (!mStarted) { return; }

            // Entries are only ever stored as true, so any remaining entry means another activity
            // is still started and teardown is skipped.
            for (String key : mLinkedAktivities.keySet()) {
                if (mLinkedAktivities.get(key)) {
                    return;
                }
            }

            // The started state is cleared so that the next non-splash resume runs the whole start
            // sequence again; the service itself is not stopped here.
            mStarted = false;
            this.mBroadcastCommunicator.sendIsStarted(false);
            this.mBroadcastCommunicator.deactivate();
            mBillingManager.endConnection();
        }
    }

    public void stop(String methode) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}

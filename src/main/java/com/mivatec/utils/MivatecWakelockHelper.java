package com.mivatec.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Helper that creates and acquires a partial wake lock.
 */
public class MivatecWakelockHelper {
    // Output for error messages
    private static final String TAG = MivatecWakelockHelper.class.getName();

    /**
     * The internal wake lock or null, if none exists.
     */
    public PowerManager.WakeLock mWakelock;

    /**
     * Create or reuse a wakelock if supported. May acquire
     * more than one wake lock reference.
     */
    public final boolean aquire(Context context) {
        // Locks on mObject, so concurrent callers create only one wake lock and share it.
        synchronized(mObject) {
            try {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    Log.v(TAG, "acquire: Power manager not found!");
                    return false;
                }

                // Created once and reused. Every call acquires it again, and since wake locks are
                // reference counted by default, each call needs its own release.
                if (mWakelock == null) {
                    // Create the next wake lock
                    mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    if (mWakelock == null) {
                        Log.v(TAG, "acquire: Could not create wake lock (null).");
                        return false;
                    }
                }

                // Acquire the wake lock
                mWakelock.acquire();
                // Not holding the lock is only logged, and the method still returns true.
                if (!mWakelock.isHeld()) {
                    Log.v(TAG, "acquire: Could not acquire wake lock.");
                }
            } catch(Exception ex) {
                Log.v(TAG, "acquire: Caught unexpected exception: " + ex.getMessage(), ex);
                // Exceptions yield false, as do a missing power manager or a
                // wake lock that could not be created.
                return false;
            }

            return true;
        }
    }

    /**
     * The object use for synchronization
     */
    public final Object mObject;

    public MivatecWakelockHelper() {
        mObject = new Object();
    }
}

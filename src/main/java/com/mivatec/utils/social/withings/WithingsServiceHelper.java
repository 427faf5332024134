/*
 * Singleton that asks WithingsService to run a GET request and reports back when it is done.
 * getZalretec makes a random request id, stores it as pending under the single ZALRETEC key, and
 * starts the service with an intent carrying the id and an anonymous ResultReceiver. When the
 * service calls that receiver, handleGetZalretecResponse clears the pending entry and broadcasts
 * ACTION_REQUEST_RESULT with the id and result code. Callers keep the returned id to match the
 * broadcast or to poll isRequestPending.
 */
package com.mivatec.utils.social.withings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WithingsServiceHelper {
    
    private static WithingsServiceHelper mWithingsServiceHelper;
    private static Object lock = new Object();

    public static String ACTION_REQUEST_RESULT = "REQUEST_RESULT";
    public static String EXTRA_REQUEST_ID      = "EXTRA_REQUEST_ID";
    public static String EXTRA_RESULT_CODE      = "EXTRA_RESULT_CODE";

    private static final String REQUEST_ID = "REQUEST_ID";

    private static final String mZalretecHashkey = "ZALRETEC";
    
    private Context mContext;
    /**
     * Only the single ZALRETEC key is ever stored, so a new getZalretec call replaces the id
     * of an earlier one still in flight.
     */
    private Map<String, Long> mPendingRequests = new HashMap<String, Long>();

    /**
     * The first call creates the instance under the lock, so concurrent first callers share one
     * helper. Later calls ignore their Context and return that same instance.
     */
    public static WithingsServiceHelper getInstance(Context c) {
        synchronized (lock) {
            if (mWithingsServiceHelper == null) {
                mWithingsServiceHelper = new WithingsServiceHelper(c.getApplicationContext());
            }
        }

        return mWithingsServiceHelper;
    }

    private WithingsServiceHelper(Context c) {
        // Keeping the application context means the long-lived singleton never holds on to an
        // Activity.
        mContext = c.getApplicationContext();
    }

    public long getZalretec() {
        final long requestID = generateRequestID();
        mPendingRequests.put(mZalretecHashkey, requestID);

        // With a null Handler, onReceiveResult runs on whichever thread the service sends the
        // result from, not on the main thread.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                handleGetZalretecResponse(resultCode, resultData);
            }
        };
        
        Intent intent = new Intent(mContext, WithingsService.class);
        intent.putExtra("METHOD_EXTRA", "METHOD_GET");
        intent.putExtra("RESOURCE_TYPE_EXTRA", 1);
        intent.putExtra("RESULT_RECEIVER", resultReceiver);
        // handleGetZalretecResponse reads this id back from the intent stored under
        // ORIGINAL_INTENT_EXTRA in the result bundle.
        intent.putExtra(REQUEST_ID, requestID);
        mContext.startService(intent);
        
        return requestID;
    }

    /**
     * This searches the map's values, so it is true only while requestId is the id currently
     * stored under the ZALRETEC key.
     */
    public boolean isRequestPending(long requestId) {
        return mPendingRequests.containsValue(requestId);
    }

    private long generateRequestID() {
        UUID uuid = UUID.randomUUID();
        // The low 64 bits of a random UUID serve as the id, and they can be negative.
        return uuid.getLeastSignificantBits();
    }

    private void handleGetZalretecResponse(int resultCode, Bundle resultData) {
        Intent resultIntent = (Intent) resultData.getParcelable("ORIGINAL_INTENT_EXTRA");

        // If the bundle has no original intent, nothing is removed or broadcast, and the request
        // stays pending.
        if (resultIntent != null) {
            // If the echoed intent lacks the id, 0 is broadcast.
            long requestID = resultIntent.getLongExtra(REQUEST_ID, 0);
            mPendingRequests.remove(mZalretecHashkey);

            Intent intent = new Intent(ACTION_REQUEST_RESULT);
            intent.putExtra(EXTRA_REQUEST_ID, requestID);
            intent.putExtra(EXTRA_RESULT_CODE, resultCode);
            mContext.sendBroadcast(intent);
        }
    }
}

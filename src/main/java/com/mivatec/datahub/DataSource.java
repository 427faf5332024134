/*
 * Starts and binds the data collector service, and forwards content-observer and
 * preference-listener registration to the resolver and default shared preferences. Binding is
 * asynchronous: the binder stays null until onServiceConnected. A service listener registered
 * before then is stored and attached there, and then primed with the service's current values. A
 * listener registered after the connection is attached at once but not primed. close detaches the
 * callback and unbinds.
 */
package com.mivatec.datahub;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mivatec.services.DataCollectorService;
import com.mivatec.services.ILocalBinder;
import com.mivatec.services.ILocalBinderCallback;

public class DataSource
        implements ServiceConnection {
    private static final String TAG = "DataHub";

    private static final int NETWORK_PROVIDER_MIN_TIME = 5*60*1000;		//ms

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final ContentResolver mContentResolver;

    /**
     * True only when bindService reported success; it guards close so the service is never unbound
     * twice.
     */
    private boolean mIsServiceBound = false;
    /**
     * Null before onServiceConnected and again after close.
     */
    private IBinder mBinder;
    /**
     * Only one listener is held, and a later registration overwrites this field.
     */
    private ILocalBinderCallback mDataCollectorServiceListener;

    public DataSource(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mIsServiceBound = false;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = new Intent(mContext, DataCollectorService.class);
        // Binding below uses flag 0, without BIND_AUTO_CREATE, so the service must already be
        // started for the bind to connect.
        mContext.getApplicationContext().startService(intent);
        /* Notes: Asynchronous call, see onServiceConnected() */
        mIsServiceBound = mContext.getApplicationContext().bindService(new Intent(mContext, DataCollectorService.class), this, 0);
    }

    public void close() {
        // Skipped when the bind failed or close already ran, so repeated calls to close do
        // nothing.
        if (mIsServiceBound) {
            // The callback can only be detached if the connection actually arrived.
            if(mBinder!=null)
                ((DataCollectorService.LocalBinder)mBinder).unsetCallback(mDataCollectorServiceListener, "DataSource");
            mContext.getApplicationContext().unbindService(this);
            mIsServiceBound = false;
            mBinder = null;
        }
    }

    public ILocalBinder getDataCollectorServiceBinder() {
        // Returns null before the connection and after close, so callers must check for null.
        if(mBinder!=null)
            return (ILocalBinder) mBinder;
        return null;
    }

    public void registerContentObserver(Uri uri, ContentObserver contentObserver) {
        // False means the observer hears changes to this exact URI only; the descendants variant
        // passes true.
        mContentResolver.registerContentObserver(uri, false, contentObserver);
    }

    public void registerContentObserverForDescendents(Uri uri, ContentObserver contentObserver) {
        mContentResolver.registerContentObserver(uri, true, contentObserver);
    }

    public void unregisterContentObserver(ContentObserver contentObserver) {
        mContentResolver.unregisterContentObserver(contentObserver);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void unregisterOnDataCollectorServiceListener(ILocalBinderCallback onDataCollectorServiceListener) {
        // Acts only once the binder exists; before the connection nothing is attached, so nothing
        // needs detaching.
        if(mBinder!=null)
            ((DataCollectorService.LocalBinder)mBinder).unsetCallback(mDataCollectorServiceListener, "DataSource");
    }

    public void registerOnDataCollectorServiceListener(ILocalBinderCallback onDataCollectorServiceListener) {
        // Stored first so that a connection arriving later can still attach it in
        // onServiceConnected.
        mDataCollectorServiceListener = onDataCollectorServiceListener;
        // When already connected, the listener is attached here but gets no initial values,
        // because priming happens only in onServiceConnected.
        if(mBinder!=null)
            ((DataCollectorService.LocalBinder)mBinder).setCallback(mDataCollectorServiceListener, "DataSource");
    }





    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
        // Kept even without a listener, so a later registration can still attach to it.
        mBinder = binder;
        if(mBinder!=null) {
            // With no listener registered yet, nothing is attached or primed here.
            if(mDataCollectorServiceListener != null) {
                DataCollectorService.LocalBinder srv = (DataCollectorService.LocalBinder)mBinder;
                srv.setCallback(mDataCollectorServiceListener, "DataSource");

                //get first values within connection
                mDataCollectorServiceListener.onLastKnownLocation(srv.getLastKnownLocation());
                mDataCollectorServiceListener.onWeather(srv.getWeather());
                mDataCollectorServiceListener.onServiceWeatherState(srv.getServiceWeatherState());
                mDataCollectorServiceListener.onSensorState(srv.getSensorState());

                mDataCollectorServiceListener.onLocationChanged(srv.getLocation());
                mDataCollectorServiceListener.onMatGpsStatusChanged(srv.getMatGpsStatus());
                mDataCollectorServiceListener.onTextToSpeechStatus(srv.getTextToSpeechStatus());
                mDataCollectorServiceListener.onInternetConnectionChanged(srv.getInternetConnection());
                mDataCollectorServiceListener.onWorkoutSavingChanged(srv.isWorkoutSaving());
                mDataCollectorServiceListener.onCountdown(srv.getCountdown());
                // The listener receives each current value once, in this order, right after the
                // callback is set.
                mDataCollectorServiceListener.onRecordingState(srv.getRecordingState());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {

    }
}

package com.mivatec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.prefs2.ProviderPreferences;
import com.mivatec.services.DeveloperExchangeService;

import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the developer/tester mode state in the ProviderPreferences.
 * This class is a singleton.
 */
public class Developer extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	//Server response fields in ProviderPreferences
	public static final String PEFS_DEVELOPER_KEY = "developer_key";
	public static final String PEFS_DEVELOPER_KEY_EXPIRETIME = "developer_key_expiretime";
	public static final String PEFS_DEVELOPER_EMAIL = "developer_email";
	public static final String PEFS_DEVELOPER_VERISON = "developer_version";
	public static final String PEFS_DEVELOPER_ERROR = "developer_error";
	public static final String PEFS_DEVELOPER_EXPIRETIME = "developer_expiretime";
	public static final String PEFS_DEVELOPER_ACCEPTED = "developer_accepted";
	public static final String PEFS_DEVELOPER_CONFIRMED = "developer_confirmed";
	
	//Developer status fields in ProviderPreferences
	public static final String PEFS_DEVELOPER_STATUS = "developer_status";

	/**
	 * These values are stored as ints under PEFS_DEVELOPER_STATUS, so renumbering them changes the
	 * meaning of saved states.
	 */
	public static final int STATE_TESTERMODE_OFF = 0; 
	public static final int STATE_LOGIN = 1; 
	public static final int STATE_WAITING_FOR_EMAIL_CONFIRMATION = 2; 
	public static final int STATE_WAITING_FOR_KEY_CONFIRMATION = 3; 
	public static final int STATE_CONFIRMED = 4; 

	//Error handling
	public static final int ERROR_NOERROR = 0;
	public static final int ERROR_UNKNOWN_EMAIL = 1;
		
	public static final int ERROR_KEY_TOO_OLD = 2;
	
	//Timeout no response from server
	public static final int ERROR_TIMEOUT = 3;
	
	//this is the response code of the server
	public static final int ERROR_RESPONSECODE = 4;
	
	//Activity server DB error
	public static final int ERROR_SERVER_DB_ERROR = 40;
	
	//Activity server state error
	public static final int ERROR_SERVER_STATE_ERROR = 41;

	
	
	
	/**
	 * Used to implement a listener mechanism.
	 */
	private final WeakHashMap<OnStatusChangedListener, Object> mListeners
			= new WeakHashMap<OnStatusChangedListener, Object>();
	
	/**
	 * Shared dummy value; only the keys of mListeners matter. Keys are held weakly, so a listener
	 * with no other strong reference can disappear without being unregistered.
	 */
	private final static Object mContent = new Object();
	
	/**
	 * The singleton instance
	 */
	private static Developer mDeveloper;
	private ProviderPreferences mDbSharedPreferences;
	private BroadcastReceiver mResponseReceiver;
	private final Handler mMainHandler;
	
	/**
	 * Reference to the application context
	 */
	private Context mContext;
	
	
	/**
	 * The expiretime
	 */
	private Long mExpiretime;
		
	
	
	/**
	 * Listener interface for status changes.
	 */
	public interface OnStatusChangedListener {
		public void onStatusChanged();
	}
	
	/**
	 * Private constructor to avoid a lot of instances because this is a singleton.
	 * 
	 * @param context - application context
	 */
	private Developer(Context context) {
		mContext = context;
		mDbSharedPreferences = ProviderPreferences.getInstance(mContext);
		mDbSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Listener calls made from other threads are posted here, so listeners always run on the
		// main thread.
		mMainHandler = new Handler(mContext.getMainLooper());
		
		//Register to get the message processed broadcast from DeveloperExchangeService
    	IntentFilter filter = new IntentFilter("com.mivatec.action.DEVELOPER_MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast with this action runs updateState().
        mContext.registerReceiver(this, filter);
	}

	/**
	 * Get the Singleton Instance.
	 * 
	 * @param context - application context
	 * @return My instance.
	 */
	public static Developer getInstance(Context context) {
		
		if (mDeveloper == null) {
			// Only the application context is kept, so the static instance holds no Activity.
			mDeveloper = new Developer(context.getApplicationContext());
		}

		return mDeveloper;
	}
	
	/**
	 * Currently does nothing.
	 */
	public void requestInactivity(){
	}
	
	/**
	 * Is the mode from enabled users at the moment active.
	 * 
	 * @return always true
	 */
	public boolean isActive(){
		return true;
	}

	/**
	 * Put the register email and wait for the email confirmation
	 * 
	 * @param email
	 */
	public void setEmail(String email) {	
		SharedPreferences.Editor editor = mDbSharedPreferences.edit();
		
		//Put only the register email and wait for the email confirmation
		editor.putString(PEFS_DEVELOPER_EMAIL, email);
		editor.putInt(PEFS_DEVELOPER_STATUS, STATE_WAITING_FOR_EMAIL_CONFIRMATION);
		// The status is committed before listeners are called, so they read the new value.
		editor.commit();
		
		callback();
	}
	
	/**
	 * @return - The developer status
	 */
	public int getState() {
		return mDbSharedPreferences.getInt(PEFS_DEVELOPER_STATUS, STATE_TESTERMODE_OFF);
	}
	
	/**
	 * Get the expiretime of the developer/tester mode.
	 * 
	 * @return - The expiretime of the developer/tester mode.
	 */
	public Long getExpiretime() {
		return mDbSharedPreferences.getLong(PEFS_DEVELOPER_EXPIRETIME, 0);
	}
	
	/**
	 * The expiretime will be set by the developer service.
	 * 
	 * @return True if the expiretime (in seconds) is later than the current time.
	 */
	public boolean isExpired() {
		// The stored expire time is in seconds, so the milliseconds are divided by 1000 before
		// comparing.
		return mDbSharedPreferences.getLong(PEFS_DEVELOPER_EXPIRETIME, 0) > (System.currentTimeMillis() / 1000);
	}
		
	/**
	 * @return - The developer error
	 */
	public int getError() {
		return mDbSharedPreferences.getInt(PEFS_DEVELOPER_ERROR, 0);
	}
	
	/**
	 * Enable or disable the progmatic developer mode.
	 * 
	 * @param enabled
	 */
	public void setDeveloperMode(boolean enabled) {
		SharedPreferences.Editor editor = mDbSharedPreferences.edit();
		if(enabled){
			editor.putInt(PEFS_DEVELOPER_STATUS, STATE_LOGIN);
		}else{
			editor.putInt(PEFS_DEVELOPER_STATUS, STATE_TESTERMODE_OFF);
			// Switching off also clears the expire time. Listeners are not called here.
			editor.putLong(PEFS_DEVELOPER_EXPIRETIME, 0);
		}
		
		editor.apply();

	}
	
	/**
	 * Start the DeveloperExchangeService.
	 */
	public void synchronize(){
		//Call synchronization and exchange current data with server
		Intent intent = new Intent(mContext, DeveloperExchangeService.class);
		mContext.startService(intent);	
	}

	/**
	 * Register a callback to be invoked when a status was changed.
	 */
	public void registerOnSharedPreferenceChangeListener(OnStatusChangedListener listener) {
		synchronized (this) {
			mListeners.put(listener, mContent);
		}
	}
	
	/**
	 * Unregister the callback.
	 */
	public void unregisterOnSharedPreferenceChangeListener(
			OnStatusChangedListener listener) {
		synchronized (this) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//NOTE: we are not using this listener for updating the state
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateState();
	}

	private void updateState(){
		int newState;
		boolean isStateAccepted = mDbSharedPreferences.getBoolean(PEFS_DEVELOPER_ACCEPTED, false);
		boolean isStateConfirmed = mDbSharedPreferences.getBoolean(PEFS_DEVELOPER_CONFIRMED, false);
		// With no stored status this reads STATE_LOGIN, which is kept, so nothing is written.
		int oldState = mDbSharedPreferences.getInt(PEFS_DEVELOPER_STATUS, STATE_LOGIN);
		
		//If we are still in the testermode switched off or in login -> don't change the state
		if(oldState == STATE_TESTERMODE_OFF || oldState == STATE_LOGIN){
			newState = oldState;
			
		//Waiting for email confirmation: accepted by the server -> wait for key, else -> login mode
		}else if(oldState == STATE_WAITING_FOR_EMAIL_CONFIRMATION){
			if(isStateAccepted == true){
				newState = STATE_WAITING_FOR_KEY_CONFIRMATION;
			}else{
				newState = STATE_LOGIN;
			}				
		//Waiting for key confirmation: confirmed by the server -> developer mode, else -> login mode
		}else if(oldState == STATE_WAITING_FOR_KEY_CONFIRMATION){
			if(isStateAccepted == true && isStateConfirmed == true){
				newState = STATE_CONFIRMED;
			}else{
				newState = STATE_LOGIN;
			}
		}else if(oldState == STATE_CONFIRMED){
			// A confirmed state falls back to login as soon as a broadcast finds either flag
			// cleared.
			if(isStateAccepted == true && isStateConfirmed == true){
				newState = oldState;
			}else{
				newState = STATE_LOGIN;
			}
		}else{ //Unknown status -> keep it
			newState = oldState;
		}
		
		// The state is written only when it changes, but listeners are notified after every
		// broadcast.
		if(newState != oldState){
			SharedPreferences.Editor editor = mDbSharedPreferences.edit();		
			editor.putInt(PEFS_DEVELOPER_STATUS, newState);
			editor.apply();
		}	
		
		callback();
	}
	
	private void callback(){
		// On the main thread listeners are called directly. From any other thread the calls are
		// posted to mMainHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Set<OnStatusChangedListener> set = mListeners.keySet();
			Iterator<OnStatusChangedListener> iterator = set.iterator();
	
			// The iterator is fail-fast: a listener that registers or unregisters from
			// onStatusChanged() makes it throw ConcurrentModificationException.
			while(iterator.hasNext()){
				OnStatusChangedListener listener = iterator.next();
				if(listener != null){
					listener.onStatusChanged();
				}
			}
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Set<OnStatusChangedListener> set = mListeners.keySet();
					Iterator<OnStatusChangedListener> iterator = set.iterator();
					while(iterator.hasNext()){
						OnStatusChangedListener listener = iterator.next();
						if(listener != null){
							listener.onStatusChanged();
						}
					}
				}
			});
		}
	}
}

/*
 * Decides which paid features are available from two conditions: whether the sync account is
 * configured, and whether a stored tester expiry date (yyyy-MM-dd) lies in the future.
 * initProFeatures and resetPremiumFeaturesSetting switch the matching preferences off when a
 * condition fails. The isPaid methods answer the expiry check, and the getSummary methods turn the
 * same date into summary text. Every method rereads the default SharedPreferences, so nothing is
 * cached between calls.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivatec.R;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.Swatch;
import com.mivatec.services.export.SyncManagerV2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProFeatureManager {
	private static final boolean DEBUG = false;
	private static final String TAG = "ProFeatureManager";
	
	/**
	 * Each check only writes false, so automatic pause and display-always-on stay enabled only
	 * while sync is configured and the expiry date has not yet been reached.
	 */
	public static void initProFeatures(Context context){
		if(context == null) return;
		SyncManagerV2 mSyncManagerV2 = new SyncManagerV2(context, "Mivatec");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	if(! mSyncManagerV2.isConfigured()){

    	    // preset preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(context.getString(R.string.settings_automatic_pause_key), false);
			editor.putBoolean(context.getString(R.string.settings_display_always_on_key), false);
			// apply() updates the in-memory values at once and writes to disk later, so the next
			// edit below sees these values.
			editor.apply();
    	} 
    	
    	if(! isPaidAutopause(context)){
    	    // preset preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(context.getString(R.string.settings_automatic_pause_key), false);
			// Ties TTS autopause to the expiry check only, not to the sync configuration.
			editor.putBoolean(context.getString(R.string.settings_tts_autopause_key), false);
			editor.apply();
    	} 
    	
    	if(! isPaidDisplayOn(context)){
    	    // preset preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(context.getString(R.string.settings_display_always_on_key), false);
			editor.apply();
    	} 
	}
	
	public static boolean showProFeatureGroup(Context context) {
    	if(context == null) return false;
		SyncManagerV2 mSyncManagerV2 = new SyncManagerV2(context, "Mivatec");
    	
    	// Returns true only when the sync account is configured; the expiry date plays no part
    	// here.
    	return (mSyncManagerV2.isConfigured());
	}
	
	public static boolean showAutoPausePref(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String key = context.getResources().getString(R.string.pref_showautopause_key);
    	// A missing key reads as false.
    	return  prefs.getBoolean(key, false);
	}
	
	public static boolean showDisplayOnPref(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String key = context.getResources().getString(R.string.pref_showdisplayon_key);
    	return  prefs.getBoolean(key, false);
	}
	
	public static String	getSummaryAutoPause(Context context, ProviderPreferences dbSharedPreferences){
    	String summary = "";
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		WorkoutFormater mWorkoutFormater = new WorkoutFormater(context);
		// The default "" cannot be parsed, so the catch leaves expire at 0 and the summary stays
		// empty.
		String dateExpire = prefs.getString(context.getResources().getString(R.string.pref_testerexpiredate_key), "");
		// Locale.ENGLISH makes parsing independent of the device language, while the device time
		// zone still applies.
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date gDate;
    	long expire = 0;
		try {
			gDate = dateParser.parse(dateExpire);
	    	expire = gDate.getTime();
		} catch (ParseException e1) {
			// no valid expiry date stored
		}

  		if(expire != 0 ){
  				long current_time_in_millis = Swatch.getInstance().currentTimeMillis();
  			// The parsed value is midnight at the start of the stored day, so that day counts as
  			// expired as soon as it begins.
  			if(expire < current_time_in_millis){
  				summary = context.getResources().getString(R.string.Expired_on) + " " + mWorkoutFormater.formatDateTime(expire, 3, 3);
  			} else {
  				summary = context.getResources().getString(R.string.Testable_until) + " " + mWorkoutFormater.formatDateTime(expire, 3, 3);
  			}
  		}
  		return summary;
	}
	
	/**
	 * Gives the same text as getSummaryAutoPause, because it reads the same key and makes the same
	 * comparison.
	 */
	public static String	getSummaryDisplayOn(Context context, ProviderPreferences dbSharedPreferences){
    	String summary = "";
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		WorkoutFormater mWorkoutFormater = new WorkoutFormater(context);
		String dateExpire = prefs.getString(context.getResources().getString(R.string.pref_testerexpiredate_key), "");
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date gDate;
    	long expire = 0;
		try {
			gDate = dateParser.parse(dateExpire);
	    	expire = gDate.getTime();
		} catch (ParseException e1) {
			// no valid expiry date stored
		}

  		long current_time_in_millis = Swatch.getInstance().currentTimeMillis();
  		if(expire != 0 ){
  			if(expire < current_time_in_millis){
  				summary = context.getResources().getString(R.string.Expired_on) + " " + mWorkoutFormater.formatDateTime(expire, 3, 3);
  			} else {
  				summary = context.getResources().getString(R.string.Testable_until) + " " + mWorkoutFormater.formatDateTime(expire, 3, 3);
  			}
  		}
  		return summary;
	}

	/**
	 * Returns true only when the stored date parses and its midnight is at or after the current
	 * Swatch time; an empty or malformed value gives false.
	 */
	public static boolean	isPaidDisplayOn(Context context){
    	boolean paid = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dateExpire = prefs.getString(context.getResources().getString(R.string.pref_testerexpiredate_key), "");
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date gDate;
    	long expire = 0;
		try {
			gDate = dateParser.parse(dateExpire);
	    	expire = gDate.getTime();
		} catch (ParseException e1) {
			// no valid expiry date stored
		}
		long current_time_in_millis = Swatch.getInstance().currentTimeMillis();

  		if(expire != 0 ){
  			if(expire < current_time_in_millis){
				// Expired
  			} else {
  				paid = true;
  			}
  		}
  		return paid;
	}
	
	/**
	 * Reads the same expiry key as isPaidDisplayOn and compares it the same way, so both answer
	 * alike for the same stored date and time.
	 */
	public static boolean	isPaidAutopause(Context context){
    	boolean paid = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dateExpire = prefs.getString(context.getResources().getString(R.string.pref_testerexpiredate_key), "");
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date gDate;
    	long expire = 0;
		try {
			gDate = dateParser.parse(dateExpire);
	    	expire = gDate.getTime();
		} catch (ParseException e1) {
			// no valid expiry date stored
		}
		long current_time_in_millis = Swatch.getInstance().currentTimeMillis();

  		if(expire != 0 ){
  			if(expire < current_time_in_millis){
				// Expired
  			} else {
  				paid = true;
  			}
  		}
  		return paid;
	}
	
	/**
	 * Applies the same reset as the first branch of initProFeatures, without its null check on
	 * context and without the expiry checks.
	 */
	public static void resetPremiumFeaturesSetting(Context context){
		SyncManagerV2 mSyncManagerV2 = new SyncManagerV2(context, "Mivatec");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	if(! mSyncManagerV2.isConfigured()){
    	    // preset preferences
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(context.getString(R.string.settings_automatic_pause_key), false);
			editor.putBoolean(context.getString(R.string.settings_display_always_on_key), false);
			editor.apply();
    	} 
	}
}

/*
 * Decides whether to invite the user to rate the app or send feedback, keeping every stored input
 * in the default shared preferences. The constructor reads the installed version code and records
 * when a new version was first seen. Callers then report events through remindMeLater,
 * startGooglePlay, reportProblemDialogOK and the startRecording/stopRecording pair, and each of
 * these writes a version code, a timestamp or both. checkForFeedbackInvitation runs a fixed chain
 * of gates over those values, the live network type, the state given to setRecordingState and a
 * workout count, and returns true only if every gate passes. Recording spans add up across
 * sessions into the usage time that must reach three hours, and all timestamps come from
 * Swatch.getInstance().
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.global.utils.RecordingState;
import com.mivatec.global_utils.Swatch;
import com.mivatec.global_utils.TimeConverter;

public class FeedbackManager {

	private static final String TAG = FeedbackManager.class.getCanonicalName();
	private static final boolean DEBUG = false;
	
	/**
	 * Application context, so holding it here does not keep the calling component alive.
	 */
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	// Versioning
	private int mVersionCode;
	private static final boolean ISONETIMEFEEDBACKENOUTH = false; 	// Das Feedback kann mehrmals für jede Version nachgereicht werden. Ratings hinzufügen, Kommentare hinzufügen
	/**
	 * Version threshold used by rateThisVersion: once the larger of the rated and feedback version
	 * codes reaches it, no invitation is shown again. It also decides when the usage time is
	 * restarted.
	 */
	private int FM_FORCE_IF_OLDER = 107;

	// Recording
	private RecordingState mRecordingState;

	// Limits
	private static final int MINIMUM_NUMBER_RECORDS = 1;
	/**
	 * 86,400,000 ms; remindMeAgain requires strictly more than this since the last remind-me-later
	 * choice.
	 */
	private static final long REMINDMELATERDURATION = 1000 * 60 * 60 * 24;  // 1 Tag
	/**
	 * 10,800,000 ms of accumulated recording time, compared with >= in enougthOperationTime.
	 */
	private static final long MINOPERATIONTIME = 1000*60*60*3;	// Min 3 Stunde Nutzungszeit

	// Preference Keys
	private static final String FM_INSTVERSIONCODE = "FM_INSTVERSIONCODE";
	private static final String FM_INSTVERSIONDATE = "FM_INSTVERSIONDATE";

	public static final String FM_RATEDVERSION = "FM_RATEDVERSION";
	public static final String FM_RATEDDATE = "FM_RATEDDATE";

	public static final String FM_FEDDBACKVERSION = "FM_FEDDBACKVERSION";
	public static final String FM_FEDDBACKDATE = "FM_FEDDBACKDATE";

	public static final String FM_REMINDMELATERVERSION = "FM_REMINDMELATERVERSION";
	public static final String FM_REMINDMELATERDATE = "FM_REMINDMELATERDATE";

	private static final String FM_FORCEDFEEDBACKVERSION = "FM_FORCEDFEEDBACKVERSION";
	private static final String FM_FORCEDFEEDBACKRDATE = "FM_FORCEDFEEDBACKRDATE";

	private static final String FM_OPERATIONVERSION = "FM_OPERATIONVERSION";  		// Version, ab der die Nutzungszeit gezählt wird
	private static final String FM_OPERATIONTIME = "FM_OPERATIONTIME";
	private static final String FM_STARTTIME = "FM_STARTTIME";

	public FeedbackManager(Context context) {
	
		mContext = context.getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		try {
			// If the lookup fails, mVersionCode stays 0; then hasRatedThisVersion is always true
			// and setVersionInstallationDate writes nothing.
			mVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Needs mVersionCode, so it must follow the lookup above.
		setVersionInstallationDate();
		FM_FORCE_IF_OLDER = 107;
	}

	// Absoluter Abbruch, da kein Feedback angezeigt werden darf
	public boolean checkForFeedbackInvitation() {

		// Gates run in this order and stop at the first failure; the preference flag comes first,
		// so rateThisVersion, which can write preferences, is not reached when rating is switched
		// off.
		if (dontShowRatingBecauseOfBadGPS()) {
			return false;
		}
		// Besides the check, rateThisVersion may reset the accumulated usage time, so this call
		// has a side effect even when a later gate fails.
		if (rateThisVersion() == false) {
			return false;
		}
		if (isWlanConnected() == false) {
			return false;
		}

		// Jetzt kommen die Abbrüche bei denen die Version noch uU nicht nachgefeedbackt wurde und diesen Code nochmal erreichen
		if (hasRatedThisVersion()) {
			return false;
		}
		if (hasGivenFeedback(ISONETIMEFEEDBACKENOUTH)) {
			return false;
		}
		// Also true when setRecordingState was never called, because a null state is not
		// NOTRECORDING; callers must set the state first or no invitation is ever shown.
		if (isRecording()) {
			return false;
		}
		if (enougthOperationTime() == false) {
			return false;
		}
		// Passes when no remind-me-later was stored, since a stored date of 0 makes the elapsed
		// time far above one day.
		if (remindMeAgain() == false) {
			return false;
		}
		// Placed last, so the workout count from MatDbProviderUtils is fetched only after every
		// preference and network check has passed.
		if (hasMinNumberWorkouts(MINIMUM_NUMBER_RECORDS) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Records the version and time of a remind-me-later choice; remindMeAgain then blocks the
	 * invitation for one day. apply() writes to disk in the background, but the in-memory values
	 * are visible at once.
	 */
	public void remindMeLater() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
	    editor.putInt(FM_REMINDMELATERVERSION, mVersionCode);			// RemindMeLater
	    editor.putLong(FM_REMINDMELATERDATE, Swatch.getInstance().currentTimeMillis());
	    editor.apply();}

	public void rateWithGooglePlay() {
	}

	/**
	 * Marks the current version as rated, which makes hasRatedThisVersion true. Once the version
	 * is at least FM_FORCE_IF_OLDER, it also makes rateThisVersion false for every later version.
	 */
	public void startGooglePlay() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
	    editor.putInt(FM_RATEDVERSION, mVersionCode);
	    editor.putLong(FM_RATEDDATE, Swatch.getInstance().currentTimeMillis());
	    editor.apply();
	}

	public void reportProblem() {
	}
	/**
	 * Stores the current version as the feedback version; rateThisVersion counts it like a rating,
	 * and hasGivenFeedback compares it with the current version.
	 */
	public void reportProblemDialogOK() {
		// Total egal, erstmal nicht unterscheiden ob ein Feedback geschickt wurde oder nicht		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
	    editor.putInt(FM_FEDDBACKVERSION, mVersionCode);			// Das ist eine Feedbackform
	    editor.putLong(FM_FEDDBACKDATE, Swatch.getInstance().currentTimeMillis());
	    editor.apply();
	}
	public void reportProblemDialogCancel() {
		// nichts, das gilt nicht mal als Feedback
	}
	/**
	 * Stores the recording start time; a second call before stopRecording overwrites it, so only
	 * the span from the last start is counted.
	 */
	public void startRecording() {
		long currentTimeMillis = Swatch.getInstance().currentTimeMillis();
	    SharedPreferences.Editor editor = mSharedPreferences.edit();
	    editor.putLong(FM_STARTTIME, currentTimeMillis);		
	    editor.apply();
	}
	/**
	 * Adds the span since startRecording to the stored usage time; does nothing if no start was
	 * stored.
	 */
	public void stopRecording() {
		updateOperationTime();
	}
	/**
	 * Must be called before checkForFeedbackInvitation, see isRecording.
	 */
	public void setRecordingState(RecordingState recordingState) {
		mRecordingState = recordingState;		
	}
	/**
	 * Produces one key=value line per stored key and skips absent keys; version codes print as
	 * integers, dates as ISO 8601 via TimeConverter, and usage and start times as raw
	 * milliseconds.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// App
		if (mSharedPreferences.contains(FM_INSTVERSIONCODE)) {
			builder.append(FM_INSTVERSIONCODE);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_INSTVERSIONCODE, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_INSTVERSIONDATE)) {
			builder.append(FM_INSTVERSIONDATE);
			builder.append("=");
			builder.append(TimeConverter.formatDateTimeIso8601(mSharedPreferences.getLong(FM_INSTVERSIONDATE, 0)));
			builder.append(System.getProperty("line.separator"));
		}

		// Rating
		if (mSharedPreferences.contains(FM_RATEDVERSION)) {
			builder.append(FM_RATEDVERSION);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_RATEDVERSION, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_RATEDDATE)) {
			builder.append(FM_RATEDDATE);
			builder.append("=");
			builder.append(TimeConverter.formatDateTimeIso8601(mSharedPreferences.getLong(FM_RATEDDATE, 0)));
			builder.append(System.getProperty("line.separator"));
		}

		// Feedback
		if (mSharedPreferences.contains(FM_FEDDBACKVERSION)) {
			builder.append(FM_FEDDBACKVERSION);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_FEDDBACKVERSION, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_FEDDBACKDATE)) {
			builder.append(FM_FEDDBACKDATE);
			builder.append("=");
			builder.append(TimeConverter.formatDateTimeIso8601(mSharedPreferences.getLong(FM_FEDDBACKDATE, 0)));
			builder.append(System.getProperty("line.separator"));
		}

		if (mSharedPreferences.contains(FM_REMINDMELATERVERSION)) {
			builder.append(FM_REMINDMELATERVERSION);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_REMINDMELATERVERSION, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_REMINDMELATERDATE)) {
			builder.append(FM_REMINDMELATERDATE);
			builder.append("=");
			builder.append(TimeConverter.formatDateTimeIso8601(mSharedPreferences.getLong(FM_REMINDMELATERDATE, 0)));
			builder.append(System.getProperty("line.separator"));
		}

		if (mSharedPreferences.contains(FM_FORCEDFEEDBACKVERSION)) {
			builder.append(FM_FORCEDFEEDBACKVERSION);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_FORCEDFEEDBACKVERSION, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_FORCEDFEEDBACKRDATE)) {
			builder.append(FM_FORCEDFEEDBACKRDATE);
			builder.append("=");
			builder.append(TimeConverter.formatDateTimeIso8601(mSharedPreferences.getLong(FM_FORCEDFEEDBACKRDATE, 0)));
			builder.append(System.getProperty("line.separator"));
		}

		// Operation
		if (mSharedPreferences.contains(FM_OPERATIONVERSION)) {
			builder.append(FM_OPERATIONVERSION);
			builder.append("=");
			builder.append(mSharedPreferences.getInt(FM_OPERATIONVERSION, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_OPERATIONTIME)) {
			builder.append(FM_OPERATIONTIME);
			builder.append("=");
			builder.append(mSharedPreferences.getLong(FM_OPERATIONTIME, 0));
			builder.append(System.getProperty("line.separator"));
		}
		if (mSharedPreferences.contains(FM_STARTTIME)) {
			builder.append(FM_STARTTIME);
			builder.append("=");
			builder.append(mSharedPreferences.getLong(FM_STARTTIME, 0));
			builder.append(System.getProperty("line.separator"));
		}
		return builder.toString();
	}

	/**
	 * Removes every key this class writes in one editor, so a single apply() publishes the whole
	 * reset; the contains checks skip absent keys.
	 */
	private void resetData() {
	    SharedPreferences.Editor editor = mSharedPreferences.edit();
	    if (mSharedPreferences.contains(FM_INSTVERSIONCODE)) {
		    editor.remove(FM_INSTVERSIONCODE);
	    }
	    if (mSharedPreferences.contains(FM_INSTVERSIONDATE)) {
		    editor.remove(FM_INSTVERSIONDATE);	    	
	    }
	    if (mSharedPreferences.contains(FM_RATEDVERSION)) {
		    editor.remove(FM_RATEDVERSION);	    	
	    }
	    if (mSharedPreferences.contains(FM_RATEDDATE)) {
		    editor.remove(FM_RATEDDATE);	    	
	    }
	    if (mSharedPreferences.contains(FM_FEDDBACKVERSION)) {
		    editor.remove(FM_FEDDBACKVERSION);	    	
	    }
	    if (mSharedPreferences.contains(FM_FEDDBACKDATE)) {
		    editor.remove(FM_FEDDBACKDATE);	    	
	    }
	    if (mSharedPreferences.contains(FM_REMINDMELATERVERSION)) {
		    editor.remove(FM_REMINDMELATERVERSION);
	    }
	    if (mSharedPreferences.contains(FM_REMINDMELATERDATE)) {
		    editor.remove(FM_REMINDMELATERDATE);
	    }
	    if (mSharedPreferences.contains(FM_FORCEDFEEDBACKVERSION)) {
		    editor.remove(FM_FORCEDFEEDBACKVERSION);
	    }
	    if (mSharedPreferences.contains(FM_FORCEDFEEDBACKRDATE)) {
		    editor.remove(FM_FORCEDFEEDBACKRDATE);	    	
	    }
	    if (mSharedPreferences.contains(FM_OPERATIONVERSION)) {
		    editor.remove(FM_OPERATIONVERSION);	    	
	    }
	    if (mSharedPreferences.contains(FM_OPERATIONTIME)) {
		    editor.remove(FM_OPERATIONTIME);	    	
	    }
		if (mSharedPreferences.contains(FM_STARTTIME)) {
			editor.remove(FM_STARTTIME);
		}
	    editor.apply();
	}
	/**
	 * Example: a start of 1,000,000 and a current time of 4,600,000 give a span of 3,600,000 ms,
	 * one hour. That hour is added to FM_OPERATIONTIME and the start key is removed, so a repeated
	 * stopRecording adds nothing.
	 */
	private void updateOperationTime() {
		long startTimeMillis = 0;

		if (mSharedPreferences.contains(FM_STARTTIME)) {
			startTimeMillis = 	mSharedPreferences.getLong(FM_STARTTIME, 0);
		}

	    // No stored start, or a start of 0, means no recording is open.
	    if (startTimeMillis == 0) {
	    	return;
	    }

	    long currentTimeMillis = Swatch.getInstance().currentTimeMillis();
	    long timeSpan = currentTimeMillis - startTimeMillis;

	    // If the clock reads at or before the start, nothing is added and the start key is kept
	    // for the next stopRecording.
	    if (timeSpan > 0) {
	    	long operationTime = mSharedPreferences.getLong(FM_OPERATIONTIME, 0);
	    	operationTime += timeSpan;

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putLong(FM_OPERATIONTIME, operationTime);
			editor.remove(FM_STARTTIME);
			editor.apply();
		}
	}

	// true, wenn die Version noch nicht bewertet wurde
	private boolean rateThisVersion() {

		// Returns false once the larger of the rated and feedback version codes reaches
		// FM_FORCE_IF_OLDER. Below that it returns true and restarts the usage time if it was
		// counted for an older version.
		boolean rateThisVersion = true;
		
		// Es wird die groessere der beiden Versionsnummer genommen. Egal ob nun gerated oder gefeedback wurde.
		int ratedVersionCode = Math.max(
			    mSharedPreferences.getInt(FM_RATEDVERSION, 0),		
			    mSharedPreferences.getInt(FM_FEDDBACKVERSION, 0)
			    );
		  
		if (ratedVersionCode >= FM_FORCE_IF_OLDER) {
			
			rateThisVersion = false;	// Dann gibt es guenstiger Weise keine aelteren Versionen und es muss nicht geprueft werden
		}
		else {
			int operationVersionCode = mSharedPreferences.getInt(FM_OPERATIONVERSION, 0);
			// Example: stored operation version 0 and current version 110 set the usage time to 0
			// and store 110, so later calls skip this branch. With a current version below 107 the
			// reset repeats on every call.
			if (operationVersionCode < FM_FORCE_IF_OLDER) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putLong(FM_OPERATIONTIME, 0);	// Die Zeit zählt nur nach der neuen Versionsnummer
				editor.putInt(FM_OPERATIONVERSION, mVersionCode);
				editor.apply();
			}
		}

		return rateThisVersion;
	}

	/**
	 * True only when the active network is of type TYPE_WIFI; a missing connectivity service or no
	 * active network yields false.
	 */
	private boolean isWlanConnected() {
		boolean isWlanConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {		// Must not be null
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {			// NULL if no network is available
				// verlassen uns auf WIFI
				switch (networkInfo.getType()) {
					default:
						// nichts
						break;
					case ConnectivityManager.TYPE_WIFI:
						isWlanConnected = true;
						break;
					
				}
			}
		}

		return isWlanConnected;
	}

	/**
	 * True for every state except NOTRECORDING, including null.
	 */
	private boolean isRecording() {
		boolean isNotRecording = (mRecordingState == RecordingState.NOTRECORDING) ? true :  false;
		return !isNotRecording;
	}

	// Speichert die Zeit des ersten Starts einer neuen Version
	private void setVersionInstallationDate() {

		// Example: stored 0 on first run with current version 110 stores 110 and the current time.
		// Later starts of 110 change nothing, so the date stays that of the first start.
		int instVersionCode =  mSharedPreferences.getInt(FM_INSTVERSIONCODE, 0);
		if (instVersionCode < mVersionCode) {
		    SharedPreferences.Editor editor = mSharedPreferences.edit();
		    editor.putInt(FM_INSTVERSIONCODE, mVersionCode);
		    editor.putLong(FM_INSTVERSIONDATE, Swatch.getInstance().currentTimeMillis());
		    editor.apply();
		}
	}
	/**
	 * True when the stored rated version is at least the current one; rating an older version does
	 * not count for a newer one.
	 */
	private boolean hasRatedThisVersion() {
		// Wurde diese Version schon gerated ?  => Kein Feedback
		boolean hasRatedThisVersion = false;
		int ratedVersionCode = mSharedPreferences.getInt(FM_RATEDVERSION, 0);
		if (ratedVersionCode >= mVersionCode) {
			hasRatedThisVersion = true;
		}
		return hasRatedThisVersion;
	}
	// Das könnte jetzt auf mehrere zeilen verteilte Daten sein. Wir machen ersmal ein Feedback
	private boolean hasGivenFeedback(boolean isOneTimeFeedback) {

		// With isOneTimeFeedback any stored feedback counts; otherwise only feedback for this
		// version or a newer one counts. The > 0 test keeps an unset key from matching when
		// mVersionCode is 0.
		boolean hasGivenFeedback = false;
		int feedbackVersionCode = mSharedPreferences.getInt(FM_FEDDBACKVERSION, 0);

		if (isOneTimeFeedback) {
			if (feedbackVersionCode > 0) {
				hasGivenFeedback = true;
			}

		} else {
			if (feedbackVersionCode > 0 && feedbackVersionCode >= mVersionCode) {
				hasGivenFeedback = true;
			}
		}
		return hasGivenFeedback;
	}

	private boolean remindMeAgain() {
		// Nur wenn lange genug her
		boolean remindMeAgain = false;
	    long remindMeLaterDate = mSharedPreferences.getLong(FeedbackManager.FM_REMINDMELATERDATE, 0);
	    // Strictly greater than one day: a reminder set exactly 86,400,000 ms ago still blocks.
	    if (Swatch.getInstance().currentTimeMillis() - remindMeLaterDate > REMINDMELATERDURATION) {
	    	remindMeAgain = true;
	    }
		return remindMeAgain;
	}

	// true, wenn genügend Nutzungszeit erreicht wurde
	private boolean enougthOperationTime() {

		boolean enougthOperationTime = false;
		long operationTime = mSharedPreferences.getLong(FM_OPERATIONTIME, 0);
		// Example: 2.5 hours stored is 9,000,000 ms, which is below 10,800,000, so the result is
		// false.
		if (operationTime >= MINOPERATIONTIME ) {
			enougthOperationTime = true;
		}
		return enougthOperationTime;
	}
	
	// Und es muss mindestens ein Training vorhanden sein
	private boolean hasMinNumberWorkouts(int min) {

		boolean hasMinNumberWorkouts = false;
		// A new MatDbProviderUtils is built on each call; min is 1 when called from
		// checkForFeedbackInvitation.
		MatDbProviderUtils mProviderUtils = new MatDbProviderUtils(mContext);
		int numberWorkouts = mProviderUtils.getNumberWorkouts();
		if (numberWorkouts >= min) {
			hasMinNumberWorkouts = true;
		}

		return hasMinNumberWorkouts;
	}
	/**
	 * Reads a flag stored under a key this class never writes; when it is absent the result is
	 * false, so the invitation is not blocked.
	 */
	private boolean dontShowRatingBecauseOfBadGPS() {
		return mSharedPreferences.getBoolean("SP_KEY_GPSMONITOR_DONTASKFORRATING", false);
	}
}

/*
 * Uploads one stored workout to Google Fit as a session, using a GoogleApiClient built with the
 * Sessions API and the activity-write scope. The connected flag is restored from the stored auth
 * config on construction and written back as JSON by getAuthConfig, while connect and requestToken
 * only start an asynchronous connection whose outcome arrives in onConnected or
 * onConnectionFailed. upload blocks until connected, asks getSessionInsertRequest to turn the
 * workout header and its waypoints into a session with activity segments, and waits for the
 * insert. migrate moves an older boolean preference into the JSON config once.
 */
package com.mivatec.services.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.R;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.DBHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleFitSynchronizer class used to synchronize with Google Fit 
 */
public class GoogleFitSynchronizer extends DefaultSynchronizer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private static final String TAG = GoogleFitSynchronizer.class.getName();

	public static final String NAME = "GoogleFit";

	public static final boolean DEBUG = false;

	/* ******
	 * Auth *
	 * ******/
	private static final AuthMethod AUTHMETHOD = AuthMethod.GOOGLEPLAY;

	/**
	 * Whether the user has completed setup; persisted under the key "Connected" and changed by the
	 * auth result, the connection callbacks, reset and migrate.
	 */
	private boolean mIsConnectable;

	/**
	 * Kept so onConnectionFailed can start a resolution or show a dialog, which it does only when
	 * this is an Activity.
	 */
	private Context mContext;

	private GoogleApiClient mGoogleApiClient;

	GoogleFitSynchronizer(Context context){
		mContext = context;

		mGoogleApiClient = new GoogleApiClient.Builder(context)
		.useDefaultAccount()
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
		.addApi(Fitness.SESSIONS_API)
		.build();

		// Runs after the client is built; when no config is stored the flag keeps its default of
		// false.
		String authConfig = DBHelper.getAuthConfig(mContext, getName());
		this.init(authConfig);

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getRegisterUrl() {
		return null;
	}

	@Override
	public void actionAfterLogin(Context context) {

	}

	@Override
	public void close() {
		// Both listeners are removed before disconnecting so this instance gets no further
		// callbacks once closed.
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		mGoogleApiClient.unregisterConnectionFailedListener(this);
		mGoogleApiClient.disconnect();
	}

	@Override
	public void init(String authConfig) {
		// A null or empty config leaves the flag unchanged, and malformed JSON is caught and
		// printed; optBoolean yields false when the key is absent.
		if(authConfig != null && !authConfig.isEmpty()){
			try {
				JSONObject authConfigJO = new JSONObject(authConfig);
				mIsConnectable = authConfigJO.optBoolean("Connected");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public AuthMethod getAuthMethod() {
		return AUTHMETHOD;
	}

	@Override
	public Status connect(Context context) {
		// connect returns before the connection completes, so unless the client was already
		// connected this reports NEED_AUTH and the real outcome arrives in onConnected or
		// onConnectionFailed.
		mGoogleApiClient.connect();
		return mGoogleApiClient.isConnected() ? Status.OK : Status.NEED_AUTH;
	}


	@Override
	public OAuthResult requestToken() {
		// Always reports ERROR; the connection it starts is resolved through the callbacks.
		OAuthResult result = new OAuthResult();
		result.status = Status.ERROR;
		mGoogleApiClient.connect();	
		return result;
	}


	@Override
	public void reset() {
		// The account is cleared only on a live connection, but the flag is cleared in every case.
		if(mGoogleApiClient.isConnected()){
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		}
		mIsConnectable = false;
	}


	@Override
	public OAuthResult upload(Context context, long workoutId) {
		OAuthResult result = new OAuthResult();
		result.status = Status.ERROR;

		// Waits up to 5 seconds for the connection, blocking the calling thread.
		ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(5, TimeUnit.SECONDS);
		if(connectionResult.isSuccess()){
			SessionInsertRequest request = getSessionInsertRequest(context, workoutId);
			// A null request, from a missing workout or any exception while building it, leaves
			// the status at ERROR.
			if(request != null){
				// The insert is waited on for up to 10 minutes; only a successful status yields
				// OK.
				com.google.android.gms.common.api.Status insertSessionStatus = Fitness.SessionsApi.insertSession(mGoogleApiClient, request).await(10, TimeUnit.MINUTES);
				if(insertSessionStatus.isSuccess()){
					result.status = Status.OK;
				}
				else{
					result.status = Status.ERROR;
				}

			}
		}
		else{
			result.status = Status.ERROR;
		}

		return result;
	}

	@Override
	public String getAuthConfig() {
		JSONObject authConfig = new JSONObject();
		try {
			authConfig.put("Connected", mIsConnectable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return authConfig.toString();
	}

	@Override
	public boolean isConfigured() {
		return mIsConnectable;
	}

	@Override
	public Status getAuthResult(int resultCode, Intent authResultIntent) {
		Status status = Status.ERROR;
		// Any result other than RESULT_OK, including a cancelled consent screen, marks the service
		// as not connectable.
		if (resultCode == Activity.RESULT_OK){
			mIsConnectable = true;	
			status = Status.OK;
		}
		else{
			mIsConnectable = false;
		}
		return status;
	}

	@Override
	public void onPostExecute(Context context, OAuthResult result) {
		if(result.status == Status.OK){
			Toast.makeText(context, context.getString(R.string.Sync_to_Google_Fit_successful), Toast.LENGTH_SHORT).show();			
		}
		else{
			Toast.makeText(context, context.getString(R.string.Sync_to_Google_Fit_failed), Toast.LENGTH_SHORT).show();
		}

	}


	@Override
	public String getAccessToken() {	
		return null;
	}

	@Override
	public void migrate(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		final String googleFitKey = context.getString(R.string.settings_social_googlefit_key);
		// Runs only while the old preference exists: its value becomes the flag, is stored as the
		// JSON config, and the old key is then removed, so a later call does nothing.
		if(sp.contains(googleFitKey) == true){
			mIsConnectable = sp.getBoolean(googleFitKey, false);
			DBHelper.setAuthConfig(context, getAuthConfig(), getName());

			SharedPreferences.Editor sEditor = sp.edit();
			sEditor.remove(googleFitKey);
			sEditor.apply();	
		}
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
		// Not configured yet: let the user pick the account again
		if(!mIsConnectable){
			// The flag is set right after requesting the reconnect, so the onConnected that
			// follows the reconnect skips this branch and does not clear the account again.
			mGoogleApiClient.clearDefaultAccountAndReconnect();
			mIsConnectable = true;
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// Any failed connection unconfigures the service before trying to recover.
		mIsConnectable = false;
		// Try to resolve the failure, otherwise show the Google Play
		// services error dialog

		if(mContext != null && mContext instanceof Activity){
			if(result.hasResolution()){
				try{
					// A resolution with request code 552 is started; any exception from it is
					// ignored, leaving the flag false.
					result.startResolutionForResult((Activity) mContext, 552); 
				}
				catch(Exception e){

				}
			}
			else{
				int googlePlayServiceErrorCode = result.getErrorCode();
				try{
					// No dialog is shown for an Activity that is finishing.
					if(!((Activity) mContext).isFinishing()){
						Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServiceErrorCode, (Activity) mContext, 0);
						errorDialog.show();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Builds the session from the workout: the sport code chooses one Fit activity string, a raw
	 * activity-segment data set is filled from the header or the waypoints, and the session is
	 * identified by the workout id. Returns null when the workout is missing or anything throws.
	 */
	private static SessionInsertRequest getSessionInsertRequest(Context context, long workoutId) {
		try {
			MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils(context);

			MatDbWorkout matDbWorkout = matDbProviderUtils.getWorkout(workoutId);
			if(matDbWorkout == null)
				return null;
			MatDbWorkoutHeader matDbWorkoutHeader = matDbWorkout.getMatDbWorkoutHeader();

			String activity;
			// Several codes share a value, for example 0 and 17 both give RUNNING, 5, 21 and 24 to
			// 37 give UNKNOWN, and codes with no case such as 22, 38 or 42 fall to OTHER.
			switch (matDbWorkoutHeader.getSport()) {
			case 0:
			case 17:
				activity = FitnessActivities.RUNNING;
				break;
			case 1:
				activity = FitnessActivities.BIKING_UTILITY;
				break;
			case 2:
				activity = FitnessActivities.BIKING_ROAD;
				break;
			case 3:
				activity = FitnessActivities.BIKING_MOUNTAIN;
				break;
			case 4:
				activity = FitnessActivities.SKATING;
				break;
			case 5:
			case 21:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				activity = FitnessActivities.UNKNOWN;
				break;
			case 6:
				activity = FitnessActivities.SKIING_CROSS_COUNTRY;
				break;
			case 7:
				activity = FitnessActivities.SKIING;
				break;
			case 8:
				activity = FitnessActivities.SNOWBOARDING;
				break;
			case 9:
				activity = FitnessActivities.KAYAKING;
				break;
			case 10:
				activity = FitnessActivities.KITESURFING;
				break;
			case 11:
				activity = FitnessActivities.ROWING;
				break;
			case 12:
				activity = FitnessActivities.SAILING;
				break;
			case 13:
				activity = FitnessActivities.SURFING;
				break;
			case 14:
				activity = FitnessActivities.WALKING_FITNESS;
				break;
			case 15:
				activity = FitnessActivities.GOLF;
				break;
			case 16:
				activity = FitnessActivities.HIKING;
				break;
			case 18:
				activity = FitnessActivities.WALKING;
				break;
			case 19:
				activity = FitnessActivities.HORSEBACK_RIDING;
				break;
			case 20:
				activity = FitnessActivities.SWIMMING;
				break;
			case 23:
				activity = FitnessActivities.ELLIPTICAL;
				break;
			case 39:
				activity = FitnessActivities.RUNNING_TREADMILL;
				break;
			case 40:
				activity = FitnessActivities.IN_VEHICLE;
				break;
			case 41:
				activity = FitnessActivities.BIKING_SPINNING;
				break;
			default:
				activity = FitnessActivities.OTHER;
				break;
			}

			// Create a data source
			DataSource dataSource = new DataSource.Builder()
			.setAppPackageName(context.getPackageName())
			.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
			.setName(matDbWorkoutHeader.getTitle() + "-activity segments")
			.setType(DataSource.TYPE_RAW)
			.build();

			// Create a data set
			DataSet activitySegments = DataSet.create(dataSource);
			
			// With at most one segment a single data point covers the whole workout from header
			// start to header end.
			if (matDbWorkoutHeader.getSegments() <= 1) {
				DataPoint activitySegment = activitySegments.createDataPoint().setTimeInterval(matDbWorkoutHeader.getStarttime(), matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS);
				activitySegment.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
				activitySegments.add(activitySegment);
			} else {
				Cursor waypointCursor = null;
				try {
					waypointCursor = matDbProviderUtils.getWaypointCursor(workoutId, -1, 10000, false);
					if (waypointCursor != null) {
						waypointCursor.moveToFirst();
						long activityStartTime = matDbWorkoutHeader.getStarttime();
						long segmentStartTime = activityStartTime;
						// time of the previous waypoint
						long segmentEndTime = segmentStartTime;
						// Change in the waypoint activity value, starting from 1, only marks a
						// boundary; every written segment uses the workout's activity. Example
						// with start T and waypoints (value, elapsed) (1,0), (1,10s), (2,20s),
						// (2,30s): the third waypoint adds [T, T+10s] and an UNKNOWN gap [T+10s,
						// T+20s], and after the loop [T+20s, T+30s] is added.
						int segmentActivity = 1;
						
						boolean entered = false;
						while (!waypointCursor.isAfterLast()) {
							entered = true;
							// column 8: activity of the waypoint, column 6: elapsed time
							int waypointSegmentActivity = waypointCursor.getInt(8);
							// Waypoint times are elapsed milliseconds added to the header start
							// time.
							long waypointTime = activityStartTime + waypointCursor.getLong(6);
							
							if (waypointSegmentActivity != segmentActivity) {
								DataPoint activitySegment = activitySegments.createDataPoint().setTimeInterval(segmentStartTime, segmentEndTime, TimeUnit.MILLISECONDS);
								activitySegment.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
								activitySegments.add(activitySegment);
								
								// mark the gap up to this waypoint as unknown activity
								DataPoint activityRestSegment = activitySegments.createDataPoint().setTimeInterval(segmentEndTime, waypointTime, TimeUnit.MILLISECONDS);
								activityRestSegment.getValue(Field.FIELD_ACTIVITY).setActivity(FitnessActivities.UNKNOWN);
								activitySegments.add(activityRestSegment);

								segmentStartTime = waypointTime;
								segmentActivity = waypointSegmentActivity;
							}

							waypointCursor.moveToNext();
							// Updated after the comparison, so when a change is seen
							// segmentEndTime still holds the previous waypoint's time and the
							// UNKNOWN gap ends at the current waypoint.
							segmentEndTime = waypointTime;
						}
						// The closing segment is added only when at least one waypoint was read.
						if (entered) {
							DataPoint activitySegment = activitySegments.createDataPoint().setTimeInterval(segmentStartTime, segmentEndTime, TimeUnit.MILLISECONDS);
							activitySegment.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
							activitySegments.add(activitySegment);
						}
					}
				} finally {
					// The cursor is closed in finally, so it is released even if building a data
					// point throws.
					if (waypointCursor != null) {
						waypointCursor.close();
					}
				}

				// When the cursor was null or empty, the whole workout becomes one segment so the
				// request never has an empty data set.
				if (activitySegments.getDataPoints().isEmpty()) {
					DataPoint activitySegment = activitySegments.createDataPoint().setTimeInterval(matDbWorkoutHeader.getStarttime(), matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS);
					activitySegment.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
					activitySegments.add(activitySegment);		
				}
			}

			// The session reuses the chosen activity and the header times in milliseconds, with
			// the workout id as a string identifier.
			Session session = new Session.Builder()
			.setName(matDbWorkoutHeader.getTitle())
			.setDescription(matDbWorkoutHeader.getNote())
			.setIdentifier("" + matDbWorkoutHeader.getId())
			.setActivity(activity)
			.setStartTime(matDbWorkoutHeader.getStarttime(), TimeUnit.MILLISECONDS)
			.setEndTime(matDbWorkoutHeader.getEndtime(), TimeUnit.MILLISECONDS)
			.build();
			
			SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
			.setSession(session)
			.addDataSet(activitySegments)
			.build();

			return insertRequest;

		} catch (Exception e) {
			// The exception is only printed; upload treats the null result as ERROR.
			e.printStackTrace();
		}
		return null;
	}


}

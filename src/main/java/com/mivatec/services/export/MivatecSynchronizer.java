/*
 * Uploads a recorded workout to a remote service over OAuth2 and keeps the token state that the
 * upload needs. The constructor loads endpoint and client settings from ProviderPreferences and
 * then restores the saved tokens through init. connect judges from those tokens whether an upload
 * may go ahead. upload reads the workout header and its waypoint stream from the local database,
 * builds one JSON document and POSTs it. onPostExecute then turns the outcome into a toast. Token
 * data moves through getAuthResult after login, through getAuthConfig for saving, and through
 * refreshToken, which returns the server's raw token JSON.
 */
package com.mivatec.services.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.mivatec.R;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.ErrorMemory;
import com.mivatec.global_utils.TimeConverter;
import com.mivatec.services.StatisticsService;
import com.mivatec.services.export.oauth2client.OAuth2Activity;
import com.mivatec.services.export.oauth2client.OAuth2Server;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.DBHelper;
import app.auth.FormParams;
import app.auth.HttpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the synchronizer that the export code drives and as the OAuth2Server that
 * OAuth2Activity reads its endpoints and client data from.
 */
public class MivatecSynchronizer extends DefaultSynchronizer implements OAuth2Server{
	public static final String TAG = MivatecSynchronizer.class.getName();
	public static final boolean DEBUG = false;

	public static final String NAME = "Mivatec";
	private static final AuthMethod AUTHMETHOD = AuthMethod.OAUTH2;

	/**
	 * These endpoint and client values are static, but each constructor call overwrites them, so
	 * every instance sees the values loaded last.
	 */
	private static String CLIENT_ID="";
	private static String CLIENT_SECRET="";
	private static String RESPONSETYPE="";
	private static String AUTH_URL="";
	private static String TOKEN_URL="";
	private static String REDIRECT_URI="";
	private static String UPLOAD_URL="";
	private static String REGISTER_URL="";
	private static String DOWNLOAD_URL="";
	private static String SETTINGS_URL="";
	private static String LOGIN_URL="";
	private static String KEEPINWEBVIEW_URL="";
	/**
	 * Multiplying by this is the same as dividing by 4186.8.
	 */
	private static final double JOUL2KCAL = 0.0002388458966275;
	/**
	 * Counted in seconds, not milliseconds, because connect compares it against times in seconds.
	 */
	private static final long ONE_DAY = 3600L * 24L;
	private long id=0;
	private String mAccessToken= null;
	private String mTokenType;
	private String mRefreshToken;
	/**
	 * mTokenNow is a wall-clock time in milliseconds, while mExpiresIn is a lifetime in seconds;
	 * connect relies on these units.
	 */
	private long mTokenNow=0;
	private long mExpiresIn=0;


	/**
	 * ProviderPreferences must be read before init runs, because init only fills the token fields
	 * and never touches the endpoint values.
	 */
	public MivatecSynchronizer(Context context) {
		ProviderPreferences spref = ProviderPreferences.getInstance(context.getApplicationContext());
		CLIENT_ID = spref.getString("sci", "");
		CLIENT_SECRET = spref.getString("scs", "");
		AUTH_URL = spref.getString("sau", "");
		TOKEN_URL = spref.getString("stu", "");
		REDIRECT_URI = spref.getString("sru", "");
		RESPONSETYPE = spref.getString("srt", "");
		UPLOAD_URL = spref.getString("suu", "");
		DOWNLOAD_URL = spref.getString("sdu", "");
		REGISTER_URL = spref.getString("srgu", "");
		SETTINGS_URL = spref.getString("set", "");
		LOGIN_URL = spref.getString("sli", "");
		KEEPINWEBVIEW_URL = spref.getString("kiwu", "");

		final String authConfig = DBHelper.getAuthConfig(context, NAME);
		init(authConfig);

	}

	public String getSettingsUrl() {
		return SETTINGS_URL;
	}	

	@Override
	public String getLoginUrl() {
		return LOGIN_URL;
	}	

	@Override
	public String getAccessToken() {
		return mAccessToken;
	}

	public String getTokenType() {
		return mTokenType;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public long getTokenNow() {
		return mTokenNow;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	@Override
	public String getRegisterUrl() {
		return REGISTER_URL;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	@Override
	public String getRedirectUri() {
		return REDIRECT_URI;
	}

	@Override
	public String getClientSecret() {
		return CLIENT_SECRET;
	}

	@Override
	public String getAuthUrl() {
		return AUTH_URL;
	}

	@Override
	public String getTokenUrl() {
		return TOKEN_URL;
	}

	@Override
	public String getResponseType() {
		return RESPONSETYPE;
	}

	@Override
	public String getKeepInWebviewUrl() {
		return KEEPINWEBVIEW_URL;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getAuthExtra() {
		return "scope=*";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getRevokeUrl() {
		return null;
	}

	@Override
	public void init(String authConfig) {
		// An empty or null config leaves every token field as it was, so a fresh instance stays
		// unconfigured and connect returns NEED_AUTH.
		if (authConfig==null|| authConfig.isEmpty()) return;
		JSONObject json;
		try {
			json = new JSONObject(authConfig);
			mAccessToken = json.optString("access_token", null);
			// The refresh token is only replaced when the key is present, so a refresh response
			// without one keeps the earlier refresh token.
			if (json.has("refresh_token"))
				mRefreshToken = json.optString("refresh_token", null);
			mTokenType = json.optString("token_type", null);
			// A missing expires_in yields 0, which makes connect report NEED_REFRESH right away.
			mExpiresIn = json.optLong("expires_in");

			if (json.has("token_now")) {
				mTokenNow = json.optLong("token_now");
			} else {
				mTokenNow = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public AuthMethod getAuthMethod() {
		return AUTHMETHOD;
	}

	@Override
	public String getAuthConfig() {
		// This writes the same keys that init reads, so saving and restoring round-trip the token
		// state, token_now included.
		JSONObject json = new JSONObject();
		try {
			json.put("access_token", mAccessToken);
			json.put("refresh_token", mRefreshToken);
			json.put("token_type", mTokenType);
			json.put("expires_in", mExpiresIn);
			json.put("token_now", mTokenNow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void reset() {
		// The refresh token and token type survive a reset; only the access token and its timing
		// are cleared.
		mAccessToken= null;
		mExpiresIn=0;		
		mTokenNow=0;
	}

	@Override
	public Synchronizer.Status connect(Context context) {
		Status status = Status.NEED_AUTH;
		if (mAccessToken == null) 
			return status;
		// This converts milliseconds to seconds. With mTokenNow=1,000,000 and mExpiresIn=3600 it
		// gives (1,000,000+3,600,000)/1000 = 4600 s.
		long expiresAt = (mTokenNow + (mExpiresIn * 1000)) / 1000;
		// A refresh is asked for once less than a day is left. A token whose whole lifetime is
		// under a day is therefore reported NEED_REFRESH even just after it is issued.
		if ((System.currentTimeMillis() / 1000) + ONE_DAY > expiresAt) {
			return Status.NEED_REFRESH;
		} else {
			return Status.OK;
		}
	}	


	@Override
	public Intent getAuthIntent(Context context) {
		return OAuth2Activity.getIntent(context, this);
	}

	@Override
	public Status getAuthResult(int result, Intent data) {
		if (result == Activity.RESULT_OK) {
			try {
				// access_token, token_type and expires_in are required; any of them missing, or a
				// null data intent, throws and is reported as ERROR. The refresh token is
				// optional.
				String authConfig = data.getStringExtra("auth_config");
				JSONObject json = new JSONObject(authConfig);
				mAccessToken = json.getString("access_token");
				mTokenType = json.getString("token_type");
				mRefreshToken = json.optString("refresh_token", null);
				mExpiresIn = json.getLong("expires_in");
				// The local clock is recorded as the issue time, which is what connect's expiry
				// arithmetic measures from.
				mTokenNow = System.currentTimeMillis();
				return Status.OK;
			} catch (Exception e) {
				e.printStackTrace();
				return Status.ERROR;
			}
		}
		return Status.ERROR;
	}	
	
	@Override
	public void actionAfterLogin(Context context) {
		try {
			// Any failure to start the service is swallowed, so login still completes.
			Intent intent = new Intent(context,  StatisticsService.class);
			context.startService(intent);	
		} catch (Exception e){}			
	}
	
	
	@Override
	public OAuthResult refreshToken() {

		final OAuthResult result = new OAuthResult();
		// The status starts as OK and is only switched to ERROR by one of the catch blocks below.
		result.status = Status.OK; 	

		FormParams params = new FormParams();
		params.put("client_id", getClientId());
		params.put("client_secret", getClientSecret());
		params.put("grant_type", "refresh_token");
		// This sends the standard refresh_token grant form, with the client id and secret in the
		// body.
		params.put("refresh_token", getRefreshToken());

		HttpURLConnection connection = null;
		try {

			URL url = new URL(getTokenUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod(RequestMethod.POST.name());
			connection.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
			HttpUtils.writeForm(connection, params);
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			JSONObject json = HttpUtils.readJson(bis);
			// The server's JSON is handed back unparsed, so this instance's token fields are not
			// updated here.
			result.authConfig = json.toString();
		} catch (MalformedURLException ex) {
			result.status = Status.ERROR;
			result.status.ex = ex;
		} catch (ProtocolException ex) {
			result.status = Status.ERROR;
			result.status.ex = ex;
		} catch (IOException ex) {
			result.status = Status.ERROR;
			result.status.ex = ex;
		} catch (JSONException ex) {
			result.status = Status.ERROR;
			result.status.ex = ex;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		if (result.status.ex != null) {
			result.status.ex.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean checkSupport(Feature feature) {
		// Uploading is the only feature reported as supported.
		switch (feature) {
		case UPLOAD:
			return true;
		default:
			return false;
		}	
	}
	
	@Override
	public boolean isConfigured() {
		return mAccessToken!=null;
	}

	@Override
	public OAuthResult upload(Context context, long activityId) {
		OAuthResult result = new OAuthResult();
		// connect does not use its context, so null is passed. Any status other than OK, such as
		// NEED_REFRESH, returns before any database or network work.
		result.status = connect(null);
		if (result.status!=Status.OK) return result;

		MatDb_UserData db_userData = new MatDb_UserData(context);
		HttpsURLConnection connection = null;
		// The access token is sent as a query parameter of the upload URL.
		String uploadUrl=UPLOAD_URL+"?access_token="+mAccessToken;
		OutputStream os = null;
		OutputStreamWriter osw = null;		
		IMatDbProviderUtils.MatDbWaypointIterator matDbWaypointIterator = null;
		IMatDbProviderUtils.MatDbDatapointIterator matDbDatapointIterator = null;

		JSONObject jsonActivity = new JSONObject();

		JSONArray recordingKeys = new JSONArray();
		JSONArray recordingValues = new JSONArray();
		JSONArray latitude = new JSONArray();
		JSONArray longitude = new JSONArray();
		JSONArray clock = new JSONArray();
		JSONArray elevation = new JSONArray();
		JSONArray pauseIndexes = new JSONArray();
		JSONArray distance = new JSONArray();

		MatDbProviderUtils dbProviderUtils = new MatDbProviderUtils(context);
		MatDbWorkout workout = dbProviderUtils.getWorkout(activityId);
		MatDbWorkoutHeader workoutHeader = workout.getMatDbWorkoutHeader();

		// A workout without a UUID cannot get an externalId, so it fails with ERROR and activityId
		// is not set on the status.
		if (workoutHeader.getUUID()!=null&& !workoutHeader.getUUID().isEmpty()) {	


			try {
				int marker = 0;
				double totalDistance = 0.0;

				jsonActivity.put("startDateTimeLocal",TimeConverter.formatDateTimeIso8601LocalTimezone(workoutHeader.getStarttime()));
				// Both values are divided by 1000; for example 5230 becomes 5.23 and 1,800,000
				// becomes 1800.0.
				jsonActivity.put("distance", workoutHeader.getDistsegments()/1000.0);
				jsonActivity.put("duration", workoutHeader.getSegmentsDuration()/1000.0);
				jsonActivity.put("activityType", "running");
				jsonActivity.put("notes",workoutHeader.getTitle());
				jsonActivity.put("heartRateAverage", (int) workoutHeader.getEvrhr()); 
				jsonActivity.put("heartRateMax", workoutHeader.getMaxhr());
				jsonActivity.put("heartRateMin", workoutHeader.getMinhr()); 
				jsonActivity.put("bodyWeight", db_userData.getUserWeight());
				
				// Only the values 0 to 4 are mapped; any other value leaves howFelt out of the
				// document.
				switch (workoutHeader.getFitness()) {			
				case 0:
					jsonActivity.put("howFelt", "unstoppable");
					break;		 
				case 1:
					jsonActivity.put("howFelt", "great");
					break;
				case 2:
					jsonActivity.put("howFelt", "soso");
					break;
				case 3:
					jsonActivity.put("howFelt", "tired");
					break;
				case 4:
					jsonActivity.put("howFelt", "injured");
					break;	
				}

				if (workoutHeader.hasTemperature()) {
					jsonActivity.put("temperature", workoutHeader.getTemperature());
				}

				// Values 1 and 2 both map to cloudy, and values outside 0 to 4 leave weatherType
				// out.
				switch (workoutHeader.getWeather()) {					
				case 0:
					jsonActivity.put("weatherType", "clear");
					break;		 
				case 1:
					jsonActivity.put("weatherType", "cloudy");
					break;	
				case 2:
					jsonActivity.put("weatherType", "cloudy");
					break;	
				case 3:
					jsonActivity.put("weatherType", "rain");
					break;
				case 4:
					jsonActivity.put("weatherType", "snow");
					break;	
				}

				jsonActivity.put("externalDeviceType", "Google");
				jsonActivity.put("externalId", workoutHeader.getUUID());

				jsonActivity.put("externalAppVersion", workoutHeader.getAppVersionCode());
				// For example, an energy of 2,000,000 gives 477.69, which rounds to 478.
				jsonActivity.put("calories", (int) Math.round(workoutHeader.getEnergy() * JOUL2KCAL));
				// The array is attached while still empty. JSONArray is held by reference, so the
				// indexes added in the loop still appear in the sent JSON.
				jsonActivity.put("pauseIndexes", pauseIndexes);

				// The keys and recordingValues must stay in the same order, because the receiver
				// pairs them by position; the value arrays are filled later through these
				// references.
				recordingKeys.put("distance"); 
				recordingKeys.put("latitude"); 
				recordingKeys.put("longitude"); 
				recordingKeys.put("clock"); 
				recordingKeys.put("elevation");
				
				recordingValues.put(distance); 
				recordingValues.put(latitude); 
				recordingValues.put(longitude); 
				recordingValues.put(clock); 
				recordingValues.put(elevation); 

				MatDbWaypoint wplast = null;
				// -1 lets the first waypoint through, since relative times are compared with a
				// strict greater-than.
				long timerelativelast = -1;
				matDbWaypointIterator = dbProviderUtils.getMatDbWaypointIterator(activityId,-1,false);
				matDbDatapointIterator = workout.getMatDbProviderUtils().getMatDbDatapointIterator(activityId, -1, false);
				while (matDbWaypointIterator.hasNext()) {
					MatDbWaypoint wp = matDbWaypointIterator.next();

					if (wplast!=null) {
						wp.getTimeRelative();
						wplast.getTimeRelative();
						// Distance only grows between points of the same segment, so the gap
						// across a pause adds nothing to the distance track.
						if (wp.getSegment()==wplast.getSegment()) {
							wp.getTimeRelative();  
							wplast.getTimeRelative(); 
							totalDistance+=(wp.getDistance()-wplast.getDistance());							

						} else {
							// pause
							wp.getTimeRelative();
							wplast.getTimeRelative();
							// marker is the count of points emitted so far, so this records the
							// index that the next emitted point will take. If segment 0 emitted
							// indexes 0 to 2, the first point of segment 1 records 3.
							pauseIndexes.put(marker);
						}
					}


					long timerelative = wp.getTimeRelative();   		
					// The check is against the last emitted waypoint, so the clock keeps rising.
					// Points not later than it are left out of every array, but their distance
					// step has already been added to totalDistance.
					if (timerelativelast<timerelative) {
						// Relative time goes from milliseconds to seconds; 12500 becomes 12.5.
						clock.put(wp.getTimeRelative() / 1000.0);
						latitude.put(wp.getLat());
						longitude.put(wp.getLon());
						elevation.put(wp.getAltitude());

						distance.put(totalDistance / 1000.0);
						// marker is only advanced for emitted points, which keeps the pause
						// indexes in step with the array positions.
						marker++;
						timerelativelast=timerelative;
					} 
					wplast=wp;

				}
				workoutHeader.getSegmentsDuration();

				jsonActivity.put("recordingKeys",recordingKeys);
				jsonActivity.put("recordingValues",recordingValues);

				//try to upload
				URL url = new URL(uploadUrl);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);
				connection.setDoOutput(true);
				connection.setRequestMethod(RequestMethod.POST.name());
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// Writing the body before calling getResponseCode is needed, because the request
				// is only completed once the response is asked for.
				os = connection.getOutputStream();
				osw = new OutputStreamWriter(os, "UTF-8");
				osw.write(jsonActivity.toString());
				osw.flush();
				int responseCode=connection.getResponseCode();
				InputStream in = null;
				try {
					// open the correct stream based on the responseCode
					if(responseCode == HttpURLConnection.HTTP_OK) {
						in = connection.getInputStream();
					} else {
						in = connection.getErrorStream();
					}
					// A non-200 reply still leaves the status at OK with its body as resultJson,
					// so onPostExecute judges the result from the JSON content. A body that is not
					// JSON throws and becomes ERROR.
					result.resultJson = readStream(in);
				} finally {
					if(in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				result.status = Status.ERROR;
				result.status.ex = e;
			} finally {	
				// These closes run on success and on failure alike, so the database iterators and
				// the connection are released whichever way the try ends.
				if (matDbWaypointIterator != null) matDbWaypointIterator.close();
				if (matDbDatapointIterator != null) matDbDatapointIterator.close();
				if (osw != null) {
					try {osw.close();} catch (Exception e) {e.printStackTrace();}
				}
				if (os != null) {
					try {os.close();} catch (Exception e) {e.printStackTrace();}
				}
				if (connection != null) {
					try {connection.disconnect();} catch (Exception e) {e.printStackTrace();}
				}		
			}		
		} else {
			result.status=Status.ERROR;
			return result;
		}

		// activityId is only set on paths that reach here, meaning after an upload attempt was
		// made.
		result.status.activityId = activityId;
		return result;

	}

	@Override
	public void onPostExecute(Context context, OAuthResult result) {
		if (result==null || context == null) return ; 
		// NEED_REFRESH matches no case and falls to default, so it shows no toast.
		if (result!=null) switch (result.status) {
		case OK:
			if (result.resultJson!=null) {
				ErrorMemory em = ErrorMemory.getInstance(context.getApplicationContext());
				// The reply is recorded before it is checked, so failed and duplicate replies are
				// recorded as well.
				em.uploadedSmashrunWorkout(result.resultJson);	
				try {
					JSONObject json = result.resultJson;
					JSONArray ids = json.optJSONArray("activityIds");
					JSONObject validations = json.optJSONObject("validations");
					JSONArray duplicates = null;
					if (validations!=null) {
						duplicates = validations.optJSONArray("Duplicate");
					}
					// A non-empty activityIds array counts as success, and its first id is shown.
					// Failing that, a Duplicate array under validations shows the duplicate
					// message.
					if (ids!=null&&ids.length()>0) {
						Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_successful)+" Id="+ids.get(0), Toast.LENGTH_SHORT).show();
					} else if (duplicates!=null) {
						Toast.makeText(context, context.getString(R.string.Smashrun_duplicate_run), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {	
					Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed), Toast.LENGTH_SHORT).show();
				}
			} else {				
				Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed), Toast.LENGTH_SHORT).show();
			}
			break;
		case NEED_AUTH:
			Toast.makeText(context, context.getString(R.string.Smashrun_login_needed), Toast.LENGTH_SHORT).show(); 
			break;
		case SKIP:
		case CANCEL:
		case ERROR:
		case INCORRECT_USAGE:
			Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}				
	}

	/**
	 * Lines are joined without separators, which is harmless for JSON. The default charset decodes
	 * the bytes, and text that is not a JSON object makes this throw.
	 */
	private JSONObject readStream(InputStream in) throws Exception {
		BufferedReader reader = null;
		StringBuilder result = new StringBuilder();
		try {
			String line;
			reader = new BufferedReader(new InputStreamReader(in));
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} finally {
			if (reader != null) try { reader.close(); } catch (Exception e) {}
		}
		return new JSONObject(result.toString());
	}

}

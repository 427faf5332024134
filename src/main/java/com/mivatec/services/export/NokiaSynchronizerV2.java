/*
 * Connects the app to a remote measurement service over OAuth2 and imports weight readings from it
 * into the local database. Endpoint and client settings are read from preferences into static
 * fields, and the stored token is restored through init. connect compares the token's issue time
 * and lifetime with the clock to report OK, NEED_AUTH or NEED_REFRESH. download calls connect,
 * then fetches readings newer than the last imported one and stores each group as a MatDbZalretec.
 * getAuthConfig serialises the token state as JSON, and init parses that JSON back.
 */
package com.mivatec.services.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.JsonReader;
import android.util.Log;

import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.global.types.Gender;
import com.mivatec.global_utils.Appversion;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.Swatch;
import com.mivatec.services.export.oauth2client.OAuth2Activity;
import com.mivatec.services.export.oauth2client.OAuth2Server;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.DBHelper;
import app.auth.FormParams;
import com.mivatec.services.export.util.NokiaRequestParser;
import app.auth.HttpUtils;
import com.mivatec.utils.social.withings.api.model.ZalreTec;
import com.mivatec.utils.social.withings.api.model.Measure;
import com.mivatec.utils.social.withings.api.model.Measuregrp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NokiaSynchronizerV2 extends DefaultSynchronizer implements OAuth2Server{

	private static final String TAG = NokiaSynchronizerV2.class.getName();
	private static final boolean DEBUG = false;
	public static final String NAME = "NokiaV2";
	
	private final static AuthMethod AUTHMETHOD = AuthMethod.OAUTH2;
	/**
	 * Static, so every instance shares these values, and each new instance overwrites them from
	 * preferences in its constructor.
	 */
	private static String CLIENT_ID = "";
	private static String CLIENT_SECRET = "";
	private static String RESPONSETYPE = "";
	private static String AUTH_URL = "";
	private static String TOKEN_URL = "";
	private static String REDIRECT_URI = "";
	private static String LOGIN_URL = "";
	private static String DOWNLOAD_URL = "";
	
	private static final String PROVIDER_NAME = "withings";
	private static final long ONE_DAY = 24L * 60L * 60L;
	
	// custom attributes
	private String mAccessToken = null;
	private String mTokenType;
	/**
	 * Token lifetime in seconds, while mTokenNow is the issue time in milliseconds; connect
	 * combines the two.
	 */
	private long mExpiresIn = 0;
	private long mTokenNow = 0;
	private String mScope;
	private String mUserId;
	private String mRefreshToken;
	
	NokiaSynchronizerV2(Context context){
		ProviderPreferences pref = ProviderPreferences.getInstance(context.getApplicationContext());
		CLIENT_ID = pref.getString("nci", "");
		CLIENT_SECRET = pref.getString("ncs", "");
		RESPONSETYPE = pref.getString("nrt", "");
		AUTH_URL = pref.getString("nau", "");
		TOKEN_URL = pref.getString("ntu", "");
		REDIRECT_URI = pref.getString("nru", "");
		LOGIN_URL = pref.getString("nlu", "");
		DOWNLOAD_URL = pref.getString("ndu", "");
		
		// Restores any previously saved token state; with no stored config, init returns early and
		// the instance stays unconfigured.
		init(DBHelper.getAuthConfig(context, NAME));
	}
	
	@Override
	public Intent getAuthIntent(Context context) {
		return OAuth2Activity.getIntent(context, this);
	}

	@Override
	public OAuthResult refreshToken() {
		// Starts as OK, and each catch branch below replaces it with ERROR carrying the exception.
		OAuthResult result = new OAuthResult();
		result.status = Status.OK;
		
		FormParams data = new FormParams();
		data.put("client_id", getClientId());
		data.put("client_secret", getClientSecret());
		data.put("grant_type", "refresh_token");
		data.put("refresh_token", getRefreshToken());
		
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(getTokenUrl());
	        connection = (HttpsURLConnection) url.openConnection();
	        connection.setConnectTimeout(15000);
	        connection.setReadTimeout(20000);
	        
	        // Set method and enable output
	        connection.setDoOutput(true);
	        connection.setRequestMethod(RequestMethod.POST.name());
	        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        
	        HttpUtils.writeForm(connection, data);
	        
	        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
	        JSONObject json = HttpUtils.readJson(input);
	        
	        // The raw token response is handed back as authConfig; this method does not update the
	        // instance's token fields itself.
	        result.authConfig = json.toString();
		} catch (MalformedURLException e) {
			result.status = Status.ERROR;
			result.status.ex = e;
		} catch (ProtocolException e) {
			result.status = Status.ERROR;
			result.status.ex = e;
		} catch (IOException e) {
			result.status = Status.ERROR;
			result.status.ex = e;
		} catch (JSONException e) {
			result.status = Status.ERROR;
			result.status.ex = e;
		} finally {
			if(connection != null) connection.disconnect();
		}
		
		if(result.status.ex != null)
			result.status.ex.printStackTrace();
		
		return result;
	}

	@Override
	public void init(String authConfig) {
		// Null or empty input leaves all fields untouched, so isConfigured keeps returning false
		// for a fresh instance.
		if(authConfig == null || authConfig.isEmpty()){
			return;
		}
		
		try {
			JSONObject root = new JSONObject(authConfig);
			
			// optString with a null fallback keeps mAccessToken null when the key is absent, which
			// connect reports as NEED_AUTH.
			mAccessToken = root.optString("access_token", null);
			
			if(root.has("refresh_token")){
				mRefreshToken = root.optString("refresh_token", null);
			}
			
			mTokenType = root.optString("token_type", null);
			
			mExpiresIn = root.optLong("expires_in");
			
			// Without a saved issue time, the current time is used, so the loaded token is treated
			// as just issued. Of the keys getAuthConfig writes, only scope and userid are not read
			// back here.
			if(root.has("token_now")){
				mTokenNow = root.optLong("token_now");
			}else{
				mTokenNow = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean checkSupport(Feature feature) {
		// Only DOWNLOAD is supported; every other feature returns false.
		switch (feature) {
		case DOWNLOAD:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean isConfigured() {
		return mAccessToken != null;
	}

	@Override
	public void onPostExecute(Context context, OAuthResult result) {
	}

	@Override
	public void actionAfterLogin(Context context) {
	}

	@Override
	public Status getAuthResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
            // getString and getLong throw when a key is missing, so the result is then ERROR,
            // although fields assigned before the missing key stay set.
            try {
				String authConfig = data.getStringExtra("auth_config");
				
				// parse authConfig
				JSONObject root = new JSONObject(authConfig);
				mAccessToken = root.getString("access_token");
				mExpiresIn = root.getLong("expires_in");
				mTokenType = root.getString("token_type");
				mScope = root.getString("scope");
	            mRefreshToken = root.getString("refresh_token");
	            mUserId = root.getString("userid");
	            // The issue time is stored in milliseconds, matching what connect expects.
	            mTokenNow = System.currentTimeMillis();
	            
	            return Status.OK;
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        return Status.ERROR;
	}

	@Override
	public Status connect(Context context) {
		// check if there was no token available
		if(mAccessToken == null) return Status.NEED_AUTH;
		
		// Converts both times to seconds. For example, with mTokenNow = 1,000,000 ms and
		// mExpiresIn = 3600, expireAt = (1,000,000 + 3,600,000) / 1000 = 4600 s.
		long expireAt = (mTokenNow + mExpiresIn * 1000) / 1000;
		long currentTime = System.currentTimeMillis() / 1000;
		
		// check if the expiration time is reached
		if(currentTime > expireAt) return Status.NEED_REFRESH;
		
		// you are still logged in
		return Status.OK; 
	}

	@Override
	public OAuthResult download(Context context) {
		OAuthResult result = new OAuthResult();
		
		// check if we are already connected. If yes, you will get the status
		// OK. If you are not connected, the status will reflect this state and
		// some infos how to fix that. (not logged in? auth not valid anymore?)
		result.status = connect(null);
		if(result.status != Status.OK) return result;
		// Switches to ERROR after the connection check, so every later path that does not reach
		// the explicit OK assignment returns ERROR.
		result.status = Status.ERROR;
		
		// get the last measure time we have on the phone
		MatDbProviderUtils dbProvider = new MatDbProviderUtils(context);
		// The stored time is in milliseconds and is divided by 1000 because the startdate
		// parameter is sent in seconds.
		long lastDbDate = dbProvider.getLoadFromProviderMeasureTime(PROVIDER_NAME) / 1000;
		
		// create download url
		String downloadUrl = DOWNLOAD_URL 
						   + "&access_token=" + mAccessToken
						   // meastype=1 -> weight
						   // category=1 -> RealMeasures
						   + "&meastype=1&category=1"
						   + "&startdate=" + lastDbDate;
		
		HttpsURLConnection urlConnection = null;
		try {
			URL url = new URL(downloadUrl);
	        urlConnection = (HttpsURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(15000);
	        urlConnection.setReadTimeout(20000);
	        urlConnection.connect();
	        
	        int responseCode = urlConnection.getResponseCode();
	        
	        // A status other than 200 is not read, and the result stays ERROR.
	        if(responseCode == HttpURLConnection.HTTP_OK){
	        	InputStream in = urlConnection.getInputStream();
	        	NokiaRequestParser parser = new NokiaRequestParser();

	        	ZalreTec measure = null;
	        	JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	        	String json = reader.toString();
	        	Log.v(TAG, json);
	        	try {
	        		measure = parser.readZalreTec(reader);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// A null result means parsing failed, so the result stays ERROR.
				if(measure != null){
					// Only a status of 0 in the response body counts as success and leads to
					// stored rows.
					if(measure.status == 0){
						
						// get settings for zalretec
						MatDb_UserData settings = new MatDb_UserData(context);
						double height = settings.getUserHeight();
						int appVersionCode = Appversion.getAppVersionCode(context.getApplicationContext());
						Gender gender = settings.getUserGender();
						
						// save measures to db
						if(measure.body != null){
							for (Measuregrp measuregrp : measure.body.measuregrp) {
								MatDbZalretec zalretec = getZalretec(
										PROVIDER_NAME,
										appVersionCode,
										gender,
										height,
										settings.getRelativeUserAge(measuregrp.date * 1000L),
										measuregrp);
								dbProvider.insertOrReplaceZalretec(zalretec, 4);
							}
						}
	        			
	        			result.status = Status.OK;
	        		}else{
	        			result.status = Status.ERROR;
	        		}
				}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(urlConnection != null) urlConnection.disconnect();
		}
		
		return result;
	}
	
	private MatDbZalretec getZalretec(String providerName, int appVersionCode, Gender gender, double userHeight, int userAge, Measuregrp measuregrp){
		// One timestamp is taken per group and used for both the provider date and the version.
		long providerDate = Swatch.getInstance().currentTimeMillis();
		
		double weight = 0.0;
		double fatAdipose = 0.0;
		for (Measure measure : measuregrp.measures) {
			// Values arrive as a mantissa and a power of ten. For example, value 72345 with unit
			// -3 gives 72.345. If a type appears more than once, the last one wins, and a type
			// that is absent stays 0.0.
			if(measure.type == 1){
				weight = measure.value * Math.pow(10, measure.unit);
			}else if(measure.type == 6){
				// The extra division by 100 turns the percentage into a fraction. For example,
				// value 215 with unit -1 gives 21.5, which is stored as 0.215.
				fatAdipose = measure.value * Math.pow(10, measure.unit) / 100;
			}
		}
		
		MatDbZalretec zalretec = new MatDbZalretec();
		zalretec.setDate(measuregrp.date*1000L);
		zalretec.setCategory(measuregrp.category);
		zalretec.setWeight(weight);
		zalretec.setAdipose(fatAdipose);
		// BMI is weight divided by the square of the stored user height; a height of zero yields
		// infinity or NaN.
		zalretec.setBMI(weight/(userHeight*userHeight));
		zalretec.setHeight(userHeight);
		zalretec.setAge(userAge);
		zalretec.setGender(gender);
		zalretec.setProvider(providerName);
		zalretec.setProviderId(measuregrp.grpid);
		zalretec.setProviderDate(providerDate);
		zalretec.setVersion(providerDate);
		zalretec.setDeleted(false);
		zalretec.setAppVersionCode(appVersionCode);
		// An id of -1 marks the row as not yet stored.
		zalretec.setId(-1);
		return zalretec;
	}

	@Override
	public void reset() {
		// Clears only what isConfigured and connect check. The refresh token, token type, scope
		// and user id remain set.
		mAccessToken = null;
		mExpiresIn = 0;
		mTokenNow = 0;
	}

	@Override
	public String getAuthConfig() {
		JSONObject tokenObj = new JSONObject();
		try {
			tokenObj.put("access_token", mAccessToken);
			tokenObj.put("expires_in", mExpiresIn);
			tokenObj.put("token_type", mTokenType);
			tokenObj.put("scope", mScope);
			tokenObj.put("refresh_token", mRefreshToken);
			tokenObj.put("userid", mUserId);
			tokenObj.put("token_now", mTokenNow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put fails, the keys added before the failure are still returned.
		return tokenObj.toString();
	}

	@Override
	public String getAuthExtra() {
		// Requested scopes are passed as an extra query fragment during authorisation.
		return "scope=user.info,user.metrics";
	}
	
	public String getAccessToken(){
		return mAccessToken;
	}
	
	public String getRefreshToken(){
		return mRefreshToken;
	}

	@Override
	public String getResponseType() {
		return RESPONSETYPE;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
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
	public String getLoginUrl() {
		return LOGIN_URL;
	}

	@Override
	public String getRegisterUrl() {
		return null;
	}

	@Override
	public String getRevokeUrl() {
		return null;
	}

	@Override
	public String getTokenUrl() {
		return TOKEN_URL;
	}

	@Override
	public String getRedirectUri() {
		return REDIRECT_URI;
	}
	
	@Override
	public AuthMethod getAuthMethod() {
		return AUTHMETHOD;
	}
	
	@Override
	public String getKeepInWebviewUrl() {
		return null;
	}

	@Override
	public long getId() {
		// Returns the same constant id, 0, for every instance.
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}
}

/*
 * Connects the app to an OAuth2 body-measurement web service: it holds the endpoint settings and
 * token state, runs login and token refresh, and downloads weight and fat readings into the local
 * database. The constructor loads client credentials and URLs from preferences into static fields,
 * then restores the saved token through setToken; getAuthConfig writes that token state back out
 * as JSON. checkStatus decides whether a call must log in, refresh or can go ahead, and
 * syncMeasurements checks it before posting a form request with the bearer token. Each downloaded
 * segment is turned into a row by buildMeasurement and saved one at a time.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.Log;

import androidx.activity.AppHelpers;

import app.auth.AuthConfigStore;
import app.auth.FormParams;
import app.auth.HttpUtils;
import app.sync.SyncResult;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.Appversion;
import app.prefs2.TimeSource;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.UserProfile;

import com.mivatec.services.export.oauth2client.OAuth2Activity;

import track.model.Point2;
import track.model.Segment;
import track.model.TimedTrack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NokiaCloudProvider extends DefaultBackupService implements CloudProvider
{
	/**
	 * These are static, so each new instance reloads them from preferences and replaces the values
	 * every other instance sees.
	 */
	public static String clientId = "";
	public static String clientSecret = "";
	public static String requestTokenUrl = "";
	public static String authUrl = "";
	public static String tokenUrl = "";
	public static String refreshUrl = "";
	public static String userInfoUrl = "";
	public static String dataUrl = "";
	/**
	 * A null access token means logged out to both isLoggedIn and checkStatus, and reset sets it
	 * back to null.
	 */
	public String accessToken = null;
	public String refreshToken;
	public String tokenType;
	public String scope;
	public String userId;
	/**
	 * tokenTime is in epoch milliseconds while expiresIn is in seconds; checkStatus combines the
	 * two units.
	 */
	public long tokenTime = 0;
	public long expiresIn = 0;

	public NokiaCloudProvider(Context context)
	{
		ProviderPreferences prefs = ProviderPreferences.getInstance(context.getApplicationContext());
		clientId = prefs.getString("nci", "");
		clientSecret = prefs.getString("ncs", "");
		requestTokenUrl = prefs.getString("nrt", "");
		authUrl = prefs.getString("nau", "");
		tokenUrl = prefs.getString("ntu", "");
		refreshUrl = prefs.getString("nru", "");
		userInfoUrl = prefs.getString("nlu", "");
		dataUrl = prefs.getString("ndu", "");
		// The stored config is JSON in the shape getAuthConfig writes, so construction restores
		// the token from a previous session.
		final String accessConfig = AuthConfigStore.loadAuthConfig(context, "NokiaV2");
		setToken(accessConfig);
	}

	public final String getScopeParam()
	{
		return "scope=user.info,user.metrics";
	}

	public final String getAuthUrl()
	{
		return authUrl;
	}

	@Override
	public final String getName()
	{
		return "NokiaV2";
	}

	public final String getRequestTokenUrl()
	{
		return requestTokenUrl;
	}

	@Override
	public final void prepare(Context context)
	{
	}

	@Override
	public final Intent createLoginIntent(Context context)
	{
		return OAuth2Activity.newIntent(context, this);
	}

	public final HashMap<String, String> buildTokenParams()
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("action", "requesttoken");
		return params;
	}

	@Override
	public final void setToken(String result)
	{
		// Null or empty input leaves every token field as it was, so with no saved config the
		// provider stays logged out.
		if (result != null && !result.isEmpty())
		{
			try
			{
				JSONObject object = new JSONObject(result);
				accessToken = object.optString("access_token", null);
				// When refresh_token is absent, the current refresh token is kept rather than
				// cleared.
				if (object.has("refresh_token"))
				{
					refreshToken = object.optString("refresh_token", null);
				}
				tokenType = object.optString("token_type", null);
				expiresIn = object.optLong("expires_in");
				// getAuthConfig writes token_now, so a restored token keeps its original issue
				// time and its expiry survives restarts; without it the token counts as issued
				// now.
				if (object.has("token_now"))
				{
					tokenTime = object.optLong("token_now");
				}
				else
				{
					tokenTime = System.currentTimeMillis();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final String getRefreshUrl()
	{
		return refreshUrl;
	}

	public final String getUserInfoUrl()
	{
		return userInfoUrl;
	}

	@Override
	public final String getAccessToken()
	{
		return accessToken;
	}

	public final String getAccessTokenUrl()
	{
		return tokenUrl;
	}

	public final String getClientId()
	{
		return clientId;
	}

	public final String getClientSecret()
	{
		return clientSecret;
	}

	public final String getRedirectUri()
	{
		return "http://localhost/Callback";
	}

	@Override
	public final String getAuthConfig()
	{
		// Android's JSONObject removes a key when it is put with a null value, so unset fields
		// such as scope or userId are left out of the output.
		JSONObject object = new JSONObject();
		try
		{
			object.put("access_token", accessToken);
			object.put("expires_in", expiresIn);
			object.put("token_type", tokenType);
			object.put("scope", scope);
			object.put("refresh_token", refreshToken);
			object.put("userid", userId);
			object.put("token_now", tokenTime);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return object.toString();
	}

	@Override
	public final Result handleResult(int result, Intent data)
	{
		final Result state = Result.ERROR;
		if (result == Activity.RESULT_OK)
		{
			try
			{
				// A null intent or a missing extra throws inside the try block and ends as ERROR.
				final String oauthResult = data.getStringExtra("auth_config");
				JSONObject object = new JSONObject(oauthResult);
				// Only a JSON status of 0 counts as success; any other status, or a missing body
				// field making a getter throw, falls through to ERROR.
				if (object.getInt("status") == 0)
				{
					object = object.getJSONObject("body");
					accessToken = object.getString("access_token");
					expiresIn = object.getLong("expires_in");
					tokenType = object.getString("token_type");
					scope = object.getString("scope");
					refreshToken = object.getString("refresh_token");
					userId = object.getString("userid");
					// The issue time is the local clock at receipt, not a time sent by the server.
					tokenTime = System.currentTimeMillis();
					return Result.OK;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return state;
	}

	public final String getAccountId()
	{
		return null;
	}

	@Override
	public final String getUserId()
	{
		return null;
	}

	@Override
	public final void reset()
	{
		accessToken = null;
		expiresIn = 0;
		tokenTime = 0;
	}

	@Override
	public final int getProviderType()
	{
		return 1;
	}

	@Override
	public final boolean isLoggedIn()
	{
		return accessToken != null;
	}

	@Override
	public final void store(Context context, SyncResult result)
	{
	}

	@Override
	public final Result checkStatus(Context context)
	{
		if (accessToken == null)
		{
			return Result.NEED_AUTH;
		}
		// Both sides are in seconds; for example tokenTime 1,000,000,000,000 ms and expiresIn 3600
		// give (1,000,000,000,000 + 3,600,000) / 1000 = 1,000,003,600.
		final long expiringTime = (tokenTime + (expiresIn * 1000)) / 1000;
		final long now = System.currentTimeMillis() / 1000;
		// The comparison is strict, so the token still counts as OK during the second in which it
		// expires.
		if (now > expiringTime)
		{
			return Result.NEED_REFRESH;
		}
		return Result.OK;
	}

	@Override
	public final SyncResult refreshToken()
	{
		final SyncResult result = new SyncResult();
		// Every failure path below overwrites this status.
		result.status = Result.OK;
		FormParams formParams = new FormParams();
		formParams.put("client_id", clientId);
		formParams.put("client_secret", clientSecret);
		formParams.put("grant_type", "refresh_token");
		formParams.put("refresh_token", refreshToken);
		// The action field is sent in the same form body as the standard OAuth2 refresh fields.
		formParams.put("action", "requesttoken");
		try
		{
			HttpsURLConnection connection = (HttpsURLConnection) new URL(tokenUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			HttpUtils.writeForm(connection, formParams);
			// The new token body is only returned in result.token. This object's token fields are
			// not updated here.
			JSONObject object;
			try (BufferedInputStream stream = new BufferedInputStream(connection.getInputStream()))
			{
				object = HttpUtils.readJson(stream);
			}
			finally
			{
				connection.disconnect();
			}
			// This is the service's status inside the JSON, not the HTTP code; an HTTP error
			// status makes getInputStream throw, which ends in the IOException branch.
			final int status = object.getInt("status");
			if (status == 0)
			{
				final JSONObject body = object.getJSONObject("body");
				result.token = body.toString();
				result.status = Result.OK;
			}
			else
			{
				result.status = Result.ERROR;
				result.code = status;
			}

		}
		catch (MalformedURLException e)
		{
			result.status = Result.ERROR;
			result.status.lastException = e;
		}
		catch (ProtocolException e)
		{
			result.status = Result.ERROR;
			result.status.lastException = e;
		}
		catch (IOException e)
		{
			result.status = Result.ERROR;
			result.status.lastException = e;
		}
		catch (JSONException e)
		{
			result.status = Result.ERROR;
			result.status.lastException = e;
		}
		if (result.status.lastException != null)
		{
			result.status.lastException.printStackTrace();
		}
		return result;
	}

	@Override
	public final void startOAuth(Context context)
	{
	}

	public static BodyMeasurement buildMeasurement(int version,
	                                                       int gender,
	                                                       double size,
	                                                       int age,
	                                                       Segment segment)
	{
		final long now = TimeSource.getInstance2().now();
		double weight = 0;
		double fatRate = 0.0;
		// Each value is given as mantissa (x) and power-of-ten exponent (z), y is the measure type
		for (Point2 point : segment.points)
		{
			if (point.y == 1)
			{
				// Weight is the mantissa times ten to the exponent, for example x 72500 and z -3
				// give 72.5; when a segment holds several weight points, the last one wins.
				weight = point.x * Math.pow(10, point.z);
			}
			else if (point.y == 6)
			{
				// The fat percentage becomes a fraction, for example x 215 and z -1 give 21.5,
				// which is divided to 0.215.
				fatRate = (point.x * Math.pow(10, point.z)) / 100.0;
			}
		}
		BodyMeasurement bm = new BodyMeasurement();
		// Seconds are converted to milliseconds to match the dates queried from zalretec.
		bm.date = segment.endTime * 1000L;
		bm.category = segment.pointCount;
		bm.height = size;
		bm.weight = weight;
		bm.adipose = fatRate;
		bm.age = age;
		// BMI uses the profile height in meters, for example 72.5 / (1.8 * 1.8) ≈ 22.38.
		bm.bmi = bm.weight / (size * size);
		bm.gender = gender;
		bm.provider = "withings";
		// The segment start time is reused as the provider id, and its end time gives the
		// measurement date.
		bm.providerId = segment.startTime;
		bm.providerDate = now;
		bm.workoutVersion = now;
		bm.deleted = false;
		bm.appVersionCode = version;
		bm.id = -1;
		return bm;
	}

	public final SyncResult syncMeasurements(Context context)
	{
		// This type code goes to saveZalreTec with every measurement saved below.
		final int type = 4;
		SyncResult result = new SyncResult();
		// checkStatus ignores its context, so null is passed; any result but OK, including
		// NEED_REFRESH, returns at once without a network call.
		result.status = checkStatus(null);
		if (result.status != Result.OK)
		{
			return result;
		}
		// From here the status stays ERROR unless a response is parsed and its track timestamp is
		// 0.
		result.status = Result.ERROR;
		MatDbProviderUtils probvider = new MatDbProviderUtils(context);
		Cursor cursor = null;
		long dateFrom = 0;
		try
		{
			final String where = "provider =? AND deleted = 0";
			// MAX over this provider's non-deleted rows gives the newest stored measurement time
			// in milliseconds.
			cursor = probvider.rawQuery("Select MAX(date) FROM zalretec WHERE " + where,
					new String[]{"withings"});//TODO Constant
			while (cursor != null && cursor.moveToNext())
			{
				dateFrom = cursor.getLong(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		long deletedFrom = 0;
		final long now = TimeSource.getInstance2().now();
		try
		{
			final String where = "provider =? AND deleted = 1";
			cursor = probvider.rawQuery("Select MIN(date) FROM zalretec WHERE " + where,
					new String[]{"withings"});//TODO Constant
			{
				// Starting at now means that, with no deleted rows or only zero dates, this bound
				// cannot pull the start date earlier.
				deletedFrom = now;
				while (cursor != null && cursor.moveToNext())
				{
					final long deletedDate = cursor.getLong(0);
					if (deletedDate > 0)
					{
						deletedFrom = deletedDate;
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// Start from the earlier of the newest stored and the oldest deleted measurement
		if (deletedFrom < dateFrom)
		{
			dateFrom = deletedFrom;
		}
		// The service takes seconds, so for example 1,700,000,000,000 ms is sent as startdate
		// 1,700,000,000.
		dateFrom /= 1000;
		FormParams params = new FormParams();
		params.put("action", "getmeas");
		params.put("category", "1");
		params.put("startdate", String.valueOf(dateFrom));
		HttpsURLConnection connection = null;
		try
		{
			connection = (HttpsURLConnection) new URL(dataUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The current access token is sent as is; a token that expired after checkStatus is
			// not refreshed here.
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			HttpUtils.writeForm(connection, params);
			final int status = connection.getResponseCode();
			// Any reply other than 200 skips parsing and leaves the result as ERROR.
			if (status == HttpsURLConnection.HTTP_OK)
			{
				InputStream is = connection.getInputStream();
				JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				Log.v("j9.e", reader.toString());
				TimedTrack track;
				try
				{
					track = AppHelpers.readWithingsMeasures(reader);
				}
				catch (IOException e)
				{
					track = null;
					e.printStackTrace();
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// A null track, from a read error, leaves the status ERROR and saves nothing.
				if (track != null)
				{
					// Only a track with timestamp 0 is saved and reported as OK; any other
					// timestamp gives ERROR without writing rows.
					if (track.timestamp == 0)
					{
						final UserProfile profile = new UserProfile(context);
						final double size = profile.getSizeMeters();
						final int version = Appversion.getAppVersionCode(context.getApplicationContext());
						final int gender = profile.getGender();
						if (track.track != null)
						{
							for (Segment segment : track.track.segments)
							{
								// Age stays -1 when the profile has no birth date, since
								// getBirthMillis returns -1 then.
								int age = -1;
								// Age is worked out at the measurement's own date, not today,
								// using the same seconds-to-milliseconds conversion as
								// buildMeasurement.
								final long date = segment.endTime * 1000L;
								if (profile.getBirthMillis() != -1)
								{
									Date birth = new Date();
									birth.setTime(profile.getBirthMillis());
									int years[] = UserProfile.computeAge(birth, date);
									age = years[0];
								}
								BodyMeasurement measurement = buildMeasurement(version, gender, size, age, segment);
								probvider.saveZalreTec(measurement, type);
							}
						}
						result.status = Result.OK;
					}
					else
					{
						result.status = Result.ERROR;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from the request, parsing or saving are only printed; the status is still
			// ERROR unless every row was already saved.
			e.printStackTrace();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return result;
	}
}

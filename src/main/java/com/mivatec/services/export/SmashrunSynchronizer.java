/*
 * Uploads recorded workouts to Smashrun over OAuth2 and tells the user how each upload went. Token
 * state (access and refresh token, type, lifetime, issue time) lives in instance fields: init
 * restores it from a stored JSON string, getAuthResult fills it from the login activity, and
 * getAuthConfig writes it back in the same keys. connect decides whether a call may go ahead,
 * needs a login or needs a refresh. upload calls connect first, builds one activity JSON from the
 * workout header, waypoints and datapoints, and POSTs it. onPostExecute turns the returned
 * OAuthResult into a toast.
 */
package com.mivatec.services.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.mivatec.R;
import com.mivatec.global_utils.ErrorMemory;
import com.mivatec.global_utils.MivatecMathUtils;
import com.mivatec.global_utils.TimeConverter;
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

public class SmashrunSynchronizer extends DefaultSynchronizer implements OAuth2Server {

  public static final boolean DEBUG = false;
  public static final boolean HEARTRATETRANSFERON = true;
  public static final String TAG = SmashrunSynchronizer.class.getName();

  public static final String NAME = "Smashrun";


  private static final long TOLERANZBAND = 500;

  /**
   * Counted in seconds because connect compares times in seconds; a refresh is asked for once
   * expiry is less than a day away.
   */
  private static final long ONE_DAY = 86400L;

  private static final String CLIENT_ID = "YOUR_CLIENT_ID";
  private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

  private static final String RESPONSETYPE = "code";

  // for smashrun oauth2:
  private static final String AUTH_URL = "https://secure.smashrun.com/oauth2/authenticate";
  private static final String TOKEN_URL = "https://secure.smashrun.com/oauth2/token";
  private static final String REDIRECT_URI = "http://localhost/Callback";
  private static final AuthMethod AUTHMETHOD = AuthMethod.OAUTH2;

  // register if needed
  private static final String REGISTER_URL = "https://secure.smashrun.com/signup?u=7650";


  private long id = 0L;
  private String mAccessToken = null;

  private String mRefreshToken;

  private String mTokenType;
  /**
   * Wall-clock milliseconds at which the current token was obtained; mExpiresIn is its lifetime in
   * seconds, and connect adds the two to get the expiry time.
   */
  private long mTokenNow = 0;
  private long mExpiresIn = 0;

  private static final String UPLOAD_URL = "https://api.smashrun.com/v1/my/activities/";
  private static final double JOUL2KCAL = 0.0002388458966275;

  /**
   * Loads the stored config for NAME; if nothing is stored, the access token stays null and
   * connect returns NEED_AUTH.
   */
  public SmashrunSynchronizer(Context context) {
    init(DBHelper.getAuthConfig(context, NAME));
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
  public long getId() {
    return id;
  }

  @Override
  public void init(String authConfig) {
    if (authConfig != null && !authConfig.isEmpty()) {
      try {
        JSONObject obj = new JSONObject(authConfig);
        mAccessToken = obj.optString("access_token", null);
        if (obj.has("refresh_token")) {
          mRefreshToken = obj.optString("refresh_token", null);
        }
        mTokenType = obj.optString("token_type", null);
        mExpiresIn = obj.optLong("expires_in");
        if (obj.has("token_now")) {
          mTokenNow = obj.optLong("token_now");
        } else {
          mTokenNow = System.currentTimeMillis();
        }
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
  public String getAuthConfig() {
    // Writes the keys init reads, so the two round-trip. org.json drops a key whose value is null,
    // so a null token is simply absent and init reads it back as null.
    JSONObject obj = new JSONObject();
    try {
      obj.put("access_token", mAccessToken);
      obj.put("refresh_token", mRefreshToken);
      obj.put("token_type", mTokenType);
      obj.put("expires_in", mExpiresIn);
      obj.put("token_now", mTokenNow);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj.toString();
  }

  @Override
  public void reset() {
    mAccessToken = null;
    mExpiresIn = 0L;
    mTokenNow = 0L;
  }

  @Override
  public Status connect(Context context) {
    if ((mAccessToken == null)) {
      return Status.NEED_AUTH;
    }
    // Example: a token issued at 1,000,000,000 ms with a 3600 s lifetime expires at 1,003,600 s.
    // now + 86400 exceeds that for any now after 917,200 s, which is before the token was issued.
    // So any token that lives less than a day always gets NEED_REFRESH.
    long expires = (mTokenNow + (mExpiresIn * 1000L)) / 1000L; // seconds
    long now = System.currentTimeMillis() / 1000L;
    if (now + ONE_DAY > expires) {
      return Status.NEED_REFRESH;
    }
    return Status.OK;
  }

  @Override
  public Intent getAuthIntent(Context context) {
    Intent intent = null;

    intent = OAuth2Activity.getIntent(context, this);

    return intent;
  }

  @Override
  public Status getAuthResult(int resultCode, Intent data) {
    // access_token, token_type and expires_in are read with getters that throw when a key is
    // missing, which ends in ERROR. refresh_token is optional. A null data intent also ends in
    // ERROR through the catch. The issue time is taken as now because the result carries only the
    // lifetime.
    if (resultCode == Activity.RESULT_OK) {
      try {
        String authConfig = data.getStringExtra("auth_config");
        JSONObject obj = new JSONObject(authConfig);
        mAccessToken = obj.getString("access_token");
        mTokenType = obj.getString("token_type");
        mRefreshToken = obj.optString("refresh_token", null);
        mExpiresIn = obj.getLong("expires_in");
        mTokenNow = System.currentTimeMillis();
        return Status.OK;

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return Status.ERROR;
  }

  @Override
  public OAuthResult refreshToken() {
    OAuthResult result = new OAuthResult();
    result.status = Status.OK;
    FormParams formValues = new FormParams();
    formValues.put("client_id", getClientId());
    formValues.put("client_secret", getClientSecret());
    formValues.put("grant_type", "refresh_token");
    formValues.put("refresh_token", getRefreshToken());

    HttpURLConnection con = null;
    try {
      URL url = new URL(getTokenUrl());
      con = (HttpURLConnection) url.openConnection();
      // Gives up after 15 s without a connection or 20 s without data; the upload uses the same
      // limits.
      con.setConnectTimeout(15000 /* milliseconds */);
      con.setReadTimeout(20000 /* milliseconds */);
      con.setDoOutput(true);
      con.setRequestMethod(RequestMethod.POST.name());
      con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      HttpUtils.writeForm(con, formValues);
      BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
      JSONObject resultJson = HttpUtils.readJson(bis);
      result.authConfig = resultJson.toString();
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
      if (con != null)
        con.disconnect();
    }
    if (result.status.ex != null)
      result.status.ex.printStackTrace();

    return result;
  }

  @Override
  public boolean checkSupport(Feature feature) {
    // Only UPLOAD is reported as supported; every other feature returns false.
    switch (feature) {
      case UPLOAD:
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean isConfigured() {
    return (mAccessToken != null);
  }

  @Override
  public OAuthResult upload(Context context, long activityID) {
    OAuthResult result = new OAuthResult();
    // connect does not use its context, so null is passed. NEED_AUTH or NEED_REFRESH is returned
    // as is, without trying a refresh here.
    result.status = connect(null);
    if (result.status != Status.OK)
      return result;

    MatDb_UserData userData = new MatDb_UserData(context);

    String bulkupload_url = UPLOAD_URL + "?access_token=" + mAccessToken;
    JSONObject uploadObj = new JSONObject();
    JSONArray recordingKeys = new JSONArray();
    JSONArray recordingValues = new JSONArray();

    JSONArray distanceArray = new JSONArray();
    JSONArray latArray = new JSONArray();
    JSONArray lonArray = new JSONArray();
    JSONArray timeArray = new JSONArray();
    JSONArray altitudeArray = new JSONArray();
    JSONArray heartrateArray = new JSONArray();
    JSONArray pauseArray = new JSONArray();

    MatDbProviderUtils mMatDbProviderUtils = new MatDbProviderUtils(context);
    MatDbWorkout workout = mMatDbProviderUtils.getWorkout(activityID);
    MatDbWorkoutHeader workoutHeader = workout.getMatDbWorkoutHeader();

    // A workout without a UUID is not sent. It returns ERROR with no exception, and activityId is
    // left unset because this return comes before the end of the method.
    if ((null == workoutHeader.getUUID()) || workoutHeader.getUUID().isEmpty()) {
      result.status = Status.ERROR;
      return result;
    }
    HttpURLConnection conn = null;
    OutputStream requestStream = null;
    OutputStreamWriter writer = null;
    try {
      uploadObj.put("startDateTimeLocal",
          TimeConverter.formatDateTimeIso8601LocalTimezone(workoutHeader.getStarttime()));
      // Distance and duration are divided by 1000, so 5230 becomes 5.23.
      uploadObj.put("distance", (double) workoutHeader.getDistsegments() / 1000);
      uploadObj.put("duration", (double) workoutHeader.getSegmentsDuration() / 1000);
      uploadObj.put("activityType", "running");
      uploadObj.put("notes", workoutHeader.getTitle());
      uploadObj.put("heartRateAverage", (int) workoutHeader.getEvrhr());
      uploadObj.put("heartRateMax", workoutHeader.getMaxhr());
      uploadObj.put("heartRateMin", workoutHeader.getMinhr());
      uploadObj.put("bodyWeight", userData.getUserWeight());
      // Fitness codes 0 to 4 map to the five howFelt values; any other code leaves howFelt out.
      switch (workoutHeader.getFitness()) {
        case 0:
          uploadObj.put("howFelt", "unstoppable");
          break;
        case 1:
          uploadObj.put("howFelt", "great");
          break;
        case 2:
          uploadObj.put("howFelt", "soso");
          break;
        case 3:
          uploadObj.put("howFelt", "tired");
          break;
        case 4:
          uploadObj.put("howFelt", "injured");
          break;
      }
      if (workoutHeader.hasTemperature()) {
        uploadObj.put("temperature", workoutHeader.getTemperature());
      }
      // Codes 1 and 2 both send cloudy; codes outside 0 to 4 leave weatherType out.
      switch (workoutHeader.getWeather()) {
        case 0:
          uploadObj.put("weatherType", "clear");
          break;
        case 1:
          uploadObj.put("weatherType", "cloudy");
          break;
        case 2:
          uploadObj.put("weatherType", "cloudy");
          break;
        case 3:
          uploadObj.put("weatherType", "rain");
          break;
        case 4:
          uploadObj.put("weatherType", "snow");
          break;
      }
      uploadObj.put("externalDeviceType", "Google");
      uploadObj.put("externalAppVersion", workoutHeader.getAppVersionCode());
      // Multiplies energy by the joule-to-kilocalorie factor and rounds, e.g. 2,000,000 becomes
      // 477.7 and then 478.
      uploadObj.put("calories", (int) Math.round(workoutHeader.getEnergy() * JOUL2KCAL));
      // The object keeps a reference to pauseArray, so pause indexes added by the loop below still
      // go into the request; the same holds for the recording arrays.
      uploadObj.put("pauseIndexes", pauseArray);

      // Key order matches the order of the arrays in recordingValues. Index i in all six arrays is
      // one sample, so every emitted waypoint must add exactly one entry to each.
      recordingKeys.put("distance");
      recordingKeys.put("latitude");
      recordingKeys.put("longitude");
      recordingKeys.put("clock");
      recordingKeys.put("elevation");
      recordingKeys.put("heartRate");
      recordingValues.put(distanceArray);
      recordingValues.put(latArray);
      recordingValues.put(lonArray);
      recordingValues.put(timeArray);
      recordingValues.put(altitudeArray);
      recordingValues.put(heartrateArray);

      // Waypoints and heart-rate datapoints come from two iterators that are walked together: the
      // inner loop moves the datapoint iterator forward only as far as the current waypoint's
      // time.
      IMatDbProviderUtils.MatDbWaypointIterator mMatDbWaypointIterator =
          mMatDbProviderUtils.getMatDbWaypointIterator(activityID, -1, false);
      MatDbDatapoint datapoint;
      IMatDbProviderUtils mDatapointProviderUtils = workout.getMatDbProviderUtils();
      IMatDbProviderUtils.MatDbDatapointIterator mMatDbDatapointIterator =
          mDatapointProviderUtils.getMatDbDatapointIterator(activityID, -1, false);

      MatDbWaypoint curPoint = null, lastPoint = null;
      long lastTime = -1;
      int heartrateAccumulator = 0;
      int heartrateCount = 0;
      double integrationAccumulator = 0;

      // Number of samples emitted so far, which is also the index the next emitted sample will
      // get.
      int count = 0;
      while (mMatDbWaypointIterator.hasNext()) {
        curPoint = mMatDbWaypointIterator.next();
        if (lastPoint != null) {
          // A segment change records a pause at the index of the next emitted sample, and the
          // distance across the gap is not added. If this waypoint is then skipped for its time,
          // the pause falls on the next sample that is emitted.
          if (curPoint.getSegment() != lastPoint.getSegment()) {
            pauseArray.put(count);
          } else {
            // Distance is summed only over steps inside one segment, so the distance array counts
            // moving distance only.
            integrationAccumulator += (curPoint.getDistance() - lastPoint.getDistance());
          }
        }
        long curTime = curPoint.getTimeRelative();
        // Only a waypoint later than the last emitted one is emitted, so repeated timestamps never
        // produce two samples and the clock keeps rising.
        if (lastTime < curTime) {
          timeArray.put((double) curTime / 1000);
          latArray.put(curPoint.getLat());
          lonArray.put(curPoint.getLon());
          // Altitude is rounded to 3 decimals; distance is divided by 1000 and rounded to 5
          // decimals, e.g. 1234.5678 becomes 1.23457.
          altitudeArray.put(MivatecMathUtils.round(curPoint.getAltitude(), 3));
          distanceArray
              .put(MivatecMathUtils.round(integrationAccumulator / 1000, 5));
          count++;
          // average heart rate of the datapoints up to this waypoint; null when none are left
          boolean heartrateFound = false;
          while (mMatDbDatapointIterator.hasNext()) {
            datapoint = mMatDbDatapointIterator.next();
            // Datapoints earlier than the waypoint go into the running average. The first
            // datapoint at or after it closes the window, and its heart rate starts the next
            // window with a count of 1. Example: datapoints at 1000, 2000 and 3000 with rates 120,
            // 130 and 140, and a waypoint at 2500, give (120+130)/2 = 125. The next waypoint then
            // starts from 140.
            if (datapoint.getDuration() < curTime) {
              heartrateAccumulator += datapoint.getHeartrate();
              heartrateCount++;
            } else {
              if (heartrateCount > 0)
                heartrateArray.put((int) Math.round(heartrateAccumulator
                    / (double) heartrateCount));
              else
                heartrateArray.put(null);
              heartrateAccumulator = datapoint.getHeartrate();
              heartrateCount = 1;
              heartrateFound = true;
              break;
            }
          }
          // The datapoints have run out: the rest of the window is written once and the sums are
          // reset, so later waypoints get no value.
          if (!heartrateFound) {
            if (heartrateCount > 0)
              heartrateArray.put((int) Math.round(heartrateAccumulator
                  / (double) heartrateCount));
            else
              heartrateArray.put(null);
            heartrateAccumulator = 0;
            heartrateCount = 0;
          }
          lastTime = curTime;
        }
        lastPoint = curPoint;
      }

      // Both database iterators are closed before any network work starts.
      mMatDbWaypointIterator.close();
      mMatDbDatapointIterator.close();
      uploadObj.put("recordingKeys", recordingKeys);
      uploadObj.put("recordingValues", recordingValues);

      URL url = new URL(bulkupload_url);
      // The cast holds because UPLOAD_URL is https; any failure from here on is caught below as
      // ERROR.
      conn = (HttpsURLConnection) url.openConnection();
      conn.setConnectTimeout(15000 /* milliseconds */);
      conn.setReadTimeout(20000 /* milliseconds */);
      conn.setDoOutput(true);
      conn.setRequestMethod(RequestMethod.POST.name());
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

      requestStream = conn.getOutputStream();
      writer = new OutputStreamWriter(requestStream, "UTF-8");
      writer.write(uploadObj.toString());
      writer.flush();

      InputStream is = null;
      // On 200 the body is read from the input stream, otherwise from the error stream. Either way
      // it is parsed as JSON into resultJson and the status stays OK, so onPostExecute judges the
      // outcome by the content. A missing or non-JSON body throws and becomes ERROR.
      int responseCode = conn.getResponseCode();
      try {
        is = (responseCode == 200 ? conn.getInputStream() : conn.getErrorStream());
        result.resultJson = readStream(is);
      } finally {
        if (null != is) {
          try {
            is.close();
          } catch (Exception ignore) {}
        }
      }
    } catch (Exception e) {
      result.status = Status.ERROR;
      result.status.ex = e;
    } finally {
      // Writer, stream and connection are closed in that order; a failure in one is printed and
      // does not stop the others.
      if (null != writer) {
        try {
          writer.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (null != requestStream) {
        try {
          requestStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (null != conn) {
        try {
          conn.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Set on every path past the UUID check, including errors, so the caller can tell which
    // workout the result belongs to.
    result.status.activityId = activityID;
    return result;
  }

  @Override
  public void onPostExecute(Context context, OAuthResult result) {
    // A non-empty activityIds array counts as success and shows its first id. Otherwise a
    // Duplicate entry under validations counts as a duplicate run, and anything else as failure.
    // NEED_REFRESH falls to default and shows nothing.
    if ((result == null) || (context == null))
      return;
    JSONArray aArr = null;
    JSONObject oObj = null;
    JSONArray dupl = null;
    switch (result.status) {
      case OK:
        if (result.resultJson != null) {
          // The server response is handed to ErrorMemory before the toast is chosen, whatever its
          // content.
          ErrorMemory.getInstance(context.getApplicationContext()).uploadedSmashrunWorkout(
              result.resultJson);
          try {
            aArr = result.resultJson.optJSONArray("activityIds");
            oObj = result.resultJson.optJSONObject("validations");
            if (oObj != null) {
              dupl = oObj.optJSONArray("Duplicate");
            }
            if ((null != aArr) && (aArr.length() > 0)) {
              Toast.makeText(
                  context,
                  context.getString(R.string.Upload_to_Smashrun_successful) + " Id="
                      + aArr.get(0), Toast.LENGTH_SHORT).show();
            } else if (null != dupl) {
              Toast.makeText(context, context.getString(R.string.Smashrun_duplicate_run),
                  Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed),
                  Toast.LENGTH_SHORT).show();
            }
          } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.Upload_to_Smashrun_failed),
                Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast
              .makeText(context, context.getString(R.string.Upload_to_Smashrun_failed),
                  Toast.LENGTH_SHORT).show();
        }
        break;
      case NEED_AUTH:
        Toast.makeText(context, context.getString(R.string.Smashrun_login_needed),
            Toast.LENGTH_SHORT).show();
        break;
      case CANCEL:
      case ERROR:
      case INCORRECT_USAGE:
      case SKIP:
        Toast
            .makeText(context, context.getString(R.string.Upload_to_Smashrun_failed),
                Toast.LENGTH_SHORT).show();
        break;
      default:
        break;
    }
  }

  @Override
  public void actionAfterLogin(Context context) {
    // nothing to do after successful login

  }

  /**
   * Lines are joined without separators, which is harmless for JSON, and are decoded with the
   * platform default charset. An empty body makes the JSONObject constructor throw.
   */
  private JSONObject readStream(InputStream is) throws Exception {
    StringBuilder sb = new StringBuilder();
    BufferedReader rd = null;
    try {
      String line;
      rd = new BufferedReader(new InputStreamReader(is));
      while ((line = rd.readLine()) != null) {
        sb.append(line);
      }
    } finally {
      if (null != rd) {
        try {
          rd.close();
        } catch (Exception ignore) {}
      }
    }
    return new JSONObject(sb.toString());
  }

  @Override
  public String getAuthExtra() {
    // Extra parameter for the authorization request, asking for write access to activities.
    return "scope=write_activity";
  }

  @Override
  public String getAuthUrl() {
    return AUTH_URL;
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
  public String getKeepInWebviewUrl() {
    return null;
  }

  @Override
  public String getLoginUrl() {
    return "";
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getRedirectUri() {
    return REDIRECT_URI;
  }

  @Override
  public String getRegisterUrl() {
    return REGISTER_URL;
  }

  @Override
  public String getResponseType() {
    return RESPONSETYPE;
  }

  @Override
  public String getRevokeUrl() {
    return null;
  }

  @Override
  public String getTokenUrl() {
    return TOKEN_URL;
  }
}

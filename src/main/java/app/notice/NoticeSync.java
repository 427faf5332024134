/*
 * Sends the uuid and last change date of each locally stored notice as a JSON body to the URL in
 * the dssu preference, then reconciles the server's reply into the MatDbProvider.ADS_URI table.
 * syncNotices builds and posts the request and streams the response through a JsonReader. It
 * passes each element of the reply's "result" array to readNotice, which reads one object and then
 * inserts, updates or deletes the row with that uuid. decompressGzip and parseDate are helpers
 * that readNotice uses to turn the base64 "data" field into text and date strings into epoch
 * milliseconds. Nothing is sent when dssu is empty or instId is null or empty.
 */
package app.notice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.jalsarix.db.MatDbProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.LanguageLocale;
import app.prefs2.DateUtils2;
import app.prefs2.ProviderPreferences;

/**
 * Pulls notices from the URL in the dssu preference and mirrors them into the rows under
 * MatDbProvider.ADS_URI, keyed by uuid.
 */
public final class NoticeSync {

  /**
   * Inflates a gzip byte array and decodes the result as UTF-8. An IOException, such as for bytes
   * that are not gzip, is logged and null is returned, so callers get null rather than an
   * exception.
   */
  public static String decompressGzip(final byte[] input) {
    String output = null;
    try (final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(input));
         final BufferedInputStream bis = new BufferedInputStream(gzipInputStream);
         final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

      final byte[] buffer = new byte[8192];
      int len;
      // Copies in 8 KB chunks until read returns a non-positive count; for example, 20000 inflated
      // bytes take three reads of 8192, 8192 and 3616.
      while ((len = bis.read(buffer)) > 0) {
        outputStream.write(buffer, 0, len);
      }
      output = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return output;
  }

  /**
   * version and state are sent as versioncode and locale. Any network or parse failure ends the
   * method silently. Because rows are written as each notice is read, notices handled before a
   * failure stay applied.
   */
  public static void syncNotices(Context ctx, ProviderPreferences prefs, String instId, int version, String state) {
    String dssu = prefs.getString("dssu", "");
    if(dssu.isEmpty()) { return; }

    // A null or empty instId skips the whole exchange, including the language bookkeeping.
    if(instId != null && !instId.isEmpty()) {
      final String currentLanguageTag = LanguageLocale.getLanguage();
      final String lastLanguageTag = prefs.getString("LASTLANGUAGE_RELOAD_KEY", "");
      // The current language tag is stored under LASTLANGUAGE_RELOAD_KEY only when it differs,
      // ignoring case, from the stored one, so repeated syncs in the same language write no
      // preferences.
      if (!lastLanguageTag.equalsIgnoreCase(currentLanguageTag)) {
        final ProviderPreferences.ProviderEditor editor = (ProviderPreferences.ProviderEditor) prefs.edit();
        editor.putString("LASTLANGUAGE_RELOAD_KEY", currentLanguageTag);
        editor.applyChanges();
      }

      // The projection is null, so column 1 is read as the uuid and column 4 as the last change
      // date in epoch millis by position. Rows come newest first.
      Cursor c = ctx.getContentResolver().query(MatDbProvider.ADS_URI, null, null, null, "last_change_date desc");
      JSONArray jsonArray = new JSONArray();
      if(c != null) {
        try {
          while (c.moveToNext()) {
            JSONObject noticeObj = new JSONObject();
            try {
              noticeObj.put("uuid", c.getString(1));
              // Stored millis are sent in ISO form via DateUtils2.formatIso rather than as raw
              // numbers.
              noticeObj.put("last_change_date", DateUtils2.formatIso(c.getLong(4)));
              jsonArray.put(noticeObj);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        } finally {
          c.close();
        }
      }

      // The body looks like {"instid":..., "versioncode":..., "locale":...,
      // "content":[{"uuid":..., "last_change_date":...}, ...]}. An empty table still sends an
      // empty content array.
      JSONObject content = new JSONObject();
      try {
        content.put("instid", instId);
        content.put("versioncode", version);
        content.put("locale", state);
        content.put("content", jsonArray);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      String postString = content.toString();

      InputStream is = null;
      JsonReader jsonReader = null;
      try {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(dssu).openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(20000);

        // Basic authentication: the fixed user:password string is base64-encoded without line
        // breaks and sent in the Authorization header.
        String credentials = "USERNAME:PASSWORD";
        String base64 = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        urlConnection.setRequestProperty("Authorization", "Basic " + base64);

        // Output has to be enabled before connect(); the body itself is written after connecting,
        // through getOutputStream.
        if (!postString.isEmpty()) {
          urlConnection.setDoInput(true);
          urlConnection.setDoOutput(true);
          urlConnection.setUseCaches(false);
          urlConnection.setRequestProperty("Content-Type", "application/json");
        }

        urlConnection.connect();

        if (!postString.isEmpty()) {
          final DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
          wr.writeBytes(postString);
          wr.close();
        }

        // Only a 200 response is parsed; any other status leaves the table untouched.
        if(urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
          is = urlConnection.getInputStream();
          jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));

          // Expects a top-level object and uses only the "result" key, which may be null or an
          // array of notice objects. Each array element is consumed through its closing brace by
          // readNotice, so hasNext sees the next element.
          jsonReader.beginObject();
          while (jsonReader.hasNext()) {
            switch (jsonReader.nextName()) {
              case "result":
                if(jsonReader.peek() != JsonToken.NULL) {
                  jsonReader.beginArray();
                  while (jsonReader.hasNext()) {
                    readNotice(ctx, jsonReader);
                  }
                  jsonReader.endArray();
                } else {
                  jsonReader.skipValue();
                }
                break;
              default:
                jsonReader.skipValue();
                break;
            }
          }
          jsonReader.endObject();
        }
      } catch (Exception ignored) {
      } finally {
        // Both the raw stream and the reader are closed here whether parsing succeeded or threw,
        // and close failures are only logged.
        if(is != null) {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if(jsonReader != null) {
          try {
            jsonReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Reads one notice object starting at its opening brace. Keys may come in any order; unknown
   * keys are skipped, and missing ones keep the defaults below of 0 or null.
   */
  public static void readNotice(Context ctx, JsonReader jsonReader) throws IOException {
    jsonReader.beginObject();

    String uuid = null;
    int type = 0;
    long initialDate = 0;
    long lastChangeDate = 0;
    int active = 0;
    byte[] bitmap = null;
    String buttonText = null;
    String buttonLink = null;
    String dataString = null;
    String language = null;
    int cancelable = 0;

    long fromDate = 0;
    long toDate = 0;
    int sportCategory = 0;
    int gpsErrors = 0;
    int killErrors = 0;
    int btSensor = 0;
    int nrOutdoorWorkouts = 0;
    int nrIndoorWorkouts = 0;
    int activeSubscription = 0;

    int position = 0;

    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      switch (name) {
        case "uuid":
          uuid = jsonReader.nextString();
          break;
        case "type":
          type = jsonReader.nextInt();
          break;
        case "initial_date":
          initialDate = parseDate(jsonReader.nextString());
          break;
        case "last_change_date":
          lastChangeDate = parseDate(jsonReader.nextString());
          break;
        case "active":
          active = jsonReader.nextInt();
          break;
        // A value such as "data:image/png;base64,<payload>" is split on ";base64,", and only the
        // part after it is decoded. A bare base64 string is decoded whole, and any other number of
        // parts leaves bitmap null. Decode errors are logged and also leave it null.
        case "bitmap":
          try {
            final String strBitmap = jsonReader.nextString();
            final String[] sA = strBitmap.split(";base64,");
            if(sA.length == 1) {
              bitmap = Base64.decode(sA[0], Base64.DEFAULT);
            } else if(sA.length == 2) {
              bitmap = Base64.decode(sA[1], Base64.DEFAULT);
            }
          } catch (Exception e) {
            e.printStackTrace();
          } catch (StackOverflowError e) {
            e.printStackTrace();
          }
          break;
        case "button_text":
          buttonText = jsonReader.nextString();
          break;
        case "button_link":
          buttonLink = jsonReader.nextString();
          break;
        // Handled like bitmap, with the decoded bytes then gunzipped into text. An empty payload,
        // or a gzip failure, leaves dataString null.
        case "data":
          try {
            final String strData = jsonReader.nextString();
            final String[] sA = strData.split(";base64,");
            if(sA.length == 1) {
              final byte[] gzipData = Base64.decode(sA[0], Base64.DEFAULT);
              if (gzipData.length > 0) {
                dataString = decompressGzip(gzipData);
              }
            } else if(sA.length == 2) {
              final byte[] gzipData = Base64.decode(sA[1], Base64.DEFAULT);
              if (gzipData.length > 0) {
                dataString = decompressGzip(gzipData);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          } catch (StackOverflowError e) {
            e.printStackTrace();
          }
          break;
        case "language":
          language = jsonReader.nextString();
          break;

        case "cancelable":
          cancelable = jsonReader.nextInt();
          break;

        case "from_date":
          fromDate = parseDate(jsonReader.nextString());
          break;
        case "to_date":
          toDate = parseDate(jsonReader.nextString());
          break;
        case "sport_category":
          sportCategory = jsonReader.nextInt();
          break;
        case "gps_errors":
          gpsErrors = jsonReader.nextInt();
          break;
        case "kill_errors":
          killErrors = jsonReader.nextInt();
          break;
        case "bt_sensor":
          btSensor = jsonReader.nextInt();
          break;
        case "nr_outd_workouts":
          nrOutdoorWorkouts = jsonReader.nextInt();
          break;
        case "nr_indo_workouts":
          nrIndoorWorkouts = jsonReader.nextInt();
          break;
        case "active_subscription":
          activeSubscription = jsonReader.nextInt();
          break;
        case "position":
          position = jsonReader.nextInt();
          break;

        default:
          jsonReader.skipValue();
          break;
      }
    }

    // Finds any existing row for this uuid and keeps its last change date from column 4, so the
    // stored and incoming change dates can be compared.
    Cursor c = ctx.getContentResolver().query(MatDbProvider.ADS_URI, null, "uuid=?", new String[]{uuid}, null);
    long rowdate = -1;
    boolean rowExists = false;
    if(c != null){
      if(c.getCount() > 0) {
        c.moveToFirst() ;
        rowdate = c.getLong(4);
        rowExists = true;
      }
      c.close();
    }
    // Inactive notices are never inserted. Type 1 notices are stored only when they carry
    // non-empty decompressed data, while other types are stored without it.
    if(!rowExists) {
      if(active == 1) {
        if(type != 1 || (dataString != null && !dataString.isEmpty())) {
          ContentValues values = new ContentValues();
          values.put("uuid", uuid);
          values.put("type", type);
          values.put("initial_date", initialDate);
          values.put("last_change_date", lastChangeDate);
          values.put("active", active);
          values.put("bitmap", bitmap);
          values.put("button_text", buttonText);
          values.put("button_link", buttonLink);
          values.put("data", dataString);
          values.put("language", language);

          values.put("from_date", fromDate);
          values.put("to_date", toDate);
          values.put("sport_category", sportCategory);
          values.put("gps_errors", gpsErrors);
          values.put("kill_errors", killErrors);
          values.put("bt_sensor", btSensor);
          values.put("nr_outd_workouts", nrOutdoorWorkouts);
          values.put("nr_indo_workouts", nrIndoorWorkouts);
          values.put("active_subscription", activeSubscription);
          values.put("position", position);
          values.put("cancelable", cancelable);

          ctx.getContentResolver().insert(MatDbProvider.ADS_URI, values);
        }
      }
    } else {
      if(active == 1) {
        if(type != 1  || (dataString != null && !dataString.isEmpty())) {
          ContentValues values = new ContentValues();
          values.put("uuid", uuid);
          values.put("type", type);
          values.put("initial_date", initialDate);
          values.put("last_change_date", lastChangeDate);
          values.put("active", active);
          values.put("bitmap", bitmap);
          values.put("button_text", buttonText);
          values.put("button_link", buttonLink);
          values.put("data", dataString);
          values.put("language", language);

          values.put("from_date", fromDate);
          values.put("to_date", toDate);
          values.put("sport_category", sportCategory);
          values.put("gps_errors", gpsErrors);
          values.put("kill_errors", killErrors);
          values.put("bt_sensor", btSensor);
          values.put("nr_outd_workouts", nrOutdoorWorkouts);
          values.put("nr_indo_workouts", nrIndoorWorkouts);
          values.put("active_subscription", activeSubscription);
          values.put("position", position);
          values.put("cancelable", cancelable);

          // The canceled flag is reset to 0 only when the incoming change date is later than the
          // stored one. For example, stored 1000 and incoming 2000 reset it, while equal dates
          // leave it unchanged.
          if(rowdate < lastChangeDate) {
            values.put("canceled", 0);
          }

          ctx.getContentResolver().update(MatDbProvider.ADS_URI, values, "uuid=?", new String[]{uuid});
        }
      } else {
        // An existing row whose incoming active value is not 1 is deleted, whatever its type or
        // data.
        ctx.getContentResolver().delete(MatDbProvider.ADS_URI, "uuid=?", new String[]{uuid});
      }
    }

    // The closing brace is consumed after the database work, leaving the reader at the next array
    // element for the caller's loop.
    jsonReader.endObject();
  }

  /**
   * Parses "yyyy-MM-dd HH:mm:ss" as GMT into epoch millis; for example, "1970-01-01 00:01:00"
   * gives 60000. Text that cannot be parsed yields 0 instead of throwing. A new formatter is built
   * per call, so callers share no formatter state.
   */
  public static long parseDate(String strDate) {
    ParsePosition pos = new ParsePosition(0);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    Date stringDate = sdf.parse(strDate, pos);
    return stringDate == null ? 0 : stringDate.getTime();
  }

}

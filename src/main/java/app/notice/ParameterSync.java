package app.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.prefs2.ProviderPreferences;

/**
 * DataWorker's "par" job: asks the backend (base URL in the beu setting) for the server parameters
 * of this install and keeps each one in ProviderPreferences under its name (the URLs, keys and
 * limits other parts read from there), as a string, int, long or boolean as the server sent it.
 */
public final class ParameterSync {

  public static void syncParameters(Context ctx, SharedPreferences prefs, ProviderPreferences store, String instId,
      int versionCode) throws Exception {
    String beu = store.getString("beu", "");
    if (beu.isEmpty() || instId == null || instId.isEmpty()) { return; }

    JSONObject content = new JSONObject();
    content.put("instid", instId);
    content.put("versioncode", versionCode);
    String reply = postJson(beu + "/v1/parameters", instId, content.toString());
    if (reply == null) { return; }

    JSONObject params = new JSONObject(reply).optJSONObject("result");
    if (params == null) { return; }
    ProviderPreferences.ProviderEditor editor = (ProviderPreferences.ProviderEditor) store.edit();
    for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = params.get(key);
      if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else {
        editor.putString(key, String.valueOf(value));
      }
    }
    editor.applyChanges();
  }

  /**
   * POSTs json to url the way NoticeSync does, with the install id as "instid" header; the reply
   * body on 200, else null.
   */
  public static String postJson(String url, String instId, String json) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    String credentials = "USERNAME:PASSWORD";
    connection.setRequestProperty("Authorization",
        "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    connection.setRequestProperty("instid", instId);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
      connection.disconnect();
      return null;
    }
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        body.write(buffer, 0, n);
      }
      return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}

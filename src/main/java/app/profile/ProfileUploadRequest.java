/*
 * Volley POST request that sends profile and device JSON with bearer and instance headers. getBody
 * wraps the stored user and device objects together with a format version and the date. getHeaders
 * adds the token and the instance id.
 */
package app.profile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.summary.SignOutAndUploadErrorListener;
import app.tasks.ProfileUploadListener;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileUploadRequest extends StringRequest {

    public final String instanceId;
    public final String lastUpdate;
    public final JSONObject user;
    public final JSONObject device;
    public final String token;

    public ProfileUploadRequest(
            String url, ProfileUploadListener responseListener, SignOutAndUploadErrorListener errorListener,
            String token, String instanceId, String lastUpdate, JSONObject user, JSONObject device)
    {
        // Volley delivers the response string to responseListener and failures to errorListener.
        super(Method.POST, url, responseListener, errorListener);
        this.token = token;
        this.instanceId = instanceId;
        this.lastUpdate = lastUpdate;
        this.user = user;
        this.device = device;
    }
    @Override
    public final byte[] getBody() {

        JSONObject jsonBody = new JSONObject();
        try {
            // A JSONException leaves the later keys out, but the partial object is still sent.
            jsonBody.put("version", 2);
            jsonBody.put("date", lastUpdate);
            jsonBody.put("user", user);
            jsonBody.put("device", device);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getBytes without a charset uses the platform default encoding.
        return jsonBody.toString().getBytes();
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Basic credentials are encoded but only the bearer token is sent
        String credString = "USER:PASSWORD";
        byte[] credBase64 = credString.getBytes(StandardCharsets.UTF_8);
        Base64.encodeToString(credBase64, Base64.NO_WRAP);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        // The instid header carries the instance id passed to the constructor.
        headers.put("instid", instanceId);
        return headers;
    }
}

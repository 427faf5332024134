/*
 * Loads stored account details, uploads the user's profile and device details once a provider
 * login check succeeds, and clears the account. loadAccount builds pendingUpload from two stored
 * strings and calls syncProfile. syncProfile checks AppHelpers.L, the prefKey flag, a non-empty
 * token and a logged-in provider before it queues a ProfileUploadRequest on requestQueue.
 * notifyListener passes pendingUpload and state to the listener. clearAccount resets both but does
 * not notify.
 */
package app.profile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.AppHelpers;

import app.backup2.Provider;
import app.backup2.ProviderManager;
import app.prefs2.DateUtils2;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;
import app.summary.SignOutAndUploadErrorListener;
import app.sync.DeviceInfoJson;
import app.tasks.ProfileUploadListener;
import app.workout.model.UserSettings;
import app.workout2.InstIdManager;
import app.workout2.PreferenceMigrator;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileSyncManager {
    public Activity activity;
    /**
     * Key of the boolean preference that must be true for syncProfile to upload; an absent key
     * counts as false.
     */
    public String prefKey;
    public SharedPreferences prefs;
    public ProviderPreferences settings;
    /**
     * Must be non-null and non-empty, or syncProfile stops before contacting the provider.
     */
    public String token;
    /**
     * Refreshed from the package info on each sync; a failed lookup keeps the last value, which
     * starts at 0.
     */
    public int versionCode = 0;
    public RequestQueue requestQueue;
    public ProfileCallback listener;
    /**
     * Built by loadAccount from the two stored strings, with a null third value; null when
     * AppHelpers.L(activity) is false or after clearAccount.
     */
    public CrashReportSender pendingUpload;
    public int state; // 0 or 1, reported to the listener

    public final void loadAccount() {
        if (AppHelpers.L(activity)) {
            pendingUpload = new CrashReportSender(
                    prefs.getString(activity.getString(2131952772), ""),
                    prefs.getString(activity.getString(2131952773), ""),
                    null
            );
            // The listener is not called here; syncProfile reports only after a successful login
            // check.
            syncProfile();
        } else {
            pendingUpload = null;
            notifyListener();
        }
    }

    public final void clearAccount() {
        pendingUpload = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(activity.getString(2131952772));
        editor.remove(activity.getString(2131952773));
        editor.putBoolean(activity.getString(2131952826), false);
        editor.apply();
        PreferenceMigrator.migrateDefaults(activity);
        // The listener is not told of this reset.
        state = 0;
        ProviderManager.clearAuthConfig(activity, "Mivatec");

    }

    public final void notifyListener() {
        if (listener != null) {
            listener.onProfileResult(pendingUpload, state);
        }
    }

    /**
     * Upload the user's profile data to the back end
     */
    public final void syncProfile() {

        if (!AppHelpers.L(activity)) {
            pendingUpload = null;
            state = 0;
            return;
        }

        // state becomes 1 before the upload flag is checked, so it stays 1 even when no upload
        // follows.
        state = 1;

        if (!prefs.getBoolean(prefKey, false)) {
            return;
        }
        Locale locale = Locale.getDefault();
        // Computed once and used as the request's date; the body's lastupdate is read separately
        // below, so the two can differ slightly.
        final String timestamp = DateUtils2.formatIsoWithOffset(TimeSource.getInstance2().now());
        final String instId = InstIdManager.getInstance(activity.getApplicationContext()).getInstId();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The previous version code is kept
        }
        final JSONObject body = new JSONObject();
        try {
            String lastUpdate = DateUtils2.formatIsoWithOffset(TimeSource.getInstance2().now());
            UserSettings userSettings = UserSettings.getInstance(activity);
            String birthday = prefs.getString(activity.getResources().getString(2131952609), "");
            int gender = userSettings.getGender();
            // Size times 100, truncated by the cast: 1.75 gives 175.
            int height = (int) (userSettings.getSize() * 100.0F);
            int maxHeartRate = userSettings.getMaxHeartRate();
            // A missing unit preference becomes 0; a stored value that is not an integer throws
            // NumberFormatException, which the JSONException catch below does not handle.
            int unitLength = Integer.parseInt(prefs.getString(activity.getString(2131952815), "0"));
            int unitEnergy = Integer.parseInt(prefs.getString(activity.getString(2131952814), "0"));
            int unitTemperature = Integer.parseInt(prefs.getString(activity.getString(2131952816), "0"));
            int unitWeight = Integer.parseInt(prefs.getString(activity.getString(2131952817), "0"));
            body.put("lastupdate", lastUpdate);
            body.put("birthday", birthday);
            body.put("gender", gender);
            body.put("height", height);
            body.put("maxhr", maxHeartRate);
            body.put("unitlength", unitLength);
            body.put("unitenergy", unitEnergy);
            body.put("unittemperature", unitTemperature);
            body.put("unitweight", unitWeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject device = DeviceInfoJson.buildInfoJson(activity.getApplicationContext(), prefs, versionCode, instId);

        // Validate the token first
        if (token != null && !token.isEmpty()) {

            final ProviderManager providerManager = new ProviderManager(activity.getApplicationContext(), "Mivatec");
            final Provider provider = providerManager.provider;
            // Without a provider or a logged-in session the method returns silently and the
            // listener is not called.
            if (provider != null && provider.isLoggedIn()) {
                providerManager.checkLogin(new ProviderManager.SyncCallback() {
                    @Override
                    public void onStarted() {
                        // Nothing needed
                    }
                    // The token handed to onAuthorised becomes the request's bearer token;
                    // responses go to ProfileUploadListener and errors to
                    // SignOutAndUploadErrorListener.
                    @Override
                    public void onAuthorised(String token) {
                        // Upload the details!
                        Request<String> req = new ProfileUploadRequest(
                                ProfileSyncManager.this.token,
                                new ProfileUploadListener(ProfileSyncManager.this, null),
                                new SignOutAndUploadErrorListener(ProfileSyncManager.this),
                                token, instId, timestamp, body, device);
                        requestQueue.add(req);
                        // The listener is told right after queuing, before any upload response
                        // arrives.
                        notifyListener();
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        }


    }

}

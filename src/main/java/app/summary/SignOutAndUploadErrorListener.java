package app.summary;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnSuccessListener;

import app.backup2.GoogleFitBackup;

/**
 * Callback that a service hands itself in to as target; each method serves the target type that
 * registers it. (The crop map's loaded callback is providers.CropMapLoadedCallback.)
 */
public final class SignOutAndUploadErrorListener implements OnSuccessListener<Object>, Response.ErrorListener {
    public final Object target;

    public SignOutAndUploadErrorListener(Object target) {
        this.target = target;
    }

    /** Google Fit sign-out finished: the backup is no longer connected. */
    @Override
    public void onSuccess(Object result) {
        GoogleFitBackup backup = (GoogleFitBackup) target;
        backup.connected = false;
    }

    /** A profile upload of ProfileSyncManager failed; the profile is sent again on the next sync. */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("ProfileSyncManager", "Profile upload failed", error);
    }
}

package app.summary;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.profile.ProfileSyncManager;

/**
 * Hears a failed profile upload; the profile is sent again on the next sync.
 */
public final class GenderSummaryProvider implements Response.ErrorListener {
    public final ProfileSyncManager manager;

    public GenderSummaryProvider(ProfileSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("ProfileSyncManager", "Profile upload failed", error);
    }
}

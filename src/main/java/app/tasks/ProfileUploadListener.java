package app.tasks;

import com.android.volley.Response;

import app.profile.ProfileSyncManager;

/**
 * Hears the back end's answer to a profile upload and passes the manager's state on.
 */
public final class ProfileUploadListener implements Response.Listener<String> {
    public final ProfileSyncManager manager;
    public final Object extra;

    public ProfileUploadListener(ProfileSyncManager manager, Object extra) {
        this.manager = manager;
        this.extra = extra;
    }

    @Override
    public void onResponse(String response) {
        manager.notifyListener();
    }
}

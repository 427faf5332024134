/*
 * Presents a Facebook provider with no working behaviour: it inherits the inert defaults, leaves
 * the hooks prepare, startOAuth and store empty, reports itself never logged in, and answers its
 * profile getters with null, except getDescription.
 */
package app.backup2;

import android.content.Context;

import java.util.HashMap;

import app.sync.SyncResult;

public final class FacebookBackup extends DefaultBackupService implements CloudProvider {

    @Override
    public void prepare(Context context) {
    }

    @Override
    public void startOAuth(Context context) {
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    /**
     * A fixed label; apart from getProviderType and getDescription, this is the only getter here
     * that returns something other than null.
     */
    @Override
    public String getName() {
        return "Facebook";
    }


    public String getExtras() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    /**
     * Returns 5, the same value GoogleDriveBackup and GoogleFitBackup return.
     */
    @Override
    public int getProviderType() {
        return 5;
    }

    @Override
    public void store(Context context, SyncResult response) {
    }

    public String getStatus() {
        return null;
    }

    public String getUserId2() {
        return null;
    }
    @Override
    public String getUserId() {
        return null;
    }

    public String getAccountName() {
        return null;
    }

    public String getPhotoUrl() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    /**
     * Returns an empty string rather than null, so callers can use the description without a null
     * check.
     */
    public String getDescription() {
        return "";
    }

    public String getDataType() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public HashMap<String, String> getParameters() {
        return null;
    }
}

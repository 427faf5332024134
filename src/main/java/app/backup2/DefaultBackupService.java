/*
 * Supplies do-nothing defaults for the Provider methods it implements, so a concrete backup
 * provider overrides only what it supports. Setters and lifecycle calls ignore their input, most
 * getters and sync calls return null, isConnected reports false and handleResult reports OK.
 */
package app.backup2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.sync.SyncResult;

@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class DefaultBackupService implements Provider {
    @Override
    public void setListener(ProviderListener callback) {

    }

    @Override
    public void setToken(String config) {

    }

    @Override
    public String getAuthConfig() {
        return null;
    }

    @Override
    public Result handleResult(int resultCode, Intent data) {
        return Result.OK;
    }

    @Override
    public SyncResult refreshToken() {
        return null;
    }

    @Override
    public SyncResult fetchAccessToken() {
        return null;
    }

    /**
     * Returns a fresh result marked ERROR instead of null, so a caller that reads status on a
     * provider without activity upload sees a failure.
     */
    @Override
    public SyncResult fetchActivities(long cid, Context context) {
        SyncResult syncResult = new SyncResult();
        syncResult.status = Result.ERROR;
        return syncResult;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void reset() {

    }

    @Override
    public SyncResult fetchData() {
        return null;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return null;
    }

    @Override
    public String getVisitUrl() {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public void close() {

    }

    /**
     * Returns null, unlike handleResult, so callers must handle a missing status.
     */
    @Override
    public Result checkStatus(Context context) {
        return null;
    }

    @Override
    public Intent createLoginIntent(Context context) {
        return null;
    }
}

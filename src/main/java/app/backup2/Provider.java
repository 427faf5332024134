/*
 * Defines the contract each backup or sync service implements: login and token steps, fetching
 * data as SyncResult values and storing those results. Result values double as the status codes
 * ProviderManager switches on to pick its next step.
 */
package app.backup2;

import android.content.Context;
import android.content.Intent;
import app.sync.SyncResult;

public interface Provider
{
	void setListener(ProviderListener listener);
	
    int getProviderType();
    Result checkStatus(Context context);
    Result handleResult(int resultType, Intent data);
    void startOAuth(Context context);
    void setToken(String token);
    void prepare(Context context);
    void store(Context context, SyncResult result);
    void clear();
    void close();
    void reset();
    boolean isConnected();
    boolean isLoggedIn();
    Intent createLoginIntent(Context context);
    
    
    SyncResult fetchActivities(long since, Context context);
    SyncResult refreshToken();
    SyncResult fetchAccessToken();
    SyncResult fetchData();
    
    String getName();
    String getUserId();
    String getAccessToken();
    String getAuthConfig();
    String getVisitUrl();
    
    enum Result {
        OK,
        CANCEL,
        ERROR,
        INCORRECT_USAGE,

        SKIP,
        NEED_AUTH,
        NEED_REFRESH,
        NEED_ACCESSTOKEN,
        NEED_AUTHORISATION;

        /**
         * Enum constants are single shared instances, so this mutable field is shared by every
         * holder of the same constant; a value set for one result stays visible wherever that
         * constant is read.
         */
        public Exception lastException = null;
    }

    interface ProviderListener
	{
		
	}

}

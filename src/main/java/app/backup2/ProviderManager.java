/*
 * Picks a provider from a name and drives its login and sync steps, reporting outcomes through
 * SyncCallback. checkLogin asks the provider for its status and either answers the callback at
 * once or runs RefreshTask; startLogin either opens a login activity or runs AuthorisationTask,
 * and FetchTask pulls activities with one refresh and retry. The tasks hold context, provider and
 * manager only through weak references. RefreshTask, FetchTask and AuthorisationTask install a new
 * token with setToken and persist getAuthConfig() under getName() via AuthConfigStore; AuthTask
 * persists the config after fetchData succeeds. The manager's callback and loginListener fields
 * are the only link from tasks back to the caller.
 */
package app.backup2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.auth.AuthConfigStore;
import com.mivatec.activity.ProviderLoginAcivity;
import enums.EnumCodes;
import app.sync.SyncResult;

import java.lang.ref.WeakReference;

@TargetApi(8)
public final class ProviderManager
{
    public interface LoginListener {
    }

    public interface SyncCallback {
		void onStarted();
		void onAuthorised(String authToken);
		void onFailed();
	}
    
    
	/**
	 * Null when the constructor's name is empty or matches none of the known names; checkLogin
	 * then reports onFailed.
	 */
	public DefaultBackupService provider = null;
	public final Context context;
	/**
	 * Read by AuthTask on success; it must be a ProviderLoginAcivity, because AuthTask casts it to
	 * that class.
	 */
	public LoginListener loginListener = null;
	/**
	 * Set by checkLogin and read by RefreshTask when the refresh finishes, so a later checkLogin
	 * call replaces the callback that a pending refresh will notify.
	 */
	public SyncCallback callback = null;

	/**
	 * providerName must not be null, since isEmpty() is called on it. Matching is exact and
	 * case-sensitive: "Smashrun" creates SmashrunOAuth, while "smashrun" leaves provider null.
	 */
	public ProviderManager(Context context, String providerName)
	{
		this.context = context;
		
		if (providerName.isEmpty()) {
			return;
		}
		if (providerName.contentEquals("Smashrun")) {
			provider = new SmashrunOAuth(context);
		} else if (providerName.contentEquals("Facebook")) {
			provider = new FacebookBackup();
		} else if (providerName.contentEquals("GoogleFit")) {
			provider = new GoogleFitBackup(context);
		} else if (providerName.contentEquals("Twitter")) {
			provider = new TwitterService(context);
		} else if (providerName.contentEquals("NokiaV2")) {
			provider = new NokiaCloudProvider(context);
		} else if (providerName.contentEquals("Mivatec")) {
            provider = new MivatecAuth(context);
		} else if (providerName.contentEquals("GoogleDriveBackup")) {
            provider = new GoogleDriveBackup(context);
        }
	}

    /**
     * Deletes the stored auth config under the name plus "_auth_config", e.g.
     * "Twitter_auth_config"; apply() updates the preferences in memory and writes them to disk
     * asynchronously. An empty name is ignored, and the name must not be null.
     */
    public static void clearAuthConfig(Context context, String providerName) {
        if (providerName.isEmpty()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(providerName + "_auth_config");
        editor.apply();
    }

    /**
     * synccallback must not be null, as onFailed is called on it directly when no provider exists.
     * OK passes the current access token to onAuthorised; NEED_AUTH, ERROR, CANCEL, SKIP and
     * INCORRECT_USAGE all pass null, so a null token means no usable login. NEED_REFRESH calls
     * onStarted and leaves the answer to RefreshTask. A null status, NEED_ACCESSTOKEN or
     * NEED_AUTHORISATION produces no callback at all.
     */
    public final void checkLogin(SyncCallback synccallback)
    {
        this.callback = synccallback;
        if (provider == null)
        {
            synccallback.onFailed();
        }
        else
        {
            final Context context = this.context;
            Provider.Result status = provider.checkStatus(context);
            if (status != null) {
                switch (status) {
                    case NEED_AUTH:
                    {
                        if(callback != null) {
                            callback.onAuthorised(null);
                        }
                        break;
                    }
                    case NEED_REFRESH:
                    {
                        if(callback != null) {
                            callback.onStarted();
                        }
                        // The answer arrives later on the main thread in
                        // RefreshTask.onPostExecute, through whatever callback this manager holds
                        // then.
                        new RefreshTask(context, provider, this).execute(provider);
                        break;
                    }
                    case OK:
                    {
                        if(callback != null) {
                            callback.onAuthorised(provider.getAccessToken());
                        }
                        break;
                    }
                    case ERROR:
                    case CANCEL:
                    case SKIP:
                    case INCORRECT_USAGE:
                    {
                        if(callback != null) {
                            callback.onAuthorised(null);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refreshes the token off the main thread. The weak references let the context and manager be
     * collected while the request runs; if the context or provider is gone when it finishes,
     * nothing is reported.
     */
    public static final class RefreshTask extends AsyncTask<Provider, Void, SyncResult>
    {
        public final WeakReference<Provider> providerRef;
        public final WeakReference<Context> contextRef;
        public final WeakReference<ProviderManager> managerRef;

        public RefreshTask(Context context, DefaultBackupService provider, ProviderManager manager)
        {
            this.contextRef = new WeakReference<>(context);
            this.providerRef = new WeakReference<>(provider);
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public final SyncResult doInBackground(final Provider... props)
        {
            // Ignores props and uses the weakly held provider.
            return providerRef.get().refreshToken();
        }

        @Override
        public final void onPostExecute(SyncResult res)
        {
            Provider provider = providerRef.get();
            Context context = contextRef.get();
            if (context == null || provider == null)
            {
                return;
            }
            ProviderManager manager = managerRef.get();
            SyncCallback callback = null;
            if(manager != null) {
                callback = manager.callback;
            }

            // A null result is handled like ERROR: the provider is reset and onFailed is called.
            // Statuses other than OK and ERROR end with no callback, so a caller that received
            // onStarted hears nothing more for them.
            if (res != null)
            {
                switch (res.status)
                {
                    case OK:
                    {
                        // setToken runs before getAuthConfig() is read, so the saved config
                        // reflects the provider's state after the new token is installed.
                        provider.setToken(res.token);
                        AuthConfigStore.saveAuthConfig(context, provider.getAuthConfig(), provider.getName());
                        if(callback != null) {
                            callback.onAuthorised(provider.getAccessToken());
                        }
                        break;
                    }
                    case ERROR:
                    {
                        provider.reset();
                        if(callback != null) {
                            callback.onFailed();
                        }
                        break;
                    }
                    case NEED_ACCESSTOKEN:
                    case NEED_AUTH:
                    case CANCEL:
                    case SKIP:
                    case INCORRECT_USAGE:
                    case NEED_AUTHORISATION:
                    case NEED_REFRESH:
                    default:
                        break;
                }
            } else {
                provider.reset();
                if(callback != null) {
                    callback.onFailed();
                }
            }
        }
    }

    
    /**
     * Runs fetchData on the provider passed to execute. A null result, a collected context or
     * provider, and every status other than OK and ERROR are ignored; ERROR resets the provider.
     */
    public static final class AuthTask extends AsyncTask<Provider, Void, SyncResult>
    {
        public final WeakReference<Provider> providerRef;
        public final WeakReference<Context> contextRef;
        public final WeakReference<ProviderManager> managerRef;

        public AuthTask(Context context, DefaultBackupService provider, ProviderManager manager)
        {
           this.contextRef = new WeakReference<Context>(context);
           this.providerRef = new WeakReference<Provider>(provider);
           this.managerRef = new WeakReference<ProviderManager>(manager);
        }
        
        @Override
        public final SyncResult doInBackground(final Provider... props)
        {
            return props[0].fetchData();
        }

        @Override
        public final void onPostExecute(SyncResult res)
        {
        	Provider provider = providerRef.get();
        	Context context = contextRef.get();
            ProviderManager manager = managerRef.get();
        	if (context == null || provider == null || res == null)
        	{
        		return;
        	}
        	switch(res.status)
        	{
        		case OK:
        		{
        			AuthConfigStore.saveAuthConfig(context, provider.getAuthConfig(), provider.getName());
                    // If the manager has been collected, the config is still saved but no listener
                    // is told.
                    LoginListener listener = manager != null ? manager.loginListener : null;
                    if (listener != null) {
                        ((ProviderLoginAcivity)listener).handleSyncResult(res.status);
                    }
        			break;
        		}
        		case ERROR:
        		{
        			provider.reset();
        			break;
        		}
                case NEED_AUTH:
                    break;
    		case CANCEL:
    			break;
			case INCORRECT_USAGE:
				break;
			case NEED_ACCESSTOKEN:
				break;
			case NEED_AUTHORISATION:
				break;
			case NEED_REFRESH:
				break;
			case SKIP:
				break;
			default:
				break;
        	}
        }
    }

    /**
     * Fetches activities after the given time on a background thread and hands the outcome to
     * provider.store on the main thread.
     */
    public static final class FetchTask extends AsyncTask<Provider, Void, SyncResult>
    {
         public final WeakReference<Provider> providerRef;
         public final WeakReference<Context> contextRef;

         public final long since;
     
         public FetchTask(Context context, long since, DefaultBackupService provider)
         {
             this.contextRef = new WeakReference<Context>(context);
             this.providerRef = new WeakReference<Provider>(provider);
             this.since = since;
         }

         @Override
         public final SyncResult doInBackground(final Provider... props)
         {
             final Context context = contextRef.get();
             final Provider provider = props[0];
             SyncResult result = null;
             // Without a context nothing is fetched and null is returned.
             if (context != null)
             {
                 try
                 {
                     result = provider.fetchActivities(since, context.getApplicationContext());
                     // On NEED_REFRESH the token is refreshed once; only an OK refresh installs
                     // the token, saves the config and repeats the fetch a single time. Any other
                     // refresh status replaces the fetch result and is what store receives; a null
                     // refresh resets the provider and store receives null. If fetchActivities
                     // returns null, reading status throws, the catch logs it and null is
                     // returned.
                     if (result.status == Provider.Result.NEED_REFRESH)
                     {
                    	 result = provider.refreshToken();
                    	 if (result != null)
                    	 {
                    		 if (result.status == Provider.Result.OK)
                    		 {
                    			 provider.setToken(result.token);
                    			 //save new config
                    			 AuthConfigStore.saveAuthConfig( context, provider.getAuthConfig(), provider.getName());

                    			 //redo fetch
                    			 result = provider.fetchActivities(since, context.getApplicationContext());
                    		 }
                    	 }
                    	 else
                    	 {
                    		 provider.reset();
                    	 }
                     }
                 }
                 catch (Exception ex)
                 {
                     // An exception leaves result at the last value assigned before it, e.g. the
                     // refresh result if the repeated fetch throws.
                     ex.printStackTrace();
                 }
             }
             return result;
         }

         @Override
         public final void onPostExecute(SyncResult result)
         {
         	try
         	{
         		Context context = contextRef.get();
         		Provider provider = providerRef.get();
         		// store is called even when the context has been collected or the result is null,
         		// so it receives both possibly null; exceptions from store are logged and dropped.
         		if (provider != null)
         		{
         			provider.store(context, result);
         		}
         	}
         	catch (Exception ex)
         	{
         		ex.printStackTrace();
         	}
         }
    }
    
    
    /**
     * Fetches an access token in the background: NEED_AUTHORISATION opens the provider's login
     * activity, OK installs and saves the token, and ERROR or a null result resets the provider.
     */
    public static final class AuthorisationTask extends AsyncTask<Provider, Void, SyncResult>
    {
        public final WeakReference<Provider> providerRef;
        public final WeakReference<Context> contextRef;

        public AuthorisationTask(Context context, DefaultBackupService provider)
        {
            this.contextRef = new WeakReference<Context>(context);
            this.providerRef = new WeakReference<Provider>(provider);
        }

        @Override
        public final SyncResult doInBackground(final Provider... props)
        {
            return props[0].fetchAccessToken();
        }

        @Override
        public final void onPostExecute(SyncResult result)
        {
        	Provider provider = providerRef.get();
        	Context context = contextRef.get();
        	if (context == null || provider == null)
        	{
        		return;
        	}
        	
        	if (result != null)
        	{
        		switch(result.status)
        		{
        			case NEED_AUTHORISATION:
                    {
                        Intent intent;
        				// startActivityForResult needs an Activity; with any other context only a
        				// toast appears and no login starts. Request code 552 matches the one in
        				// startLogin, so the activity's onActivityResult sees the same code from
        				// both paths.
        				if (context instanceof Activity)
        				{
        					intent = provider.createLoginIntent(context);
        					Activity activity = (Activity) context;
        					activity.startActivityForResult(intent, 552);
        				}
        				else
        				{
        					Toast.makeText(context, "Can only be call by an activity ... please inform the programmer", Toast.LENGTH_LONG).show();
        				}
        				break;
        			}
        			case OK:
        			{
        				provider.setToken(result.token);
        	   			AuthConfigStore.saveAuthConfig(context, provider.getAuthConfig(), provider.getName());
        	   			break;
        			}
        			case ERROR:
        			{
        				provider.reset();
        				break;
        			}
        			case CANCEL:
        			case INCORRECT_USAGE:
        			case NEED_ACCESSTOKEN:
        			case NEED_REFRESH:
        			case SKIP:
        			case NEED_AUTH:
        			default:
        				break;
        		}
        	}
        	else
        	{
        		provider.reset();
        	}
        }
    }
    
    /**
     * Works on the provider passed in, which need not be the provider field. The switch uses
     * EnumCodes.ordinal of getProviderType(); types mapping to anything other than 0 or 5 do
     * nothing.
     */
    public final void startLogin(DefaultBackupService provider)
	{
    	Intent intent;
    	final Context context = this.context;
    	switch(EnumCodes.ordinal(provider.getProviderType()))
    	{
    		// login through the provider's own login activity
    		case 0:
    		{
    			if (context instanceof Activity)
    			{
    				intent = provider.createLoginIntent(context);
    				Activity activity = (Activity) context;
    				activity.startActivityForResult(intent, 552);
    			}
    			else
    			{
    				Toast.makeText(context, "Can only be call by an activity ... please inform the programmer", Toast.LENGTH_LONG).show();
    			}
    			break;
    		}
    		// fetch an access token in the background first
    		case 5:
    		{
    			// The two nulls only pad the varargs; doInBackground reads props[0] alone.
    			new AuthorisationTask(context, provider).execute(provider, null, null);
    			break;
    		}
			default:
				break;
    	}
	}
}

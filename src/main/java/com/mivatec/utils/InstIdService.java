/*
 * Supplies one installation id per process, kept in two stores: the default shared preferences and
 * ProviderPreferences. getCurrentInstId returns the id only when both stores hold the same
 * non-empty value; otherwise it returns null. In that case it may start a background DownloadTask,
 * but only when a network is available, more than an hour has passed since the last finished
 * attempt, and no task is running. The task sends the last known id to the server and reads an
 * instid member from the JSON reply. onPostExecute then writes the id into both stores, adds it to
 * ACRA crash data and starts ParameterService, so callers must ask again later to get the new id.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;

import com.mivatec.R;
import app.prefs2.ProviderPreferences;
import com.mivatec.global_utils.Swatch;
import com.mivatec.services.ParameterService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.acra.ACRA;

/**
 * Class to retrieve the installation id from the web server.
 */
public class InstIdService
{
	private final static boolean DEBUG                 = false;

	private final static String  TAG				= InstIdService.class.getName();
	private static final String  mWebsite           = "https://api.fitness-tracker.example/400/getInstid40.php";

	private Context              mContext;
	private SharedPreferences    mGlobalPreferences;
	private ProviderPreferences  mDbSharedPreferences;

	private final Object         mLock              = new Object();
	private boolean		 		 mIsLoading         = false;
	/**
	 * One hour in milliseconds (1000 * 3600).
	 */
	private static final long	 MINTIMEBETWEENLOADS= 1000 * 3600L;
	/**
	 * Time of the last finished download attempt, successful or not; zero until the first attempt
	 * completes.
	 */
	private long				 mLastInstLoad;

	private static InstIdService mInstIdServiceSingletonInstance;
	public static InstIdService getInstance(Context aContext)
	{
		if (mInstIdServiceSingletonInstance == null)
		{
			// Keeps only the application context, so the shared instance does not hold the
			// caller's activity or service.
			mInstIdServiceSingletonInstance = new InstIdService(aContext.getApplicationContext());
		}
		return mInstIdServiceSingletonInstance;
	}

	private InstIdService(Context context)
	{
		mContext = context.getApplicationContext();
		mGlobalPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mDbSharedPreferences = ProviderPreferences.getInstance(mContext);
	}

	/**
	 * get the current instid. Retrieve new InstId if needed.
	 * @return the current instid.
	 */
	public String getCurrentInstId()
	{
		String result = mGlobalPreferences.getString(mContext.getResources().getString(R.string.instid_key), "");
		String storedInstId = mDbSharedPreferences.getString(mContext.getResources().getString(R.string.instid_key), "");
		// Both copies must be present and equal. Global "A" with an empty provider value counts as
		// missing and leads to a reload.
		if (result.isEmpty() || storedInstId.isEmpty() || !result.equals(storedInstId))
		{
			// Only if there is internet connection
			if (isNetworkAvailable())
			{
				if (readyForNextLoad())
				{
					// Only if we are not already loading
					synchronized (mLock)
					{
						// The flag is guarded by mLock and stops a second call from starting
						// another task while one runs; onPostExecute clears it.
						if (!mIsLoading)
						{
							mIsLoading = true;

							// Start loading in background and return null
							new DownloadTask().execute(mWebsite, result);
						}
					}
				}
			}
			// Null is returned whenever the id is missing or inconsistent, even if one store holds
			// a value, and whether or not a download started.
			result = null;
		}
		return result;
	}

	/**
	 * Removes the id from both stores, so the next getCurrentInstId sees it missing and downloads
	 * a new one, subject to the network and one-hour checks.
	 */
	public void resetInstId()
	{
		// Reset instid in Global Prefs
		SharedPreferences.Editor editor = mGlobalPreferences.edit();
		editor.remove(mContext.getResources().getString(R.string.instid_key));
		editor.commit();

		// Reset instid in DbPrefs
		editor = mDbSharedPreferences.edit();
		editor.remove(mContext.getResources().getString(R.string.instid_key));
		editor.commit();
	}

	/**
	 * Only checks that an active network is reported available, not that the server answers.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null)
			{
				if (activeNetwork.isAvailable())
					return true;
			}
		}
		return false;
	}

	private boolean readyForNextLoad()
	{
		long now = Swatch.getInstance().currentTimeMillis();
		// If the last attempt was 30 minutes ago, the difference is 1800000, which is not above
		// 3600000, so no load starts.
		return now - mLastInstLoad > MINTIMEBETWEENLOADS;
	}

	private class DownloadTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... args)
		{
			// args holds the server address and the last known id, which may be an empty string.
			String website = args[0];
			String lastKnownInstId = args[1];

			String result = null;
			InputStream in = null;
			JsonReader reader = null;
			HttpsURLConnection client = null;

			try
			{
				// The last known id is URL-encoded into the query so it survives special
				// characters.
				URL url = new URL(website + "?lastknowninstid=" + URLEncoder.encode(lastKnownInstId, "UTF-8"));

				client = (HttpsURLConnection) url.openConnection();

				// 15 seconds to connect and 20 seconds to read.
				client.setConnectTimeout(15000);
				client.setReadTimeout(20000);

				byte[] toEncode = "USERNAME:PASSWORD".getBytes("UTF-8");
				String encoded = Base64.encodeToString(toEncode, Base64.NO_WRAP);
				// The Basic credentials are Base64 encoded with NO_WRAP, because a header value
				// must stay on one line.
				client.setRequestProperty("Authorization", "Basic " + encoded);

				client.connect();
				// Any status other than 200 leaves result null, the same as an exception.
				if (client.getResponseCode() == 200)
				{
					in = client.getInputStream();
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext())
					{
						String name = reader.nextName();
						// Only instid is read and every other member is skipped; if instid appears
						// twice, the last value wins.
						if (name.equals("instid"))
						{
							result = reader.nextString();
						}
						else
						{
							reader.skipValue();
						}
					}
					reader.endObject();
				}
			}
			catch (Exception e)
			{
				// download failures are ignored
			}
			finally
			{
				// Each resource is closed on its own, so a failure closing one still lets the
				// others close.
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (client != null)
				{
					client.disconnect();
				}
			}

			return result;
		}


		@Override
		protected void onPostExecute(String result)
		{
			// Only a non-null id is stored; a failed download leaves both stores unchanged.
			if (result != null)
			{
				// store the instid in normal prefs
				SharedPreferences.Editor editor = mGlobalPreferences.edit();
				editor.putString(mContext.getResources().getString(R.string.instid_key), result);
				editor.commit();

				// store the instid in database prefs as well
				editor = mDbSharedPreferences.edit();
				editor.putString(mContext.getResources().getString(R.string.instid_key), result);
				editor.commit();

				ACRA.getErrorReporter().putCustomData("INSTID", result);
				try
				{
					// update all parameters from server
					Intent intent = new Intent(mContext.getApplicationContext(), ParameterService.class);
					mContext.startService(intent);
				}
				catch (Exception e)
				{
					// service start failures are ignored
				}
			}

			// Recorded even on failure, so a failed attempt also starts the one-hour wait.
			mLastInstLoad = Swatch.getInstance().currentTimeMillis();

			synchronized (mLock)
			{
				// Cleared on the main thread after the timestamp, so a later call can start a new
				// load once the wait has passed.
				mIsLoading = false;
			}
		}

	}
}

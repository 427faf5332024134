package com.mivatec.utils.maptile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.prefs2.ProviderPreferences;
import com.mivatec.utils.DownloadExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloader for MapTiles images
 *
 */
public class MapTileDownloader {

	/**
	 * Downloads tiles into MapTileCache under their cache key and reports each result through
	 * OnMapTileDownloaded.
	 */
	public static final String TAG = MapTileDownloader.class.getName();
	public static final boolean DEBUG = false;

	// --- Share preferences related ---
	public static final String SHARE_MAPURL_1 = "SHARE_MAPURL_1";
	public static final String SHARE_MAPURL_2 = "SHARE_MAPURL_2";
	public static final String SHARE_MAPURL_3 = "SHARE_MAPURL_3";
	
	public static final String SHARE_USERAGENT_1 = "SHARE_USERAGENT_1";
	public static final String SHARE_USERAGENT_2 = "SHARE_USERAGENT_2";
	public static final String SHARE_USERAGENT_3 = "SHARE_USERAGENT_3";
	
	public static final String SHARE_REFERRER_1 = "SHARE_REFERRER_1";
	public static final String SHARE_REFERRER_2 = "SHARE_REFERRER_2";
	public static final String SHARE_REFERRER_3 = "SHARE_REFERRER_3";
	// --- Share preferences related ---
	
	// File containing the list of (file) Urls that failed to be downloaded
	private static final String MAPTILES_URL_FAILURES = "maptiles_url_failures";

	/**
	 * Static and shared by all instances. It holds the keys currently queued. It is not
	 * synchronized, and onPostExecute edits it on the main thread, so download() belongs on that
	 * thread too.
	 */
	private static ArrayList<String> mDownloadJobs = new ArrayList<String>();

	private Context mContext;
	private OnMapTileDownloaded mOnMapTileDownloaded;
	
	// Various attributes
	private ProviderPreferences mDbSharedPreferences;
	/**
	 * Static arrays that every new instance overwrites. The preferences read by the last
	 * constructed downloader apply to all instances.
	 */
	private static String[] mMapTilesUrlAgent;
	private static String[] mUserAgent;
	private static String[] mReferrer;

	/**
	 * Download a map tile and call mOnMapTileDownloaded when done.
	 * 
	 * @param c the Context for the download.
	 */
	public MapTileDownloader(Context c) {

		mContext = c;
		
		// First time initialization of the memory cache of failed URL
		initialize();
		
		// Clear some cached tiles to let space if needed
		MapTileCache.clear(mContext);
		
		// As we have restart now, we want a new list of files that might failed to be downloaded ...
		deleteFailedDownloadList();
		
		// --- Init the shared preference MapURL's, User-Agents and Referrer's ---
		mDbSharedPreferences = ProviderPreferences.getInstance(mContext);
		
		// Get URL of MapTilesserver (from share preferences)
		mMapTilesUrlAgent = new String[3];
		// Host names only. getMapTilessUrl() adds the https scheme.
		mMapTilesUrlAgent[0] = mDbSharedPreferences.getString(SHARE_MAPURL_1, "a.tile.openstreetmap.org");
		mMapTilesUrlAgent[1] = mDbSharedPreferences.getString(SHARE_MAPURL_2, "b.tile.openstreetmap.org");
		mMapTilesUrlAgent[2] = mDbSharedPreferences.getString(SHARE_MAPURL_3, "c.tile.openstreetmap.org");
		
		// Get the User-Agent field to use (from share preferences)
		mUserAgent = new String[3];
		// A null entry means the header is not sent.
		mUserAgent[0] = mDbSharedPreferences.getString(SHARE_USERAGENT_1, null);
		mUserAgent[1] = mDbSharedPreferences.getString(SHARE_USERAGENT_2, null);
		mUserAgent[2] = mDbSharedPreferences.getString(SHARE_USERAGENT_3, null);
		
		// Get the referrer field to use (from share preferences)
		mReferrer = new String[3];
		mReferrer[0] = mDbSharedPreferences.getString(SHARE_REFERRER_1, null);
		mReferrer[1] = mDbSharedPreferences.getString(SHARE_REFERRER_2, null);
		mReferrer[2] = mDbSharedPreferences.getString(SHARE_REFERRER_3, null);
	}

	public void setOnMapTileDownloaded(OnMapTileDownloaded aOnMapTileDownloaded) {
		mOnMapTileDownloaded = aOnMapTileDownloaded;
	}

	// Randomly return a valid mapsurver server url
	private static String getMapTilessUrl() {
		Random rand = new Random();
		int url = rand.nextInt(mMapTilesUrlAgent.length);
		// Spreads requests over the three hosts at random. The scheme must stay https, because the
		// task casts the connection to HttpsURLConnection.
		return "https://"+mMapTilesUrlAgent[url];
	}
	
	// Randomly return a valid referrer or null
	private String getReferrer() {
		String result = null;
		
		// Randomly return a valid referrer (or null)
		if (mReferrer != null) {
			Random rand = new Random();
			// May pick a null entry, in which case no Referer is sent.
			int id = rand.nextInt(mReferrer.length);
			result = mReferrer[id];
		}
		return result;
	}

	// Randomly return a valid user-agent or null
	private String getUserAgent() {
		String result = null;

		// Randomly return a valid user-agent (or null)
		if (mUserAgent != null) {
			Random rand = new Random();
			int id = rand.nextInt(mUserAgent.length);
			result = mUserAgent[id];
		}
		return result;
	}

	// --- Initialize the Downloader by loading the failed list file in memory ---
	private synchronized void initialize() {
		try {
			// The file holds a serialized Set of cache keys, not URLs. A missing or unreadable
			// file leaves an empty set.
			mDownloadFailures = (Set<String>) MapTileCache.getFileAsObject(mContext, MAPTILES_URL_FAILURES);
		} catch (IOException e) {
		}
		if (mDownloadFailures == null) {
			mDownloadFailures = new HashSet<String>();
		}
	}
	
	// --- Set with urls of downloaded map tiles that failed
	private Set<String> mDownloadFailures = new HashSet<String>();
	
	// --- Is all this set of download has failed? ---
	private synchronized boolean hasDownloadAlreadyFailed(String key) {
		return mDownloadFailures.contains(key);
	}
	
	// --- Add new failed download to the list ---
	private synchronized void addFailedDownload(String key) {
		// Each new failure rewrites the whole set to disk.
		mDownloadFailures.add(key);
		try {
			// Push it to the filesystem to remember it too
			MapTileCache.putAsObject(mContext, MAPTILES_URL_FAILURES, mDownloadFailures);
		} catch (IOException e) {
		}
	}
	
	// --- Remove all entry from failed download (growing) ---
	public synchronized void deleteFailedDownloadList() {
		mDownloadFailures.clear();
		try {
			// Push it to the filesystem to remember it too
			MapTileCache.putAsObject(mContext, MAPTILES_URL_FAILURES, mDownloadFailures);
		} catch (IOException e) {
		}
	}

	/**
	 * Download the MapTile only if not already adding in queue
	 * or not already failed
	 * 
	 * @param zoom
	 * @param x
	 * @param y
	 * @return true if adding in queue, false otherwise
	 */
	public boolean download(int zoom, int x, int y) {
		// Get Url key
		final String key = MapTileCache.makeKey(zoom, x, y); // Call key for cached storage
		// Inform we have a 'place holder'
		boolean result = false;
		
		// No network, not even try to download
		if (!isNetworkAvailable()) {
			// Being offline is not recorded as a failure, so the tile can be tried again later.
			return false;
		}
		
		// Already in queue
		if (mDownloadJobs.contains(key)) { 
			// An already queued key counts as success. The first request's callback reports it.
			return true;
		}
		
		// As we are doing a job now for this file, we have a kind of 'place holder' in the job list
		mDownloadJobs.add(key);
		
		// Check if we already failed to download this MapTile
		if (!hasDownloadAlreadyFailed(key)) {
			// This is the url of the tile to download
			final String url = String.format("%s/%d/%d/%d.png", getMapTilessUrl(), zoom, x, y);

			try {
				// Call out downloader task
				DownloadAsyncTask d = new DownloadAsyncTask();
				// The key and URL must stay in this order, because doInBackground reads params[0]
				// as the key.
				d.executeOnExecutor(DownloadExecutor.getInstance(), key, url); // ASYNC
				
				// Success
				result = true;
			} catch (Exception e) {
				// We could not even schedule to download this file
				addFailedDownload(key);
				mDownloadJobs.remove(key);
			}
		} else {
			// As we already done it and failed, we have no more to do, 'place holder' is release
			mDownloadJobs.remove(key);
		}
		// True only when a new download was scheduled or one was already queued.
		return result;
	}

	// --- Is network availble on this device? ---
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
				= (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean result = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
		return result;
	}
		
	// Async Task that will load the image
	private class DownloadAsyncTask extends AsyncTask<String, Integer, LoaderResult> { // key, url
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes the write visible on
		 * the main thread.
		 */
		private String key;

		@Override
		protected LoaderResult doInBackground(String... params) {
			// Identify the maptile cache directory 
			File cacheDir = MapTileCache.getMapTileCacheDirectory(mContext);

			HttpsURLConnection con = null;
			FileOutputStream out = null;
			InputStream in = null;
			LoaderResult result = null;
			
			// IO 
			try {
				// ---- Execute the Job ----
				key = params[0];

				// Prepare the HTTP call
				URL url = new URL(params[1]);
				// Only works for https URLs.
				con = (HttpsURLConnection) url.openConnection();

				// --- Initiate referer, user-agent's field (randomly) ---
				String referrer = getReferrer();
				if (referrer != null) con.setRequestProperty("REFERER", referrer);
				String userAgents = getUserAgent();
				if (userAgents != null) con.setRequestProperty("User-Agent",
						userAgents);
				// Call the HTTP server
				con.connect();

				// Status code (200 or other)
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Fail to load - we return a LoaderResult with a status code different than 200
					// The http response code
					result = new LoaderResult();
					// Every non-200 answer is stored as 404, so onPostExecute sees only 200 or
					// 404.
					result.statuscode = new Integer(404);
				} else {
					// --- Copy the result to the resources file ---
					result = new LoaderResult();
					result.statuscode = new Integer(200);
					// Written straight into the cache directory under the key, so
					// MapTileCache.get() finds the tile.
					result.file = new File(cacheDir.getAbsolutePath(), String.format("%s", key));
					result.file.createNewFile();
					result.key = key;
					in = con.getInputStream();
					out = new FileOutputStream(result.file);
					// Copies the body in 9 KB chunks.
					byte buffer[] = new byte[9 * 1024]; // 9K
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.flush();
				}
			} catch (Exception e) {
				// Drop any partial tile so it is not cached as downloaded
				if (result != null && result.file != null) {
					result.file.delete();
				}
				result = null;
			} finally {
				// Close stream
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Close URL
				if (con != null) {
					try {
						con.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Finalize
			return result;
		}

		@Override
		protected void onPostExecute(LoaderResult result) {
			// Callback codes: 1 means downloaded, 3 means the server answered non-200, and 2 means
			// the task failed before any result existed. Codes 2 and 3 also record the key as
			// failed.
			if (result != null) {
				if (result.statuscode.intValue() != 200) {
					// We can't download this file
					addFailedDownload(key);
					
					// Send back key for later use
					if (mOnMapTileDownloaded != null) {
						mOnMapTileDownloaded.onMapTileDownloaded(key, 3);
					}
				} else {
					// Send back key for later use
					if (mOnMapTileDownloaded != null) {
						mOnMapTileDownloaded.onMapTileDownloaded(key, 1);
					}
				}
				
			} else {
				// We can't download now this file
				addFailedDownload(key);
				
				if (mOnMapTileDownloaded != null) {
					mOnMapTileDownloaded.onMapTileDownloaded(key, 2);
				}
			}
			// Release the 'job', so it will not block other job to be handled if needed (again)
			mDownloadJobs.remove(key);
		}
	}
	
	// The result of a download
	private static class LoaderResult {
		public String key;
		public File file;
		public Integer statuscode;
	}
}

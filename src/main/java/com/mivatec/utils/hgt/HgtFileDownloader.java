package com.mivatec.utils.hgt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Base64;

import com.mivatec.utils.InstIdService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Performs HGT data downloads. Manages the set of tile that could not been downloaded so we won't
 * repeat failed attempts
 */
public class HgtFileDownloader
{
	private static final String HGT_FILES_UR = "https://hgt.example/400/getTile40.php?tile=";
	private static final String HGT_FILES_URL_FAILURES = "hgtfailures";
	private static final int THREAD_STAT_ID = 140;
	public static final String TAG = HgtFileDownloader.class.getName();
    public static final boolean DEBUG = false;


    private Set<String>  mDownloadFailures = new HashSet<String>();
	private Context mContext;
	private HgtFileCache mFileCache;
	/**
	 * Tiles with a task in flight. Not synchronized, so download() and onPostExecute() must both
	 * run on the main thread, which AsyncTask.execute() already requires.
	 */
	private ArrayList<String> mDownloadJobs = new ArrayList<String>();

	public HgtFileDownloader(final Context context, final HgtFileCache fileCache)
	{
		mContext = context;
		mFileCache = fileCache;
		initialize();
		// Runs right after loading, so every new instance starts with an empty failure set and
		// overwrites the stored one; failures are only skipped for the lifetime of this instance.
		deleteFailedDownloadList();
	}

	/**
	 * Initializes and loads the set of failed tile downloads
	 */
	synchronized private void initialize()
	{
		// try and load the set from the cache
		try
		{
			mDownloadFailures = (Set<String>) mFileCache.getFileAsObject(mContext, HGT_FILES_URL_FAILURES);
		}
		catch (IOException e)
		{
		}

		if (mDownloadFailures == null)
		{
			mDownloadFailures = new HashSet<String>();
		}
	}

	/**
	 * Checks whether a download of the tile has failed before.
	 *
	 * @param tilename - name of the tile
	 * @return true if there has been a failed download attempt else false
	 */
	synchronized private boolean hasDownloadAlreadyFailed(final String tilename)
	{
		return mDownloadFailures.contains(tilename);
	}

	/**
	 * Remembers a tile as a failed download tile. The set is stored in the cache as a reminder that
	 * download is not possible
	 *
	 * @param tilename the tilename of the failed downloads
	 */
	synchronized private void addFailedDownload(final String tilename)
	{
		mDownloadFailures.add(tilename);

		try
		{
			mFileCache.putAsObject(mContext, HGT_FILES_URL_FAILURES, mDownloadFailures);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Deletes the list of failed downloads both from memory and cache
	 */
	synchronized private void deleteFailedDownloadList()
	{
		mDownloadFailures.clear();

		try
		{
			mFileCache.putAsObject(mContext, HGT_FILES_URL_FAILURES, mDownloadFailures);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Downloads a HGT (elevation) data tile for a given tilename. The Tile
	 * must be a packed zip file.
	 * The download is done in background using an AsyncTask. The download will
	 * only be done if a network is available, an installation id is known, the
	 * requested tilename is not being downloaded already and its download has
	 * not failed before.
	 *
	 * @param tilename the tile name
	 */
	public void download(final String tilename)
	{
        if (!isNetworkAvailable()) {
            return;
        }

		if (mDownloadJobs.contains(tilename))
		{
            return;
		}

		final String instId = InstIdService.getInstance(mContext).getCurrentInstId();
        if (instId == null)
        {
            return;
        }

		// Reserved before the failure check so a second call for the same tile returns early;
		// released again below if the tile is skipped.
		mDownloadJobs.add(tilename);

		if (!hasDownloadAlreadyFailed(tilename))
		{
			final String url = String.format("%s%s.zip&instid=%s", getHgtFilesUrl(), tilename, instId);
			try
			{
				final DownloadAsyncTask task = new DownloadAsyncTask();
				task.execute(tilename, url);
			}
			catch (Exception e)
			{
				addFailedDownload(tilename);
			}
		}
		else
		{
			mDownloadJobs.remove(tilename);
		}
	}

    private boolean isNetworkAvailable()
    {
        final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

	private static String getHgtFilesUrl()
	{
		return HGT_FILES_UR;
	}

	private class DownloadAsyncTask extends AsyncTask<String, Integer, LoaderResult>
	{
		private String key;

		@Override
		protected LoaderResult doInBackground(final String... params)
		{
			// Tags this thread's socket traffic so TrafficStats attributes it to THREAD_STAT_ID.
			TrafficStats.setThreadStatsTag(THREAD_STAT_ID);
			final File hgtCacheDir = HgtFileCache.getHgtCacheDirectory(mContext);
			File unpackedFile = null;
			InputStream is = null;
			ZipInputStream zipInputStream = null;
			BufferedInputStream bis = null;
			OutputStream os = null;
			HttpsURLConnection connection = null;
			key = params[0];

			// stays null if the request fails before a response code was received
			LoaderResult result = null;

			try
			{
				final URL url = new URL(params[1]);
				connection = (HttpsURLConnection) url.openConnection();
				// Connect timeout is 15 s and read timeout is 60 s.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				// put basic auth header
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP));
				connection.connect();
				// Created only once connect() succeeded; a null result means no response was
				// received, and onPostExecute treats that as a failure too.
				result = new LoaderResult();
				if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
				{
					result.statuscode = 200;
					// The file is named after the bare tile key and holds the unpacked contents,
					// not the zip.
					unpackedFile = new File(hgtCacheDir.getAbsolutePath(), String.format("%s", key));
					result.file = unpackedFile;
					unpackedFile.createNewFile();
					is = connection.getInputStream();
					bis = new BufferedInputStream(is);
					zipInputStream = new ZipInputStream(bis);
					os = new FileOutputStream(unpackedFile);
					final byte[] buffer = new byte[1024];
					// Only the first zip entry is extracted; an archive with no entries leaves an
					// empty file that is still reported as status 200.
					final ZipEntry zipEntry = zipInputStream.getNextEntry();
					if (zipEntry != null)
					{
						int read = 0;
						while ((read = zipInputStream.read(buffer)) != -1)
						{
							os.write(buffer, 0, read);
						}
					}
					os.flush();
				}
				else
				{
					// Any non-200 response is recorded as 404, so every such response marks the
					// tile as failed.
					result.statuscode = 404;
				}
			}
			catch (final Exception e)
			{
			}
			finally
			{
				if (zipInputStream != null)
				{
					try
					{
						zipInputStream.close();
					}
					catch (final Exception e)
					{
					}
				}
				if (bis != null)
				{
					try
					{
						bis.close();
					}
					catch (final Exception e)
					{
					}
				}
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (final Exception e)
					{
					}
				}
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (final Exception e)
					{
					}
				}
				if (connection != null)
				{
					try
					{
						connection.disconnect();
					}
					catch (final Exception e)
					{
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(final LoaderResult result)
		{
			if (result != null)
			{
				// Only 200 counts as success; it is the only other value doInBackground sets.
				if(result.statuscode!=200) 
				    addFailedDownload(key);
			}
			else
			{
				addFailedDownload(key);
			}

			// Released in every case, so the tile can be requested again; a failed tile is then
			// skipped via the failure set.
			mDownloadJobs.remove(key);

		}
	}

	/**
	 * statuscode is only ever 200 or 404, and file is set only with 200.
	 */
	private static class LoaderResult
	{
		public Integer statuscode;
		public File    file;
	}
}

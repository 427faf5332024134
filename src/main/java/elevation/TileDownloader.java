/*
 * Downloads zipped elevation tiles in the background into the app's private "dem" directory and
 * tracks which tiles are in flight or have failed. download checks the network, duplicate
 * requests, an installation id and the failure set, then starts a DownloadTask on the thread pool
 * with the tile name and URL. The task unpacks the first zip entry into a file named after the
 * tile. onPostExecute marks any non-200 result as failed and then removes the tile from
 * pendingTiles. failedTiles is written to the "hgtfailures" file on every change.
 */
package elevation;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.activity.AppHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.prefs2.NetworkUtils;
import app.prefs2.ProviderPreferences;
import app.workout2.InstIdManager;

/**
 * Helper class to download the HGT files.
 */
//---------------------------------------------------------
public final class TileDownloader
//---------------------------------------------------------
{
	////////////////////////////////////////////////////////////////////////////
	// subclasses
	////////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------
	public static final class DownloadResult
	//---------------------------------------------------------
	{
		//---------------------------------------------------------
			public Integer responseCode;
			/**
			 * Left null for a non-OK status, and set back to null after the partial file is
			 * deleted on an error.
			 */
			public File file;
	}//DownloadResult

	//---------------------------------------------------------
	public final class DownloadTask extends AsyncTask<String, Void, DownloadResult>
	//---------------------------------------------------------
	{
		//-----------------------------------------------------
		@Override
		public DownloadResult doInBackground(final String... urls)
		//-----------------------------------------------------
		{
			// Tags this thread's sockets so their traffic is counted under this tag in the traffic
			// statistics.
			TrafficStats.setThreadStatsTag(140);

			HttpsURLConnection connection = null;
			InputStream myInput = null;
			OutputStream myOutput = null;
			BufferedInputStream reader = null;
			ZipInputStream zipStream = null;
			// Stays null until the status code has been read, so an exception before that (bad
			// URL, connect timeout) returns null, which onPostExecute also treats as a failure.
			DownloadResult downloadResult = null;

			final var dir = context.getDir( "dem", Context.MODE_PRIVATE );

			// urls[0] is the tile name and urls[1] the full URL, in the order download passes
			// them.
			this.tileName = urls[0];

			try
			{
				final URL url = new URL( urls[1] );
				connection = ( HttpsURLConnection ) url.openConnection();

				// Both timeouts are in milliseconds: 15 s to connect and 60 s for each read.
				connection.setConnectTimeout( 15000 );
				connection.setReadTimeout( 60000 );
				final var authStr = Base64.encodeToString( "USERNAME:PASSWORD".getBytes( "UTF-8" ), Base64.NO_WRAP );
				connection.setRequestProperty( "Authorization", "Basic " + authStr );

				connection.connect();

				// Any status other than 200 is recorded as 404; onPostExecute only tells 200 apart
				// from everything else.
				if( connection.getResponseCode() != HttpsURLConnection.HTTP_OK )
				{
					downloadResult = new DownloadResult();
					downloadResult.responseCode = 404;
				}
				else
				{
					downloadResult = new DownloadResult();
					downloadResult.responseCode = 200;
					// The file name is exactly the tile name, e.g. "N47E008.hgt", so
					// ElevationProvider finds it under the same key it asked for.
					downloadResult.file = new File( dir.getAbsolutePath(), String.format( "%s", this.tileName ) );
					downloadResult.file.createNewFile();

					myInput = connection.getInputStream();

					reader = new BufferedInputStream( myInput );
					zipStream = new ZipInputStream( reader );

					myOutput = new FileOutputStream( downloadResult.file );

					final var buffer = new byte[1024];
					int lengthOfFile;
					// Only the first zip entry is copied. An archive with no entries leaves an
					// empty file with status 200, which ElevationProvider's constructor deletes on
					// the next start because its size matches neither HGT size.
					if( zipStream.getNextEntry() != null )
					{
						while( ( lengthOfFile = zipStream.read( buffer ) ) != -1 )
						{
							myOutput.write( buffer, 0, lengthOfFile );
						}
					}

					myOutput.flush();
				}
			}
			catch( final Exception e )
			{
				// a failure after the status was read counts as a failed download
				if( downloadResult != null )
				{
					// The partial file must be deleted, because ElevationProvider opens any
					// existing tile file instead of downloading it again.
					downloadResult.responseCode = 404;
					if( downloadResult.file != null )
					{
						downloadResult.file.delete();
						downloadResult.file = null;
					}
				}
			}
			finally
			{
				// Each stream is closed in its own try, so a failing close does not skip the
				// remaining ones or the disconnect.
				if( zipStream != null )
				{
					try
					{
						zipStream.close();
					}
					catch( final Exception e )
					{
						// do nothing
					}
				}
				if( reader != null )
				{
					try
					{
						reader.close();
					}
					catch( final Exception e )
					{
						// do nothing
					}
				}
				if( myInput != null )
				{
					try
					{
						myInput.close();
					}
					catch( final Exception e )
					{
						// do nothing
					}
				}
				if( myOutput != null )
				{
					try
					{
						myOutput.close();
					}
					catch( final Exception e )
					{
						// do nothing
					}
				}
				if( connection != null )
				{
					try
					{
						connection.disconnect();
					}
					catch( final Exception e )
					{
						// do nothing
					}
				}
			}

			return downloadResult;
		}

		//-----------------------------------------------------
		@Override
		public void onPostExecute(final DownloadResult result)
		//-----------------------------------------------------
		{
			if( result != null )
			{
				// responseCode is always set whenever the result is non-null, so this unboxing
				// cannot fail.
				if (result.responseCode.intValue() != 200)
				{
					markFailed(this.tileName);
				}
			}
			else
			{
				markFailed(this.tileName);
			}
			// Removing the tile lets a later download call request it again; a failed tile is then
			// stopped by the failedTiles check.
			pendingTiles.remove(this.tileName);
		}

		////// member fields

		public String tileName;

	}//DownloadTask

	////////////////////////////////////////////////////////////////////////////
	// class start
	////////////////////////////////////////////////////////////////////////////

	/** this set contains all files that the downloader failed to received - until the next restart of the app */
	public Set<String> failedTiles = new HashSet<>();

	/** this list contains all tiles that are currently pending for download */
	public final ArrayList<String> pendingTiles = new ArrayList<>();

	public final Context context;
	public final AppHelpers store;

	//-----------------------------------------------------
	public TileDownloader(final Context context, final AppHelpers store)
	//-----------------------------------------------------
	{
		this.context = context;
		this.store = store;

		// load the failed downloads

		synchronized (this)
		{
			try
			{
				// The deserialized set is cast unchecked; a null result or an IOException leaves
				// an empty set instead.
				this.failedTiles = (Set<String>) AppHelpers.readFailedTiles(context);
			}
			catch (final IOException e)
			{
				// nothing to do
			}
			if (this.failedTiles == null)
			{
				this.failedTiles = new HashSet<>();
			}
		}

		// clear existing failures

		clearFailures();
	}

	/** mark as failed and persist it immediately */
	//-----------------------------------------------------
	public synchronized void markFailed(final String tileName)
	//-----------------------------------------------------
	{
		this.failedTiles.add(tileName);
		try
		{
			final var file = new File(this.context.getDir ( "dem", Context.MODE_PRIVATE ), "hgtfailures");
			// The whole set is rewritten, replacing the file's contents, so the file mirrors
			// failedTiles after each call.
			final var oos = new ObjectOutputStream( new FileOutputStream( file ) );
			try
			{
				oos.writeObject(this.failedTiles);
			}
			finally
			{
				oos.close();
			}
		}
		catch (final IOException e)
		{
			// nothing to do
		}
	}

	/** clear the list of existing failures */
	//-----------------------------------------------------
	public synchronized void clearFailures()
	//-----------------------------------------------------
	{
		this.failedTiles.clear();
		try
		{
			final var file = new File(this.context.getDir ( "dem", Context.MODE_PRIVATE ), "hgtfailures");
			final var oos = new ObjectOutputStream( new FileOutputStream( file ) );
			try
			{
				oos.writeObject(this.failedTiles);
			}
			finally
			{
				oos.close();
			}
		}
		catch (final IOException e)
		{
			// nothing to do
		}
	}

	/**
	 * Returns without any record when there is no network, the tile is already pending, or there
	 * is no installation id, so a later call for the same tile can try again.
	 */
	public void download(final String fileName)
	{
		if( !NetworkUtils.isNetworkAvailable( context ) )
		{
			return;
		}

		// already pending? don't add a second time to the download queue

		if( pendingTiles.contains( fileName ) )
		{
			return;
		}

		// need instid for downloading

		final var instId = InstIdManager.getInstance( context ).getInstId();
		if( instId == null )
		{
			return;
		}
		// The tile is added before the failure check; the else branch below takes it out again.
		pendingTiles.add( fileName );

		final boolean contains;
		synchronized (this)
		{
			// Read under the same lock that markFailed and clearFailures hold while changing the
			// set.
			contains = this.failedTiles.contains(fileName);
		}

		if ( ! contains )
		{
			// The tile name gets a .zip suffix and instId is passed as a query parameter.
			// The server address is a setting, with the production address as its default.
			final var server = ProviderPreferences.getInstance( context ).getString( "ELEVATION_TILEURL", "https://ssl.tileserver.example/400/getTile40.php?tile=" );
			// For tile "N47E008.hgt" this gives the server string followed by
			// "N47E008.hgt.zip&instid=" and the id.
			final var url = String.format( "%s%s.zip&instid=%s", server, fileName, instId );

			try
			{
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						fileName, url);
			}
			catch( final Exception e )
			{
				// A task that cannot be started is recorded as failed, so later calls skip this
				// tile.
				markFailed(fileName);
			}
		}
		else
		{
			// it's failed before - don't try again
			this.pendingTiles.remove(fileName);
		}
	}
}

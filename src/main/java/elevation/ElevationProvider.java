package elevation;

import android.content.Context;
import android.util.Log;

import androidx.activity.AppHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up elevation from HGT tiles in the "dem" app directory, opening them on demand and
 * requesting missing ones for download.
 */
public final class ElevationProvider
{
	public static ElevationProvider instance;

	/**
	 * the hgt tiles are cached in this map
	 */
	public final ConcurrentHashMap<String, HgtTile> tiles = new ConcurrentHashMap<> ();

	public final AppHelpers store = new AppHelpers ();

	public final Context context;

	public final TileDownloader downloader;

	public final ConcurrentHashMap<String, RandomAccessFile> openFiles = new ConcurrentHashMap<> ();

	public boolean enabled = true;

	/** The shared provider, made on the application context when none exists yet (as the tracking service does). */
	public static synchronized ElevationProvider getInstance(final Context context)
	{
		if ( instance == null )
		{
			instance = new ElevationProvider( context.getApplicationContext() );
		}
		return instance;
	}

	public ElevationProvider(final Context context)
	{
		this.context = context;

		// get rid of what should be corrupt files; they have a size other than 25934402 or 2884802 (which might happen when the download was interrupted)
		// and are not the failure log

		final File[] existing 	= context.getDir( "dem", Context.MODE_PRIVATE ).listFiles();
		if ( existing != null )
		{
			for ( final var file : existing )
			{
				final long len = file.length();
				final String name = file.getName();
				// 2884802 = 1201 * 1201 * 2 and 25934402 = 3601 * 3601 * 2 are the only sizes
				// HgtTile accepts.
				if ( name.equals( "hgtfailures" ) || ( len == 25934402 ) || ( len == 2884802 ) )
				{
					continue;
				}
				Log.v( "c0", "Delete: " + name );
				//noinspection ResultOfMethodCallIgnored
				file.delete();
			}
		}

		downloader = new TileDownloader( this.context, this.store );
	}

	/**
	 * Constructs the HGT file name for a given coordinate:
	 *  - use returned value as key into tiles map
	 *  - when not in tiles map, use to get RandomAccessFile from openFiles
	 *  - when not in openFiles, download or return null
	 *
	 * @param longitude longitude
	 * @param latitude latitude
	 * @return the HGT file name
	 */
	public static String tileFileName( final double longitude, final double latitude )
	{
		// Casting truncates toward zero, so south and west values are shifted by one to name the
		// south-west corner. Lat -3.25, lon -71.5 gives S04W072.hgt, and lat 47.3, lon 8.5 gives
		// N47E008.hgt. This has to match the corner HgtTile.interpolate derives.
		int latInteger = (int) latitude;
		int lonInteger = (int) longitude;
		return String.format(
			Locale.ENGLISH, "%s%02d%s%03d.hgt",
			latitude < 0 ? "S" : "N",
			latitude < 0 ? -(latInteger - 1) : latInteger,
			longitude < 0 ? "W" : "E",
			longitude < 0 ? -(lonInteger - 1) : lonInteger
		);
	}

	/**
	 * Closes all the HGT files open in the backing cache.
	 */
	public void closeFiles() {
		try
		{
			// The tiles map is cleared too, since each HgtTile wraps a file from openFiles.
			for (final var openFile : this.openFiles.values()) {
				try {
					openFile.close();
				} catch (final IOException e) {
					throw new IllegalArgumentException("Cannot close random access file" + openFile);
				}
			}
			this.openFiles.clear();
			this.tiles.clear ();
		} catch (Exception ee) {

		}
	}

	public Double getElevation( final double latDouble, final double lngDouble )
	{
		if ( !enabled )
		{
			return null;
		}

		try
		{
			// Neighbouring tiles are requested first, so they can arrive while the position is
			// still near a tile edge.
			requestNearbyTiles( latDouble, lngDouble );

			final String key = tileFileName( lngDouble, latDouble );
			HgtTile tile = tiles.get( key );
			// key and fileKey are the same string. A missing local file starts a download and
			// returns null, and the value appears on a later call once the file exists.
			if ( tile == null )
			{
				final String fileKey = tileFileName( lngDouble, latDouble );
				RandomAccessFile hgtFile = openFiles.get( fileKey );
				if ( hgtFile == null )
				{
					final var file = new File( context.getDir( "dem", Context.MODE_PRIVATE ), fileKey );
					if ( file != null && !file.exists() )
					{
						downloader.download( fileKey );

						return null;
					}
					hgtFile = new RandomAccessFile( file, "r" );
					openFiles.put( fileKey, hgtFile );
				}
				tile = new HgtTile( hgtFile );
				tiles.put( key, tile );
			}

			// Any exception, including a tile of the wrong size, ends as null.
			return tile.interpolate( lngDouble, latDouble );
		}
		catch ( final Exception e )
		{
			return null;
		}
	}

	/**
	 * Request elevation tile for specified position
	 *
	 * @param latDouble latitude
	 * @param lngDouble longitude
	 */
	public void loadTile( final double latDouble, final double lngDouble )
	{
		// This is the same lookup as getElevation, but it only opens and caches the tile, and
		// errors are ignored.
		try
		{
			final String key = tileFileName( lngDouble, latDouble );
			HgtTile tile = tiles.get( key );
			if ( tile != null )
			{
				return;
			}

			final String fileKey = tileFileName( lngDouble, latDouble );
			RandomAccessFile hgtFile = openFiles.get( fileKey );
			if ( hgtFile == null )
			{
				// test if local file exists, otherwise download and return, otherwise load and put to file cache

				final var file = new File( context.getDir( "dem", Context.MODE_PRIVATE ), fileKey );
				if ( file != null && !file.exists() )
				{
					downloader.download( fileKey );

					return;
				}
				hgtFile = new RandomAccessFile( file, "r" );
				openFiles.put( fileKey, hgtFile );
			}
			tile = new HgtTile( hgtFile );
			tiles.put( key, tile );
		}
		catch ( final Exception e )
		{
			return;
		}
	}


	public void requestNearbyTiles( final double latDouble, final double lngDouble )
	{
		final int lat = (int) latDouble;
		final int lng = (int) lngDouble;
		// The fraction is measured from the integer nearer zero, so its meaning flips with the
		// sign: lat 47.2 is near the south edge of N47, while lat -3.2 is near the north edge of
		// S04. Below 0.33 or above 0.66 marks the nearer edge, and the middle third requests
		// nothing on that axis.
		final double latFloat = Math.abs( latDouble - lat );
		boolean latUp = false;
		boolean latDown = false;
		boolean lngLeft = false;
		boolean lngRight = false;
		if ( latDouble >= 0 )
		{
			if ( latFloat >= 0 && latFloat < 0.33 )
			{
				latUp = false; // its 'precache' (gerade unten)
				latDown = true;
			}
			else if ( latFloat <= 1 && latFloat > 0.66 )
			{
				latUp = true; // its 'precache' (gerade oben)
				latDown = false;
			}
		}
		else
		{
			if ( latFloat >= 0 && latFloat < 0.33 )
			{
				latUp = true; // its 'precache' (gerade oben)
				latDown = false;
			}
			else if ( latFloat <= 1 && latFloat > 0.66 )
			{
				latUp = false; // its 'precache' (gerade unten)
				latDown = true;
			}
		}

		final double lngFloat = Math.abs( lngDouble - lng );
		if ( lngDouble >= 0 )
		{
			if ( lngFloat >= 0 && lngFloat < 0.33 )
			{
				lngLeft = true; // its 'precache' (gerade nicht rechts)
				lngRight = false;
			}
			else if ( lngFloat <= 1 && lngFloat > 0.66 )
			{
				lngLeft = false; // its 'precache' (gerade rechts)
				lngRight = true;
			}
		}
		else
		{
			if ( lngFloat >= 0 && lngFloat < 0.33 )
			{
				lngLeft = false; // its 'precache' (gerade rechts)
				lngRight = true;
			}
			else if ( lngFloat <= 1 && lngFloat > 0.66 )
			{
				lngLeft = true; // its 'precache' (gerade nicht rechts)
				lngRight = false;
			}
		}
		// A step of 0.3 reaches the neighbour only for fractions below 0.3 or above 0.7; 47.31 -
		// 0.3 = 47.01 still lands in N47. Near a corner, three tiles are requested.
		double delta = 0.3;

		if ( lngLeft && !lngRight && !latUp && !latDown )
		{
			loadTile( latDouble, lngDouble - delta );
		}
		else if ( lngLeft && !lngRight && latUp && !latDown )
		{
			loadTile( latDouble, lngDouble - delta );
			loadTile( latDouble + delta, lngDouble - delta );
			loadTile( latDouble + delta, lngDouble );
		}
		else if ( lngLeft && !lngRight && !latUp && latDown )
		{
			loadTile( latDouble, lngDouble - delta );
			loadTile( latDouble - delta, lngDouble - delta );
			loadTile( latDouble - delta, lngDouble );
		}
		else if ( !lngLeft && lngRight && !latUp && !latDown )
		{
			loadTile( latDouble, lngDouble + delta );
		}
		else if ( !lngLeft && lngRight && latUp && !latDown )
		{
			loadTile( latDouble, lngDouble + delta );
			loadTile( latDouble + delta, lngDouble + delta );
			loadTile( latDouble + delta, lngDouble );
		}
		else if ( !lngLeft && lngRight && !latUp && latDown )
		{
			loadTile( latDouble, lngDouble + delta );
			loadTile( latDouble - delta, lngDouble + delta );
			loadTile( latDouble - delta, lngDouble );
		}
		else if ( !lngLeft && !lngRight && latUp && !latDown )
		{
			loadTile( latDouble + delta, lngDouble );
		}
		else if ( !lngLeft && !lngRight && !latUp && latDown )
		{
			loadTile( latDouble - delta, lngDouble );
		}
	}
}

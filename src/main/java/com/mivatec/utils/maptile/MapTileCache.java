package com.mivatec.utils.maptile;

import android.content.Context;

import com.mivatec.global_utils.Swatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Internal Caching of MapTiles images
 *
 */
public class MapTileCache {
	
	public static final String TAG = MapTileCache.class.getName();
	public static final boolean DEBUG = false;

	// Tiles cache constants
	private static int MAXCACHEDTILES = 200;
	/**
	 * The L suffixes keep the arithmetic in long. 60 days is 5,184,000,000 ms, which exceeds the
	 * int range.
	 */
	private static long MAXIMUM_FILE_AGE = 60L * 60L * 24L * 30L * 2 * 1000L; // 2 months maximum

	// --- Return the tile cache directory ---
	public static File getMapTileCacheDirectory(Context aContext) {
		// Mode 0 is private to the app. The directory is created if it is missing.
		File cacheDir = aContext.getDir("maptiles", 0);
		
		return cacheDir;
	}

	// --- Make the cache key filename of the tiles ---
	public static String makeKey(int aZoom, int aX, int aY) {
		StringBuffer sb = new StringBuffer();
		// For example, zoom 12, x 2148, y 1436 gives "12_2148_1436.png". The same string is the
		// file name and the download job id.
		sb.append(String.format("%d_%d_%d.png", aZoom, aX, aY));
		
		return sb.toString();
	}
	
	// --- Get a cached MapTile File ---
	// Note: the file is returned if it exists, without checking its age
	public static File get(Context aContext, int aZoom, int aX, int aY) {
		// The private put() only builds the path. Nothing is created on disk.
		File f = put(aContext, makeKey(aZoom, aX, aY)); 
		if (!f.exists())
			return null;
		return f;
	}

	// --- Get a File from the cache (if exists) else null ---
	public static File get(Context aContext, String aKey) {
		File f = put(aContext, aKey);
		if (!f.exists())
			return null;
		return f;
	}
	
	// --- Get the File as an InputStream ---
	public static InputStream getFileAsStream(Context aContext, String key) throws IOException {
		File file = get(aContext, key); // Get the path of the file from cache
		if (file == null)
			return null;
		return new FileInputStream(file);
	}
	
	// --- Some file get as Object from cache ---
	public static Object getFileAsObject(Context aContext, String key) throws IOException {
		// Returns null for a missing file or an unknown class. Read IOExceptions propagate, and
		// the stream is always closed.
		InputStream is = getFileAsStream(aContext, key);
		if (is != null) {
			ObjectInputStream ois;
			try {
				ois = new ObjectInputStream(is);
			} catch (IOException e) {
				is.close();
				throw e;
			}
			try {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				return null;
			} finally {
				ois.close();
			}
		}
		return null;
	}
	
	// --- Prepare for put a file by calculating key ---
	private static File put(Context aContext, String key) {
		return new File(getMapTileCacheDirectory(aContext), key);
	}
	
	// --- Put a file in the cache ---
	public static void put(Context aContext, String key, File file) throws IOException {
		final File target = put(aContext, key); // Prepare put
		// Overwrites any existing file under that key.
		FileUtils.copyFile(file, target); // Put
	}
	
	// --- Some Object put as file to cache ---
	public static void putAsObject(Context aContext, String key, Object object) throws IOException {
		File file = put(aContext, key);
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
		try {
			oos.writeObject(object);
		} finally {
			oos.close();
		}
	}
	
	// --- Public method that will safely cleanup the cache if needed ---
	public static void clear(Context aContext) {
		// First : Cleanup all finished files that are too old
		final long now = Swatch.getInstance().currentTimeMillis();
		
		// Only .png names are aged out or counted. The failure list file has no .png suffix, so
		// clear() never removes it.
		File[] files  = getMapTileCacheDirectory(aContext).listFiles (new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".png");
			}
		});	
		if (files != null) {
			for(File file : files) {
				final long age = now - file.lastModified();
				// Age is measured against the Swatch clock, but lastModified is file-system time.
				if (age > MAXIMUM_FILE_AGE) file.delete(); // delete if too old
			}
		}
		
		// Then : It's time to delete some files if we have too much
		files  = getMapTileCacheDirectory(aContext).listFiles (new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".png");
			}
		});

		final int howmuch = files.length - MAXCACHEDTILES;
		if (howmuch > 0) { // Can we do some cleanup?
			// Sorted oldest first, so the first howmuch entries go. For example, 250 files with a
			// limit of 200 deletes the 50 oldest.
			Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR); // ascending order
			for(int i=0; i < howmuch; i++) {
				files[i].delete(); // delete oldest first
			}
		}
	}
}

/*
 * Keeps map tiles as PNG files named zoom_column_row.png in the app's private maptiles directory;
 * getTileFile resolves a tile only if its file exists, and pruneCache trims that directory by age
 * and then by count.
 */
package map;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import app.prefs2.TimeSource;

public final class TileStore {
    // Deletes cached tiles older than 60 days, then keeps at most 200 of the newest.
    public static void pruneCache(Context context) {
        long now = TimeSource.getInstance2().now();
        FilenameFilter pngFilter = new FilenameFilter() {
            @Override
            public final boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        };
        File[] pngFiles = context.getDir("maptiles", Context.MODE_PRIVATE).listFiles(pngFilter);
        if (pngFiles != null) {
            for (File f : pngFiles) {
                if (now - f.lastModified() > 5184000000L) {
                    f.delete();
                }
            }
        }
        // Listed again so the count leaves out files just deleted for age.
        File[] tileFiles = context.getDir("maptiles", Context.MODE_PRIVATE).listFiles(pngFilter);
        int excess = tileFiles.length - 200;
        if (excess > 0) {
            // Sorted oldest first by modification time, so deleting the first excess entries keeps
            // the newest 200; 230 files lose their 30 oldest.
            Arrays.sort(tileFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            for (int i = 0; i < excess; i++) {
                tileFiles[i].delete();
            }
        }
    }

    /**
     * A null result means the tile is not cached.
     */
    public static File getTileFile(Context context, int zoom, int column, int row) {
        String filename = tileFileName(zoom, column, row);
        File tileFile = new File(context.getDir("maptiles", Context.MODE_PRIVATE), filename);
        if (!tileFile.exists()) {
            return null;
        }
        return tileFile;
    }

    public static String tileFileName(int zoom, int column, int row) {
        // Zoom 12, column 2140, row 1400 gives 12_2140_1400.png.
        return String.format("%d_%d_%d.png", zoom, column, row);
    }
}

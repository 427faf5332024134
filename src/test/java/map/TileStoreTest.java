/*
 * Writes empty tile files straight into the maptiles directory and backdates each one. It then
 * runs TileStore.pruneCache and checks which files survive and which ones TileStore.getTileFile
 * still finds.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileStoreTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private File tile(int zoom, int x, int y, long ageMillis) throws IOException {
        // Named with TileStore.tileFileName, so getTileFile and pruneCache treat the file like a
        // downloaded tile.
        File file = new File(context.getDir("maptiles", 0), TileStore.tileFileName(zoom, x, y));
        assertTrue(file.createNewFile());
        // The modification time is what marks a tile's age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
        return file;
    }

    @Test
    public void cacheDropsTilesOlderThanSixtyDaysThenKeepsTheNewestTwoHundred() throws IOException {
        long day = 86400000L;
        File stale = tile(5, 1, 1, 61 * day);
        File kept = tile(5, 1, 2, 59 * day);
        File[] fresh = new File[205];
        for (int i = 0; i < fresh.length; i++) {
            // Tile i is (205 - i) seconds old, so fresh[0] is the oldest and fresh[204] the
            // newest.
            fresh[i] = tile(12, 2145 + i, 1434, (fresh.length - i) * 1000L);
        }

        TileStore.pruneCache(context);

        assertFalse(stale.exists());
        // 206 tiles remain after the age check: the six oldest go, the 59-day tile first.
        assertFalse(kept.exists());
        for (int i = 0; i < 5; i++) assertFalse(fresh[i].exists());
        assertTrue(fresh[5].exists());
        assertEquals(200, context.getDir("maptiles", 0).listFiles().length);

        // fresh[5] has x = 2145 + 5 = 2150, which gives the name 12_2150_1434.png.
        assertEquals("12_2150_1434.png", fresh[5].getName());
        assertEquals(fresh[5], TileStore.getTileFile(context, 12, 2150, 1434));
        // A pruned tile is no longer found.
        assertNull(TileStore.getTileFile(context, 12, 2145, 1434));
    }
}

package elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HgtTileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** SRTM3 tile whose samples equal their column, so elevation rises by 1 m per cell eastwards. */
    private RandomAccessFile tile(int voidRow, int voidCol) throws IOException {
        File file = folder.newFile();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (int row = 0; row <= 1200; row++) {
                for (int col = 0; col <= 1200; col++) {
                    out.writeShort(row == voidRow && col == voidCol ? -32768 : col);
                }
            }
        }
        return new RandomAccessFile(file, "r");
    }

    @Test
    public void interpolatesBetweenTheFourNearestSamples() throws IOException {
        HgtTile hgt = new HgtTile(tile(-1, -1));
        assertEquals(300.5, hgt.interpolate(7 + 300.5 / 1200, 46.5), 1e-6);
        // West of Greenwich the tile's west edge is one degree lower: -3.25 lies 0.75 east of -4.
        assertEquals(900.0, hgt.interpolate(-3.25, 46.5), 1e-6);
    }

    @Test
    public void voidSamplesAreLeftOutAndWrongSizesRejected() throws IOException {
        // lat 46 + 0.5 / 1200 sits in the bottom cell, rows 1199 and 1200 of the file.
        HgtTile hgt = new HgtTile(tile(1199, 10));
        assertEquals((10 + 11 + 11) / 3.0, hgt.interpolate(7 + 10.5 / 1200, 46 + 0.5 / 1200), 1e-6);
        assertNull(hgt.interpolate(null, 46.0));

        File small = folder.newFile();
        new FileOutputStream(small).close();
        try {
            new HgtTile(new RandomAccessFile(small, "r")).interpolate(7.0, 46.0);
            throw new AssertionError("an empty tile must be rejected");
        } catch (IOException expected) {
        }
    }
}

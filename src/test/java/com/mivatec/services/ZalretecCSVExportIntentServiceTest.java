/*
 * Tests ZalretecCSVExportIntentService and ZalretecCSVImportIntentService against rows inserted
 * straight into MatDbProvider's ZALRETEC_DIR_URI table. The export runs by calling onHandleIntent
 * on a built service, and its result is found as the only .csv file in the service's external
 * files directory. The import either reads such a file named by the MSG_FILENAME extra or takes
 * CSV text directly through importCsv. The line helper builds import input in the exported
 * 22-field layout.
 */
package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalretecCSVExportIntentServiceTest {

    @Test
    public void exportWritesTheKeptMeasurementsAndTheImportReadsThemBack() throws Exception {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        ContentValues kept = new ContentValues();
        kept.put("date", 1735992000000L);
        kept.put("weight", 70.5);
        kept.put("gender", 1);
        kept.put("deleted", 0);
        resolver.insert(MatDbProvider.ZALRETEC_DIR_URI, kept);
        // Copies every value of the kept row and changes only deleted to 1, so a single exported
        // line shows the deleted row is left out while an otherwise identical one is written.
        ContentValues deleted = new ContentValues(kept);
        deleted.put("deleted", 1);
        resolver.insert(MatDbProvider.ZALRETEC_DIR_URI, deleted);

        ZalretecCSVExportIntentService service = Robolectric.buildService(ZalretecCSVExportIntentService.class).create().get();
        service.onHandleIntent(new Intent());

        File[] files = service.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        String[] token = lines.get(0).split(";");
        // ZalretecCSVImportIntentService takes exactly 22 fields: id, date, ..., weight at 7, gender at 13
        assertEquals(22, token.length);
        assertEquals("1735992000000", token[1]);
        assertEquals("70.5", token[7]);
        assertEquals("1", token[13]);
        // String.split drops trailing empty strings, so the closing ";" after "#" adds no 23rd
        // token; this check covers that terminator instead.
        assertTrue(lines.get(0).endsWith("#;"));

        // the import reads the exported file back as new rows
        resolver.delete(MatDbProvider.ZALRETEC_DIR_URI, null, null);
        ZalretecCSVImportIntentService importer = Robolectric.buildService(ZalretecCSVImportIntentService.class).create().get();
        // The importer learns which file to read only from MSG_FILENAME; the table was emptied
        // first, so the single row found can only come from the file.
        importer.onHandleIntent(new Intent().putExtra("MSG_FILENAME", files[0].getPath()));
        try (Cursor c = resolver.query(MatDbProvider.ZALRETEC_DIR_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(70.5, c.getDouble(c.getColumnIndex("weight")), 1e-9);
            assertEquals(1735992000000L, c.getLong(c.getColumnIndex("date")));
        }
    }

    @Test
    public void exportQuotesAProviderTextHoldingTheSeparatorOrALineBreak() throws Exception {
        ContentValues row = new ContentValues();
        row.put("date", 1735992000000L);
        row.put("provider", "Scale; \"home\"\nbath");
        row.put("deleted", 0);
        ApplicationProvider.getApplicationContext().getContentResolver().insert(MatDbProvider.ZALRETEC_DIR_URI, row);

        ZalretecCSVExportIntentService service = Robolectric.buildService(ZalretecCSVExportIntentService.class).create().get();
        service.onHandleIntent(new Intent());

        File[] files = service.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".csv"));
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The expected field is wrapped in double quotes with each inner quote doubled, while the
        // semicolon and the line break stay as they are inside the quotes.
        String quoted = "\"Scale; \"\"home\"\"\nbath\"";
        assertTrue(csv, csv.contains(";" + quoted + ";"));
        // around the quoted text the row keeps its 22 fields on one line
        assertEquals(22, csv.replace(quoted, "").trim().split("[;\n]").length);
    }

    /**
     * Import rules: a line of the same date updates the row instead of adding one, a sex other than 0 or 1
     * is stored as 2, and the first line without a timestamp or with another field count ends the import,
     * keeping what came before.
     */
    @Test
    public void importUpdatesBySameDateAndStopsAtTheFirstBadLine() throws Exception {
        ZalretecCSVImportIntentService importer = Robolectric.buildService(ZalretecCSVImportIntentService.class).create().get();
        // Trace: the first line (date 1000, sex 5) adds a row with gender 2; the second, also date
        // 1000, updates that row to weight 71.0 and gender 1; the third has no date and ends the
        // import, so the date 3000 line is never stored and one row remains.
        String csv = line("1000", "70.0", "5") + line("1000", "71.0", "1") + line("", "72.0", "0")
                + line("3000", "73.0", "0");
        ZalretecCSVImportIntentService.ImportResult result = importer.importCsv(new java.io.BufferedReader(new java.io.StringReader(csv)));
        assertTrue(!result.success);
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(MatDbProvider.ZALRETEC_DIR_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(71.0, c.getDouble(c.getColumnIndex("weight")), 1e-9);
            assertEquals(1, c.getInt(c.getColumnIndex("gender")));
        }

        // A sex of 7 is stored as 2, then the two-field line stops the import with that row kept;
        // the earlier date 1000 row is still in the table, hence the date=2000 filter.
        result = importer.importCsv(new java.io.BufferedReader(new java.io.StringReader(line("2000", "69.0", "7") + "2000;69.0\n")));
        assertTrue(!result.success);
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(MatDbProvider.ZALRETEC_DIR_URI, null, "date=2000", null, null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("gender")));
        }
    }

    /** One exported line: id;date;category;waist;neck;hip;height;weight;...;sex (13);...;provider fields;# */
    private static String line(String date, String weight, String sex) {
        // Counting separators gives 22 fields: an empty id first, date at 1, weight at 7, sex at
        // 13 and "#" last; unlike an exported line, no ";" follows the "#".
        return ";" + date + ";1;;;;1.8;" + weight + ";;;;40;;" + sex + ";;;;;withings;;;#\n";
    }
}

package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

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
    public void exportWritesOneLinePerKeptMeasurementWithTheImportsTwentyTwoFields() throws Exception {
        Robolectric.setupContentProvider(MatDbProvider.class, MatDbProvider.AUTHORITY);
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        ContentValues kept = new ContentValues();
        kept.put("date", 1735992000000L);
        kept.put("weight", 70.5);
        kept.put("gender", 1);
        kept.put("deleted", 0);
        resolver.insert(MatDbProvider.ZALRETEC_DIR_URI, kept);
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
        assertTrue(lines.get(0).endsWith("#;"));
    }
}

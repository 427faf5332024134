package app.workout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A backup file written through RecordStore brings a deleted workout back. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Test
    public void exportedWorkoutIsRestored() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        ContentValues workout = new ContentValues();
        workout.put("title", "Evening ride");
        workout.put("note", "");
        workout.put("status", 1);
        workout.put("type", 0);
        workout.put("uuid", "3f2a");
        workout.put("workoutversion", 1);
        resolver.insert(MatDbProvider.WORKOUTS_URI, workout);

        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        Cipher encrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        File file = new File(context.getFilesDir(), "backup.sbz");
        ArrayList<Integer[]> errors = new ArrayList<>();
        try (FileOutputStream out = new FileOutputStream(file)) {
            RecordStore.exportRecords(context, out, msg -> { }, errors, encrypt);
        }
        assertEquals(11, (int) errors.get(errors.size() - 1)[0]);

        resolver.delete(MatDbProvider.WORKOUTS_URI, "uuid=?", new String[]{"3f2a"});
        Cipher decrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, key);
        errors.clear();
        try (FileInputStream in = new FileInputStream(file)) {
            RecordStore.importRecords(context, msg -> { }, in, errors, decrypt);
        }
        try (Cursor c = resolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "uuid=?", new String[]{"3f2a"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Evening ride", c.getString(c.getColumnIndex("title")));
        }
    }
}

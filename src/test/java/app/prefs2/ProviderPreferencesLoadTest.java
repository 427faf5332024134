package app.prefs2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.api.client.util.RecordingKeyStore;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The recording service keeps the chosen goal and the last workout as plain rows in the table the
 * provider settings are stored in; loading the settings passes over them and keeps every setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderPreferencesLoadTest {

    @After
    public void tearDown() {
        ProviderPreferences.instance = null;
    }

    @Test
    public void settingsStoredAfterTheRecordingsRowsStillLoad() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = ApplicationProvider.getApplicationContext();
        ProviderPreferences.instance = null;
        RecordingKeyStore recording = new RecordingKeyStore(context);
        recording.write(2, "GOALID", "12");
        recording.write(2, "LASTWORKOUTID", "7");
        ProviderPreferences.getInstance(context).edit().putString("beu", "https://backend").commit();

        Map<String, ?> loaded = new ProviderPreferences.LoadTask(ProviderPreferences.getInstance(context)).doInBackground();
        assertEquals("https://backend", loaded.get("beu"));
        assertEquals(12L, RecordingKeyStore.read(context.getContentResolver(), "GOALID"));
    }
}

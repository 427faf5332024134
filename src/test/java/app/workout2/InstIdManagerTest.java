package app.workout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The installation id is handed out once the plain preferences and the provider preferences hold
 * the same one; while the provider preferences have not loaded, the plain value is used as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class InstIdManagerTest {

    private InstIdManager manager(String plain, String provider, int loadStatus) {
        Context context = ApplicationProvider.getApplicationContext();
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
        String key = context.getString(R.string.savedInstId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, plain).commit();
        ProviderPreferences store = ProviderPreferences.getInstance(context);
        store.values.put(key, provider);
        store.status = loadStatus;
        InstIdManager manager = InstIdManager.getInstance(context);
        // A check was made just now, so no server request starts.
        manager.lastCheckTime = TimeSource.getInstance2().now();
        return manager;
    }

    @Test
    public void idIsHandedOutOnlyWhenBothStoresAgreeOnceLoaded() {
        assertEquals("a1", manager("a1", "a1", 1).getInstId());
        assertNull(manager("a1", "b2", 1).getInstId());
        assertNull(manager("", "a1", 1).getInstId());
        assertEquals("a1", manager("a1", "b2", 0).getInstId());
    }
}

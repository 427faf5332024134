/*
 * Resets the provider preferences and CloudSync singletons, then creates the recording service
 * while the preferences load. It polls until CloudSync's pendingState becomes nonzero, then checks
 * the load status, the pending state and the migration flag the steps write.
 */
package app.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;

import com.mivatec.R;
import com.mivatec.services.DataCollectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start's one-time steps (CloudSync) run once the provider preferences have loaded, also when
 * the recording service comes up while that load is still under way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupStepsTest {

    @Test
    public void startupStepsRunWhenTheRecordingServiceStartsDuringTheLoad() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProviderPreferences.instance = null;
        // Both singletons are cleared so the load and the step bookkeeping start fresh for this
        // test.
        CloudSync.instance = null;
        CloudSync sync = CloudSync.getInstance(context);
        // The service is created before the loop, so its start overlaps the preference load under
        // way.
        ServiceController<DataCollectorService> service = Robolectric.buildService(DataCollectorService.class).create();

        // Gives up after 100 rounds of idling and 20 ms sleeps, about two seconds; the assertions
        // then report the failure.
        for (int i = 0; i < 100 && sync.pendingState == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, ProviderPreferences.getInstance(context).status);
        assertTrue(sync.pendingState > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_workoutsporting_migration), false));
        service.destroy();
    }
}

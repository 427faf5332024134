package app.workout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.services.NokiaDownloadIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.AuthConfigStore;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import backendserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WithingsDownloadJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(MatDbProvider.class, MatDbProvider.AUTHORITY);
        server = Backend.start();
        ProviderPreferences.getInstance(context).edit().putString("ndu", server.url() + "/measure").commit();
    }

    @After
    public void stop() {
        Backend.stop(server);
    }

    /** The Withings download service stores each measure group the service answers as a body measurement. */
    @Test
    public void downloadStoresMeasureGroups() throws Exception {
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"tok\",\"expires_in\":3600,\"token_now\":"
                + System.currentTimeMillis() + "}", "NokiaV2");
        server.answers.put("/measure", "{\"status\":0,\"body\":{\"measuregrps\":[{\"grpid\":11,\"date\":1700000000,"
                + "\"category\":1,\"measures\":[{\"value\":7250,\"type\":1,\"unit\":-2},{\"value\":215,\"type\":6,\"unit\":-1}]}]}}");
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("NOKIADOWNLOADINTENTSERVCIE_MESSAGE"));

        Robolectric.buildService(NokiaDownloadIntentService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(results.get(0).getBooleanExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", false));
        assertEquals("Bearer tok", server.requests.get(0).headers.get("authorization"));
        assertTrue(server.requests.get(0).body.contains("action=getmeas"));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.q, null,
                "Select * FROM zalretec WHERE date=?", new String[]{"1700000000000"}, null)) {
            assertTrue(c.moveToNext());
            BodyMeasurement bm = MatDbProviderUtils.readZalreTec(c);
            assertEquals(72.5, bm.weight, 1e-9);
            assertEquals(0.215, bm.adipose, 1e-9);
            assertEquals("withings", bm.provider);
            assertEquals(11L, bm.providerId);
        }
    }
}

/*
 * Checks with Robolectric that AcraUtils.sendDeviceInfo makes no request when the licence check
 * fails. A local backend server is started before each test and stopped after it.
 */
package acra.support;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import backendserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AcraUtilsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh server, so requests recorded in one test never show up in
        // another.
        server = Backend.start();
    }

    @After
    public void stop() {
        Backend.stop(server);
    }

    /** Device telemetry goes to the backend only behind the licence check, which an unpaid install never passes. */
    @Test
    public void deviceInfoStaysBehindTheLicenceCheck() {
        ProviderPreferences prefs = ProviderPreferences.getInstance(context);
        // Pointing "beu" at this server means any request sendDeviceInfo made would be recorded in
        // server.requests.
        prefs.edit().putString("beu", server.url()).commit();

        AcraUtils.sendDeviceInfo(context, PreferenceManager.getDefaultSharedPreferences(context), prefs,
                "token", 42, "order");

        // An empty list means not a single request reached the server.
        assertTrue(server.requests.isEmpty());
    }
}

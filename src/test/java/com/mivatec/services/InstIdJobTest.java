/*
 * Checks, under Robolectric, that a recording service started with no stored installation id first
 * gets one from a local backend server, keeps the same id in the default shared preferences and in
 * the provider settings, and then sends it with the weather request the next GPS fix triggers.
 * Static singletons are reset before the test and again after it. The provider settings are
 * pointed at the local servers only once their load has finished. Each step then waits by polling
 * the service's worker looper and the main looper until the expected state appears.
 */
package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout2.InstIdManager;

import backendserver.BackendServer;

import com.mivatec.R;

import elevation.ElevationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import weatherserver.WeatherServer;

/**
 * Installation id on a fresh install: the recording's first weather request finds no id, so
 * InstIdManager asks the server the "iidu" setting names for one and keeps it in both stores; the
 * next fix's weather request carries it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstIdJobTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private BackendServer backend;
    private WeatherServer weather;

    /**
     * Resets the singletons so a later test in the same run does not reuse ones bound to this
     * test's servers, then shuts both servers down.
     */
    @After
    public void stop() {
        Backend.restore();
        ProviderPreferences.instance = null;
        WeatherFetcher.instance = null;
        InstIdManager.instance = null;
        ElevationProvider.instance = null;
        backend.stop();
        weather.stop();
    }

    @Test
    public void aFreshInstallGetsItsIdFromTheServerAndTheWeatherRequestCarriesIt() throws Exception {
        SSLContext ssl = Backend.trust();
        backend = new BackendServer(ssl);
        weather = new WeatherServer(ssl);
        ProviderPreferences.instance = null;
        WeatherFetcher.instance = null;
        InstIdManager.instance = null;
        ElevationProvider.instance = null;
        // Clears the broadcast manager's cached instance by reflection, so this test's service
        // gets a fresh one without receivers from an earlier test.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // the start loads the provider's settings (none stored yet), then they point at this machine
        ProviderPreferences settings = ProviderPreferences.getInstance(app);
        settings.loadListener = status -> { };
        new ProviderPreferences.LoadTask(settings).execute();
        // No service exists yet, so null is passed. The URLs are written only after the load task
        // has set status 1.
        idle(null, () -> settings.status == 1);
        settings.edit().putString("iidu", backend.url() + "/v1/instid").putString("gweu", weather.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // elevation correction off: no elevation tile server (ELEVATION_TILEURL) stands in here
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pinned_7f1304e3), false).commit();

        ServiceController<DataCollectorService> recording = Robolectric.buildService(DataCollectorService.class).create().startCommand(0, 1);
        DataCollectorService service = recording.get();
        // the start asks for the weather at the last known place: no id yet, so one is fetched
        String key = app.getString(R.string.savedInstId);
        // The poll ends as soon as the id key appears in the default preferences.
        idle(service, () -> PreferenceManager.getDefaultSharedPreferences(app).contains(key));
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
        // The provider settings must hold the same id under the same key, so the two stores agree.
        assertEquals(id, settings.getString(key, null));
        assertEquals("/v1/instid", backend.requests.get(0).path);
        // So far only the id request has reached a server; the weather server has had no request.
        assertTrue(weather.requests.isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.0);
        fix.setLongitude(8.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is fed through the shadow location manager, which triggers the second weather
        // lookup.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(service, () -> !weather.requests.isEmpty());
        // The query must carry the fix's coordinates followed by the fetched id, as in
        // lat=47.0&lon=8.0&instid=<id>.
        assertTrue(weather.requests.get(0).contains("lat=47.0&lon=8.0&instid=" + id));
        // Still one backend request: the stored id is reused, not fetched again.
        assertEquals(1, backend.requests.size());
        recording.destroy();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s). Each round idles the service's worker
     * looper when a service is given, and the main looper every time. The test fails if done is
     * still false at the end.
     */
    private static void idle(DataCollectorService service, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            if (service != null)
                shadowOf(service.workerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}

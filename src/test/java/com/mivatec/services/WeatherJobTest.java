package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.sensor.model.WeatherData;
import app.sync.Backend;
import app.workout2.InstIdManager;

import com.mivatec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;










import weatherserver.WeatherServer;

/**
 * Weather for a workout: a GPS fix reaching the started recording service makes it ask the weather
 * server the "gweu" setting names, and the answer goes out to the screens as BC_SEND_WEATHER.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private WeatherServer server;
    private WeatherData received;

    @Before
    public void start() throws Exception {
        server = new WeatherServer(Backend.trust());
    }

    @After
    public void stop() {
        Backend.restore();
        server.stop();
    }

    @Test
    public void aFixBringsTheServersWeatherToTheScreens() throws Exception {
        ProviderPreferences.instance = null;
        WeatherFetcher.instance = null;
        // receivers an earlier test left on the shared broadcast manager would see these broadcasts first
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        InstIdManager.instance = null;
        // the weather setting, and the installation id an earlier start fetched and keeps in both stores
        String instKey = app.getString(R.string.savedInstId);
        // the start has loaded the provider's settings before the service starts (else the service's
        // own load could replace the values put below before they reach the provider)
        ProviderPreferences.getInstance(app).loadListener = status -> { };
        ProviderPreferences.getInstance(app).edit().putString("gweu", server.url()).putString(instKey, "inst-7").commit();
        // elevation correction off: no elevation tile server (ELEVATION_TILEURL) stands in here
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(instKey, "inst-7")
                .putBoolean(app.getString(R.string.pinned_7f1304e3), false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WeatherData weather = intent.getParcelableExtra("EX_WEATHER");
                if (weather != null) {
                    received = weather;
                }
            }
        }, new IntentFilter("BC_SEND_WEATHER"));

        ServiceController<DataCollectorService> recording = Robolectric.buildService(DataCollectorService.class).create().startCommand(0, 1);
        DataCollectorService service = recording.get();
        // the start asks for the last known place (none kept yet: 0, 0); the fix comes after that answer
        idleUntil(service, 0.0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.0);
        fix.setLongitude(8.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        idleUntil(service, 47.0);
        // 30 degrees less half a degree per degree of latitude; above 0 the server reports clouds
        assertEquals(6.5, received.temperature, 1e-9);
        assertEquals(803, received.weatherId);
        assertEquals(47.0, received.lat, 1e-6);
        assertTrue(server.requests.get(server.requests.size() - 1).contains("lat=47.0&lon=8.0&instid=inst-7"));
        recording.destroy();
    }

    private void idleUntil(DataCollectorService service, double lat) throws InterruptedException {
        for (int i = 0; i < 500 && (received == null || received.lat != lat); i++) {
            shadowOf(service.workerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(received);
    }
}

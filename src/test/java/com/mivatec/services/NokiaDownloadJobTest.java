package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.auth.AuthConfigStore;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;

import com.jalsarix.db.MatDbProvider;
import com.google.android.material.navigation.NavigationView;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;










import withingsserver.WithingsServer;

/**
 * The Withings download: with a signed-in account whose access token has run out, the download service
 * refreshes the token, fetches the scale's measure groups from the replacement server the settings
 * point at, stores them through the provider, and the measurement screen lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class NokiaDownloadJobTest {
    private final Context app = ApplicationProvider.getApplicationContext();
    private WithingsServer server;

    @Before
    public void start() throws Exception {
        server = new WithingsServer(Backend.trust());
    }

    @After
    public void stop() {
        Backend.restore();
        server.stop();
    }

    @Test
    public void expiredTokenIsRefreshedAndTheScalesMeasuresAreStoredAndListed() throws Exception {
        settings();
        // signed in four hours ago; the access token lasts three
        JSONObject token = new JSONObject(server.signIn("4711"));
        token.put("token_now", System.currentTimeMillis() - 4 * 3600 * 1000L);
        AuthConfigStore.saveAuthConfig(app, token.toString(), "NokiaV2");
        long date = System.currentTimeMillis() / 1000 - 3600;
        server.upload(date, 1, new int[]{80300, 1, -3}, new int[]{215, 6, -1});

        // as the measures list's pull to refresh starts it
        assertTrue(download());

        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("withings", c.getString(c.getColumnIndex("provider")));
            assertEquals(date * 1000, c.getLong(c.getColumnIndex("date")));
            assertEquals(80.3, c.getDouble(c.getColumnIndex("weight")), 1e-9);
            assertEquals(0.215, c.getDouble(c.getColumnIndex("adipose")), 1e-9);
        }
        // the refreshed token was kept for the next download
        JSONObject kept = new JSONObject(AuthConfigStore.loadAuthConfig(app, "NokiaV2"));
        assertTrue(!kept.getString("access_token").equals(token.getString("access_token")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_zalretec));
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.history_list);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.row_workout_primary)).getText().toString().contains("80.3"));
    }

    /**
     * A later download asks from the newest stored measure on: the group stored before comes again and
     * updates its row, a newer one is added, an older upload is not asked for.
     */
    @Test
    public void laterDownloadAsksFromTheNewestStoredMeasure() throws Exception {
        settings();
        AuthConfigStore.saveAuthConfig(app, server.signIn("4711"), "NokiaV2");
        long first = System.currentTimeMillis() / 1000 - 7200;
        server.upload(first, 1, new int[]{80000, 1, -3});
        assertTrue(download());
        server.upload(first + 3600, 1, new int[]{79500, 1, -3});
        server.upload(first - 3600, 1, new int[]{81000, 1, -3});
        assertTrue(download());
        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, null, null, "date")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first * 1000, c.getLong(c.getColumnIndex("date")));
            c.moveToNext();
            assertEquals(79.5, c.getDouble(c.getColumnIndex("weight")), 1e-9);
        }
    }

    private void settings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_gender_key), "1")
                .putFloat(app.getString(R.string.pref_height_key), 180f)
                .putString(app.getString(R.string.pref_birthdate_key), "1990-05-01")
                .putString(app.getString(R.string.global_settings_user_gender_key), "1")
                .putFloat(app.getString(R.string.global_settings_user_size_float_key), 180f)
                .putString(app.getString(R.string.global_settings_user_birthday_key), "1990-05-01")
                .commit();
        ProviderPreferences.getInstance(app).edit()
                .putString("ntu", server.url() + "/oauth2").putString("ndu", server.url() + "/measure").commit();
    }

    /** Runs the download service as the measures list's pull to refresh starts it; true when it reports success. */
    private boolean download() throws InterruptedException {
        boolean[] done = {false, false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[1] = intent.getBooleanExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", false);
                done[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("NOKIADOWNLOADINTENTSERVCIE_MESSAGE"));
        Robolectric.buildService(NokiaDownloadIntentService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return done[1];
    }
}

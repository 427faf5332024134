/*
 * Drives the Withings body-measure download end to end under Robolectric against a local Withings
 * server. One test signs in through the settings screens and the OAuth page, starts the download
 * from the measures screen's refresh, and checks the stored rows and the list. The other stores a
 * token directly and checks that a second download asks only from the newest stored measure. Both
 * tests first call settings() to write the user's profile and the provider's endpoints, and each
 * download runs through download(), which waits for the service's local broadcast.
 */
package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.auth.AuthConfigStore;
import app.prefs.SettingsFragment;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.zalretec.backup.ZalretecBackupFragment;

import com.jalsarix.db.MatDbProvider;
import com.google.android.material.navigation.NavigationView;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.PreferenceSocialNetworkActivity;
import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.fragments.preferences.SocialNetworkXPreferenceFragment;
import com.mivatec.services.export.oauth2client.OAuth2Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import withingsserver.WithingsServer;

/**
 * The Withings download: an account signed in through the settings' Withings row against the replacement
 * server the settings point at; the body-measures screen's refresh fetches the scale's measure groups,
 * stores them through the provider and the screen lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class NokiaDownloadJobTest {
    private final Context app = ApplicationProvider.getApplicationContext();
    private WithingsServer server;

    /**
     * A new server for each test, built on the SSL context from Backend.trust(); stop() pairs it
     * with Backend.restore().
     */
    @Before
    public void start() throws Exception {
        server = new WithingsServer(Backend.trust());
    }

    @After
    public void stop() {
        Backend.restore();
        server.stop();
    }

    /**
     * Runs the tasks queued on the main looper. The waiting loops call it between short sleeps so
     * results posted from other threads get handled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginFromTheSettingsAndTheMeasuresRefreshStoreAndListTheScalesMeasures() throws Exception {
        settings();
        // Two hours ago in Unix seconds; the second group is an hour later, so both lie in the
        // past.
        long date = System.currentTimeMillis() / 1000 - 7200;
        server.upload(date, 1, new int[]{80300, 1, -3}, new int[]{215, 6, -1});
        server.upload(date + 3600, 1, new int[]{80100, 1, -3});
        // the body measures screen opens on a first weight, entered by hand the day before
        ContentValues entered = new ContentValues();
        // A day before the first upload, in milliseconds. No provider is put, so the withings
        // query below skips this row but the list still shows it, making three items.
        entered.put("date", (date - 86400) * 1000);
        entered.put("weight", 81.0);
        entered.put("deleted", 0);
        app.getContentResolver().insert(MatDbProvider.ZALRETEC_DIR_URI, entered);

        // settings, connected services, the Withings row, its login button
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings fragment is expected to be in place under tag "5" once the looper is idled.
        main.showFragment(4);
        idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("5");
        settings.findPreference(main.getString(R.string.key_social_networks)).performClick();
        // Each click only records an intent on the shadow, so the test builds the next activity
        // itself from getNextStartedActivity.
        PreferenceSocialNetworkActivity services = Robolectric.buildActivity(PreferenceSocialNetworkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((SocialNetworkXPreferenceFragment) services.getSupportFragmentManager().getFragments().get(0)).nokiaPreference.performClick();
        ProviderLoginAcivity login = Robolectric.buildActivity(ProviderLoginAcivity.class,
                shadowOf(services).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.synchronizer_action_button).performClick();

        // the login page: its browser follows the consent's redirect, which the page hands back
        Intent page = shadowOf(login).getNextStartedActivityForResult().intent;
        OAuth2Activity oauth = Robolectric.buildActivity(OAuth2Activity.class, page).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow WebView only records the URL, so the consent URL is opened directly with
        // redirects off to read the Location header carrying the callback.
        HttpURLConnection consent = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        consent.setInstanceFollowRedirects(false);
        String redirect = consent.getHeaderField("Location");
        consent.disconnect();
        // The page's client must claim the redirect (true). The loop then waits up to about 4 s
        // (200 × 20 ms) for the OAuth activity to finish.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        for (int i = 0; i < 200 && !oauth.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The OAuth activity's result code and intent are handed to the login activity by hand, as
        // the shadows do not deliver results.
        shadowOf(login).receiveResult(page, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        idle();
        assertTrue(login.isFinishing());
        // The stored NokiaV2 config must hold the server's account as userid, showing the sign-in
        // completed.
        assertEquals(server.account, new JSONObject(AuthConfigStore.loadAuthConfig(app, "NokiaV2")).getString("userid"));

        // the body measures screen's refresh, on while the login is stored, starts the download
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_zalretec));
        // Polls up to about 2 s for the measures fragment, which may sit in a child fragment
        // manager.
        ZalretecBackupFragment measures = null;
        for (int i = 0; i < 100 && measures == null; i++) {
            Thread.sleep(20);
            idle();
            measures = find(main.getSupportFragmentManager());
        }
        assertTrue(measures.swipeRefresh.isEnabled());
        // onRefresh only records the service intent; download() then runs it.
        measures.onRefresh();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NokiaDownloadIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(download(started));

        // Sorted by date, so the first row is the earlier group. Its date is the upload's seconds
        // × 1000, its weight is 80300 × 10^-3 = 80.3, and its adipose is 215 × 10^-1 = 21.5
        // percent, stored as 0.215.
        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, "provider=?", new String[]{"withings"}, "date")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("withings", c.getString(c.getColumnIndex("provider")));
            assertEquals(date * 1000, c.getLong(c.getColumnIndex("date")));
            assertEquals(80.3, c.getDouble(c.getColumnIndex("weight")), 1e-9);
            assertEquals(0.215, c.getDouble(c.getColumnIndex("adipose")), 1e-9);
            c.moveToNext();
            assertEquals(80.1, c.getDouble(c.getColumnIndex("weight")), 1e-9);
        }
        RecyclerView list = null;
        // Waits until the adapter holds three items: the two downloaded rows and the hand-entered
        // one.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            Thread.sleep(20);
            idle();
            list = main.findViewById(R.id.history_list);
        }
        // Measures and lays out the list by hand so the RecyclerView creates child views; child 1
        // must then show the 80.3 row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.row_workout_primary)).getText().toString().contains("80.3"));
    }

    /**
     * Depth-first search through each fragment and its child fragments. Returns the first
     * ZalretecBackupFragment found, or null while none is attached.
     */
    private static ZalretecBackupFragment find(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            ZalretecBackupFragment found = f instanceof ZalretecBackupFragment ? (ZalretecBackupFragment) f : find(f.getChildFragmentManager());
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A later download asks from the newest stored measure on: the group stored before comes again and
     * updates its row, a newer one is added, an older upload is not asked for.
     */
    @Test
    public void laterDownloadAsksFromTheNewestStoredMeasure() throws Exception {
        settings();
        // signed in four hours ago; the access token lasts three and is refreshed and kept
        JSONObject token = new JSONObject(server.signIn("4711"));
        // token_now is set four hours back, so the three-hour token must be refreshed on the first
        // download; the assertion below checks the stored access_token changed.
        token.put("token_now", System.currentTimeMillis() - 4 * 3600 * 1000L);
        AuthConfigStore.saveAuthConfig(app, token.toString(), "NokiaV2");
        // The two later uploads sit one hour after and one hour before this one.
        long first = System.currentTimeMillis() / 1000 - 7200;
        server.upload(first, 1, new int[]{80000, 1, -3});
        assertTrue(download(new Intent(app, NokiaDownloadIntentService.class)));
        assertTrue(!new JSONObject(AuthConfigStore.loadAuthConfig(app, "NokiaV2")).getString("access_token")
                .equals(token.getString("access_token")));
        server.upload(first + 3600, 1, new int[]{79500, 1, -3});
        // This group predates the newest stored measure, so it is not asked for. Two withings rows
        // remain: the first keeps its date and the second weighs 79.5.
        server.upload(first - 3600, 1, new int[]{81000, 1, -3});
        assertTrue(download(new Intent(app, NokiaDownloadIntentService.class)));
        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, "provider=?", new String[]{"withings"}, "date")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first * 1000, c.getLong(c.getColumnIndex("date")));
            c.moveToNext();
            assertEquals(79.5, c.getDouble(c.getColumnIndex("weight")), 1e-9);
        }
    }

    /**
     * Writes the profile under both sets of preference keys. It then points the provider settings'
     * nau, ntu and ndu entries at the local server's paths and sets nci and ncs.
     */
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
                .putString("nau", server.url() + "/oauth2_user/authorize2").putString("nci", "mivatec-client")
                .putString("ncs", "mivatec-secret").putString("ntu", server.url() + "/oauth2")
                .putString("ndu", server.url() + "/measure").commit();
    }

    /** Runs the download service as started; true when it reports success. */
    private boolean download(Intent started) throws InterruptedException {
        // done[0] marks that the service's message arrived and done[1] holds its success extra;
        // the array lets the anonymous receiver write values the method reads.
        boolean[] done = {false, false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[1] = intent.getBooleanExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", false);
                done[0] = true;
            }
        };
        // Registered before the service starts so its message cannot arrive unheard. It is
        // unregistered afterwards so receivers do not pile up across downloads.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("NOKIADOWNLOADINTENTSERVCIE_MESSAGE"));
        Robolectric.buildService(NokiaDownloadIntentService.class, started).create().startCommand(0, 1);
        // Waits up to about 4 s (200 × 20 ms). If no message comes in time, done[1] stays false
        // and the download counts as failed.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(20);
            idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return done[1];
    }
}

/*
 * Tests the profile screen against a local BackendServer started for each test. Before and after
 * each test the ProviderPreferences and InstIdManager singletons are reset, so the code under test
 * reads the server URL and installation id written in start(). The test stores a body measurement,
 * signs in through a faked sign-in result, then runs the BackendService intent the screen started
 * and inspects what the server stored and received.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.mivatec.R;
import com.mivatec.services.backend.BackendService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.util.account.SignInConfig;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import app.workout2.InstIdManager;
import backendserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Started in start() and stopped in stop(), so each test sees only its own requests.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        // Dropping the cached singletons makes the getInstance call below build fresh instances;
        // otherwise an instance left by an earlier test could keep an old server URL.
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
        server = Backend.start();
        String instKey = app.getString(R.string.savedInstId);
        // "beu" points the backend at this test's server URL. The same installation id is written
        // under one key to both stores, and commit() is synchronous, so the values are in place
        // before the activity starts.
        ProviderPreferences.getInstance(app).edit().putString("beu", server.url()).putString(instKey, "inst-1").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(instKey, "inst-1").commit();
    }

    @After
    public void stop() {
        zbn.zbc(app).zbd();
        Backend.stop(server);
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
    }

    /**
     * Signing in on the profile screen shows the account and starts the backend service, which sends the
     * stored body measure with the account's ID token.
     */
    @Test
    public void signInShowsAccountAndSyncsWithItsToken() throws Exception {
        BodyMeasurement bm = new BodyMeasurement();
        // The date 7000 reappears as the uuid "7000" in the payload the server receives.
        bm.date = 7000L;
        bm.weight = 68.0;
        new MatDbProviderUtils(app).saveZalreTec(bm, 2);

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity activity = controller.get();
        // the start's silent sign-in answers (no account) on a later turn of the main loop
        for (int i = 0; i < 500 && activity.nameView.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Local User", activity.nameView.getText().toString());

        // Clearing the started services here means getNextStartedService later returns the service
        // started by the sign-in, not one started while the screen was set up.
        shadowOf(app).clearStartedServices();
        activity.signInButton.performClick();
        // The captured request intent is passed back to receiveResult so that the result matches
        // this request.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Google's sign-in screen keeps the account it signed in and answers with it
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", "g-42").put("tokenId", "id-token-42").put("email", "ann@example.org")
                .put("displayName", "Ann").put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", "o-42").put("grantedScopes", new JSONArray()).toString());
        zbn.zbc(app).zbe(SignInConfig.getOptions(), account);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals("Ann", activity.nameView.getText().toString());
        assertEquals("ann@example.org", activity.emailView.getText().toString());
        assertEquals(View.VISIBLE, activity.signOutButton.getVisibility());

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(BackendService.class.getName(), sync.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // same intent and onHandleIntent is called directly on the test thread; the upload has
        // finished when the call returns.
        Robolectric.buildService(BackendService.class, sync).create().get().onHandleIntent(sync);

        JSONObject sent = new JSONObject(server.stored("/v1/bodymeasures").get(0));
        assertEquals("7000", sent.getString("uuid"));
        assertEquals(68.0, sent.getJSONObject("content").getDouble("weight"), 1e-9);
        // The token id from the account is sent as a Bearer token in the authorization header of
        // the first request the server recorded.
        assertEquals("Bearer id-token-42", server.requests.get(0).headers.get("authorization"));
        // Moves the activity through pause, stop and destroy, so that it is torn down before the
        // server stops in stop().
        controller.pause().stop().destroy();
    }
}

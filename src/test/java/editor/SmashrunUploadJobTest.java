package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.auth.AuthConfigStore;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.UserSettings;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import backendserver.BackendServer;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/** A stored run saved from the editor, opened from its details with Smashrun logged in, goes up to Smashrun. */
@RunWith(RobolectricTestRunner.class)
public class SmashrunUploadJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Backend.start();
        ProviderPreferences.getInstance(context).edit()
                .putString("smuu", server.url() + "/v1/my/activities/").commit();
    }

    @After
    public void stop() {
        Backend.stop(server);
        // the editor made the settings singleton on this test's application
        UserSettings.instance = null;
    }

    @Test
    public void savedRunIsUploadedToSmashrun() throws Exception {
        long id = storedRun(0L, 30000L, 60000L);
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"sm-token\",\"token_type\":\"bearer\","
                + "\"expires_in\":7776000,\"token_now\":" + System.currentTimeMillis() + "}", "Smashrun");

        ActivityController<WorkoutEditorActivity> controller = saveFromEditor(id);

        assertEquals(1, server.stored("/v1/my/activities/").size());
        JSONObject sent = new JSONObject(server.stored("/v1/my/activities/").get(0));
        assertEquals("running", sent.getString("activityType"));
        // distance in km along the three kept points
        assertEquals("[0,0.1,0.2]", sent.getJSONArray("recordingValues").getJSONArray(0).toString());
        assertTrue(controller.get().isFinishing());
        // the user is told the id Smashrun gave the stored run, not a failure
        assertEquals(context.getString(R.string.g_s_store) + " Id=1", ShadowToast.getTextOfLatestToast());
    }

    /** A login whose access token ran out is refreshed at Smashrun's token address; the new token is kept and the upload goes through. */
    @Test
    public void expiredTokenIsRefreshedAndTheRunUploaded() throws Exception {
        ProviderPreferences.getInstance(context).edit().putString("smtu", server.url() + "/oauth2/token").commit();
        long id = storedRun(0L, 30000L, 60000L);
        // the login of 100 days ago, its 90-day access token run out
        JSONObject login = new JSONObject(exchange("grant_type=authorization_code&code=" + authorizationCode()));
        login.put("token_now", System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        login.put("expires_in", 7776000);
        AuthConfigStore.saveAuthConfig(context, login.toString(), "Smashrun");

        saveFromEditor(id);

        JSONObject kept = new JSONObject(AuthConfigStore.loadAuthConfig(context, "Smashrun"));
        assertTrue(!kept.getString("access_token").equals(login.getString("access_token")));
        assertEquals(1, server.stored("/v1/my/activities/").size());
    }

    /** A point recorded before the one ahead of it is left out, and so is a point between the two: the clock sent keeps rising. */
    @Test
    public void pointOutOfOrderLeavesTheClockRising() throws Exception {
        long id = storedRun(0L, 30000L, 10000L, 20000L, 60000L);
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"sm-token\",\"token_type\":\"bearer\","
                + "\"expires_in\":7776000,\"token_now\":" + System.currentTimeMillis() + "}", "Smashrun");

        saveFromEditor(id);

        JSONObject sent = new JSONObject(server.stored("/v1/my/activities/").get(0));
        assertEquals("[0,30,60]", sent.getJSONArray("recordingValues").getJSONArray(3).toString());
    }

    /** Heart-rate readings that end before the last point: that point gets the average of the readings since the one before it. */
    @Test
    public void lastPointKeepsTheHeartRateReadBeforeTheReadingsEnd() throws Exception {
        ArrayList<WorkoutSegment> readings = new ArrayList<>();
        long[][] read = {{10000L, 120}, {20000L, 130}, {40000L, 140}, {50000L, 150}};
        for (long[] r : read) {
            WorkoutSegment s = new WorkoutSegment();
            s.duration = r[0];
            s.heartRate = (int) r[1];
            s.segment = 1;
            readings.add(s);
        }
        long id = storedRun(readings, 0L, 30000L, 60000L);
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"sm-token\",\"token_type\":\"bearer\","
                + "\"expires_in\":7776000,\"token_now\":" + System.currentTimeMillis() + "}", "Smashrun");

        saveFromEditor(id);

        JSONObject sent = new JSONObject(server.stored("/v1/my/activities/").get(0));
        assertEquals("[null,125,145]", sent.getJSONArray("recordingValues").getJSONArray(5).toString());
    }

    /** A code from the backend stand-in's authorize page, as the login's browser gets it. */
    private String authorizationCode() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/oauth2/authorize?redirect_uri=http://localhost/Callback").openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location.substring(location.indexOf("code=") + 5);
    }

    private String exchange(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/oauth2/token").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private long storedRun(long... times) throws Exception {
        return storedRun(new ArrayList<WorkoutSegment>(), times);
    }

    private long storedRun(ArrayList<WorkoutSegment> readings, long... times) throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "run-1";
        summary.title = "Morning run";
        summary.startTime = 1777622400000L;
        summary.endTime = summary.startTime + 60000;
        summary.appVersionCode = 130;
        summary.gps = times.length;
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 48.0 + i * 0.0009;
            p.longitude = 11.0;
            p.distance = i * 100.0;
            p.duration = times[i];
            p.segment = 1;
            points.add(p);
        }
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(
                context, summary, points, readings, null, "inst"));
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{"run-1"}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndexOrThrow("_id"));
        }
    }

    /** The editor opened from the details with the Smashrun row ticked, saved. */
    private ActivityController<WorkoutEditorActivity> saveFromEditor(long id) throws InterruptedException {
        Intent intent = new Intent(context, WorkoutEditorActivity.class)
                .putExtra("workoutid", id).putExtra("loadselectedmode", true).putExtra("smashrun", true);
        ActivityController<WorkoutEditorActivity> controller = Robolectric.buildActivity(WorkoutEditorActivity.class, intent).setup();
        // the editor loads the workout in the background before its Smashrun row shows
        for (int i = 0; i < 500 && !smashrunRowShown(controller.get()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.get().findViewById(R.id.save_button).performClick();
        // a collection between the background save and its result must not lose the upload
        System.gc();
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return controller;
    }

    private static boolean smashrunRowShown(WorkoutEditorActivity editor) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutEditortFragmentV7 && ((WorkoutEditortFragmentV7) f).showSmashrunRow) {
                return true;
            }
        }
        return false;
    }
}

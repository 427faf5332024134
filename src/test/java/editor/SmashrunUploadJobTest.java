package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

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
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "run-1";
        summary.title = "Morning run";
        summary.startTime = 1777622400000L;
        summary.endTime = summary.startTime + 60000;
        summary.appVersionCode = 130;
        summary.gps = 3;
        ArrayList<TrackPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TrackPoint p = new TrackPoint();
            p.latitude = 48.0 + i * 0.0009;
            p.longitude = 11.0;
            p.distance = i * 100.0;
            p.duration = i * 30000L;
            p.segment = 1;
            points.add(p);
        }
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(
                context, summary, points, new ArrayList<WorkoutSegment>(), null, "inst"));
        long id;
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?", new String[]{"run-1"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"sm-token\",\"token_type\":\"bearer\","
                + "\"expires_in\":7776000,\"token_now\":" + System.currentTimeMillis() + "}", "Smashrun");

        Intent intent = new Intent(context, WorkoutEditorActivity.class)
                .putExtra("workoutid", id).putExtra("loadselectedmode", true).putExtra("smashrun", true);
        ActivityController<WorkoutEditorActivity> controller = Robolectric.buildActivity(WorkoutEditorActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, server.stored("/v1/my/activities/").size());
        JSONObject sent = new JSONObject(server.stored("/v1/my/activities/").get(0));
        assertEquals("running", sent.getString("activityType"));
        // distance in km along the three kept points
        assertEquals("[0,0.1,0.2]", sent.getJSONArray("recordingValues").getJSONArray(0).toString());
        assertTrue(controller.get().isFinishing());
    }
}

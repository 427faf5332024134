package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.backend.BackendWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import app.auth.AuthConfigStore;
import app.billing.BillingManager;
import app.billing.SignedPurchase;
import app.prefs2.ProviderPreferences;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;
import backendserver.BackendServer;

/**
 * The backend sync as the start enqueues it (BackendWorker.enqueueIfReady) once the licence check
 * passed, with the token the Mivatec login stored: workouts and body measures go up, newer ones
 * come down.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
        ProviderPreferences.getInstance(context).edit().putString("beu", server.url()).commit();
        EnqueuedWork.inMemory(context);
        // behind the licence check: the test's own verified purchase
        SignedPurchase.hand(context, true);
        // the backend contract and sync the user agreed to; no screen of the program writes them
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.sync_UserContractKey), true)
                .putBoolean(context.getString(R.string.sync_on_resume), true).commit();
        AuthConfigStore.saveAuthConfig(context, "{\"access_token\":\"token-1\",\"token_type\":\"bearer\","
                + "\"expires_in\":7776000,\"token_now\":" + System.currentTimeMillis() + "}", "Mivatec");
    }

    @After
    public void stop() {
        Backend.stop(server);
        EnqueuedWork.drop();
        BillingManager.instance = null;
    }

    /** One more sync run, enqueued as the start enqueues it; its result code is kept. */
    private int syncRun() throws Exception {
        int before = EnqueuedWork.ran(context, BackendWorker.class, 0);
        BackendWorker.enqueueIfReady(context);
        assertEquals(before + 1, EnqueuedWork.ran(context, BackendWorker.class, before + 1));
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.result), 0);
    }

    private static BodyMeasurement measurement(long date, double weight, long version) {
        BodyMeasurement bm = new BodyMeasurement();
        bm.date = date;
        bm.weight = weight;
        bm.workoutVersion = version;
        return bm;
    }

    /** The backend sync of body measures: a local one goes up, one only the server holds comes down. */
    @Test
    public void bodyMeasuresGoUpAndComeDown() throws Exception {
        new MatDbProviderUtils(context).saveZalreTec(measurement(1000L, 72.5, 3), 2);

        assertEquals(1, syncRun());

        JSONObject sent = new JSONObject(server.stored("/v1/bodymeasures").get(0));
        assertEquals("1000", sent.getString("uuid"));
        assertEquals(3, sent.getLong("version"));
        assertEquals(72.5, sent.getJSONObject("content").getDouble("weight"), 1e-9);
        assertEquals("Bearer token-1", server.requests.stream().filter(r -> r.path.equals("/v1/bodymeasures"))
                .findFirst().get().headers.get("authorization"));
        // same version on both sides: nothing moves
        assertEquals(1, syncRun());
        assertEquals(1, server.stored("/v1/bodymeasures").size());

        // another device put a newer measurement up; the server answers its content when asked
        server.stored.put("/v1/bodymeasures", new ArrayList<>(Collections.singletonList(
                "{\"uuid\":\"2000\",\"version\":7}")));
        server.publish("/v1/bodymeasures/content", "[" + measurement(2000L, 70.0, 7).toJson() + "]");

        assertEquals(1, syncRun());

        JSONObject asked = new JSONObject(server.stored("/v1/bodymeasures/content").get(0));
        assertEquals("2000", asked.getJSONArray("uuids").getString(0));
        BodyMeasurement stored = null;
        try (android.database.Cursor c = context.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null,
                "Select * FROM zalretec WHERE date=?", new String[]{"2000"}, null)) {
            assertTrue(c.moveToNext());
            stored = MatDbProviderUtils.readZalreTec(c);
        }
        assertEquals(70.0, stored.weight, 1e-9);
    }

    /** The backend sync of workouts: a workout and its track go up; a newer version on the server replaces it here. */
    @Test
    public void workoutGoesUpAndNewerVersionComesDown() throws Exception {
        MatDbProviderUtils db = new MatDbProviderUtils(context);
        WorkoutSummary w = new WorkoutSummary();
        w.uuid = "w-1";
        w.status = 1;
        w.title = "Morning run";
        w.note = "";
        w.startTime = 1000L;
        w.workoutVersion = 2;
        w.id = db.insertWorkout(w);
        TrackPoint p = new TrackPoint();
        p.routeId = w.id;
        p.latitude = 47.5;
        p.longitude = 8.5;
        db.bulkInsertWaypoints(new TrackPoint[]{p}, 1);

        syncRun();

        JSONObject content = new JSONObject(server.stored("/v1/workouts").get(0)).getJSONObject("content");
        assertEquals("w-1", content.getString("uuid"));
        assertEquals(47.5, content.getJSONObject("data").getJSONArray("waypoints").getJSONObject(0).getDouble("lat"), 1e-9);

        // the server holds version 5 of it, with another title
        server.stored.put("/v1/workouts", new ArrayList<>(Collections.singletonList("{\"uuid\":\"w-1\",\"version\":5}")));
        content.put("workoutversion", 5);
        content.put("title", android.util.Base64.encodeToString("Evening run".getBytes("UTF-8"), android.util.Base64.DEFAULT));
        server.publish("/v1/workouts/content", "[" + content + "]");

        syncRun();

        try (android.database.Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, null, "uuid=?",
                new String[]{"w-1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            WorkoutSummary back = new WorkoutSummary();
            MatDbProviderUtils.readWorkout(back, c);
            assertEquals("Evening run", back.title);
            assertEquals(5, back.workoutVersion);
            assertEquals(0, back.type);
        }
    }
}

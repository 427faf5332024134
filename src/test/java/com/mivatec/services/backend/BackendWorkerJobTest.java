package com.mivatec.services.backend;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;
import backendserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendWorkerJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Backend.start();
        ProviderPreferences.getInstance(context).edit().putString("beu", server.url()).commit();
    }

    @After
    public void stop() {
        Backend.stop(server);
    }

    /** The backend worker syncs workouts and body measures with the access token it is given and keeps the result code. */
    @Test
    public void workerSyncsWorkoutsAndMeasuresAndStoresResult() throws Exception {
        MatDbProviderUtils db = new MatDbProviderUtils(context);
        WorkoutSummary w = new WorkoutSummary();
        w.uuid = "w-1";
        w.status = 1;
        w.title = "Run";
        w.note = "";
        w.workoutVersion = 1;
        db.insertWorkout(w);
        BodyMeasurement bm = new BodyMeasurement();
        bm.date = 5000L;
        bm.weight = 80.0;
        db.saveZalreTec(bm, 2);

        Data input = new Data.Builder().putString("accessToken", "tok").build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(),
                null, (ctx, id, info) -> {
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                });
        new BackendWorker(context, params).doWork();

        assertEquals("w-1", new JSONObject(server.stored("/v1/workouts").get(0)).getString("uuid"));
        assertEquals("5000", new JSONObject(server.stored("/v1/bodymeasures").get(0)).getString("uuid"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.result), 0));
    }
}

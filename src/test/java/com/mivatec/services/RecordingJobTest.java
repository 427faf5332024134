package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.dialogs.GpsWarningDialogFragment;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectJobTest;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.fragments.workout.WorkoutFragment;
import com.mivatec.widget.reccontrolview.RecControlView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Recording from the workout screen with the service the main screen starts: a goal picked in
 * the goal chooser, a tap on start, GPS fixes from the location provider, pause, resume and stop.
 * The workout is stored with its sport, distance and goal; the stop leaves it finished (status 3)
 * and opens the editor on it, and the next start records a new workout.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

    @Test
    public void recordingWithAGoalEndsInTheEditorAndTheNextStartRecordsAgain() throws Exception {
        Application context = recordingApp();
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        // A one-hour duration goal as the sync brings it, so the short track below does not reach it.
        ContentValues goalRow = new ContentValues();
        goalRow.put("uuid", "5321_7");
        goalRow.put("xml", "{\"parametergoaltype\":1,\"parameter\":3600000}");
        goalRow.put("type", 9);
        goalRow.put("deleted", 0);
        context.getContentResolver().insert(MatDbProvider.GOALS_URI, goalRow);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ServiceController<DataCollectorService> controller = startedService(context);
        DataCollectorService service = controller.get();
        GoalSelectJobTest.chooseFirstGoal(service);

        RecControlView control = screen.recControlView;
        start(main, control);
        runWorkers(service);
        long workoutId = service.workout.summary.id;
        // 8 fixes 0.0002 degrees (about 22 m) apart, 2 s apart.
        feedFixes(service, 8, 0.0002, 3f);
        // Stop: unlock the control, then its stop side.
        tap(control, control.lockRect);
        tap(control, control.leftSegmentRect);
        runWorkers(service);

        WorkoutSummary stored = new MatDbProviderUtils(context).loadWorkoutById(workoutId);
        assertEquals(3, stored.status);
        assertEquals("5321_7", stored.goalUuid);
        assertTrue(stored.totDist > 130.0 && stored.totDist < 160.0);
        Intent editor = shadowOf(main).getNextStartedActivity();
        while (editor != null && !WorkoutEditorActivity.class.getName().equals(editor.getComponent().getClassName())) {
            editor = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(workoutId, editor.getLongExtra("workoutid", -1));

        // The control takes the next start again.
        start(main, control);
        runWorkers(service);
        feedFixes(service, 2, 0.0002, 3f);
        assertNotEquals(workoutId, service.workout.summary.id);
        assertEquals(0, service.getState());
        controller.destroy();
    }

    @Test
    public void gpsWarningTickedDontShowIsNotShownAgain() throws Exception {
        Application context = recordingApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ServiceController<DataCollectorService> controller = startedService(context);
        RecControlView control = screen.recControlView;
        tap(control, control.trackRect);
        GpsWarningDialogFragment warning = (GpsWarningDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
        warning.getDialog().findViewById(R.id.checkbox_dontshow).performClick();
        warning.getDialog().findViewById(R.id.btn_standby).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap(control, control.trackRect);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("DIALOG"));
        controller.destroy();
    }

    /**
     * This test's application as the program starts it for a recording: no receivers of an
     * earlier test on the broadcast manager, the start's activity tracker made on this
     * application (an earlier test's was left in the static), location allowed.
     */
    public static Application recordingApp() throws Exception {
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.userdata.ActivityTracker.instance = null;
        Application context = ApplicationProvider.getApplicationContext();
        app.userdata.ActivityTracker.getInstance(context);
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        return context;
    }

    /** The recording service as the main screen starts it. */
    public static ServiceController<DataCollectorService> startedService(Application context) {
        Intent started;
        do {
            started = shadowOf(context).getNextStartedService();
        } while (started.getComponent() == null
                || !DataCollectorService.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(DataCollectorService.class, started).create().startCommand(0, 1);
    }

    /** Taps start; while the GPS fix is weak a warning asks first, and the user goes on. */
    public static void start(MainActivity main, RecControlView control) {
        tap(control, control.trackRect);
        GpsWarningDialogFragment warning = (GpsWarningDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG");
        if (warning != null) {
            warning.getDialog().findViewById(R.id.btn_continue).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger tap in the middle of area, once the control has been laid out and drawn. */
    public static void tap(View control, RectF area) {
        View root = control.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        control.draw(new Canvas(Bitmap.createBitmap(Math.max(1, control.getWidth()), Math.max(1, control.getHeight()), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, area.centerX(), area.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** count GPS fixes northwards from 47.0, 8.0, step degrees and 2 s apart, each run through the service's threads. */
    public static void feedFixes(DataCollectorService service, int count, double step, float speed) throws InterruptedException {
        LocationManager locations = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < count; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(47.0 + i * step);
            fix.setLongitude(8.0);
            fix.setAltitude(400.0);
            fix.setAccuracy(5f);
            fix.setSpeed(speed);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            runWorkers(service);
        }
    }

    public static void runWorkers(DataCollectorService service) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(service.workerThread.getLooper()).idle();
            shadowOf(service.trackRecorder.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

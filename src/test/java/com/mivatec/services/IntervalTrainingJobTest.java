package com.mivatec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.tts.TtsManager;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectJobTest;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Interval trainings: a training of a 100 m distance interval and a 15 s time interval, picked on
 * the goal chooser's trainings tab and recorded, starts its second interval by voice once 100 m
 * are run, and completes 15 s later, which stops the recording by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalTrainingJobTest {

    @Test
    public void eachIntervalEndsAtItsOwnDistanceOrTime() throws Exception {
        Application context = ApplicationProvider.getApplicationContext();
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TtsManager.engine = null;
        // As the training editor stores it: interval type 0 is a distance in metres, 1 a time in ms.
        String interval = "{\"intervaltype\":%d,\"intervalsize\":%d,\"intervalindication\":0,\"intervalspeed\":1,"
                + "\"intervalminspeed\":2.0,\"intervalmaxspeed\":4.0,\"intervalispacetype\":false}";
        ContentValues row = new ContentValues();
        row.put("xml", "{\"version\":2,\"type\":8,\"title\":\"Two steps\",\"sportnumber\":1,\"intervalarray\":["
                + String.format(interval, 0, 100) + "," + String.format(interval, 1, 15000) + "]}");
        row.put("title", "Two steps");
        row.put("type", 8);
        row.put("deleted", 0);
        long trainingId = Long.parseLong(context.getContentResolver().insert(MatDbProvider.GOALS_URI, row).getLastPathSegment());
        ServiceController<DataCollectorService> controller = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = controller.get();
        // The speech engine reports that it is bound; the manager then sets its language up.
        shadowOf(TtsManager.engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 1000 && !service.textToSpeech.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        GoalSelectJobTest.chooseFirst(service, 1, 2131363435, R.id.training_list_card);
        assertEquals(trainingId, service.trackRecorder.session.id);
        service.eventReceiver.sendStartRecording(1, trainingId);
        RecordingJobTest.runWorkers(service);
        long workoutId = service.workout.summary.id;
        // 3 m/s northwards, a fix every 2 s; the training stops the recording on the way.
        RecordingJobTest.feedFixes(service, 30, 0.000054, 3f);

        List<String> spoken = shadowOf(TtsManager.engine).getSpokenTextList();
        int first = indexOfStart(spoken, "Start interval 1 .  Distance 0.1 kilometers.");
        int second = indexOfStart(spoken, "Start interval 2 .  Duration 15 seconds.");
        int completed = spoken.indexOf("Training completed");
        assertTrue(spoken.toString(), first >= 0 && first < second && second < completed);
        assertEquals(1, service.getState());
        // The first 100 m took about 34 s at 3 m/s (and the filter's lag), then the time interval
        // 15 s more: about 45 m. Had either ended at the other's limit, the recording would have
        // stopped after 15 s or run on.
        WorkoutSummary stored = new MatDbProviderUtils(context).loadWorkoutById(workoutId);
        assertTrue(String.valueOf(stored.distSegments), stored.distSegments > 140.0 && stored.distSegments < 160.0);
        assertTrue(String.valueOf(stored.segmentsDuration), stored.segmentsDuration >= 48000 && stored.segmentsDuration <= 56000);
        controller.destroy();
    }

    private static int indexOfStart(List<String> spoken, String start) {
        for (int i = 0; i < spoken.size(); i++) {
            if (spoken.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }
}

package com.mivatec.fragments.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.goal.GoalFragment;

import com.mivatec.R;
import com.mivatec.activity.GoalSelectJobTest;
import com.mivatec.activity.GoaleditorActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.services.DataCollectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The live screen's goal page: a goal saved in the editor (its first choice, a 10-minute
 * duration goal) and picked in the goal chooser reaches the recording service, which reports it
 * to the goal page; the page shows the goal, its progress and the time left.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalPageJobTest {

    @Test
    public void chosenGoalIsShownOnTheGoalPage() throws Exception {
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = ApplicationProvider.getApplicationContext();
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        Robolectric.buildActivity(GoaleditorActivity.class).setup().get().findViewById(R.id.SaveButton).performClick();
        ServiceController<DataCollectorService> recording = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = recording.get();

        GoalSelectJobTest.chooseFirstGoal(service);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutFragment screen = (WorkoutFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GoalFragment page = (GoalFragment) screen.getChildFragmentManager().findFragmentByTag("tag_coach");
        assertEquals(View.VISIBLE, page.contentView.getVisibility());
        assertEquals(context.getString(com.jalsarix.global.R.string.Duration_Goal) + ": 00:10:00", page.titleView.getText().toString());
        assertEquals("0%", page.valueView.getText().toString());
        assertEquals("00:10:00 " + context.getString(com.jalsarix.global.R.string.remaining), page.detailView.getText().toString());
        recording.destroy();
    }
}

package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.DataCollectorService;

import app.workout3.GoalTrigger;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Goals: a 2 km distance goal saved in the goal editor is listed as a distance on the goal
 * chooser's goal tab; tapping it returns to the main screen and the recording service's goal
 * tracer follows that goal.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalSelectJobTest {

    @Test
    public void goalSavedInTheEditorIsChosenForTheRecording() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The slider's second step of a distance goal is 2 km.
        GoaleditorActivity editor = distanceGoalEditor(context);
        ((SeekBar) editor.findViewById(R.id.Slider)).setProgress(1);
        editor.findViewById(R.id.SaveButton).performClick();
        long goalId;
        try (Cursor goals = context.getContentResolver().query(MatDbProvider.GOALS_URI, new String[]{"_id"},
                "type=9 AND deleted=0", null, "_id DESC")) {
            goals.moveToFirst();
            goalId = goals.getLong(0);
        }
        ServiceController<DataCollectorService> recording = Robolectric.buildService(DataCollectorService.class).create();
        DataCollectorService service = recording.get();

        GoalSelectActivity activity = chooseFirstGoal(service);
        View row = ((RecyclerView) activity.getSupportFragmentManager().getFragments().get(2).getView()
                .findViewById(R.id.item_list)).getChildAt(0);
        assertEquals("Distance", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals("2.000 km", ((TextView) row.findViewById(R.id.value)).getText().toString());
        assertEquals(goalId, service.trackRecorder.session.id);
        recording.destroy();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** A new goal switched from duration to distance with the slider left at its first step shows and saves 1 km. */
    @Test
    public void typeSwitchedWithSliderAtFirstStepSavesTheNewTypesValue() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        GoaleditorActivity editor = distanceGoalEditor(context);
        assertEquals("1.000 km", ((TextView) editor.findViewById(R.id.Value)).getText().toString());
        editor.findViewById(R.id.SaveButton).performClick();
        try (Cursor goals = context.getContentResolver().query(MatDbProvider.GOALS_URI, new String[]{"xml"},
                "type=9 AND deleted=0", null, "_id DESC")) {
            goals.moveToFirst();
            assertEquals(1000.0, new GoalTrigger(context, new JSONObject(goals.getString(0))).goalValue, 0.0);
        }
    }

    /** A new goal's editor offers to cancel, not to remove: its button only leaves the editor. */
    @Test
    public void newGoalsEditorButtonSaysCancel() {
        GoaleditorActivity editor = distanceGoalEditor(ApplicationProvider.getApplicationContext());
        assertEquals("Cancel", ((TextView) editor.findViewById(R.id.CancelButton)).getText().toString());
    }

    /** Opens the goal chooser on its page of own goals, taps the first one and waits until the recording service has it. */
    public static GoalSelectActivity chooseFirstGoal(DataCollectorService service) throws InterruptedException {
        return chooseFirst(service, 2, R.id.item_list, R.id.goal_list_card);
    }

    /** Opens the goal chooser on page, taps the first card of its list and waits until the recording service has it. */
    public static GoalSelectActivity chooseFirst(DataCollectorService service, int page, int listId, int cardId) throws InterruptedException {
        GoalSelectActivity activity = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        RecyclerView list = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(listId);
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(cardId).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 100 && service.trackRecorder.session == null; i++) {
            shadowOf(service.trackRecorder.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /** A new goal's editor with the type list's first entry, the distance goal, selected. */
    private static GoaleditorActivity distanceGoalEditor(Context context) {
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        GoaleditorActivity editor = Robolectric.buildActivity(GoaleditorActivity.class).setup().get();
        ((Spinner) editor.findViewById(R.id.GoalType)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }
}

/*
 * Exercises global goals through the editor activity and the goal list fragment. idleUntil pumps
 * the main looper until a condition holds or about four seconds pass. The first test saves a new
 * goal, inserts a matching workout through MatDbProvider, then hosts GoalListFragment in a bare
 * activity and reads the adapter's first item. The second test seeds a stored goal, opens the
 * editor with the list's edit extras, recreates the editor and saves. It then checks that the
 * table still has a single live row with the seeded id.
 */
package app.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GlobalGoalEditorActivity;
import com.mivatec.fragments.reports.globalgoals.GlobalGoalEditorFragment;

import app.workout2.SportTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Global goals: a weekly distance goal made in the editor is listed on the goals tab with the
 * distance of this week's workouts of its sport as its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalGoalJobTest {

    /**
     * Up to 200 rounds of idling with 20 ms sleeps, about 4 s, so that background loads can post
     * back. The loop ends quietly on timeout, so callers assert the condition afterwards.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void goalMadeInTheEditorIsListedWithItsProgress() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        GlobalGoalEditorActivity editor = Robolectric.buildActivity(GlobalGoalEditorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the form fills the screen under the toolbar: its save button is on screen
        assertTrue(editor.findViewById(R.id.bottom_button).getGlobalVisibleRect(new Rect()));
        GlobalGoalEditorFragment form = (GlobalGoalEditorFragment) editor.getSupportFragmentManager()
                .findFragmentById(R.id.global_goal_editor_fragment);
        // Checking the first sport item and calling onItemsDone applies the choice; that item's
        // value is the sport id the workout below is stored under.
        form.items[0].checked = true;
        form.onItemsDone(form.items, true);
        int sport = form.items[0].value;
        ((TextView) editor.findViewById(R.id.name_edit)).setText("Weekly run");
        ((TextView) editor.findViewById(R.id.value_edit)).setText("20");
        editor.findViewById(R.id.bottom_button).performClick();
        // The editor finishes after saving, and the workout is only inserted once that has
        // happened.
        idleUntil(editor::isFinishing);
        assertTrue(editor.isFinishing());

        ContentValues workout = new ContentValues();
        // The current time puts the workout in this week, the range the goal's progress covers.
        workout.put("starttime", System.currentTimeMillis());
        workout.put("sport", sport);
        workout.put("distsegments", 5000.0);
        workout.put("status", 1);
        workout.put("deleted", 0);
        context.getContentResolver().insert(MatDbProvider.WORKOUTS_URI, workout);

        ActivityController<FragmentActivity> shown = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = shown.get();
        GoalListFragment list = new GoalListFragment();
        list.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // items stays null or empty until the first load posts back, so the wait ends only when at
        // least one goal is listed.
        idleUntil(() -> list.adapter.items != null && !list.adapter.items.isEmpty());

        // the add button shows its icon
        assertNotNull(((FloatingActionButton) host.findViewById(R.id.fabGoalAdd)).getDrawable());
        GoalItem item = list.adapter.items.get(0);
        assertEquals("Weekly run", item.goal.title);
        // range[0] holds the progress, the 5000 m of the one workout, and range[2] the goal's own
        // value.
        assertEquals(5000.0, item.range[0], 1e-6);
        assertEquals(item.goal.value, item.range[2], 1e-6);
        assertEquals(5000.0, item.values[11], 1e-6);

        // another screen in front and back again: the list is loaded once more
        shown.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekly run", list.adapter.items.get(0).goal.title);
    }

    @Test
    public void goalEditedAcrossARotationIsUpdatedNotAddedAgain() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        GlobalGoal goal = new GlobalGoal();
        goal.title = "Weekly run";
        goal.value = 20000.0;
        goal.sports = new int[] {SportTypes.types[0].id};
        ContentValues row = new ContentValues();
        row.put("position", 0);
        row.put("json", goal.toJson().toString());
        // Version 1 matches the GlobalGoalVersion extra the editor is opened with below.
        row.put("version", 1L);
        row.put("deleted", 0);
        row.put("type", 0);
        // The new row's id is the last path segment of the URI that the insert returns.
        goal.goalId = Long.parseLong(context.getContentResolver()
                .insert(MatDbProvider.GLOBALGOALS_DIR_URI, row).getLastPathSegment());

        // the goal list's edit button opens the editor with these extras
        Intent edit = new Intent(context, GlobalGoalEditorActivity.class)
                .putExtra("GlobalGoalJson", goal.toJson().toString())
                .putExtra("GlobalGoalVersion", 1L)
                .putExtra("GlobalGoalId", goal.goalId)
                .putExtra("Position", 0);
        ActivityController<GlobalGoalEditorActivity> controller =
                Robolectric.buildActivity(GlobalGoalEditorActivity.class, edit).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the device is turned before saving
        GlobalGoalEditorActivity editor = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) editor.findViewById(R.id.name_edit)).setText("Weekly long run");
        editor.findViewById(R.id.bottom_button).performClick();
        idleUntil(editor::isFinishing);
        assertTrue(editor.isFinishing());

        try (Cursor goals = context.getContentResolver().query(MatDbProvider.GLOBALGOALS_DIR_URI,
                new String[] {"_id", "json"}, "deleted = 0", null, null)) {
            // One undeleted row carrying the seeded id shows the save updated that row; a save
            // that lost the id would leave two.
            assertEquals(1, goals.getCount());
            goals.moveToFirst();
            assertEquals(goal.goalId, goals.getLong(0));
            assertEquals("Weekly long run", new GlobalGoal(goals.getString(1)).title);
        }
    }
}

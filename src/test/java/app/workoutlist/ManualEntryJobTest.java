/*
 * Exercises the manual workout editor under Robolectric, first on its own and then as opened from
 * the history's add button. One test only checks how a typed distance is parsed. The other fills
 * in title, sport, date, duration and distance through the editor's dialogs, saves, reads the
 * stored row back from the provider, then returns to the history and opens the new workout from
 * the list. Each dialog step clicks an editor row, sets the dialog's fields through the form,
 * confirms with the positive button and idles the main looper.
 */
package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.dialog.SportTypeDialog;
import app.dialogs.DateTimeDialog;
import app.workout.model.UserSettings;

import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsManualActivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A workout entered by hand from the history's add button: the editor stores it as a manual workout
 * (type 4) with the typed time and distance, and the history lists it, opening the manual details.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Runs AsyncTasks inline, so idling the main looper is enough to get their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the details' chart spinner reports its selection after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // the animation clock would otherwise keep an earlier test's later time, and a scroll
        // started in a frame on the details would never end
        AnimationUtils.unlockAnimationClock();
        AnimationUtils.currentAnimationTimeMillis();
    }

    @After
    public void tearDown() {
        // Clears the property so test classes run later keep the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // the editor and the details made the settings singleton on this test's application
        UserSettings.instance = null;
    }

    private static void idle() {
        // Runs every task queued on the main looper; it is called after each click whose effect is
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanceTypedWithACommaIsReadAsItsDecimalPoint() {
        Intent open = new Intent(context, WorkoutEditorActivity.class).putExtra("manual", true);
        WorkoutEditorActivity editor = Robolectric.buildActivity(WorkoutEditorActivity.class, open).setup().get();
        idle();
        WorkoutEditortFragmentV7 form = (WorkoutEditortFragmentV7) editor.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container);
        // The distance row opens the dialog whose input field and positive button the form
        // exposes.
        editor.findViewById(R.id.row_value2).performClick();
        idle();
        form.distanceInput.setText("3,5");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Typing 3,5 must give the same result as 3.5: the value 3500, formatted with the form's
        // own formatter.
        assertEquals(form.formatter.formatDistancePrecise(3500, true),
                ((TextView) editor.findViewById(R.id.text_value2)).getText().toString());
    }

    @Test
    public void manualWorkoutIsStoredAndListed() throws Exception {
        ActivityController<MainActivity> history = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = history.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        idle();
        // The add button starts the editor; Robolectric only records the intent, so the editor is
        // built below from that same intent.
        main.findViewById(R.id.fab).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutEditorActivity.class.getName(), open.getComponent().getClassName());
        history.pause().stop();

        WorkoutEditorActivity editor = Robolectric.buildActivity(WorkoutEditorActivity.class, open).setup().get();
        idle();
        WorkoutEditortFragmentV7 form = (WorkoutEditortFragmentV7) editor.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container);
        editor.findViewById(R.id.row_title).performClick();
        ((EditText) form.currentView.findViewById(R.id.text_input)).setText("Swim");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.row_sport).performClick();
        idle();
        SportTypeDialog sports = (SportTypeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        View row = sports.layout2.getChildAt(0);
        // The first sport row's tag holds its sport value, which the stored row is later checked
        // against.
        int sport = (Integer) row.getTag();
        row.performClick();
        idle();
        editor.findViewById(R.id.row_datetime).performClick();
        idle();
        DateTimeDialog date = (DateTimeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // Sets the start directly on the dialog's calendar; exactly this millisecond value is
        // expected back as starttime.
        date.calendar.setTimeInMillis(1777622400000L);
        ((AlertDialog) date.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.row_duration).performClick();
        // One hour and fifteen minutes: 75 × 60000 = 4500000 ms, the segmentsduration checked
        // below.
        form.hoursPicker.setValue(1);
        form.minutesPicker.setValue(15);
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.row_value2).performClick();
        idle();
        // Typed as 3.5, stored as distsegments 3500.
        form.distanceInput.setText("3.5");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(editor.isFinishing());

        long id;
        // Reads the saved workout back by its title; the columns are listed in the order the index
        // reads below use.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI,
                new String[]{"_id", "type", "sport", "starttime", "segmentsduration", "distsegments"},
                "title=?", new String[]{"Swim"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            // Type 4 is how a manual workout is stored.
            assertEquals(4, c.getInt(1));
            assertEquals(sport, c.getInt(2));
            assertEquals(1777622400000L, c.getLong(3));
            assertEquals(4500000L, c.getLong(4));
            assertEquals(3500.0, c.getDouble(5), 1e-6);
        }

        // back in the history, it lists it and opens its manual details
        history.restart().resume();
        Intent details = null;
        // Up to 100 polls of 50 ms: finds the row whose item id is the new workout's id, clicks it
        // and takes the intent it started.
        for (int i = 0; i < 100 && details == null; i++) {
            idle();
            ListView list = main.findViewById(R.id.workoutList);
            for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
                if (list.getAdapter().getItemId(pos) == id) {
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, id);
                    details = shadowOf(main).getNextStartedActivity();
                }
            }
            if (details == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(details);
        assertEquals(WorkoutDetailsManualActivity.class.getName(), details.getComponent().getClassName());
        // Building the manual details through setup checks that they open for this workout without
        // throwing.
        Robolectric.buildActivity(WorkoutDetailsManualActivity.class, details).setup();
        idle();
    }
}

/*
 * Stores one run directly, opens its details screen, follows the edit menu item to the editor and
 * changes four fields through the editor's dialogs before saving. Each row click opens a dialog
 * held by the form fragment, whose positive button commits the value. The main looper is idled
 * after each click so one dialog is handled before the next row opens. At the end the workouts
 * content provider is queried by the run's id, and each edited column is checked, including the
 * temperature converted from the unit set in the preferences.
 */
package com.mivatec.fragments.workouteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.dialog.SportTypeDialog;
import app.workout.StoredRun;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.activity.WorkoutEditorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A stored run opened in the editor from its details' menu: a new title, note, temperature and sport are saved to its row. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutEditJobTest {
    /**
     * Application context shared by the stored-run helpers, the preference edit and the provider
     * query.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Paired with tearDown, which undoes the details-screen preparation after each test so its
     * state does not carry into other tests.
     */
    @Before
    public void setUp() {
        StoredRun.prepareDetailsScreen();
    }

    @After
    public void tearDown() {
        StoredRun.resetDetailsScreen();
    }

    @Test
    public void editedTitleNoteTemperatureAndSportAreStored() throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "run-1";
        summary.title = "Morning run";
        summary.sport = 1;
        summary.startTime = 1777622400000L;
        summary.endTime = summary.startTime + 60000;
        summary.gps = 3;
        // The returned row id both opens the details screen and selects the row that is checked at
        // the end.
        long id = StoredRun.store(context, summary, StoredRun.track(3, 30000L), new ArrayList<WorkoutSegment>());

        // commit writes the unit choice synchronously, before the details and editor screens are
        // built; the temperature step below relies on this value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefUnitTemperature), "1").commit();
        Intent intent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity details = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns false when no menu item with that id handles the click, so the
        // assert also shows the edit item exists.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_edit_workout));
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(WorkoutEditorActivity.class.getName(), open.getComponent().getClassName());

        WorkoutEditorActivity editor = Robolectric.buildActivity(WorkoutEditorActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutEditortFragmentV7 form = (WorkoutEditortFragmentV7) editor.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container);
        editor.findViewById(R.id.row_title).performClick();
        ((EditText) form.currentView.findViewById(R.id.text_input)).setText("Evening ride");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissed title dialog finish before the note row is clicked and the
        // form's current view and dialog are replaced.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.row_note).performClick();
        ((EditText) form.currentView.findViewById(R.id.text_input)).setText("windy");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a temperature typed in the Fahrenheit the settings show is stored in Celsius
        editor.findViewById(R.id.row_temperature).performClick();
        ((NumberPicker) form.currentView.findViewById(R.id.temperature_picker_value)).setValue(50);
        ((NumberPicker) form.currentView.findViewById(R.id.temperature_picker_sign)).setValue(1);
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.row_sport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SportTypeDialog sports = (SportTypeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // The run was stored with sport 1, so the first listed sport whose tag is not 1 is picked.
        // Choosing sport 1 again would let the final sport check pass without any edit.
        View row = sports.layout2.getChildAt(0).getTag().equals(1) ? sports.layout2.getChildAt(1) : sports.layout2.getChildAt(0);
        int sport = (Integer) row.getTag();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving finishes the editor, and the test asserts this before it reads the row back.
        assertTrue(editor.isFinishing());

        try (Cursor c = context.getContentResolver().query(MatDbProvider.WORKOUTS_URI, new String[]{"title", "note", "sport", "temperature", "hastemperature"},
                "_id=?", new String[]{Long.toString(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Evening ride", c.getString(0));
            assertEquals("windy", c.getString(1));
            assertEquals(sport, c.getInt(2));
            // 50 °F entered becomes (50 − 32) × 5/9 = 10 °C in the temperature column.
            assertEquals(10.0, c.getDouble(3), 1e-9);
            // This flag column records that a temperature was entered, apart from the value
            // itself.
            assertEquals(1, c.getInt(4));
        }
    }
}

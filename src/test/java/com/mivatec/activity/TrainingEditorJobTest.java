/*
 * Exercises the training editor under Robolectric through its screens and, where a widget event
 * can't be produced directly, through the editor fragment's fields and the interval holder's
 * pickers. Trainings are either created from the chooser's add button or inserted as JSON by
 * storeTraining and opened by openEditor; the generate button saves them. savedInterval reads the
 * first saved interval back from the trainings provider through IntervalWorkout. layOut is called
 * before any RecyclerView child or holder is read, because those exist only after layout.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.fragments.goals.installed.GoalPickerHolder;
import com.mivatec.fragments.goals.installed.TraningeditorFragmentV2;

import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Interval trainings: the chooser's add button on the trainings tab opens the training editor; an
 * interval added after the first and switched to distance is saved with the training, which the
 * trainings tab then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingEditorJobTest {

    @Test
    public void trainingWithAddedIntervalIsSavedAndListed() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        try {
            // Done before any activity is built; a second initialize in the same process throws
            // IllegalStateException, which is swallowed here.
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        GoalSelectActivity chooser = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.add_item_fab).performClick();
        // Under Robolectric the start only records the intent; it is checked here and then used to
        // build the editor.
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(TrainingeditorActivity.class.getName(), open.getComponent().getClassName());

        TrainingeditorActivity editor = Robolectric.buildActivity(TrainingeditorActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's dialog, dialogView and intervalList fields are reached directly to type a
        // title and confirm it.
        TraningeditorFragmentV2 form = (TraningeditorFragmentV2) editor.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        editor.findViewById(R.id.goaltitle).performClick();
        ((EditText) form.dialogView.findViewById(R.id.editTextDialogUserInput)).setText("Ladder");
        form.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's positive button before the interval list is laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        layOut(form.intervalList);
        // Inserts a new interval after the first, which becomes adapter position 1.
        form.intervalList.getChildAt(0).findViewById(R.id.f1_image_insert_after).performClick();
        // Scrolled to and laid out again so a holder exists for position 1.
        form.intervalList.scrollToPosition(1);
        layOut(form.intervalList);
        RecyclerView.ViewHolder second = form.intervalList.findViewHolderForAdapterPosition(1);
        second.itemView.findViewById(R.id.f1_button_goalmode_distance).performClick();
        // Generate saves the training and finishes the editor, which the next check confirms.
        editor.findViewById(R.id.generate).performClick();
        assertTrue(editor.isFinishing());

        // Exactly one live interval training (type 8, deleted 0) titled Ladder must have been
        // saved.
        try (Cursor saved = context.getContentResolver().query(MatDbProvider.TRAININGS_URI, new String[]{"xml"},
                "title=? AND type=8 AND deleted=0", new String[]{"Ladder"}, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            IntervalWorkout training = new IntervalWorkout(context, new JSONObject(saved.getString(0)));
            // Two intervals in order: the first keeps type 2, and the one switched to distance is
            // stored with type 1 and size 100.
            assertEquals(2, training.intervals.size());
            assertEquals(2, training.getInterval(0).intervalType);
            assertEquals(1, training.getInterval(1).intervalType);
            assertEquals(100.0, training.getInterval(1).size, 0.0);
        }

        RecyclerView list = null;
        // Polls up to 100 rounds; each one idles the looper, looks the list up again and lays it
        // out, until the trainings list shows a child.
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = chooser.getSupportFragmentManager().getFragments().get(1).getView().findViewById(2131363435);
            layOut(list);
            Thread.sleep(20);
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Ladder", ((TextView) list.getChildAt(0).findViewById(R.id.intervalname)).getText().toString());
    }

    /** A training's warmup interval and its sport stay as they were when the training is saved again from the editor. */
    @Test
    public void trainingSavedAgainKeepsWarmupAndSport() throws Exception {
        // A single interval with intervalspecial 1 and intervalsport 3, saved again without any
        // edit.
        String id = storeTraining("Warm", "{\"intervaltype\":1,\"intervalsize\":300000,\"intervalindication\":0,\"intervalspeed\":1,"
                + "\"intervalminspeed\":2.0,\"intervalmaxspeed\":4.0,\"intervalispacetype\":false,\"intervalspecial\":1,\"intervalsport\":3}");
        openEditor(id).findViewById(R.id.generate).performClick();

        // Each read parses the saved row afresh; the values are those IntervalWorkout reads from
        // the saved JSON.
        assertEquals(2, savedInterval(id).special);
        assertEquals(3, savedInterval(id).sport);
    }

    /** A stored 1.20 km interval opens as 1 and 20 hundredths; raising the kilometres to 2 saves 2.20 km. */
    @Test
    public void distanceRaisedInEditorKeepsItsHundredths() throws Exception {
        String id = storeTraining("Km", "{\"intervaltype\":0,\"intervalsize\":1200,\"intervalindication\":0,\"intervalspeed\":1,"
                + "\"intervalminspeed\":2.0,\"intervalmaxspeed\":4.0,\"intervalispacetype\":false}");
        TrainingeditorActivity editor = openEditor(id);
        GoalPickerHolder interval = firstInterval(editor);
        // The secondary picker holds hundredths: 1200 m opens as 1 km and 20 hundredths.
        assertEquals(20, interval.secondaryPicker.getValue());

        interval.primaryPicker.setValue(2);
        // NumberPicker.setValue does not notify listeners, so the holder's handler is called by
        // hand with the old value 1 and the new value 2.
        interval.onValueChange(interval.primaryPicker, 1, 2);
        editor.findViewById(R.id.generate).performClick();

        // 2 km plus the kept 20 hundredths is 2200 m.
        assertEquals(2200.0, savedInterval(id).size, 0.001);
    }

    /** A new training from the chooser starts with one interval at moderate speed. */
    @Test
    public void newTrainingStartsWithModerateInterval() throws Exception {
        GoalSelectActivity chooser = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.add_item_fab).performClick();
        Spinner type = firstInterval(Robolectric.buildActivity(TrainingeditorActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get()).typeSpinner;
        // A Spinner creates its selected view only during layout, so it is given a size before it
        // is read.
        type.layout(0, 0, 500, 100);
        assertEquals("Moderate", ((TextView) type.getSelectedView()).getText().toString());
    }

    /** A pace range's lower bound set to 7:30 in the range dialog stays 7:30 and is saved as 7:30 per km. */
    @Test
    public void paceRangeSetInDialogKeepsItsSeconds() throws Exception {
        String id = storeTraining("Pace", "{\"intervaltype\":1,\"intervalsize\":300000,\"intervalindication\":1,\"intervalspeed\":1,"
                + "\"intervalminspeed\":2.0,\"intervalmaxspeed\":4.0,\"intervalispacetype\":true}");
        TrainingeditorActivity editor = openEditor(id);
        GoalPickerHolder interval = firstInterval(editor);
        // Tapping the summary opens the range dialog that holds the lower pickers.
        interval.summaryText.performClick();
        interval.lowerPrimaryPicker.setValue(7);
        interval.lowerSecondaryPicker.setValue(30);
        // setValue does not notify, so the seconds' change from 20 to 30 is passed to the holder
        // by hand; the checks after it confirm that handling it left the minutes and seconds as
        // set.
        interval.onValueChange(interval.lowerSecondaryPicker, 20, 30);
        assertEquals(7, interval.lowerPrimaryPicker.getValue());
        assertEquals(30, interval.lowerSecondaryPicker.getValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.generate).performClick();

        // 7:30 per km is 450 s per 1000 m, so the saved minimum speed is 1000 / 450, about 2.222
        // m/s.
        assertEquals(1000.0 / 450, savedInterval(id).minSpeed, 1e-9);
    }

    /** Stores a training of one interval (its JSON) as the trainings list holds it; returns its id. */
    private static String storeTraining(String title, String interval) {
        ContentValues row = new ContentValues();
        // The title goes into the JSON unescaped, so it must not contain quotes or backslashes;
        // every stored training gets sport number 1 and type 8.
        row.put("xml", "{\"type\":8,\"title\":\"" + title + "\",\"sportnumber\":1,\"intervalarray\":[" + interval + "]}");
        row.put("title", title);
        row.put("type", 8);
        row.put("deleted", 0);
        // The id stays the URI's last segment: openEditor parses it to a long, and savedInterval
        // passes it as the _id argument.
        return ApplicationProvider.getApplicationContext().getContentResolver().insert(MatDbProvider.GOALS_URI, row).getLastPathSegment();
    }

    /** Opens a stored training's editor, as the trainings list's long press does. */
    private static TrainingeditorActivity openEditor(String id) {
        Context context = ApplicationProvider.getApplicationContext();
        return Robolectric.buildActivity(TrainingeditorActivity.class, new Intent(context, TrainingeditorActivity.class)
                .putExtra("GoalId", Long.parseLong(id))).setup().get();
    }

    private static GoalPickerHolder firstInterval(TrainingeditorActivity editor) {
        TraningeditorFragmentV2 form = (TraningeditorFragmentV2) editor.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // findViewHolderForAdapterPosition finds only holders that layout has created; without
        // layout it returns null.
        layOut(form.intervalList);
        return (GoalPickerHolder) form.intervalList.findViewHolderForAdapterPosition(0);
    }

    /** The first interval of the training as it is saved. */
    private static WorkoutInterval savedInterval(String id) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        try (Cursor saved = context.getContentResolver().query(MatDbProvider.TRAININGS_URI, new String[]{"xml"}, "_id=?", new String[]{id}, null)) {
            saved.moveToFirst();
            return new IntervalWorkout(context, new JSONObject(saved.getString(0))).getInterval(0);
        }
    }

    private static void layOut(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED with size 0; the layout then gives the list a fixed
        // 1080 by 1920 area to place its children in.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }
}

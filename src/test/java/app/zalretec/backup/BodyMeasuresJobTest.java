/*
 * Checks the body-measurement screens end to end under Robolectric by building activities,
 * clicking their views and running the main looper until queued work is done. openScreen stores a
 * profile in the default preferences, picks gender and units on the setup wizard's page, inserts
 * one entry through the content provider and opens the drawer's measurement screen. The list loads
 * asynchronously, so waitForRows polls it until it has the expected row count, and checks go
 * through the provider's rows as well as the views. A click that opens the editor only records an
 * intent, which startedEditor takes from the activity and builds into an editor activity.
 */
package app.zalretec.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.dialogs.BodySizeDialog;

import com.jalsarix.db.MatDbProvider;
import com.google.android.material.navigation.NavigationView;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.SetupActivity;
import com.mivatec.activity.ZalretecEditorActivity;
import com.mivatec.fragments.zalretec.ZalretecEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Body measurements: the measurement screen lists and charts a stored entry; its add button opens the
 * editor, whose new entry is stored through the provider and listed; a listed entry opens in the editor
 * and is changed in place; delete all empties the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyMeasuresJobTest {
    /**
     * Application context whose content resolver and default preferences are where each test seeds
     * entries and settings and checks the results.
     */
    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void entriesAreListedChartedAddedAndEdited() throws Exception {
        // openScreen leaves exactly one stored entry of 72.5, so the list starts with one row.
        MainActivity main = openScreen();
        // The drawer item put this fragment into content_frame; its pager, add button and menu
        // handler are reached through it.
        ZalretecTabsFragment tabs = (ZalretecTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = waitForRows(main, 1);
        // Child 0 is the only row, so its primary text must show the stored weight.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.row_workout_primary)).getText().toString().contains("72.5"));
        ZalreTecFragment charts = (ZalreTecFragment) tabs.pagerAdapter.findFragmentByPosition(0);
        // Index 1 of the chart data's maximum values equals the single stored weight, showing the
        // chart was built from that entry.
        assertEquals(72.5, charts.adapter.rows[0].data.mMaxValues[1], 1e-9);
        // True only if the plot view has some part on screen after layout.
        assertTrue(charts.adapter.rows[0].plot.getGlobalVisibleRect(new Rect()));
        // The text follows from item 1 of the wizard's gender list picked in openScreen.
        assertEquals("Gender: Male", ((TextView) charts.getView().findViewById(R.id.middle_content)).getText().toString());

        // add: weight 80.3 picked in the editor, saved
        tabs.addButton.performClick();
        // The add click only records an intent; startedEditor checks it targets the editor and
        // builds the editor from it.
        ZalretecEditorActivity editor = startedEditor(main);
        // Whole 80 and tenths 3 give 80.3.
        pickWeight(editor, 80, 3);
        editor.findViewById(R.id.btnSaveToServer).performClick();
        // Saving finishes the editor, so the measurement screen is shown again.
        assertTrue(editor.isFinishing());
        // Two rows appear only after the new entry is stored and the list reloads.
        list = waitForRows(main, 2);
        // The new entry is dated now and the seeded one a day earlier, so the newest row is child
        // 0.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.row_workout_primary)).getText().toString().contains("80.3"));

        // edit: the newest row opens with its id, its weight becomes 81.0 in the same row
        list.getChildAt(0).findViewById(R.id.row_cardview).performClick();
        editor = startedEditor(main);
        // A missing extra gives -1, which can never match a stored row's id below.
        long id = editor.getIntent().getLongExtra("_id", -1);
        pickWeight(editor, 81, 0);
        editor.findViewById(R.id.btnSaveToServer).performClick();
        // Still two undeleted rows, with the newest keeping its id and now weighing 81.0, shows
        // the edit changed the row in place instead of inserting another.
        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, "deleted=0", null, "date DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(c.getColumnIndex("_id")));
            assertEquals(81.0, c.getDouble(c.getColumnIndex("weight")), 1e-9);
        }
    }

    /** With pounds and inches set, the editor's picks are stored metric and shown back in those units. */
    @Test
    public void imperialPicksAreStoredMetric() {
        // The value "1" for both unit keys selects the units that the editor labels "lbs" and
        // "in"; commit writes them before the editor is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefUnitWeight), "1")
                .putString(app.getString(R.string.prefUnitLength), "1")
                .commit();
        // Built without an intent, so the editor starts a new entry.
        ZalretecEditorActivity editor = Robolectric.buildActivity(ZalretecEditorActivity.class).setup().get();
        // 176.4 lbs times 0.45359237 is about 80.014 kg, inside the 0.045 tolerance checked below.
        pickWeight(editor, 176, 4);
        editor.findViewById(R.id.table_row_waist_measurement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The waist row opens the same picker dialog, found by its "DIALOG" tag.
        BodySizeDialog dialog = (BodySizeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // 32 in times 0.0254 is 0.8128 m, the stored waist checked below.
        dialog.value1Picker.setValue(32);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ZalretecEditorFragment fragment = (ZalretecEditorFragment) editor.getSupportFragmentManager()
                .findFragmentById(R.id.editor_container);
        assertEquals(80.0, fragment.mBodyMeasurement.weight, 0.045);
        assertEquals(0.8128, fragment.mBodyMeasurement.waist, 0.0001);
        // The chestValue view shows the weight pick and hipValue the waist pick, both in the
        // picked units.
        assertEquals("176.4", ((TextView) editor.findViewById(R.id.chestValue)).getText().toString());
        assertEquals("32", ((TextView) editor.findViewById(R.id.hipValue)).getText().toString());
        assertEquals("lbs", ((TextView) editor.findViewById(R.id.unitLabel1)).getText().toString());
        assertEquals("in", ((TextView) editor.findViewById(R.id.unitLabel2)).getText().toString());
    }

    /** A new entry starts from the last stored weight, 72.96 kg, which the picker shows as 73.0. */
    @Test
    public void lastWeightOpensRoundedToTenths() {
        ContentValues stored = new ContentValues();
        stored.put("date", System.currentTimeMillis());
        stored.put("weight", 72.96);
        stored.put("deleted", 0);
        // An entry dated now with 72.96 becomes the last stored weight the new editor starts from.
        app.getContentResolver().insert(MatDbProvider.ZALRETEC_DIR_URI, stored);
        ZalretecEditorActivity editor = Robolectric.buildActivity(ZalretecEditorActivity.class).setup().get();
        editor.findViewById(R.id.table_row_main_measurement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BodySizeDialog dialog = (BodySizeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // 72.96 rounded to tenths is 73.0, so the whole picker shows 73 and the tenths picker 0;
        // cutting off the extra digits would give 72 and 9.
        assertEquals(73, dialog.value1Picker.getValue());
        assertEquals(0, dialog.value2Picker.getValue());
    }

    /** Delete all, confirmed on the list's page, flags every entry deleted and empties the list. */
    @Test
    public void deleteAllEmptiesTheList() throws Exception {
        MainActivity main = openScreen();
        waitForRows(main, 1);
        ZalretecTabsFragment tabs = (ZalretecTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Page 1 of the pager is the list page, where the delete menu item applies.
        tabs.viewPager.setCurrentItem(1);
        // The handler is called directly with a fake item instead of opening the options menu.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(main, 0);
        // One row with deleted=1 shows the entry is only flagged, not removed from the table.
        try (Cursor c = app.getContentResolver().query(MatDbProvider.ZALRETEC_DIR_URI, null, "deleted=1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** The charts' range "all measurements", picked in the menu, takes in an entry of three years ago. */
    @Test
    public void chartsOfAllMeasurementsShowOlderEntries() throws Exception {
        ContentValues old = new ContentValues();
        // 3 * 365 = 1095 is multiplied by a long literal, giving 94,608,000,000 ms; that is beyond
        // int range, so the L keeps the product from overflowing.
        old.put("date", System.currentTimeMillis() - 3 * 365 * 86400000L);
        old.put("weight", 90.0);
        old.put("gender", 1);
        old.put("deleted", 0);
        app.getContentResolver().insert(MatDbProvider.ZALRETEC_DIR_URI, old);
        MainActivity main = openScreen();
        // The list shows both entries; only the charts depend on the range picked next.
        waitForRows(main, 2);
        ZalretecTabsFragment tabs = (ZalretecTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ZalreTecFragment charts = (ZalreTecFragment) tabs.pagerAdapter.findFragmentByPosition(0);
        // Selects the menu item through the activity's own handler, taking it from the options
        // menu the shadow holds.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.allbodymeasures));
        // Polls up to 100 times with 20 ms sleeps, about two seconds, until the chart's maximum
        // becomes the older entry's 90.0.
        for (int i = 0; i < 100 && charts.adapter.rows[0].data.mMaxValues[1] != 90.0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(90.0, charts.adapter.rows[0].data.mMaxValues[1], 1e-9);
    }

    /** The drawer's measurement screen, with a profile and one stored entry of 72.5 kg. */
    private MainActivity openScreen() {
        // the profile as the setup page (screen's status check) and the settings screen (profile) keep it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putFloat(app.getString(R.string.pref_height_key), 180f)
                .putString(app.getString(R.string.pref_birthdate_key), "1990-05-01")
                .putFloat(app.getString(R.string.global_settings_user_size_float_key), 180f)
                .putString(app.getString(R.string.global_settings_user_birthday_key), "1990-05-01")
                .commit();
        // the gender and the units as the setup wizard's profile page stores them: Male, Kilograms and Kilometres picked in its lists
        SetupActivity wizard = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("INPUTPARAMETER", new int[]{3})).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The wizard, started with the page parameter shown, puts its preference page into
        // empty_view_placeholder.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) wizard.getSupportFragmentManager().findFragmentById(R.id.empty_view_placeholder);
        // Item 1 of the gender list gives the "Gender: Male" text the first test checks.
        pick(page, R.string.key_user_gender, 1);
        pick(page, R.string.key_units_weight, 0);
        pick(page, R.string.key_units_length, 0);
        ContentValues stored = new ContentValues();
        // Dated a day back, so entries saved during a test are newer and list above it.
        stored.put("date", System.currentTimeMillis() - 86400000L);
        stored.put("weight", 72.5);
        stored.put("gender", 1);
        stored.put("deleted", 0);
        app.getContentResolver().insert(MatDbProvider.ZALRETEC_DIR_URI, stored);

        // the drawer's measurement screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Selects the drawer's measurement item through the activity's listener method.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_zalretec));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started so far, so startedEditor later receives the editor's intent
        // and not an earlier one.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    /** Opens a list of the setup wizard's page and picks one of its items. */
    private static void pick(PreferenceFragmentCompat page, int key, int item) {
        // The click opens the list dialog; the looper must run before it exists.
        page.findPreference(page.getString(key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks item number item in the list view of the dialog just opened.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent, checks that it names the editor and builds the editor with it,
     * so extras such as the entry id arrive.
     */
    private static ZalretecEditorActivity startedEditor(AppCompatActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ZalretecEditorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ZalretecEditorActivity.class, intent).setup().get();
    }

    /**
     * Sets the weight picker's whole and tenths values and confirms the dialog; the editor's entry
     * holds the value afterwards.
     */
    private static void pickWeight(ZalretecEditorActivity editor, int whole, int tenths) {
        editor.findViewById(R.id.table_row_main_measurement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BodySizeDialog dialog = (BodySizeDialog) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        dialog.value1Picker.setValue(whole);
        dialog.value2Picker.setValue(tenths);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 100 times, 20 ms apart, for the list and an adapter with exactly rows items; the
     * assert after the loop fails the test if the count never matches.
     */
    private static RecyclerView waitForRows(AppCompatActivity main, int rows) throws InterruptedException {
        RecyclerView list = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.history_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows) {
                break;
            }
            Thread.sleep(20);
        }
        // The RecyclerView creates its child rows only when laid out; without this, getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }
}

/*
 * Runs the app end to end under Robolectric. A local BackendServer answers the first-start
 * requests, and activities are built through controllers and clicked like a user would. Results
 * are read back through the content provider and the notification manager's shadow. Saves, list
 * loading and the notifier finish off the test thread, so each of those steps is awaited with
 * idleUntil, which pumps the main looper. The app keeps its state in static singletons and a
 * static work queue. The test clears the ones it needs before the first start, and stop() clears
 * them again afterwards.
 */
package equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import app.billing.BillingManager;
import app.billing.SignedPurchase;
import app.dialog.EquipmentPickerDialog;
import app.dialogs.DistancePickerDialogFragment;
import app.overview.OverviewFragment;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.sync.EnqueuedWork;
import app.userdata.CloudSync;
import app.workout.StoredRun;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout2.EquipmentNotifier;
import app.workout2.InstIdManager;
import app.workout2.UnitFormatter;

import backendserver.BackendServer;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.EquipmentDetailsActivity;
import com.mivatec.activity.EquipmentEditorActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.activity.WorkoutEditorActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Equipment after a fresh install's first start: the equipment tab's add button stays behind the
 * premium check while unpaid and opens the editor once bought; equipment made there (after a
 * refused empty name, with a reminder distance and a camera photo) is stored with its photo on the
 * first save, carries the summed distance of the workouts it is checked for in the workout editor's
 * equipment picker, the distance reminder fires once that reaches its reminder distance and opens
 * the details screen showing the sum.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobTest {

    /**
     * Pumps the main looper up to 200 times with a 20 ms sleep between rounds, which is about 4 s
     * at most. It returns quietly on timeout, so every caller asserts the outcome itself
     * afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        // These are static fields, so they outlive a single test. Resetting them makes the next
        // test start again from a fresh install without a purchase.
        EnqueuedWork.drop();
        StoredRun.resetDetailsScreen();
        BillingManager.instance = null;
        CloudSync.instance = null;
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
    }

    @Test
    public void equipmentPastItsReminderDistanceIsRemindedOfAndShown() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // a fresh install's first start gets its install id and the server's parameters (the premium
        // product among them) through the work it enqueues
        BackendServer backend = Backend.start();
        // Must be published before MainActivity is built, because the first start's work fetches
        // the parameters and stores the premium product id under the key bilpdi1.
        backend.publish("/v1/parameters", "{\"bilpdi1\":\"premium_monthly\"}");
        // Nulling the singletons makes getInstance build new ones, so they read the URLs written
        // on the next line rather than cached values.
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
        CloudSync.instance = null;
        // commit() writes synchronously, so the install-id and backend URLs are in place before
        // the activity's first start reads them.
        ProviderPreferences.getInstance(context).edit().putString("iidu", backend.url() + "/v1/instid")
                .putString("beu", backend.url()).commit();
        // Set up before building MainActivity, since the first start enqueues its work while it is
        // being set up.
        EnqueuedWork.inMemory(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The parameters work has finished once bilpdi1 is non-empty. Only then can the server be
        // stopped without cutting off its requests.
        idleUntil(() -> !ProviderPreferences.getInstance(context).getString("bilpdi1", "").isEmpty());
        Backend.stop(backend);

        // the statistics' equipment tab: its add button opens the editor only once premium is bought
        main.showFragment(3);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = main.findViewById(R.id.stats_pager);
        // Page 3 of the statistics pager holds the equipment tab whose add button is clicked
        // below.
        pages.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        pages.findViewById(R.id.fab).performClick();
        // Without a purchase the click starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Marks premium as bought with billing connected, so the same click now starts the editor.
        SignedPurchase.hand(context, true).connected = true;
        pages.findViewById(R.id.fab).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EquipmentEditorActivity.class.getName(), opened.getComponent().getClassName());

        // the reported order: an empty name is refused, then the name, the reminder distance and a
        // camera photo are given and the save stores them
        ActivityController<EquipmentEditorActivity> shownEditor = Robolectric.buildActivity(EquipmentEditorActivity.class,
                opened).setup();
        EquipmentEditorActivity editor = shownEditor.get();
        // Saving with an empty name must leave the editor open and set the error on the name's
        // input layout.
        editor.findViewById(R.id.edited_equipment_save_button).performClick();
        assertEquals(context.getString(R.string.equipment_name_required),
                ((TextInputLayout) editor.findViewById(R.id.edited_equipment_name_input_layout)).getError().toString());
        ((TextView) editor.findViewById(R.id.edited_equipment_name_input)).setText("Road bike");
        editor.findViewById(R.id.edited_equipment_notification_distance_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DistancePickerDialogFragment picker = (DistancePickerDialogFragment) editor.getSupportFragmentManager().findFragmentByTag("DIALOG");
        // Setting the hundreds digit to 1 gives a reminder distance of 100, which is stored as
        // 100000 in the notify column checked below.
        picker.hundredsPicker.setValue(1);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // on this Android version the camera and media permissions are all a photo needs
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        editor.findViewById(R.id.edited_equipment_photo).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the camera app writes its photo into the file the editor prepared
        try (FileOutputStream out = new FileOutputStream(editor.currentPhotoPath)) {
            // A real 400 by 300 JPEG at quality 90, so the stored image blob can be decoded when
            // it is checked later.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera app is in front while the editor is stopped. Its result arrives before the
        // editor is restarted and resumed, as it would on a device.
        shownEditor.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        shownEditor.restart().start().resume();
        editor.findViewById(R.id.edited_equipment_save_button).performClick();
        // The save finishes the editor only after storing the equipment in the background, so the
        // test waits for finishing.
        idleUntil(editor::isFinishing);
        assertTrue(editor.isFinishing());
        long id;
        try (Cursor saved = context.getContentResolver().query(MatDbProvider.EQUIPMENT_URI, null, "name=?",
                new String[]{"Road bike"}, null)) {
            saved.moveToFirst();
            id = saved.getLong(saved.getColumnIndex("_id"));
            // This is the value from the hundreds picker: 1 in the hundreds digit gives 100000.
            assertEquals(100000.0, saved.getDouble(saved.getColumnIndex("notify")), 1e-6);
            // The image column holds the photo as bytes, which must decode back to a bitmap.
            assertNotNull(BitmapFactory.decodeByteArray(saved.getBlob(saved.getColumnIndex("image")), 0,
                    saved.getBlob(saved.getColumnIndex("image")).length));
        }

        // The notifier is built directly and gets its context through the field, without any
        // scheduling.
        EquipmentNotifier notifier = new EquipmentNotifier();
        notifier.context = context;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new EquipmentNotifier.NotifyTask(notifier).execute();
        // A condition that is never true runs all 200 rounds, so the task gets the full wait
        // before the absence is checked.
        idleUntil(() -> false);
        // No workouts are linked yet, so the carried distance of 0 is below 100000 and
        // notification 124411 is not posted.
        assertNull(shadowOf(notifications).getNotification(124411));

        // two stored workouts, each linked to it in the equipment picker of the editor its details open
        StoredRun.prepareDetailsScreen();
        for (int w = 1; w <= 2; w++) {
            WorkoutSummary run = new WorkoutSummary();
            run.uuid = "run-" + w;
            run.title = "Ride " + w;
            run.sport = 1;
            // The two workouts start one and two days back, so they never overlap.
            run.startTime = System.currentTimeMillis() - w * 86400000L;
            run.endTime = run.startTime + 60000;
            // Each workout counts 60000. After the first the sum is 60000, still below 100000.
            // After the second it is 120000, past the reminder distance.
            run.totDist = 60000.0;
            long runId = StoredRun.store(context, run, StoredRun.track(3, 30000L), new ArrayList<WorkoutSegment>());
            ActivityController<WorkoutDetailsV2Activity> shownDetails = Robolectric.buildActivity(WorkoutDetailsV2Activity.class,
                    new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", runId)).setup();
            WorkoutDetailsV2Activity runDetails = shownDetails.get();
            shadowOf(Looper.getMainLooper()).idle();
            // The edit menu item starts the workout editor. Its intent is taken from the details'
            // started activities and built below.
            assertTrue(shadowOf(runDetails).clickMenuItem(R.id.menu_edit_workout));
            WorkoutEditorActivity runEditor = Robolectric.buildActivity(WorkoutEditorActivity.class,
                    shadowOf(runDetails).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The equipment row is checked for visibility before it is clicked, now that equipment
            // exists.
            assertTrue(runEditor.findViewById(R.id.row_equipment_title).isShown());
            runEditor.findViewById(R.id.row_equipment_title).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            EquipmentPickerDialog equipment = (EquipmentPickerDialog) runEditor.getSupportFragmentManager().findFragmentByTag("DIALOG");
            // The picker fills its list asynchronously, so the test waits for at least one row.
            idleUntil(() -> equipment.listView.getChildCount() > 0);
            assertEquals("Road bike", ((TextView) equipment.listView.getChildAt(0).findViewById(R.id.equipListItemTitle)).getText().toString());
            // Road bike is the only equipment, so row 0 is the one checked.
            equipment.listView.getChildAt(0).findViewById(R.id.equipListItemCheckBox).performClick();
            ((AlertDialog) equipment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runEditor.findViewById(R.id.save_button).performClick();
            idleUntil(runEditor::isFinishing);
            // back on the details, the workout's equipment is listed with its name
            shownDetails.pause().stop().restart().start().resume();
            OverviewFragment overview = (OverviewFragment) runDetails.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof OverviewFragment).findFirst().get();
            idleUntil(() -> overview.waypoints != null && overview.waypoints.length > 0);
            // Exactly one entry, named after the linked equipment.
            assertEquals(1, overview.waypoints.length);
            assertEquals("Road bike", overview.waypoints[0].name);
        }

        // Now the sum is 2 × 60000 = 120000, which reaches 100000, so this run posts notification
        // 124411.
        new EquipmentNotifier.NotifyTask(notifier).execute();
        idleUntil(() -> shadowOf(notifications).getNotification(124411) != null);
        Notification reminder = shadowOf(notifications).getNotification(124411);
        assertNotNull(reminder);
        assertEquals("Road bike", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent may hold several intents. The last one is the equipment details
        // intent carrying the equipment's row id.
        Intent[] reminded = shadowOf(reminder.contentIntent).getSavedIntents();
        Intent details = reminded[reminded.length - 1];
        assertEquals(id, details.getLongExtra("id", -1));

        EquipmentDetailsActivity shown = Robolectric.buildActivity(EquipmentDetailsActivity.class, details).setup().get();
        idleUntil(() -> "Road bike".contentEquals(((TextView) shown.findViewById(R.id.equipment_name)).getText()));
        assertEquals("Road bike", ((TextView) shown.findViewById(R.id.equipment_name)).getText().toString());
        // The expected text comes from the app's own formatter for 120000 with 0 decimals, so the
        // check follows the same unit and locale settings.
        assertEquals(new UnitFormatter(shown).formatDistanceDecimals(120000.0, 0, true),
                ((TextView) shown.findViewById(R.id.equipment_carried_distance)).getText().toString());
        // delete in its menu asks first
        shadowOf(shown).clickMenuItem(R.id.action_delete_equipment);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a fragment tagged lower-case "dialog", which is not the pickers'
        // "DIALOG" tag.
        assertNotNull(shown.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}

package equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.prefs2.ProviderPreferences;
import app.workout2.EquipmentNotifier;
import app.workout2.InstIdManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.EquipmentDetailsActivity;
import com.mivatec.activity.EquipmentEditorActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Equipment: the list's add button stays behind the premium check while unpaid; equipment made in
 * the editor carries the distance of the workouts it is used in, the distance reminder fires once
 * that reaches its reminder distance and opens the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void addButtonDoesNotOpenTheEditorWhileUnpaid() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EquipmentListFragment list = new EquipmentListFragment();
        list.setArguments(new Bundle());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();

        list.getView().findViewById(R.id.fab).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void equipmentPastItsReminderDistanceIsRemindedOfAndShown() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        // The installation id stores are singletons: drop those an earlier test bound to its provider.
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "dev").commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "dev").commit();

        EquipmentEditorActivity editor = Robolectric.buildActivity(EquipmentEditorActivity.class).setup().get();
        editor.onDistancePicked(100000, R.id.edited_equipment_notification_distance_input, true);
        ((TextView) editor.findViewById(R.id.edited_equipment_name_input)).setText("Road bike");
        editor.findViewById(R.id.edited_equipment_save_button).performClick();
        idleUntil(editor::isFinishing);
        assertTrue(editor.isFinishing());
        long id;
        String uuid;
        try (Cursor saved = context.getContentResolver().query(MatDbProvider.EQUIPMENT_URI, null, "name=?",
                new String[]{"Road bike"}, null)) {
            saved.moveToFirst();
            id = saved.getLong(saved.getColumnIndex("_id"));
            uuid = saved.getString(saved.getColumnIndex("uuid"));
        }

        EquipmentNotifier notifier = new EquipmentNotifier();
        notifier.context = context;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        new EquipmentNotifier.NotifyTask(notifier).execute();
        idleUntil(() -> false);
        assertNull(shadowOf(notifications).getNotification(124411));

        ContentValues workout = new ContentValues();
        workout.put("uuid", "dev_w1");
        workout.put("starttime", System.currentTimeMillis());
        workout.put("totdist", 120000.0);
        workout.put("status", 1);
        workout.put("deleted", 0);
        context.getContentResolver().insert(MatDbProvider.WORKOUTS_URI, workout);
        ContentValues link = new ContentValues();
        link.put("uuid_workout", "dev_w1");
        link.put("uuid_equipment", uuid);
        context.getContentResolver().insert(MatDbProvider.WORKOUT_EQUIPMENT_URI, link);

        new EquipmentNotifier.NotifyTask(notifier).execute();
        idleUntil(() -> shadowOf(notifications).getNotification(124411) != null);
        Notification reminder = shadowOf(notifications).getNotification(124411);
        assertNotNull(reminder);
        assertEquals("Road bike", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(reminder.contentIntent).getSavedIntents();
        Intent details = opened[opened.length - 1];
        assertEquals(id, details.getLongExtra("id", -1));

        EquipmentDetailsActivity shown = Robolectric.buildActivity(EquipmentDetailsActivity.class, details).setup().get();
        idleUntil(() -> "Road bike".contentEquals(((TextView) shown.findViewById(R.id.equipment_name)).getText()));
        assertEquals("Road bike", ((TextView) shown.findViewById(R.id.equipment_name)).getText().toString());
    }
}

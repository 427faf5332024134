/*
 * Seeds two pieces of equipment, each linked to one finished workout, runs the start-up state
 * runnable, then idles the main looper repeatedly so the work it starts can post results. Only the
 * gear whose linked workout distance is past its notify value gets a notification. That gear's row
 * then carries a non-zero notification date, while the notification manager holds exactly one
 * entry.
 */
package app.workout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.atomic.AtomicReference;

import app.base.StateRunnable;
import app.userdata.CloudSync;

@RunWith(RobolectricTestRunner.class)
public class EquipmentNoticeJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
    }

    /**
     * Writes three rows: the equipment with a zero notification date, a workout whose uuid is the
     * equipment's with "w-" in front, and a link row that joins the two by uuid. The workout's
     * totdist is the distance the gear is measured by in this test.
     */
    private void addEquipment(String uuid, String name, double notify, double workoutDistance) {
        ContentValues e = new ContentValues();
        e.put("uuid", uuid);
        e.put("name", name);
        e.put("status", 0);
        e.put("additional", 0);
        e.put("notify", notify);
        e.put("notificationdate", 0);
        context.getContentResolver().insert(MatDbProvider.EQUIPMENT_URI, e);
        ContentValues w = new ContentValues();
        w.put("uuid", "w-" + uuid);
        w.put("totdist", workoutDistance);
        w.put("status", 1);
        w.put("deleted", 0);
        context.getContentResolver().insert(MatDbProvider.WORKOUTS_URI, w);
        ContentValues link = new ContentValues();
        link.put("uuid_workout", "w-" + uuid);
        link.put("uuid_equipment", uuid);
        context.getContentResolver().insert(MatDbProvider.WORKOUT_EQUIPMENT_URI, link);
    }

    /** The start's equipment check: gear whose distance reached its notice distance is announced once. */
    @Test
    public void wornEquipmentIsNoticedOnce() throws Exception {
        // Trail shoes' 600000 exceeds the 500000 notify value, while Road shoes' 100000 stays
        // below it, so only the first is expected to be announced.
        addEquipment("e-1", "Trail shoes", 500000, 600000);
        addEquipment("e-2", "Road shoes", 500000, 100000);

        // The loop that follows idles the main looper 40 times with 25 ms pauses, about a second
        // in all, so work handed on by the runnable can reach it.
        new StateRunnable(2, CloudSync.getInstance(context), new AtomicReference<String>()).run();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        assertEquals("Trail shoes", shadowOf(notifications.getNotification(124411)).getContentText());
        // A non-zero notificationdate shows that the announcement was recorded on the equipment
        // row itself.
        try (Cursor c = context.getContentResolver().query(MatDbProvider.EQUIPMENT_URI, null, "uuid=?",
                new String[]{"e-1"}, null)) {
            c.moveToNext();
            assertNotEquals(0L, c.getLong(c.getColumnIndexOrThrow("notificationdate")));
        }
    }
}

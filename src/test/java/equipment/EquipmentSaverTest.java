/*
 * Saves three pieces of equipment through EquipmentSaver and records the result code of each save.
 * It then loads the first one back by its id with EquipmentLoadTask.
 */
package equipment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalsarix.db.MatDbProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Equipment: saved through the provider, read back by id; names are unique and a device id is required. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentSaverTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final List<Integer> results = new ArrayList<>();
    private final EquipmentSaver saver = new EquipmentSaver();

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so the saves happen in call order. Their
        // results are delivered when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The listener appends each save's result code in order.
        saver.listener = results::add;
    }

    private Equipment bike(String name) {
        Equipment equipment = new Equipment();
        equipment.name = name;
        equipment.brand = "Acme";
        equipment.notificationDistance = 5000000;
        return equipment;
    }

    @Test
    public void savedEquipmentIsLoadedBackAndNamesStayUnique() {
        Equipment bike = bike("Road bike");
        saver.save(context, bike, "dev");
        saver.save(context, bike("Road bike"), "dev");
        saver.save(context, bike("Trail bike"), "");
        shadowOf(Looper.getMainLooper()).idle();
        // The codes are 0 for the first save, 4 for the repeated name and 6 for the empty device
        // id.
        assertEquals(List.of(0, 4, 6), results);
        // The uuid is the device id, an underscore and the row id the save assigned, for example
        // "dev_1" for id 1.
        assertEquals("dev_" + bike.id, bike.uuid);

        Equipment[] loaded = new Equipment[1];
        new EquipmentLoadTask(context, result -> loaded[0] = result).execute(bike.id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Road bike", loaded[0].name);
        assertEquals("Acme", loaded[0].brand);
        assertEquals(5000000, loaded[0].notificationDistance, 1e-9);
    }
}

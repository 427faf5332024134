package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.sync.EnqueuedWork;
import app.userdata.CloudSync;
import app.workout2.InstIdManager;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import backendserver.BackendServer;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.services.dataservice.DataWorker;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A notice the backend publishes heads the workout history, with its cancel button only when the
 * notice says it may be cancelled. It comes with the notice sync (DataWorker's "dat") that each
 * start of the main screen enqueues.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeRowJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
        server = Backend.start();
        EnqueuedWork.inMemory(context);
    }

    @After
    public void stop() {
        Backend.stop(server);
        EnqueuedWork.drop();
        CloudSync.instance = null;
        InstIdManager.instance = null;
    }

    @Test
    public void historyShowsTheNoticeWithItsCancelButtonAsPublished() throws Exception {
        WorkoutSummary run = new WorkoutSummary();
        run.uuid = "run-1";
        run.title = "Morning run";
        run.startTime = 1777622400000L;
        run.endTime = run.startTime + 600000;
        run.segments = 1;
        context.getContentResolver().applyBatch(MatDbProvider.AUTHORITY, MatDbProviderUtils.buildSaveOperations(
                context, run, new ArrayList<>(), new ArrayList<>(), null, "inst"));
        ProviderPreferences prefs = ProviderPreferences.getInstance(context);
        prefs.edit().putString("dssu", server.url() + "/v1/notices").putString("iidu", server.url() + "/v1/instid").commit();

        // a fresh install's first start gets the install id from the backend
        startMain();
        for (int i = 0; i < 250 && InstIdManager.getInstance(context).getInstId() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        publish("2026-12-01 10:00:00", 1);
        View row = noticeRow();
        assertEquals(View.VISIBLE, row.findViewById(R.id.pinned_7f0a0084).getVisibility());
        // the cancel button sits beside the link button, not under it
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        assertTrue(row.findViewById(R.id.pinned_7f0a0084).getLeft() >= row.findViewById(R.id.pinned_7f0a0085).getRight());
        publish("2026-12-02 10:00:00", 0);
        assertEquals(View.INVISIBLE, noticeRow().findViewById(R.id.pinned_7f0a0084).getVisibility());
    }

    private void publish(String changed, int cancelable) throws Exception {
        server.publish("/v1/notices", "[{\"uuid\":\"n1\",\"type\":0,\"active\":1,\"language\":\"en\","
                + "\"last_change_date\":\"" + changed + "\",\"button_text\":\"Open\",\"cancelable\":" + cancelable + "}]");
    }

    /** A new start of the main screen, once its one-time steps are done and the work they enqueued ran. */
    private MainActivity startMain() throws Exception {
        // the start's one-time steps run once per process
        CloudSync.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 250 && !CloudSync.instance.initialized; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return main;
    }

    /** The history's first row, opened from the drawer of a new start of the main screen once the start's work ran. */
    private View noticeRow() throws Exception {
        MainActivity main = startMain();
        main.showFragment(1);
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.workoutList);
            Thread.sleep(20);
        }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Open", ((android.widget.Button) row.findViewById(R.id.pinned_7f0a0085)).getText().toString());
        return row;
    }
}

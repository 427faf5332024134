package app.workoutlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A notice the backend publishes heads the workout history, with its cancel button only when the
 * notice says it may be cancelled, and a tap on that button takes it out of the history for good.
 * It comes with the notice sync (DataWorker's "dat") that each start of the main screen enqueues.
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
        firstStart();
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

    @Test
    public void cancelTakesTheNoticeOutOfTheHistoryForGood() throws Exception {
        firstStart();
        publish("2026-12-01 10:00:00", 1);
        MainActivity main = startMain();
        ListView list = history(main);
        assertEquals(2, shownRows(list).size());
        // the user taps the cancel button of the notice row as the list shows it
        View cancel = shownRows(list).get(0).findViewById(R.id.pinned_7f0a0084);
        int[] at = new int[2];
        cancel.getLocationInWindow(at);
        float x = at[0] + cancel.getWidth() / 2f;
        float y = at[1] + cancel.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 100 && shownRows(list).size() > 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertOnlyTheRun(list);
        // opened again, on a new start of the main screen whose notice sync ran
        assertOnlyTheRun(history(startMain()));
    }

    /** The main screen sent to the background and brought back keeps the history with its notice. */
    @Test
    public void noticeStaysWhenTheScreenComesBack() throws Exception {
        firstStart();
        publish("2026-12-01 10:00:00", 1);
        CloudSync.instance = null;
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = history(shown.get());
        shown.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shownRows(list).size());
    }

    /** The list heads with the run, and nothing of the notice shows. */
    private static void assertOnlyTheRun(ListView list) {
        List<View> rows = shownRows(list);
        assertEquals(1, rows.size());
        assertEquals("Morning run", ((TextView) rows.get(0).findViewById(R.id.pinned_7f0a0337)).getText().toString());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.pinned_7f0a070f).getVisibility());
    }

    /** The history opened from the drawer, laid out on a 1080x1920 screen once its rows came. */
    private static ListView history(MainActivity main) throws Exception {
        main.showFragment(1);
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.workoutList);
            Thread.sleep(20);
        }
        shownRows(list);
        return list;
    }

    /** The rows the list shows on a 1080x1920 screen, top to bottom; a row of no height shows nothing. */
    private static List<View> shownRows(ListView list) {
        View window = list.getRootView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getHeight() > 0) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** A fresh install with one run, whose first start got its install id from the backend. */
    private void firstStart() throws Exception {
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
        ListView list = history(startMain());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Open", ((android.widget.Button) row.findViewById(R.id.pinned_7f0a0085)).getText().toString());
        return row;
    }
}

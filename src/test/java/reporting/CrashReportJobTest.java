package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.prefs2.ProviderPreferences;
import app.report.ApprovedReports;
import app.sync.Backend;
import app.sync.EnqueuedWork;
import app.userdata.CloudSync;
import app.workout2.InstIdManager;

import backendserver.BackendServer;

import com.google.android.material.navigation.NavigationView;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.services.dataservice.DataWorker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.acra.builder.ReportBuilder;
import org.acra.config.CoreConfiguration;
import org.acra.config.ReportingAdministrator;
import org.acra.data.CrashReportData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A crash on the main screen: the app's ACRA stores the report, and the error upload (DataWorker's
 * "err", enqueued by the workout editor) posts it to the backend's /v1/errors; while the backend
 * address is dead the report stays for the next run.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportJobTest {
    private final Context app = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    /** A test JVM is no process ACRA may end: this plugin (META-INF/services) keeps it after a crash. */
    public static final class KeepsTheTestProcess implements ReportingAdministrator {
        @Override
        public boolean shouldKillApplication(Context context, CoreConfiguration config, ReportBuilder builder, CrashReportData data) {
            return false;
        }
    }

    @After
    public void stop() {
        Backend.stop(server);
        EnqueuedWork.drop();
        CloudSync.instance = null;
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
    }

    @Test
    public void uncaughtExceptionIsStoredAndPostedToTheBackendOnceItAnswers() throws Exception {
        ProviderPreferences.instance = null;
        InstIdManager.instance = null;
        EnqueuedWork.inMemory(app);
        SSLContext ssl = Backend.trust();
        server = new BackendServer(ssl);
        BackendServer gone = new BackendServer(ssl);
        gone.stop();
        ProviderPreferences settings = ProviderPreferences.getInstance(app);
        settings.edit().putString("beu", gone.url()).putString("iidu", server.url() + "/v1/instid").commit();

        // the start gets the install id; then the main screen crashes on its thread
        CloudSync.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 250 && InstIdManager.getInstance(app).getInstId() == null; i++) {
            idle();
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                new IllegalStateException("boom in workout"));
        assertTrue(main.isFinishing());
        File[] reports = new ApprovedReports(app).listApprovedReports();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("boom in workout"));

        // the next run opens the workout editor: its error upload finds no backend and keeps the report
        ActivityController<WorkoutEditorActivity> editor = openEditor();
        assertEquals(1, new ApprovedReports(app).listApprovedReports().length);
        editor.pause().stop().destroy();

        settings.edit().putString("beu", server.url()).commit();
        openEditor();
        assertEquals(report, String.join("", server.stored("/v1/errors")));
        assertEquals(0, new ApprovedReports(app).listApprovedReports().length);
    }

    /** The editor opened from the history's add button on a new start, once the error upload it enqueued ran. */
    private ActivityController<WorkoutEditorActivity> openEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_workout_list));
        idle();
        main.findViewById(R.id.fab).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        List<UUID> before = dataWork();
        ActivityController<WorkoutEditorActivity> editor = Robolectric.buildActivity(WorkoutEditorActivity.class, open).setup();
        List<UUID> enqueued = dataWork();
        enqueued.removeAll(before);
        assertEquals(1, enqueued.size());
        for (int i = 0; i < 750 && !WorkManager.getInstance(app).getWorkInfoById(enqueued.get(0)).get().getState().isFinished(); i++) {
            idle();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(enqueued.get(0)).get().getState());
        return editor;
    }

    private List<UUID> dataWork() throws Exception {
        List<UUID> ids = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(DataWorker.class.getName()).get()) {
            ids.add(info.getId());
        }
        return ids;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}

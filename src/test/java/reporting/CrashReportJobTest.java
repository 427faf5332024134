package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.report.ApprovedReports;
import report.crash.CrashReportData;

// A plain Application: the app's own one starts ACRA already, with its own configuration.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportJobTest {

    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionIsStoredListedAndHandedToTheFallbackSender() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        ACRA.init(app, new CoreConfigurationBuilder(app)
                .setReportContent(ReportField.REPORT_ID, ReportField.STACK_TRACE, ReportField.USER_CRASH_DATE)
                .setAlsoReportToAndroidFramework(true), false);

        IllegalStateException crash = new IllegalStateException("boom in workout");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        File[] reports = new ApprovedReports(app).listApprovedReports();
        assertEquals(1, reports.length);
        String json = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        CrashReportData data = new CrashReportData(json);
        assertTrue(((String) data.toMap().get("STACK_TRACE")).contains("boom in workout"));

        ShadowLog.clear();
        new FallbackReportSender().send(app, new org.acra.data.CrashReportData(json), new Bundle());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ACRA.LOG_TAG);
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(app.getPackageName() + " reports will NOT be sent - no valid ReportSender was found!", logs.get(0).msg);
    }
}

package app.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import app.chart.view.ChartLayer;
import app.elevation.ChartFragment;
import app.overview.OverviewFragment;
import app.prefs.SettingsFragment;
import app.prefs.SettingsFromMainTest;
import app.prefs2.DateUtils2;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.workout.ui.HrHistogramFragment;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutDetailsV2Activity;
import com.mivatec.services.GpxExportIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A stored 2 km run with heart rate and energy: its details show the energy, the laps in the set unit, the heart-rate zones and a chart of each track, and it exports as GPX. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutDetailsJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private static final long START = 1777622400000L;

    @Before
    public void setUp() {
        StoredRun.prepareDetailsScreen();
    }

    @After
    public void tearDown() {
        StoredRun.resetDetailsScreen();
    }

    /** The summary of a run from START: 21 points going north from 48/11 and an average heart rate of 150 bpm. */
    private static WorkoutSummary summary(String uuid, String title, long duration) {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = uuid;
        summary.title = title;
        summary.note = "";
        summary.startTime = START;
        summary.endTime = START + duration;
        summary.gps = 21;
        summary.hr = 1;
        summary.segments = 1;
        summary.evrHr = 150;
        summary.minLat = 48.0;
        summary.maxLat = 48.018;
        summary.minLon = summary.maxLon = 11.0;
        return summary;
    }

    /** 21 points 100 m apart, 30 s each, climbing and speeding up, and one heart-rate sample a second from 150 bpm up. */
    private long storeRun() throws Exception {
        WorkoutSummary summary = summary("run-1", "Morning run", 600000);
        summary.note = "easy";
        // 300 kcal, kept in joules
        summary.hasEnergy = true;
        summary.energy = 1256040;
        ArrayList<TrackPoint> points = StoredRun.track(21, 30000L);
        for (TrackPoint p : points) {
            p.altitude = p.gpsAltitude = 500 + p.distance / 100;
            p.speed = 3 + p.distance / 1000;
        }
        ArrayList<WorkoutSegment> samples = StoredRun.heartRate(600, second -> 150 + second / 60);
        for (WorkoutSegment s : samples) {
            s.distance = s.duration / 300.0;
        }
        return StoredRun.store(context, summary, points, samples);
    }

    private static <T> T find(WorkoutDetailsV2Activity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Whether one of the colours shows between the rows top and bottom. */
    public static boolean shows(Bitmap bitmap, float top, float bottom, int... colours) {
        for (int y = (int) top; y < (int) bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int colour : colours) {
                    if (bitmap.getPixel(x, y) == colour) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void detailsOpenFromTheListWithLapsAndHeartRateZones() throws Exception {
        long id = storeRun();
        // the main screen's drawer entry for the history
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the settings' unit list set to imperial
        main.showFragment(4);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("5");
        SettingsFromMainTest.pick(settings, settings.findPreference(main.getString(R.string.key_unit)), 1);
        main.showFragment(1);
        ListView list = null;
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.workoutList);
            if (list != null) {
                for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
                    if (list.getAdapter().getItemId(pos) == id) {
                        View row = list.getAdapter().getView(pos, null, list);
                        list.performItemClick(row, pos, id);
                        opened = shadowOf(main).getNextStartedActivity();
                    }
                }
            }
            if (opened == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(opened);
        assertEquals(WorkoutDetailsV2Activity.class.getName(), opened.getComponent().getClassName());

        WorkoutDetailsV2Activity activity = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        OverviewFragment overview = find(activity, OverviewFragment.class);
        assertEquals("1256", overview.ascentView.getText().toString());

        WorkoutDetailFragment details = find(activity, WorkoutDetailFragment.class);
        // 2000 m in half-mile laps, headed and shown in miles
        assertEquals("mi", ((TextView) details.getView().findViewById(R.id.headerLabel)).getText().toString());
        List<String> laps = new ArrayList<>();
        for (int pos = 0; pos < details.adapter.getCount(); pos++) {
            View row = details.adapter.getView(pos, null, null);
            laps.add(((TextView) row.findViewById(R.id.lapValue)).getText().toString());
        }
        assertEquals(List.of("0.50", "0.50", "0.24"), laps);

        HrHistogramFragment histogram = find(activity, HrHistogramFragment.class);
        long counted = 0;
        for (long d : histogram.histogramView.zoneDurations) {
            counted += d;
        }
        // the time from the first heart-rate sample to the last
        assertEquals(599000L, counted);

        // the chart tab: heart rate, speed and elevation each rise across their own band (the
        // lines of the first two, the markers of the last), drawn as the device draws the view
        activity.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ChartFragment chart = find(activity, ChartFragment.class);
        Bitmap bitmap = Bitmap.createBitmap(chart.chart.getWidth(), chart.chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.chart.draw(new Canvas(bitmap));
        int[] colours = {context.getColor(R.color.line_stroke), context.getColor(R.color.chart_speed)};
        assertEquals(3, chart.chart._mSubplots.length);
        for (ChartLayer layer : chart.chart._mSubplots) {
            RectF band = layer.bounds;
            assertTrue(layer.idx + " top", shows(bitmap, band.top, band.centerY(), colours));
            assertTrue(layer.idx + " bottom", shows(bitmap, band.centerY(), band.bottom, colours));
        }
        // the distance labels in white on the strip below the bands
        assertTrue(shows(bitmap, chart.chart._mYAxis.plotArea.top + 1, bitmap.getHeight(), 0xFFFFFFFF));
    }

    @Test
    public void workoutExportsAsGpx() throws Exception {
        String text = exportGpx(storeRun());
        assertEquals(21, text.split("<trkpt ").length - 1);
        assertTrue(text.contains("<name>Morning run</name>"));
        assertTrue(text.contains("<time>" + DateUtils2.formatIso(START + 600000) + "</time>"));
        assertTrue(text.contains("<gpxtpx:hr>150</gpxtpx:hr>"));
    }

    @Test
    public void heartRateBetweenPointsExportsAsGpx() throws Exception {
        // 21 points a second apart, and a heart-rate sample a second, each 0.4 s before a point from the second one on
        WorkoutSummary summary = summary("run-2", "Strides", 20000);
        ArrayList<WorkoutSegment> samples = StoredRun.heartRate(21, second -> 140 + second);
        for (WorkoutSegment s : samples) {
            s.duration -= 400;
        }
        String text = exportGpx(StoredRun.store(context, summary, StoredRun.track(21, 1000L), samples));
        // every point but the first has its sample within half a second
        assertEquals(20, text.split("<gpxtpx:hr>").length - 1);
        assertTrue(text.contains("<gpxtpx:hr>141</gpxtpx:hr>"));
        assertTrue(text.contains("<gpxtpx:hr>160</gpxtpx:hr>"));
    }

    /** Exports the stored workout id as GPX from its details' menu into a picked folder; the file's text. */
    private String exportGpx(long id) throws Exception {
        Uri folder = PickedFolder.register(new File(context.getCacheDir(), "picked"));
        Intent intent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity activity = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_export_gpx));
        shadowOf(Looper.getMainLooper()).idle();
        // a fresh install is reminded first; its OK goes on to the folder picker
        DialogFragment remind = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        ((AlertDialog) remind.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // the services the start itself started (push messaging) come first
        Intent export;
        do export = shadowOf((Application) context).getNextStartedService();
        while (!new ComponentName(context, GpxExportIntentService.class).equals(export.getComponent()));
        Robolectric.buildIntentService(GpxExportIntentService.class, export).create().get().onHandleIntent(export);
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals(context.getString(R.string.notification_export_success), done.extras.getString(Notification.EXTRA_TEXT));

        File gpx = new File(PickedFolder.dir, "Workout-" + DateUtils2.formatFileStamp(START) + ".gpx");
        return new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
    }
}

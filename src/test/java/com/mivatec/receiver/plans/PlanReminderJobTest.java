package com.mivatec.receiver.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.locale.LanguageLocale;
import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.sync.EnqueuedWork;
import app.workout.StoredRun;
import app.workout.model.WorkoutSummary;
import app.workout2.InstIdManager;
import app.ui.list.GoalAdapter;
import app.ui.list.PlanFragment;
import app.ui.list.PlanListAdapter;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.activity.PlanConfiguratorActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import backendserver.BackendServer;

/**
 * Training plans: a plan template the server publishes is listed while the plan list is open (it
 * comes with the notice sync the list enqueues) and opens the configurator with its plan; a premium
 * plan opens the configurator only for paying users; a plan configured with its start date is
 * written with its trainings, the scheduler sets the alarm for the next training, the alarm posts
 * the reminder naming it, and the plan list shows the plan's schedule: its trainings, those done
 * (with a stored workout) and missed, and its dates.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanReminderJobTest {

    @Before
    public void workInMemory() {
        EnqueuedWork.inMemory(ApplicationProvider.getApplicationContext());
    }

    @After
    public void dropWork() {
        EnqueuedWork.drop();
        InstIdManager.instance = null;
    }

    @Test
    public void publishedPlanTemplateIsListedConfiguredRemindedAndScheduled() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProviderPreferences.instance = null;
        String plan = "{\"days\":1,\"premium\":false,\"items\":[{\"type\":10},{\"type\":10},{\"type\":10},{\"type\":10}]}";
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(plan.getBytes(StandardCharsets.UTF_8));
        }
        InstIdManager.instance = null;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<GoalSelectActivity> tab;
        PlanFragment plans;
        BackendServer server = Backend.start();
        try {
            ProviderPreferences prefs = ProviderPreferences.getInstance(context);
            // an installation that has its id
            String instKey = context.getString(R.string.savedInstId);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "inst-1").commit();
            prefs.edit().putString(instKey, "inst-1").putString("dssu", server.url() + "/v1/notices").commit();
            server.publish("/v1/notices", "[{\"uuid\":\"t1\",\"type\":1,\"active\":1,\"position\":1,"
                    + "\"language\":\"" + LanguageLocale.getLanguage() + "\",\"button_text\":\"Start 5k\","
                    + "\"data\":\"" + Base64.getEncoder().encodeToString(gzip.toByteArray()) + "\"}]");
            // the plan list enqueues the notice sync (DataWorker's "dat") that brings the template,
            // and lists it while it stays open
            tab = Robolectric.buildActivity(GoalSelectActivity.class).setup();
            plans = (PlanFragment) tab.get().getSupportFragmentManager().getFragments().get(0);
            for (int i = 0; i < 500 && plans.recyclerView.getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            Backend.stop(server);
        }
        GoalSelectActivity activity = tab.get();
        assertEquals(plans.planAdapter, plans.recyclerView.getAdapter());
        PlanListAdapter.PlanViewHolder row = (PlanListAdapter.PlanViewHolder) plans.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Start 5k", row.actionButton.getText().toString());
        row.actionButton.performClick();
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlanConfiguratorActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(plan, configure.getStringExtra("data"));

        // a start date a week ago is refused; configured from today: a training a week, from days 0, 7, 14 and 21
        PlanConfiguratorActivity configurator = Robolectric.buildActivity(PlanConfiguratorActivity.class, configure).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.startdate, R.id.day_0_checkbox, R.id.save}) {
            assertShownUncovered(configurator.findViewById(id));
        }
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -7);
        configurator.onDateSet(new DatePicker(configurator), start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH));
        configurator.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(configurator.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG"));
        start.add(Calendar.DAY_OF_YEAR, 7);
        configurator.onDateSet(new DatePicker(configurator), start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH));
        configurator.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) configurator.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 200 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(configurator.isFinishing());
        String[] trainings = new String[4];
        long nextTraining;
        try (Cursor stored = context.getContentResolver().query(MatDbProvider.GOALS_URI, new String[]{"_id", "uuid"},
                "type=10 AND plan_uuid=(SELECT uuid FROM plans WHERE status=1)", null, "_id")) {
            assertEquals(4, stored.getCount());
            for (int i = 0; stored.moveToNext(); i++) {
                trainings[i] = stored.getString(1);
            }
            stored.moveToPosition(1);
            nextTraining = stored.getLong(0);
        }
        // the alarm reminds of the first training after today, the second
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(nextTraining, reminder.getLongExtra("TRAINGSCHEDULER_GOALID_KEY", -1));
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(191205);
        assertNotNull(posted);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(": " + context.getString(R.string.plan_unit_day_description) + " 2"));

        // a run stored as the first training's workout; back on the tab, its schedule: 4 trainings,
        // the first done, none missed, from the start to the fourth's end (day 28)
        WorkoutSummary run = new WorkoutSummary();
        run.uuid = "run-1";
        run.goalUuid = trainings[0];
        run.startTime = start.getTimeInMillis() + 36000000L;
        run.endTime = run.startTime + 1800000L;
        StoredRun.store(context, run, StoredRun.track(2, 60000L), new ArrayList<>());
        tab.pause().resume();
        for (int i = 0; i < 200 && plans.doneText.getText().toString().equals("0"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("4", plans.totalText.getText().toString());
        assertEquals("1", plans.doneText.getText().toString());
        assertEquals("0", plans.lostText.getText().toString());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 28);
        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT, LanguageLocale.getLocale());
        assertEquals(date.format(start.getTime()) + " - " + date.format(end.getTime()), plans.dateText.getText().toString());
        // today's training, the first, is in the list (newest first) for the user to start
        shadowOf(Looper.getMainLooper()).idle();
        assertShownUncovered(((GoalAdapter.GoalViewHolder) plans.recyclerView.findViewHolderForAdapterPosition(3)).container);
    }

    @Test
    public void premiumPlanDoesNotOpenTheConfiguratorWhileUnpaid() {
        GoalSelectActivity activity = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlanFragment plans = (PlanFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        PlanListAdapter.PlanViewHolder free = (PlanListAdapter.PlanViewHolder) plans.planAdapter.onCreateViewHolder(parent, 0);
        PlanListAdapter.PlanViewHolder premium = (PlanListAdapter.PlanViewHolder) plans.planAdapter.onCreateViewHolder(parent, 0);
        free.dataJson = "{\"days\":3,\"premium\":false,\"items\":[]}";
        premium.dataJson = "{\"days\":3,\"premium\":true,\"items\":[]}";

        premium.actionButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        free.actionButton.performClick();
        assertEquals(PlanConfiguratorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The view is laid out with a size, and at its centre no other view of its window is drawn over it. */
    static void assertShownUncovered(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertSame(view, drawnAt(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, view));
    }

    /** The last view drawn at that point of the window, looking no further into the target. */
    static View drawnAt(View view, int x, int y, View target) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth()
                || y >= at[1] + view.getHeight()) {
            return null;
        }
        View top = view;
        for (int i = 0; view != target && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View drawn = drawnAt(((ViewGroup) view).getChildAt(i), x, y, target);
            top = drawn != null ? drawn : top;
        }
        return top;
    }
}

package com.mivatec.receiver.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import app.workout2.InstIdManager;
import app.ui.list.PlanFragment;
import app.ui.list.PlanListAdapter;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.activity.PlanConfiguratorActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import backendserver.BackendServer;

/**
 * Training plans: a plan template the server publishes is listed and opens the configurator with
 * its plan (it comes with the notice sync the plan list enqueues); a premium plan opens the configurator only for paying users; a plan configured
 * with its start date is written with its trainings, the scheduler sets the alarm for the first
 * training and the alarm, once it fires, posts the reminder naming it.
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
    public void publishedPlanTemplateIsListedAndOpensTheConfiguratorWithItsPlan() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProviderPreferences.instance = null;
        String plan = "{\"days\":3,\"premium\":false,\"items\":[{\"type\":10}]}";
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(plan.getBytes(StandardCharsets.UTF_8));
        }
        InstIdManager.instance = null;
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
            // the plan list enqueues the notice sync (DataWorker's "dat") that brings the template
            Robolectric.buildActivity(GoalSelectActivity.class).setup();
        } finally {
            Backend.stop(server);
        }
        // listed from the next opening of the plan list on
        GoalSelectActivity activity = Robolectric.buildActivity(GoalSelectActivity.class).setup().get();
        PlanFragment plans = (PlanFragment) activity.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 100 && plans.recyclerView.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            plans.recyclerView.measure(0, 0);
            plans.recyclerView.layout(0, 0, 1080, 1920);
            Thread.sleep(20);
        }
        assertEquals(plans.planAdapter, plans.recyclerView.getAdapter());
        PlanListAdapter.PlanViewHolder row = (PlanListAdapter.PlanViewHolder) plans.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Start 5k", row.actionButton.getText().toString());
        row.actionButton.performClick();
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlanConfiguratorActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(plan, configure.getStringExtra("data"));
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

    @Test
    public void configuredPlanSetsTheReminderAlarmWhichPostsTheReminder() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The installation id stores are singletons: drop those an earlier test bound to its provider.
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "dev").commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "dev").commit();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        String plan = "{\"days\":1,\"premium\":false,\"items\":[{\"type\":10},{\"type\":10}]}";
        Intent intent = new Intent(context, PlanConfiguratorActivity.class).putExtra("data", plan);
        PlanConfiguratorActivity activity = Robolectric.buildActivity(PlanConfiguratorActivity.class, intent).setup().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        activity.onDateSet(new DatePicker(activity), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 200 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        long firstTraining;
        try (Cursor trainings = context.getContentResolver().query(MatDbProvider.GOALS_URI, new String[]{"_id"},
                "type=10 AND plan_uuid=(SELECT uuid FROM plans WHERE status=1)", null, "_id")) {
            assertEquals(2, trainings.getCount());
            trainings.moveToFirst();
            firstTraining = trainings.getLong(0);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(firstTraining, reminder.getLongExtra("TRAINGSCHEDULER_GOALID_KEY", -1));

        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(191205);
        assertNotNull(posted);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(": " + context.getString(R.string.plan_unit_day_description) + " 1"));
    }
}

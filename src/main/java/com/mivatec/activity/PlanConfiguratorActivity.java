/*
 * Turns a plan, received as JSON in the launching intent, into stored plan rows. The user picks a
 * start date and exactly as many weekdays as the plan's days value, and the start date's weekday
 * is kept ticked. The save button opens TrainingSelectDialog2, and a selection of 1 reported back
 * through onTrainingSelected runs PlanSaveTask on a thread pool. That task inserts one plan row
 * plus one row per JSON item through the content provider, each dated from one selected weekday to
 * the next, then schedules alarms and closes the screen. selectedDays and startTime are shared by
 * the checkboxes, the date picker and the task, and survive recreation through the saved state.
 */
package com.mivatec.activity;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.jalsarix.db.MatDbProvider;

import base.ActionBarController;
import base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.workout2.InstIdManager;
import app.workout2.PlanScheduler;
import app.workout2.UnitFormatter;

import app.dialog.SelectTrainingDialogListener;
import app.dialog.TrainingSelectDialog2;

import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;

import app.locale.LanguageLocale;
import androidx.core.content.ContextCompat;

public class PlanConfiguratorActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, CompoundButton.OnCheckedChangeListener, SelectTrainingDialogListener {
    public static final int NO_ERROR = 0;

    /**
     * Everything it writes is captured at construction; selectedDays is the activity's own array,
     * not a copy. The context and the activity are held weakly, so the running task does not keep
     * them reachable.
     */
    public static final class PlanSaveTask extends AsyncTask {
        public final boolean[] selectedDays;
        public final JSONObject json;
        public final String adUuid;
        public final byte[] bitmapBytes;
        public final long startTime;
        public final WeakReference<Context> contextRef;
        public final WeakReference<PlanConfiguratorActivity> activityRef;

        public PlanSaveTask(Context context, PlanConfiguratorActivity activity, JSONObject json, long startTime, boolean[] selectedDays, String adUuid, byte[] bitmapBytes) {
            contextRef = new WeakReference<>(context);
            activityRef = new WeakReference<>(activity);
            this.json = json;
            this.startTime = startTime;
            this.selectedDays = selectedDays;
            this.adUuid = adUuid;
            this.bitmapBytes = bitmapBytes;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            Context context = this.contextRef.get();
            Integer result = 0;
            // Nothing is written unless the context is still reachable, the JSON and day flags are
            // present, a start date has been picked (startTime above 0) and the installation id is
            // non-empty. The value returned is 0 on every path.
            if (!(context == null || this.json == null || this.startTime <= 0 || this.selectedDays == null)) {
                new UnitFormatter(context);
                String instId = InstIdManager.getInstance(context.getApplicationContext()).getInstId();
                if (instId != null && !instId.isEmpty()) {
                    try {
                        JSONArray items = this.json.getJSONArray("items");
                        int length = items.length();
                        // A plan whose items array is empty stores no plan row at all.
                        if (length <= 0) {
                            return result;
                        }
                        ContentResolver contentResolver = context.getContentResolver();
                        ContentValues planValues = new ContentValues();
                        planValues.put("add_uuid", this.adUuid);
                        planValues.put("premium", Integer.valueOf(this.json.getBoolean("premium") ? 1 : 0));
                        planValues.put("start_date", Long.valueOf(this.startTime));
                        planValues.put("last_change_date", Long.valueOf(TimeSource.getInstance2().now()));
                        planValues.put("status", Integer.valueOf(1));
                        planValues.put("bitmap", this.bitmapBytes);
                        // The plan row is inserted first so that its row id, the last segment of
                        // the returned URI, can form the uuid instId_rowId, which is then written
                        // back to that row by _id. Example: instId "abc" and new row 17 give
                        // "abc_17".
                        String lastPathSegment = contentResolver.insert(MatDbProvider.PLAN_URI, planValues).getLastPathSegment();
                        String planUuid = instId + "_" + lastPathSegment;
                        // itemValues first carries only the plan's uuid for this update and is
                        // then reused for every item. Each item insert therefore still includes
                        // the plan's uuid until the following update replaces it with the item's
                        // own.
                        ContentValues itemValues = new ContentValues();
                        itemValues.put("uuid", planUuid);
                        contentResolver.update(MatDbProvider.PLAN_URI, itemValues, "_id=?", new String[]{lastPathSegment});
                        long time = this.startTime;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(time);
                        // Weekday index from 0 for Sunday to 6 for Saturday, the same scheme as
                        // selectedDays; it tracks the weekday on which the current item begins.
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        for (int index = 0; index < length; index++) {
                            JSONObject item = items.getJSONObject(index);
                            // The title is the localized day description followed by the 1-based
                            // item number, so the third item ends in 3.
                            String dayDescription = context.getString(R.string.plan_unit_day_description);
                            StringBuilder titleBuilder = new StringBuilder();
                            titleBuilder.append(dayDescription);
                            titleBuilder.append(" ");
                            titleBuilder.append(index + 1);
                            String title = titleBuilder.toString();
                            Calendar itemCalendar = Calendar.getInstance();
                            itemCalendar.setTimeInMillis(time);
                            String beginDate = DateUtils2.formatDate(itemCalendar);
                            // Move on to the next selected weekday, looking at most one week ahead
                            int nextDay = dayOfWeek + 1 >= 7 ? 0 : dayOfWeek + 1;
                            int dayOffset = 1;
                            // Example: starting on a Monday (index 1) with Monday, Wednesday and
                            // Friday selected, item 1 tests Tuesday (offset 1), then Wednesday
                            // (offset 2) and stops. Item 2 runs from Wednesday to Friday (offset
                            // 2). Item 3 tests Saturday, Sunday, then Monday, giving offset 3. The
                            // activity keeps the start weekday selected, so a match turns up
                            // within seven steps.
                            while (!this.selectedDays[nextDay] && dayOffset <= 7) {
                                nextDay = nextDay + 1 >= 7 ? 0 : nextDay + 1;
                                dayOffset++;
                            }
                            // Each item ends on the next selected weekday,
                            // and that end becomes the next item's begin.
                            itemCalendar.add(Calendar.DAY_OF_YEAR, dayOffset);
                            time = itemCalendar.getTimeInMillis();
                            String endDate = DateUtils2.formatDate(itemCalendar);
                            // A failure on one item is logged and that item is skipped; time has
                            // already moved on and dayOfWeek still advances, so later items keep
                            // their dates.
                            try {
                                Log.v("PlanConfiguratorActivity", "Starttime=" + beginDate + " Endtime=" + endDate);
                                itemValues.put("xml", item.toString());
                                itemValues.put("title", title);
                                itemValues.put("type", Integer.valueOf(item.getInt("type")));
                                // deleted is stored as 0, the value held in result.
                                itemValues.put("deleted", result);
                                // version is the current time written as a decimal string.
                                itemValues.put("version", Long.toString(TimeSource.getInstance2().now()));
                                itemValues.put("plan_uuid", planUuid);
                                itemValues.put("exebegindatestring", beginDate);
                                itemValues.put("exeenddatestring", endDate);
                                String itemId = contentResolver.insert(MatDbProvider.PLAN_ITEM_URI, itemValues).getLastPathSegment();
                                String itemUuid = instId + "_" + itemId;
                                ContentValues itemUuidValues = new ContentValues();
                                itemUuidValues.put("uuid", itemUuid);
                                contentResolver.update(MatDbProvider.PLAN_ITEM_URI, itemUuidValues, "_id=?", new String[]{itemId});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The next item begins on the weekday this one ended on.
                            dayOfWeek = nextDay;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(Object result) {
            // Runs on the main thread. Alarms are scheduled through PlanScheduler and the screen
            // is closed only if the activity is still reachable; the result object is never read.
            PlanConfiguratorActivity planConfiguratorActivity = this.activityRef.get();
            if (planConfiguratorActivity != null) {
                new PlanScheduler().scheduleAlarms(planConfiguratorActivity.getApplicationContext());
                planConfiguratorActivity.finish();
                planConfiguratorActivity.progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Indexed 0 for Sunday through 6 for Saturday, matching Calendar.DAY_OF_WEEK minus 1. Each
     * checkbox reaches its slot through its tag, not through its position on screen.
     */
    public boolean[] selectedDays = new boolean[7];
    public String adUuid;
    public byte[] bitmapBytes;
    public JSONObject planJson;
    public TextInputEditText startDateInput;
    /**
     * Exact number of weekdays the user must tick, read from the plan JSON's days value; it stays
     * 0 when no plan JSON could be read.
     */
    public int dayCount;
    public TextView daysSummary;
    public CheckBox dayCheckBox0;
    public CheckBox dayCheckBox1;
    public CheckBox dayCheckBox2;
    public CheckBox dayCheckBox3;
    public CheckBox dayCheckBox4;
    public CheckBox dayCheckBox5;
    public CheckBox dayCheckBox6;
    /**
     * Filled in onCreate. refreshDayCheckboxes reads a name for each weekday index, so all seven
     * keys must be present.
     */
    public final HashMap dayNameResIds = new HashMap<>();
    /**
     * Kept so that onStart can show the progress view again while this task is still running.
     */
    public PlanSaveTask saveTask;
    public View progressView;
    /**
     * Start of the chosen day in milliseconds; it is 0 until a date is picked, and the save check
     * rejects that value.
     */
    public long startTime;
    public TextView dayLabel0;
    public TextView dayLabel1;
    public TextView dayLabel2;
    public TextView dayLabel3;
    public TextView dayLabel4;
    public TextView dayLabel5;
    public TextView dayLabel6;

    /**
     * Ticks the start date's weekday, then fills the seven label and checkbox rows in the locale's
     * week order. Example: with Monday as the first day, getFirstDayOfWeek() returns 2, so row 0
     * shows index 1 (Monday) and row 6 shows (1 + 6) % 7 = 0 (Sunday). Each tag is set before
     * setChecked because a state change fires onCheckedChanged, which reads the tag to find the
     * array slot.
     */
    public final void refreshDayCheckboxes() {
        if (this.startTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.startTime);
            // Days ticked earlier are not cleared, so an older start weekday stays selected after
            // the start date changes.
            this.selectedDays[calendar.get(Calendar.DAY_OF_WEEK) - 1] = true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        int firstDayOfWeek = calendar.getFirstDayOfWeek() - 1;
        int i = 0;
        int dayIndex = 0;
        while (i <= 6) {
            dayIndex = (firstDayOfWeek + i) % 7;
            if (i == 0) {
                this.dayLabel0.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox0.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox0.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 1) {
                this.dayLabel1.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox1.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox1.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 2) {
                this.dayLabel2.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox2.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox2.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 3) {
                this.dayLabel3.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox3.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox3.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 4) {
                this.dayLabel4.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox4.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox4.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 5) {
                this.dayLabel5.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox5.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox5.setChecked(this.selectedDays[dayIndex]);
            } else if (i == 6) {
                this.dayLabel6.setText(((Integer) this.dayNameResIds.get(Integer.valueOf(dayIndex))).intValue());
                this.dayCheckBox6.setTag(Integer.valueOf(dayIndex));
                this.dayCheckBox6.setChecked(this.selectedDays[dayIndex]);
            }
            i++;
        }
    }

    /**
     * Shows the message on the activity's root view, with its background and text colours taken
     * from fixed colour resources instead of the default snackbar style.
     */
    public final void showSnackbar(int messageResId) {
        View rootView = findViewById(R.id.plan_configurator_activity_root);
        Snackbar snackbar = Snackbar.make(rootView, messageResId, Snackbar.LENGTH_LONG);
        int backgroundColor = ContextCompat.getColor(this, 2131100556);
        snackbar.getView().setBackgroundColor(backgroundColor);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, 2131100573));
        snackbar.show();
    }

    @Override
    public final void onTrainingSelected(int selection) {
        if (selection == 1) {
            this.progressView.setVisibility(View.VISIBLE);
            PlanSaveTask planSaveTask = new PlanSaveTask(getApplicationContext(), this, this.planJson, this.startTime, this.selectedDays, this.adUuid, this.bitmapBytes);
            this.saveTask = planSaveTask;
            planSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton != null) {
            Integer dayIndex = (Integer) compoundButton.getTag();
            if (dayIndex != null) {
                boolean isStartDay = false;
                if (this.startTime > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(this.startTime);
                    if (dayIndex.intValue() == calendar.get(Calendar.DAY_OF_WEEK) - 1) {
                        isStartDay = true;
                    }
                }
                // The weekday of the start date always stays selected
                if (isStartDay) {
                    this.selectedDays[dayIndex.intValue()] = true;
                    // Re-ticking undoes an attempt to untick it; the change event that follows
                    // comes back here and keeps the slot true.
                    compoundButton.setChecked(true);
                } else {
                    this.selectedDays[dayIndex.intValue()] = compoundButton.isChecked();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save) {
            Calendar calendar = Calendar.getInstance();
            DateUtils2.truncateToDay(calendar);
            // Fails when the start lies before today's midnight, which also covers startTime 0
            // when no date has been picked; a start of today passes.
            int startDateError = calendar.getTimeInMillis() > this.startTime ? 1 : 0;
            int checkedCount = this.dayCheckBox0.isChecked() ? 1 : 0;
            if (this.dayCheckBox1.isChecked()) {
                checkedCount++;
            }
            if (this.dayCheckBox2.isChecked()) {
                checkedCount++;
            }
            if (this.dayCheckBox3.isChecked()) {
                checkedCount++;
            }
            if (this.dayCheckBox4.isChecked()) {
                checkedCount++;
            }
            if (this.dayCheckBox5.isChecked()) {
                checkedCount++;
            }
            if (this.dayCheckBox6.isChecked()) {
                checkedCount++;
            }
            // Counts the checkboxes rather than selectedDays and requires an exact match: with
            // dayCount 3, both 2 and 4 ticked days are rejected.
            int countError = checkedCount != this.dayCount ? 2 : 0;
            if (startDateError == 0 && countError == 0) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                // Any dialog still registered under DIALOG_TAG is removed before the new one is
                // shown under the same tag.
                Fragment previousDialog = supportFragmentManager.findFragmentByTag("DIALOG_TAG");
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                if (previousDialog != null) {
                    transaction.remove(previousDialog);
                }
                transaction.commit();
                TrainingSelectDialog2 trainingSelectDialog2 = new TrainingSelectDialog2();
                Bundle bundle = new Bundle();
                bundle.putInt("num", 2348);
                trainingSelectDialog2.setArguments(bundle);
                trainingSelectDialog2.tagId = 2333;
                trainingSelectDialog2.show(supportFragmentManager, "DIALOG_TAG");
                return;
            }
            // A wrong start date is reported before a wrong day count, so only one message
            // appears.
            if (startDateError != 0) {
                showSnackbar(R.string.plan_toast_wrong_start_date);
                return;
            } else {
                if (countError != 0) {
                    showSnackbar(R.string.plan_toast_not_enough_days_checked);
                    return;
                }
                return;
            }
        }
        // Cancel closes the screen, the start date field opens a date picker, and any other id is
        // ignored.
        if (id != R.id.cancel) {
            if (id == R.id.startdate) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                // The picker opens on today's date and uses the locale calendar's first weekday,
                // the same order the checkbox rows use.
                DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setFirstDayOfWeek(calendar.getFirstDayOfWeek());
                datePickerDialog.show();
                return;
            }
            return;
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.plan_configurator_activity_layout);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        ActionBarController actionBarController = getActionBarController();
        if (actionBarController != null) {
            actionBarController.setDisplayHomeAsUpEnabled(true);
        }
        this.progressView = findViewById(R.id.plan_configurator_progress_layout);
        this.startDateInput = (TextInputEditText) findViewById(R.id.startdate);
        this.startDateInput.setOnClickListener(this);
        this.daysSummary = (TextView) findViewById(R.id.selected_days_summary);
        this.dayLabel0 = (TextView) findViewById(R.id.day_0);
        this.dayLabel1 = (TextView) findViewById(R.id.day_1);
        this.dayLabel2 = (TextView) findViewById(R.id.day_2);
        this.dayLabel3 = (TextView) findViewById(R.id.day_3);
        this.dayLabel4 = (TextView) findViewById(R.id.day_4);
        this.dayLabel5 = (TextView) findViewById(R.id.day_5);
        this.dayLabel6 = (TextView) findViewById(R.id.day_6);
        this.dayCheckBox0 = (CheckBox) findViewById(R.id.day_0_checkbox);
        this.dayCheckBox0.setOnCheckedChangeListener(this);
        this.dayCheckBox1 = (CheckBox) findViewById(R.id.day_1_checkbox);
        this.dayCheckBox1.setOnCheckedChangeListener(this);
        this.dayCheckBox2 = (CheckBox) findViewById(R.id.day_2_checkbox);
        this.dayCheckBox2.setOnCheckedChangeListener(this);
        this.dayCheckBox3 = (CheckBox) findViewById(R.id.day_3_checkbox);
        this.dayCheckBox3.setOnCheckedChangeListener(this);
        this.dayCheckBox4 = (CheckBox) findViewById(R.id.day_4_checkbox);
        this.dayCheckBox4.setOnCheckedChangeListener(this);
        this.dayCheckBox5 = (CheckBox) findViewById(R.id.day_5_checkbox);
        this.dayCheckBox5.setOnCheckedChangeListener(this);
        this.dayCheckBox6 = (CheckBox) findViewById(R.id.day_6_checkbox);
        this.dayCheckBox6.setOnCheckedChangeListener(this);
        // Weekday index (0 = Sunday) to the string resource of the day's name
        HashMap map = this.dayNameResIds;
        map.put(0, 2131952274);
        map.put(1, 2131952000);
        map.put(2, 2131952348);
        map.put(3, 2131952410);
        map.put(4, 2131952322);
        map.put(5, 2131951828);
        map.put(6, 2131952142);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.save)).setOnClickListener(this);
        // ad_uuid and bitmap_byte_array are passed unchanged to the save task, while data must be
        // plan JSON holding a days count. If data is missing or fails to parse, planJson stays
        // null and a later save task stores nothing.
        Intent intent = getIntent();
        if (intent != null) {
            this.adUuid = intent.getStringExtra("ad_uuid");
            this.bitmapBytes = intent.getByteArrayExtra("bitmap_byte_array");
            String stringExtra = intent.getStringExtra("data");
            if (stringExtra != null && !stringExtra.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(stringExtra);
                    this.planJson = json;
                    this.dayCount = json.getInt("days");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String summary;
        TextView summaryView = this.daysSummary;
        int days = this.dayCount;
        // Russian and Czech use a separate word form for 2 to 4 days: 3 days gives "3 " followed
        // by that form, while 5 or more use the general plural. Other languages take the plural
        // for any count above 1. A dayCount of 0 takes the singular branch in every language.
        if (LanguageLocale.getLanguage().endsWith("ru") || LanguageLocale.getLanguage().endsWith("cs")) {
            if (days <= 1) {
                summary = getString(R.string.format_plural_1_day);
                summary = String.format(getString(R.string.daily_goal_format), summary);
            } else if (days <= 4) {
                summary = days + " " + getString(2131952564);
                summary = String.format(getString(R.string.daily_goal_format), summary);
            } else {
                summary = days + " " + getString(R.string.format_plural_days);
                summary = String.format(getString(R.string.daily_goal_format), summary);
            }
        } else if (days > 1) {
            summary = days + " " + getString(R.string.format_plural_days);
            summary = String.format(getString(R.string.daily_goal_format), summary);
        } else {
            summary = getString(R.string.format_plural_1_day);
            summary = String.format(getString(R.string.daily_goal_format), summary);
        }
        summaryView.setText(summary);
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        DateUtils2.truncateToDay(calendar);
        this.startTime = calendar.getTimeInMillis();
        refreshDayCheckboxes();
        new UnitFormatter(datePicker.getContext());
        this.startDateInput.setText(UnitFormatter.formatDate(3, calendar.getTimeInMillis()));
    }

    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        // Called between onStart and onResume, so the refresh in onResume shows the restored days
        // and start date. dayCount and the plan are read again from the intent in onCreate.
        super.onRestoreInstanceState(bundle);
        this.selectedDays = bundle.getBooleanArray("mSelectedDays");
        this.startTime = bundle.getLong("mStarttime");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes each time the screen comes back, so the checkboxes match selectedDays.
        refreshDayCheckboxes();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys here must match those read in onRestoreInstanceState.
        bundle.putBooleanArray("mSelectedDays", this.selectedDays);
        bundle.putLong("mStarttime", this.startTime);
    }

    @Override
    public final void onStart() {
        super.onStart();
        PlanSaveTask planSaveTask = this.saveTask;
        // Once the same activity instance comes back to the foreground, the progress view
        // reappears while the save task still runs. A recreated activity has no saveTask and shows
        // nothing.
        if (planSaveTask != null && planSaveTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}

/*
 * Lets the user create, edit, soft-delete and save a body-measurement record from the zalretec
 * table. onCreate builds the working record from saved state, from the row whose id came in the
 * intent, or from the latest non-deleted row with its date reset to now. Pickers started from the
 * rows report back through onBodySizeChanged or onDateTimeSelected, which store the value and call
 * updateUI. Saving bumps the record version, writes it through the DAO and queues a sync.
 * mFinishMode, chosen in onCreate and kept across recreation, picks the action button's label and
 * whether long-press deletes.
 */
package com.mivatec.fragments.zalretec;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;
import app.util.StringUtils2;

import app.dialogs.BodySizeDialog;
import app.dialogs.DateTimeDialog;
import com.mivatec.global_utils.Appversion;
import app.prefs2.TimeSource;
import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.UserProfile;
import app.workout2.UnitFormatter;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.backup.ConstraintsSyncWorker;

import ui.ChangeNotifier;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ZalretecEditorFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        DateTimeDialog.DateTimeCallback, DialogInterface.OnClickListener, BodySizeDialog.BodySizeCallback {

    public SharedPreferences mPrefs;
    public FragmentActivity mActivity;

    /**
     * Record being edited, shared by all handlers; onCreate always leaves it non-null when it
     * completes.
     */
    public BodyMeasurement mBodyMeasurement = null;

    /**
     * 1 means a new entry (button reads Set); 0 means an existing row was requested by id (button
     * reads Delete and long-press soft-deletes).
     */
    public int mFinishMode = 1; // Default is finish as insert/update

    public MatDbProviderUtils zalreTecDao;

    public TextView mWeightValue;
    public TextView mWaistValue;
    public TableRow mHipRow;
    public TextView mHipValue;
    public TextView mbodyFatValue;
    public TextView mDateValue;
    public TextView mUnitMetricLabel1;
    public TextView mUnitMetricLabel2;
    public TextView mUnitMetricLabel3;
    public TextView mUnitMetricLabel4;
    public TextView mModeTextViewLabel;

    public Button mActionButton;

    public TextView mHeightValue;
    public TextView mNeckValue;
    public TextView mGenderValue;

    /**
     * Formats weights, lengths, gender and dates for the views, built from the activity in
     * onCreate.
     */
    public UnitFormatter mformatter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        zalreTecDao = new MatDbProviderUtils(mActivity);

        mformatter = new UnitFormatter(mActivity);

        final Intent intent = getActivity().getIntent();

        // On recreation the record and mode come back from the keys written in
        // onSaveInstanceState, and the preference-based gender, height and age below are not
        // reloaded.
        if (savedInstanceState != null) {
            mBodyMeasurement = savedInstanceState.getParcelable("ZALRETEC");
            mFinishMode = savedInstanceState.getInt("FINISHMODE", 1);
        } else {

            Bundle b = null;

            // Check if we got passed an explicit ID
            long rowId = -1;
            // Only an explicit "_id" extra switches to editing; without it rowId stays -1 and a
            // new entry is started.
            if ((intent != null) && (intent.getExtras() != null)) {
                b = intent.getExtras();
                if (b.containsKey("_id")) {
                    rowId = b.getLong("_id");
                }
            }

            BodyMeasurement found = null;
            Cursor cursor = null;

            /**
             * If no ID starts a new creation. Initialize the body measurement
             * with the latest one not marked as deleted
             */
            if (rowId == -1) {

                try {
                    // The inner join matches every row whose date equals the latest non-deleted
                    // date; if several rows share that date, the first one the cursor returns is
                    // used as the template.
                    cursor = zalreTecDao.rawQuery(
                            "Select * from zalretec t  inner join ( Select MAX(date) as max_date FROM zalretec WHERE deleted=0 ) a on a.max_date = t.date",
                            new String[0]);
                    if (cursor != null && cursor.moveToFirst()) {
                        found = MatDbProviderUtils.readZalreTec(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // found is null when the table has no non-deleted rows, which falls through to a
                // blank record.
                mBodyMeasurement = found;

                if (mBodyMeasurement != null) {
                    // The copied values keep the template's measurements, but the date is moved to
                    // now so the entry is recorded as a new reading.
                    mBodyMeasurement.date = TimeSource.getInstance().now();

                    mBodyMeasurement.id = rowId;
                    mBodyMeasurement.provider = mActivity.getString(R.string.global_app_name);

                    // Init values relevant to the internal db and reliability
                    initDefaults();
                } else {

                    // Create a new object
                    mBodyMeasurement = new BodyMeasurement();

                    mBodyMeasurement.date = TimeSource.getInstance().now();

                    mBodyMeasurement.provider = mActivity.getString(R.string.global_app_name);

                    // Init values relevant to the internal db and reliability
                    initDefaults();
                }

                // New-entry mode, whichever way the record was seeded.
                mFinishMode = 1;
            } else {

                // Editing of an existent weight record

                if (rowId >= 0) {
                    // A negative id other than -1 skips the query, leaving found null, so a blank
                    // record is created while the mode still becomes 0.
                    try {
                        cursor = zalreTecDao.rawQuery("Select * FROM zalretec WHERE _id=?",
                                new String[]{Long.toString(rowId)});
                        if (cursor != null && cursor.moveToNext()) {
                            found = MatDbProviderUtils.readZalreTec(cursor);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                mBodyMeasurement = found;

                // An id that matches no row also yields a blank record, yet editing mode is kept.
                if (mBodyMeasurement == null) {

                    // Create a new object
                    mBodyMeasurement = new BodyMeasurement();

                    mBodyMeasurement.date = TimeSource.getInstance().now();

                    mBodyMeasurement.provider = mActivity.getString(R.string.global_app_name);

                    // Init values relevant to the internal db and reliability
                    initDefaults();
                }

                mFinishMode = 0;
            }

            // Gender, height and age always come from the current user settings, overwriting
            // values read from a stored row.
            mBodyMeasurement.gender = UserProfile.loadGender(mActivity.getApplicationContext());

            // The user size is stored in centimeters
            Context sizeContext = mActivity.getApplicationContext();
            String sizeKey = sizeContext.getResources()
                    .getString(com.jalsarix.global.R.string.global_settings_user_size_float_key);
            // The size setting is in centimetres and is divided by 100, so 180 becomes 1.8; an
            // unset value gives -1 / 100 = -0.01.
            mBodyMeasurement.height = PreferenceManager.getDefaultSharedPreferences(sizeContext)
                    .getFloat(sizeKey, -1f) / 100f;

            // Age in years from the stored birthday, -1 if unknown
            Context birthdayContext = mActivity.getApplicationContext();
            String birthdayKey = birthdayContext.getResources()
                    .getString(com.jalsarix.global.R.string.global_settings_user_birthday_key);
            String birthday = PreferenceManager.getDefaultSharedPreferences(birthdayContext)
                    .getString(birthdayKey, "");
            int age;
            // The birthday is parsed as yyyy-MM-dd, for example "1990-05-20"; computeAge receives
            // it and the current time, and element 0 of its result is taken as the age.
            if (!birthday.isEmpty()) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar calendar = new GregorianCalendar(Locale.US);
                try {
                    calendar.setTime(format.parse(birthday));
                    age = UserProfile.computeAge(calendar.getTime(), TimeSource.getInstance().now())[0];
                } catch (ParseException e) {
                    e.printStackTrace();
                    age = -1;
                }
            } else {
                age = -1;
            }
            mBodyMeasurement.age = age;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_measurement_editor, container, false);

        mActionButton = view.findViewById(R.id.btnReady);

        // In editing mode the Delete label and long-press listener go together, since onLongClick
        // performs the deletion and a short tap only shows a confirmation hint.
        if (mFinishMode == 0) {
            mActionButton.setText(mActivity.getResources().getString(R.string.FormEditor_Delete));
            mActionButton.setOnLongClickListener(this);
        } else {
            mActionButton.setText(mActivity.getResources().getString(R.string.FormEditor_Set));
        }

        mActionButton.setOnClickListener(this);

        Button saveToServerButton = view.findViewById(R.id.btnSaveToServer);
        saveToServerButton.setOnClickListener(this);

        TableRow row = view.findViewById(R.id.table_row_main_measurement);
        row.setOnClickListener(this);

        row = view.findViewById(R.id.table_row_waist_measurement);
        row.setOnClickListener(this);

        row = view.findViewById(R.id.table_row_neck_measurement);
        row.setOnClickListener(this);

        mHipRow = view.findViewById(R.id.table_row_hip_measurement);
        mHipRow.setOnClickListener(this);

        row = view.findViewById(R.id.table_row_adipose_measurement);
        row.setOnClickListener(this);

        LinearLayout l = view.findViewById(R.id.layDate);
        l.setOnClickListener(this);

        mWeightValue = view.findViewById(R.id.chestValue);
        mUnitMetricLabel1 = view.findViewById(R.id.unitLabel1);
        mWaistValue = view.findViewById(R.id.hipValue);
        mUnitMetricLabel2 = view.findViewById(R.id.unitLabel2);
        mModeTextViewLabel = view.findViewById(R.id.modeLabel);
        mNeckValue = view.findViewById(R.id.neckValue);
        mUnitMetricLabel3 = view.findViewById(R.id.unitLabel3);
        mHipValue = view.findViewById(R.id.waistValue);
        mbodyFatValue = view.findViewById(R.id.bodyFatValue);
        mUnitMetricLabel4 = view.findViewById(R.id.unitLabel4);
        mDateValue = view.findViewById(R.id.dateValue);

        mHeightValue = view.findViewById(R.id.heightValue);
        mGenderValue = view.findViewById(R.id.ageValue);

        // Gender 0 hides the hip row and 1 shows it; any other value leaves the layout's own
        // visibility and label unchanged.
        if (mBodyMeasurement.gender == 0) {

            mHipRow.setVisibility(View.GONE);

            mModeTextViewLabel.setText(R.string.user_settings_gender_man);

        } else if (mBodyMeasurement.gender == 1) {

            mHipRow.setVisibility(View.VISIBLE);

            mModeTextViewLabel.setText(R.string.user_settings_gender_woman);
        }

        String genderLabel = getResources().getString(R.string.user_settings_age_label);
        // The label text is the age-label resource followed by the formatted gender from settings.
        genderLabel = genderLabel + ": "
                + mformatter.formatGender(UserProfile.loadGender(mActivity.getApplicationContext()));
        mGenderValue.setText(genderLabel);

        String heightLabel = mActivity.getResources().getString(R.string.user_settings_size_label);
        Context appContext = mActivity.getApplicationContext();
        String sizeKey = appContext.getResources()
                .getString(com.jalsarix.global.R.string.global_settings_user_size_float_key);
        // Height is read again from settings and converted from centimetres the same way as in
        // onCreate, with true passed to formatSmallLength.
        heightLabel = heightLabel + ": " +
                mformatter.formatSmallLength(PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getFloat(sizeKey, -1f) / 100f, true);
        mHeightValue.setText(heightLabel);

        return view;
    }

    /**
     * Opens the numeric picker for one measurement; type is the code that onBodySizeChanged later
     * switches on, and value seeds the picker.
     */
    public void showLengthPickerDialog(final double value, final int type) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already shown under the shared "DIALOG" tag is removed first so only one
        // picker is present.
        Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }

        // The removal is committed with a back-stack entry before the new dialog is shown on the
        // same manager.
        ft.addToBackStack(null);
        ft.commit();
        BodySizeDialog d = new BodySizeDialog();

        Bundle args = new Bundle();
        args.putDouble("value", value);
        args.putInt("type", type);
        d.setArguments(args);

        // This fragment is set as target so the dialog can reach this fragment's callback; the
        // request code is 0, while the date picker uses 234.
        d.setTargetFragment(this, 0);
        d.show(fm, "DIALOG");
    }

    /**
     * Init elements relevant to the application logic
     */
    public void initDefaults() {

        mBodyMeasurement.provider = mActivity.getString(R.string.global_app_name);
        mBodyMeasurement.providerId = -1;

        mBodyMeasurement.providerDate = -1;
        mBodyMeasurement.workoutVersion = TimeSource.getInstance().now();
        mBodyMeasurement.deleted = false;
        mBodyMeasurement.appVersionCode = Appversion.getAppVersionCode(mActivity.getApplicationContext());
        // This id of -1 keeps onLongClick from issuing an update for a record that has no stored
        // row.
        mBodyMeasurement.id = -1;
    }

    @Override
    public void onDateTimeSelected(long dateTime, boolean isCancelled) {

        mBodyMeasurement.date = dateTime;
        updateUI();
    }

    @Override
    public void onClick(View v) {

        FragmentTransaction fragmentTransaction;

        Fragment prev;

        switch (v.getId()) {

            // Type codes passed to the picker: 0 weight, 2 waist, 4 hip, 3 neck, 5 body fat; they
            // must match the cases in onBodySizeChanged.
            case R.id.table_row_main_measurement: {
                showLengthPickerDialog(mBodyMeasurement.weight, 0);
                break;
            }

            case R.id.table_row_waist_measurement: {
                showLengthPickerDialog(mBodyMeasurement.waist, 2);
                break;
            }

            case R.id.table_row_hip_measurement: {
                showLengthPickerDialog(mBodyMeasurement.hip, 4);
                break;
            }

            case R.id.table_row_neck_measurement: {
                showLengthPickerDialog(mBodyMeasurement.neck, 3);
                break;
            }

            case R.id.table_row_adipose_measurement: {
                showLengthPickerDialog(mBodyMeasurement.adipose, 5);
                break;
            }

            case R.id.layDate: {
                FragmentManager ft = getFragmentManager();
                prev = ft.findFragmentByTag("DIALOG");

                fragmentTransaction = ft.beginTransaction();

                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }

                // Unlike the length picker, this removal is committed allowing state loss and is
                // not added to the back stack.
                fragmentTransaction.commitAllowingStateLoss();
                DateTimeDialog dt = new DateTimeDialog();

                dt.setTargetFragment(this, 234);

                long mCurrentTime = mBodyMeasurement.date;
                // The picker's calendar starts at the record's current date.
                dt.calendar.setTimeInMillis(mCurrentTime);

                dt.show(ft, "DIALOG");
                break;
            }

            case R.id.btnReady: {
                // In editing mode a short tap only shows the delete-confirm message; the deletion
                // itself needs a long press.
                if (mFinishMode == 0) {

                    Toast.makeText(mActivity, mActivity.getResources()
                            .getString(R.string.FormEditor_DeleteConfirm), Toast.LENGTH_SHORT).show();

                } else {
                    ChangeNotifier.notifyChange(getActivity());
                }
                break;
            }

            case R.id.btnSaveToServer: {

                /**
                 * Verify whether the information might be send to the server (otherwise do not even save it)
                 * There must be at least one relevant measurement provided
                 */

                boolean insertOnServer = false;
                // At least one measurement must be positive before anything is saved; for gender 0
                // the hip value is not counted, so a record with only hip = 90 produces the
                // warning toast instead.
                if (mBodyMeasurement.gender == 0) {

                    if (mBodyMeasurement.weight > 0 ||
                            mBodyMeasurement.adipose > 0 ||
                            mBodyMeasurement.waist > 0 ||
                            mBodyMeasurement.neck > 0) {

                        insertOnServer = true;
                    }
                } else if (mBodyMeasurement.gender == 1) {

                    if (mBodyMeasurement.weight > 0 ||
                            mBodyMeasurement.adipose > 0 ||
                            mBodyMeasurement.waist > 0 ||
                            mBodyMeasurement.hip > 0 ||
                            mBodyMeasurement.neck > 0) {

                        insertOnServer = true;
                    }
                } else {

                    if (mBodyMeasurement.weight > 0 ||
                            mBodyMeasurement.adipose > 0 ||
                            mBodyMeasurement.waist > 0 ||
                            mBodyMeasurement.hip > 0 ||
                            mBodyMeasurement.neck > 0) {

                        insertOnServer = true;
                    }
                }

                if (insertOnServer == true) {

                    // The version must strictly increase: with a stored version of 1000, now =
                    // 1500 gives 1500, while now = 1000 gives 1001.
                    long workoutVersion = mBodyMeasurement.workoutVersion;
                    long now = TimeSource.getInstance().now();
                    if (now > workoutVersion) {
                        mBodyMeasurement.workoutVersion = now;
                    } else {
                        mBodyMeasurement.workoutVersion = workoutVersion + 1;
                    }

                    mBodyMeasurement.dirty = false;
                    // The record is marked not dirty before being written through the DAO with the
                    // argument 3.
                    zalreTecDao.saveZalreTec(mBodyMeasurement, 3);

                    Context c = getContext();
                    if (c != null) {
                        // Only the zalretec table is queued for sync. It is skipped when the
                        // fragment has no context.
                        ConstraintsSyncWorker.enqueueSync(c.getApplicationContext(), true, new String[]{"zalretec"});
                    }

                    ChangeNotifier.notifyChange(getActivity());
                } else {

                    Toast.makeText(mActivity, mActivity.getResources()
                            .getString(R.string.zalretec_minimal_requirement_warning), Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Soft-deletes the record and flags it as not in sync
        BodyMeasurement measurement = mBodyMeasurement;
        if (measurement != null) {
            long id = measurement.id;
            if (id >= 0) {
                long workoutVersion = measurement.workoutVersion;
                long now = TimeSource.getInstance().now();
                // Same strictly increasing version rule as saving: now if it is later than the
                // stored version, otherwise stored version + 1.
                long version = now <= workoutVersion ? workoutVersion + 1 : now;
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("version", version);
                // insync = 0 flags the deleted row as not yet synced.
                values.put("insync", 0);
                String[] args = {Long.toString(id)};
                // The update goes through the content resolver on the row URI with the id
                // appended, and also restricts by _id.
                Uri uri = ContentUris.appendId(MatDbProvider.ZALRETEC_URI.buildUpon(), id).build();
                zalreTecDao.mResolver.update(uri, values, "_id=?", args);
            }
        }
        // Listeners are notified even when no row was updated because the id was negative.
        ChangeNotifier.notifyChange(getActivity());
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are refreshed on every resume, after onCreateView has bound them, so values
        // restored from state appear.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read back in onCreate.
        outState.putParcelable("ZALRETEC", mBodyMeasurement);
        outState.putInt("FINISHMODE", mFinishMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onBodySizeChanged(double value, int type) {

        switch (type) {

            case 0:

                mBodyMeasurement.weight = value;
                mBodyMeasurement.calculateBmi();
                break;

            case 2:

                mBodyMeasurement.waist = value;
                mBodyMeasurement.calculateBodyFat();
                break;

            case 3:

                mBodyMeasurement.neck = value;
                mBodyMeasurement.calculateBodyFat();
                break;

            case 4:

                mBodyMeasurement.hip = value;
                mBodyMeasurement.calculateBodyFat();
                break;

            case 1:

                mBodyMeasurement.height = value;
                mBodyMeasurement.calculateBmi();
                mBodyMeasurement.calculateBodyFat();
                break;

            case 5:

                mBodyMeasurement.adipose = value;
                break;

        }

        updateUI();
    }

    /**
     * Needs the views bound in onCreateView; every value that is zero or negative shows as an
     * empty field, not a number.
     */
    public void updateUI() {

        if (mBodyMeasurement.weight > 0) {
            String weight = mformatter.formatWeight((float) mBodyMeasurement.weight, false);
            mWeightValue.setText(weight);
        } else {
            mWeightValue.setText("");
        }

        if (mBodyMeasurement.waist > 0) {
            String waist = mformatter.formatSmallLength(mBodyMeasurement.waist, false);
            mWaistValue.setText(waist);
        } else {
            mWaistValue.setText("");
        }

        if (mBodyMeasurement.neck > 0) {
            String neck = mformatter.formatSmallLength(mBodyMeasurement.neck, false);
            mNeckValue.setText(neck);
        } else {
            mNeckValue.setText("");
        }

        if (mBodyMeasurement.hip > 0) {
            String hip = mformatter.formatSmallLength(mBodyMeasurement.hip, false);
            mHipValue.setText(hip);
        } else {
            mHipValue.setText("");
        }

        if (mBodyMeasurement.adipose > 0) {
            // Body fat is stored as a fraction and shown as a percentage with two decimals, so
            // 0.235 displays as 23.50, using the default locale's separator.
            String adipose = String.format("%.2f", 100 * mBodyMeasurement.adipose);
            mbodyFatValue.setText(adipose);
        } else {
            mbodyFatValue.setText("");
        }

        mDateValue.setText(UnitFormatter.formatDateTime(3, 3, mBodyMeasurement.date));

        // Unit preference "0" selects metric units
        String key = mActivity.getResources().getString(R.string.prefUnitLength);
        String units;
        // The stored preference is a string parsed as an integer, so a non-numeric value throws
        // NumberFormatException; any value other than 0 selects inches.
        if (Integer.parseInt(mPrefs.getString(key, "0")) == 0) {
            units = "cm";
        } else {
            units = "in";
        }

        // Labels 2 to 4 take the length unit and label 1 the weight unit.
        mUnitMetricLabel2.setText(units);
        mUnitMetricLabel3.setText(units);
        mUnitMetricLabel4.setText(units);

        key = mActivity.getResources().getString(R.string.prefUnitWeight);
        // Weight unit follows the same rule: 0 gives kg, any other value lbs.
        units = Integer.parseInt(mPrefs.getString(key, "0")) == 0 ? "kg" : "lbs";

        mUnitMetricLabel1.setText(units);
    }
}

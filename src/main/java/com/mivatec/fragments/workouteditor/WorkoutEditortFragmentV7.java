/*
 * Backs the screen that finishes or edits one workout. It reads the workout id and its modes from
 * the launching intent or from saved state, loads the stored workout, and keeps each editable
 * value in its own field, with a has-flag beside most of them. Each row opens a dialog whose
 * result lands in those fields through onClick(DialogInterface, int), a typed callback or the
 * distance listeners, and initDefaults repaints the rows from the fields. The save button checks
 * the required values, copies the fields onto the WorkoutSummary and hands it to WorkoutSaver on
 * the thread pool, while discard can delete the stored workout through the content provider.
 * onCreateView must run before initDefaults or any dialog result, since both write to the views it
 * finds, and onStart/onStop attach and detach the background loaders' listeners.
 */
package com.mivatec.fragments.workouteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.backup2.GoogleFitBackup;
import app.backup2.SmashrunOAuth;
import app.backup2.TwitterService;

import base.BaseActivity;

import app.billing.DialogHelper;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.services.dataservice.DataWorker;

import androidx.core.content.ContextCompat;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.dialog.ElevationThresholdDialogFragment;
import app.dialog.EquipmentPickerDialog;
import app.dialog.OnSportTypeSelectedListener;
import app.dialog.SportTypeDialog;

import app.dialogs.DateTimeDialog;
import app.dialogs.PlanFinishedDialogFragment;

import editor.ClearTextListener;
import editor.DurationDismissListener;
import editor.DurationOkListener;
import callback.ResultCallback;
import editor.SaveCompleteCallback;
import editor.TitleFilterProvider;
import editor.TitleStringConverter;

import helpers.MathHelpers;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import app.locale.LanguageLocale;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.ReverseGeocodeTask;
import app.workout.model.RouteThumbnailTask;
import app.workout.model.TrackRecorder;
import app.workout.model.UserProfile;
import app.workout.model.WorkoutSummary;

import app.prefs2.NetworkUtils;
import app.prefs2.TimeSource;

import app.workout2.ChipLoader;
import app.workout2.PremiumManager;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import app.workout2.UuidMapLoader;
import app.workout2.WorkoutSaver;
import app.workout2.WorkoutSelectionLoader;

/**
 * Implements the callback interfaces of its dialogs, background tasks and premium manager so they
 * all report straight into this fragment. The fields are public, so helper classes such as
 * DistanceConfirmListener read and write them directly.
 */
public class WorkoutEditortFragmentV7 extends Fragment implements OnSportTypeSelectedListener,
        DialogInterface.OnClickListener, View.OnClickListener, DateTimeDialog.DateTimeCallback,
        RouteThumbnailTask.ThumbnailCallback, ReverseGeocodeTask.LocationNameCallback,
        WorkoutEditorActivity.BackPressListener, EquipmentPickerDialog.SelectionDoneListener, ChipLoader.Listener,
        UuidMapLoader.Listener, PlanFinishedDialogFragment.PlanFinishedCallback,
        WorkoutSelectionLoader.SelectionHost, PremiumManager.StatusListener,
        ElevationThresholdDialogFragment.ThresholdCallback {

    public static final int DEFAULT_ID = 0;

    /**
     * Tag passed to SportTypeDialog and EquipmentPickerDialog; onSportTypeChanged ignores any
     * result whose id differs from this value.
     */
    private static final int loaderTagId = 9923;

    /**
     * Route picture from RouteThumbnailTask or decoded from the PNG bytes in saved state; on save
     * it is copied to workout.thumb only for recorded workouts.
     */
    public Bitmap thumbnail;
    public String locationName;
    public boolean locationNameSet;
    public TextView locationText;

    /** RouteThumbnailTask's result: the route picture of the workout being saved. */
    @Override
    public void onThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
    }

    /** ReverseGeocodeTask's result: the place name the generated title uses. */
    @Override
    public void onLocationName(String name) {
        locationName = name;
        locationNameSet = true;
        if (locationText != null) locationText.setText(name);
    }
    /**
     * Equipment selection keyed by string with a checked flag. The same map object goes to
     * ChipLoader and EquipmentPickerDialog, survives rotation as a serializable bundle entry, and
     * reaches WorkoutSaver only through the save button.
     */
    public HashMap<String, Boolean> equipmentMap = new HashMap<>();
    public Activity activity;
    public int tagId;
    /**
     * -1 means no stored workout; discard deletes through the provider only for ids of zero or
     * more.
     */
    public long workoutId = -1L;
    public Button saveButton;
    public ImageView fitnessIcon0;
    public ImageView fitnessIcon1;
    public ImageView fitnessIcon2;
    public ImageView fitnessIcon3;
    public ImageView fitnessIcon4;
    public ImageView weatherIcon0;
    public ImageView weatherIcon1;
    public ImageView weatherIcon2;
    public ImageView weatherIcon3;
    public ImageView weatherIcon4;
    public View shareRow;
    public CheckBox shareCheck;
    public View smashrunRow;
    public CheckBox smashrunCheck;
    public View twitterRow;
    public CheckBox twitterCheck;
    public View googleFitRow;
    public CheckBox googleFitCheck;
    /**
     * 1 unless the intent's deletemode extra is true, which gives 0. With 0 the left button reads
     * discard and asks before deleting, the thumbnail and place-name tasks run, and onStart loads
     * the equipment selection instead of the uuid map.
     */
    public int finishMode = 1;
    public View equipmentRow, equipmentRow2;
    public ChipGroup equipmentChips;
    public Cursor cursor;
    public MatDbProviderUtils dbUtils;
    public ResultCallback callback;
    /**
     * True for a hand-entered workout (no workoutid extra, or stored type 4); it shows the date
     * and duration rows, adds required fields to the save check and changes what save copies.
     */
    public boolean manualMode = false;
    /**
     * 0 when the intent's loadselectedmode extra is true, otherwise 1; carried across rotation
     * through saved state.
     */
    public int loaderMode = 1;
    /**
     * Read only from the intent's planfinished extra; it is not written to saved state.
     */
    public boolean planFinished;
    /**
     * Whether Smashrun sharing is offered at all; from the intent it needs both the smashrun extra
     * and an existing SmashrunOAuth login.
     */
    public boolean smashrunMode = true;
    /**
     * State of the Smashrun checkbox, set from the login in onCreateView and toggled by the row.
     */
    public boolean smashrunConnected;
    public boolean twitterMode;
    /**
     * Checkbox state for Twitter sharing; shareGoogleFit below plays the same part for Google Fit.
     */
    public boolean shareTwitter;
    public boolean googleFitMode;
    public boolean shareGoogleFit;
    public TextView sportText;
    public TextView temperatureText;
    public TextView energyText;
    public TextView titleText;
    public TextView distanceText;
    public TextView heartrateText;
    public TextView noteText;
    /**
     * Root of the layout inflated for the latest row dialog. onClick(DialogInterface, int) picks
     * its branch from this view's id, so it must be set before the dialog shows, and each layout's
     * root id must match one of that method's cases.
     */
    public View currentView;
    public TextView startTimeText;
    public TextView durationText;
    public TextView distanceText2;
    /**
     * The AlertDialog most recently built by a row; the distance text watcher reads its OK button
     * and onPause dismisses it.
     */
    public AlertDialog dialog;
    public NumberPicker hoursPicker;
    public NumberPicker minutesPicker;
    public NumberPicker secondsPicker;

    public ProgressDialog progressDialog;
    public SharedPreferences prefs;

    /**
     * Created anew each time showValueDialog runs; DistanceConfirmListener reads the input and
     * shows or hides the error view.
     */
    public EditText distanceInput;
    public TextView distanceError;
    /**
     * Converts between meters and the user's display unit and formats values; created in onAttach,
     * so it exists before onCreate runs.
     */
    public UnitFormatter formatter;
    public UserProfile userProfile;
    public WorkoutSummary workout;
    public double userSize;
    public double userWeight;
    public int userGender;
    public int userAge;
    /**
     * Elevation threshold and its climb and descent values, taken from the stored workout or the
     * threshold dialog and written onto the workout on save.
     */
    public double thresholdClimb;
    public double thresholdDescent;
    public int elevationThreshold;
    /**
     * Each has-flag says whether its value was set; initDefaults shows no_value for a row whose
     * flag is false, and the save check tests some of them.
     */
    public boolean hasDistance;
    public boolean hasDuration;
    public boolean hasStartTime;
    public int energy;
    /**
     * -100.0 marks no temperature; save counts a value as real only when it is above -100 and
     * hasTemperature is set.
     */
    public double temperature = -100.0;
    public int hrMin;
    public int hrMean;
    public int hrMax;
    public boolean hasNote;
    public boolean hasTemperature;
    /**
     * Index 0 to 4 of the highlighted fitness icon; weatherSelection below works the same way for
     * the weather icons.
     */
    public int fitnessSelection = 0;
    public String title = "";
    public String note = "";
    public long startTime;
    public long endTime;
    public long duration;
    public double distance;
    public int sportNumber;
    public boolean hasTitle;
    public boolean hasSport;
    public boolean hasHeartrate;
    public boolean shareMode;

    public int weatherSelection = 0;

    /**
     * When true, the default, a new recorded workout in delete mode starts ReverseGeocodeTask for
     * a place name.
     */
    public boolean generateTitle = true;
    /**
     * True for an indoor workout (stored type 1); indoor workouts get the distance row and lose
     * the threshold row, as manual ones do.
     */
    public boolean indoor = false;

    public WorkoutSelectionLoader selectionLoader;
    public ChipLoader chipLoader;
    public UuidMapLoader uuidLoader;

    public PremiumManager premium;

    public View progressContainer;
    public ProgressBar progressBar;

    /**
     * Set once showValueDialog finds that keyboard as the default input method; from then on the
     * distance is shown and parsed in the app locale instead of English.
     */
    public boolean latinIme = false;
    /**
     * Adapter for title suggestions, kept in a field so onDestroy can release its cursor.
     */
    public SimpleCursorAdapter adapter;

    public View thresholdRow;
    public TextView thresholdText;

    public View dateRow;
    public View durationRow;
    public View distanceRow;
    public View distanceRow2;

    /**
     * Toggled by the share row and shown only as that row's checkbox; it starts from a preference
     * when shareMode is on.
     */
    public boolean showAdvanced;
    /**
     * Computed in initDefaults from the mode, the workout's app version and the sport number.
     */
    public boolean showSmashrunRow;
    /** The running save: its task holds it only weakly, so the screen keeps it until the result comes. */
    public WorkoutSaver saver;

    /**
     * Runs before onCreate, so the formatter, profile and database helper built here are ready for
     * every later lifecycle step.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        formatter = new UnitFormatter(activity);
        userProfile = new UserProfile(this.activity);
        dbUtils = new MatDbProviderUtils(this.activity);

        // Results go to the target fragment when one was set, otherwise to the host activity.
        // Either one must implement ResultCallback, or attaching fails with a ClassCastException.
        try {
            if (getTargetFragment() != null)
                callback = (ResultCallback) getTargetFragment();
            else {
                callback = (ResultCallback) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement IOnWorkoutEditorDialogFragmentDoneListener");
        }

        // The fragment registers for back presses only inside WorkoutEditorActivity; onDetach
        // clears the same field.
        try {
            if (this.activity instanceof WorkoutEditorActivity)
                ((WorkoutEditorActivity) this.activity).backListener = this;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.activity + " calling class must be WorkoutEditorActivity");
        }

    }


    /**
     * Restores every field from saved state after rotation or process death. On a first start it
     * reads the fields from the launching intent's extras instead, so the two paths fill the same
     * fields from different sources.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        int APP_VERSION = 0;
        try {
            APP_VERSION = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // premium and prefs are needed by onStart, onResume and the shareMode check at the end, so
        // they are created before either path below runs.
        premium = new PremiumManager(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        // Each key written by onSaveInstanceState is read back here; a missing key leaves the
        // field at its declared default.
        if (savedInstanceState != null) {

                if (savedInstanceState.containsKey("mTitle"))
                    title = savedInstanceState.getString("mTitle");

                if (savedInstanceState.containsKey("mHasTitle"))
                    hasTitle = savedInstanceState.getBoolean("mHasTitle");

                if (savedInstanceState.containsKey("mNote"))
                    note = savedInstanceState.getString("mNote");

                if (savedInstanceState.containsKey("mHasNote"))
                    hasNote = savedInstanceState.getBoolean("mHasNote");

                if (savedInstanceState.containsKey("mTemperature"))
                    temperature = savedInstanceState.getDouble("mTemperature");

                if (savedInstanceState.containsKey("mHasTemperature"))
                    hasTemperature = savedInstanceState.getBoolean("mHasTemperature");

                if (savedInstanceState.containsKey("mEnergy"))
                    energy = savedInstanceState.getInt("mEnergy");

                if (savedInstanceState.containsKey("mSportNumber"))
                    sportNumber = savedInstanceState.getInt("mSportNumber");

                if (savedInstanceState.containsKey("mHasSport"))
                    hasSport = savedInstanceState.getBoolean("mHasSport");

                if (savedInstanceState.containsKey("mHrMin"))
                    hrMin = savedInstanceState.getInt("mHrMin");

                if (savedInstanceState.containsKey("mHrMean"))
                    hrMean = savedInstanceState.getInt("mHrMean");

                if (savedInstanceState.containsKey("mHrMax"))
                    hrMax = savedInstanceState.getInt("mHrMax");

            if (savedInstanceState.containsKey("mElevationThreshold"))
                elevationThreshold = savedInstanceState.getInt("mElevationThreshold");

            if (savedInstanceState.containsKey("mThresholdClimb"))
                thresholdClimb = savedInstanceState.getDouble("mThresholdClimb");

            if (savedInstanceState.containsKey("mThresholdDescent"))
                thresholdDescent = savedInstanceState.getDouble("mThresholdDescent");

                if (savedInstanceState.containsKey("mHasHeartrate"))
                    hasHeartrate = savedInstanceState.getBoolean("mHasHeartrate");

                if (savedInstanceState.containsKey("mWorkoutId"))
                    workoutId = savedInstanceState.getLong("mWorkoutId");

                if (savedInstanceState.containsKey("mTagId"))
                    tagId = savedInstanceState.getInt("mTagId");

                if (savedInstanceState.containsKey("mUserSize"))
                    userSize = savedInstanceState.getDouble("mUserSize");

                if (savedInstanceState.containsKey("mUserWeight"))
                    userWeight = savedInstanceState.getDouble("mUserWeight");

                // Gender is clamped: 0 and 1 pass through, and any other stored number becomes 2.
                if (savedInstanceState.containsKey("mUserGender")) {
                    int gender = savedInstanceState.getInt("mUserGender");
                    if (gender == 1) userGender = 1;
                    else if (gender == 0) userGender = 0;
                    else userGender = 2;
                }

                if (savedInstanceState.containsKey("mUserAge"))
                    userAge = savedInstanceState.getInt("mUserAge");

                if (savedInstanceState.containsKey("mStartTime"))
                    startTime = savedInstanceState.getLong("mStartTime");

                if (savedInstanceState.containsKey("mEndTime"))
                    endTime = savedInstanceState.getLong("mEndTime");

                if (savedInstanceState.containsKey("mHasStartTime"))
                    hasStartTime = savedInstanceState.getBoolean("mHasStartTime");

                if (savedInstanceState.containsKey("mDuration"))
                    duration = savedInstanceState.getLong("mDuration");

                if (savedInstanceState.containsKey("mHasDuration"))
                    hasDuration = savedInstanceState.getBoolean("mHasDuration");

                if (savedInstanceState.containsKey("mDistance"))
                    distance = savedInstanceState.getDouble("mDistance");

                if (savedInstanceState.containsKey("mHasDistance"))
                    hasDistance = savedInstanceState.getBoolean("mHasDistance");

            // The thumbnail comes back from PNG bytes; a null array, stored when there was no
            // thumbnail, leaves the field null.
            if (savedInstanceState.containsKey("mThumb")) {
                byte[] byteArray = savedInstanceState.getByteArray("mThumb");
                if (byteArray != null)
                    thumbnail = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }

                if (savedInstanceState.containsKey("mShareMode"))
                    shareMode = savedInstanceState.getBoolean("mShareMode");


                if (savedInstanceState.containsKey("mSmashrunMode"))
                    smashrunMode = savedInstanceState.getBoolean("mSmashrunMode");

                if (savedInstanceState.containsKey("mTwitterMode"))
                    twitterMode = savedInstanceState.getBoolean("mTwitterMode");

                if (savedInstanceState.containsKey("mShareWithTwitter"))
                    shareTwitter = savedInstanceState.getBoolean("mShareWithTwitter");

                if (savedInstanceState.containsKey("mGoogleFitMode"))
                    googleFitMode = savedInstanceState.getBoolean("mGoogleFitMode");

                if (savedInstanceState.containsKey("mShareWithGoogleFit"))
                    shareGoogleFit = savedInstanceState.getBoolean("mShareWithGoogleFit");

                // Any finish mode other than 1 is read back as 0, so only the two known modes can
                // appear after a restore.
                if (savedInstanceState.containsKey("mFinishMode")) {
                    int mode = savedInstanceState.getInt("mFinishMode");
                    if (mode == 1) finishMode = 1;
                    else finishMode = 0;
                }

                if (savedInstanceState.containsKey("mFittnesSelectionNumber"))
                    fitnessSelection = savedInstanceState.getInt("mFittnesSelectionNumber");

                if (savedInstanceState.containsKey("mWeatherSelectionNumber"))
                    weatherSelection = savedInstanceState.getInt("mWeatherSelectionNumber");

                if (savedInstanceState.containsKey("mIsManualMode"))
                    manualMode = savedInstanceState.getBoolean("mIsManualMode");

                // Any loader mode other than 0 is read back as 1.
                if (savedInstanceState.containsKey("mLoaderMode")) {
                    int mode = savedInstanceState.getInt("mLoaderMode");
                    if (mode == 0) loaderMode = 0;
                    else loaderMode = 1;
                }

                if (savedInstanceState.containsKey("mGenerateNewTitle"))
                    generateTitle = savedInstanceState.getBoolean("mGenerateNewTitle", true);

                if (savedInstanceState.containsKey("mIsIndoorType"))
                    indoor = savedInstanceState.getBoolean("mIsIndoorType", false);

                // The map is read back as the same HashMap type that onSaveInstanceState stored.
                if (savedInstanceState.containsKey("mEquipmentMap"))
                    equipmentMap = (HashMap<String, Boolean>) savedInstanceState.getSerializable("mEquipmentMap");
        } else {

            // On a first start, everything comes from the launching intent. Without extras the
            // declared defaults stand, with workoutId -1 and manualMode false.
            Intent args = getActivity().getIntent();
            if (args != null && args.getExtras() != null) {

                Bundle bundle = args.getExtras();
                // A workoutid extra means editing a stored workout. Without it, a new manual entry
                // starts now, with sportNumber set to 22.
                if (bundle.containsKey("workoutid")) {
                    manualMode = false;
                    workoutId = bundle.getLong("workoutid", -1L);
                } else {
                    manualMode = true;
                    startTime = TimeSource.getInstance2().now();
                    sportNumber = 22;
                }

                // Only a deletemode extra that is true gives finishMode 0; a false or missing
                // extra gives 1.
                if (bundle.containsKey("deletemode")) {
                    boolean deleteMode = bundle.getBoolean("deletemode", false);
                    if (deleteMode)
                        finishMode = 0;
                    else finishMode = 1;
                } else
                    finishMode = 1;


                // Only a true loadselectedmode extra gives loaderMode 0; a false or missing one
                // gives 1.
                if (bundle.containsKey("loadselectedmode")) {
                    boolean loadSelection = bundle.getBoolean("loadselectedmode", false);
                    if (loadSelection)
                        loaderMode = 0;
                    else loaderMode = 1;
                } else
                    loaderMode = 1;


                if (bundle.containsKey("share")) {
                    boolean forceShare = bundle.getBoolean("share", false);
                    if (forceShare)
                        shareMode = true;
                    else
                        shareMode = false;
                } else {
                    shareMode = false;
                }

                // Smashrun is offered only when the extra asks for it and SmashrunOAuth already
                // reports a login; any other case turns it off.
                if (bundle.containsKey("smashrun")) {

                    boolean smashRun = bundle.getBoolean("smashrun", false);

                    final Context context = getContext();

                    boolean enabledSmashRun = new SmashrunOAuth(context).isLoggedIn();

                    if (smashRun && enabledSmashRun) {
                        smashrunMode = true;
                    } else {
                        smashrunMode = false;
                    }
                } else {
                    smashrunMode = false;
                }

                // The Twitter and Google Fit rows always start hidden on a first start; only the
                // restore path can bring back a saved true.
                twitterMode = false;

                googleFitMode = false;

                if (bundle.containsKey("generatenewtitle")) {
                    generateTitle = bundle.getBoolean("generatenewtitle", true);
                } else {
                    generateTitle = true;
                }

                // planFinished has no saved-state key, so after a restore it keeps its default
                // false.
                if (bundle.containsKey("planfinished")) {
                    planFinished = bundle.getBoolean("planfinished", false);
                } else {
                    planFinished = false;
                }
            }
        }

        // The share checkbox starts from the advanced preference only when the share row is shown;
        // otherwise showAdvanced keeps its default false.
        if (shareMode) {
            showAdvanced = prefs.getBoolean(getResources().getString(R.string.pref_show_advanced_key), false);
        }
    }

    /**
     * Shows both equipment rows when the user has map access or owns the premium SKU, and hides
     * them otherwise. It is called from onResume and from each status callback, since onCreateView
     * starts the rows hidden.
     */
    public final void updateEquipmentRows() {
        if (premium.hasMapAccess() || premium.hasPurchase(premium.premiumSku)) {
            equipmentRow.setVisibility(View.VISIBLE);
            equipmentRow2.setVisibility(View.VISIBLE);
        } else {
            equipmentRow.setVisibility(View.GONE);
            equipmentRow2.setVisibility(View.GONE);
        }
    }

    /**
     * Turned on just before a save task starts, so the progress views cover the screen while
     * WorkoutSaver runs.
     */
    public final void setProgressVisible(boolean visible) {
        if (visible) {
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every row and text view, wires the clicks, loads the stored workout when there is an
     * id, and finally paints all rows through initDefaults. The order matters: initDefaults needs
     * each view, and the stored workout's type must be read before it runs.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_workout_editor_v7, container, false);

        progressContainer = rootView.findViewById(R.id.progressContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // saveButton holds the cancel_button view, which is wired to discarding; the save_button
        // view goes to this fragment's onClick.
        saveButton = (Button) rootView.findViewById(R.id.cancel_button);
        if (finishMode == 0)
            saveButton.setText(activity.getResources().getString(R.string.button_discard));
        saveButton.setOnClickListener(new DiscardClickListener());
        ((Button) rootView.findViewById(R.id.save_button)).setOnClickListener(this);

        View sportRow = rootView.findViewById(R.id.row_sport);
        sportRow.setOnClickListener(this);
        sportText = (TextView) rootView.findViewById(R.id.text_sport);

        // Each icon gets its own FitnessSelectionListener, which picks the selection from the id
        // of the clicked view.
        fitnessIcon0 = (ImageView) rootView.findViewById(R.id.fitness_icon_0);
        fitnessIcon0.setOnClickListener(new FitnessSelectionListener());

        fitnessIcon1 = (ImageView) rootView.findViewById(R.id.fitness_icon_1);
        fitnessIcon1.setOnClickListener(new FitnessSelectionListener());

        fitnessIcon2 = (ImageView) rootView.findViewById(R.id.fitness_icon_2);
        fitnessIcon2.setOnClickListener(new FitnessSelectionListener());

        fitnessIcon3 = (ImageView) rootView.findViewById(R.id.fitness_icon_3);
        fitnessIcon3.setOnClickListener(new FitnessSelectionListener());

        fitnessIcon4 = (ImageView) rootView.findViewById(R.id.fitness_icon_4);
        fitnessIcon4.setOnClickListener(new FitnessSelectionListener());

        weatherIcon0 = (ImageView) rootView.findViewById(R.id.weather_icon_0);
        weatherIcon0.setOnClickListener(new WeatherSelectionListener());

        weatherIcon1 = (ImageView) rootView.findViewById(R.id.weather_icon_1);
        weatherIcon1.setOnClickListener(new WeatherSelectionListener());

        weatherIcon2 = (ImageView) rootView.findViewById(R.id.weather_icon_2);
        weatherIcon2.setOnClickListener(new WeatherSelectionListener());

        weatherIcon3 = (ImageView) rootView.findViewById(R.id.weather_icon_3);
        weatherIcon3.setOnClickListener(new WeatherSelectionListener());

        weatherIcon4 = (ImageView) rootView.findViewById(R.id.weather_icon_4);
        weatherIcon4.setOnClickListener(new WeatherSelectionListener());

        thresholdRow = rootView.findViewById(R.id.row_threshold);
        thresholdText = (TextView) rootView.findViewById(R.id.text_threshold);

        // indoor and manualMode may still hold intent or restored values at this point;
        // initDefaults repeats this check after the stored workout's type is read.
        if (!indoor && !manualMode) {
            thresholdRow.setVisibility(View.VISIBLE);
            thresholdRow.setOnClickListener(this);
        } else {
            thresholdRow.setVisibility(View.GONE);
        }


        View noteRow = rootView.findViewById(R.id.row_note);
        noteRow.setOnClickListener(this);
        noteText = (TextView) rootView.findViewById(R.id.text_note);

        View temperatureRow = rootView.findViewById(R.id.row_temperature);
        temperatureRow.setOnClickListener(this);
        temperatureText = (TextView) rootView.findViewById(R.id.text_temperature);

        View energyRow = rootView.findViewById(R.id.row_energy);
        energyRow.setOnClickListener(this);
        energyText = (TextView) rootView.findViewById(R.id.text_energy);

        View hrtRow = rootView.findViewById(R.id.row_heartrate);
        hrtRow.setOnClickListener(this);
        heartrateText = (TextView) rootView.findViewById(R.id.text_heartrate);


        View title_row = rootView.findViewById(R.id.row_title);
        title_row.setOnClickListener(this);
        titleText = (TextView) rootView.findViewById(R.id.text_title);

        dateRow = rootView.findViewById(R.id.row_datetime);
        dateRow.setOnClickListener(this);
        startTimeText = (TextView) rootView.findViewById(R.id.text_datetime);

        durationRow = rootView.findViewById(R.id.row_duration);
        durationRow.setOnClickListener(this);
        durationText = (TextView) rootView.findViewById(R.id.text_duration);

        distanceRow = rootView.findViewById(R.id.row_value);
        distanceRow.setOnClickListener(this);
        distanceText = (TextView) rootView.findViewById(R.id.text_value);

        distanceRow2 = rootView.findViewById(R.id.row_value2);
        distanceRow2.setOnClickListener(this);
        distanceText2 = (TextView) rootView.findViewById(R.id.text_value2);

        equipmentRow = rootView.findViewById(R.id.row_equipment_title);
        equipmentRow.setOnClickListener(this);
        equipmentRow2 = rootView.findViewById(R.id.row_equipment);
        equipmentChips = (ChipGroup) rootView.findViewById(R.id.chip_group);

        // initially set invisible, may be changed in premium update
        equipmentRow.setVisibility(View.GONE);
        equipmentRow2.setVisibility(View.GONE);


        shareRow = rootView.findViewById(R.id.row_share);
        shareRow.setOnClickListener(this);
        shareCheck = (CheckBox) rootView.findViewById(R.id.check_share);

        // The share row exists only when the intent or saved state turned shareMode on.
        if (!shareMode) {
            shareRow.setVisibility(View.GONE);
        } else {
            shareRow.setVisibility(View.VISIBLE);
        }

        smashrunRow = rootView.findViewById(R.id.row_smashrun);
        smashrunRow.setOnClickListener(this);
        smashrunCheck = (CheckBox) rootView.findViewById(R.id.check_smashrun);

        // smashrunConnected starts from the login state, so a logged-in account starts ticked;
        // initDefaults decides afterwards whether the row stays visible.
        if (!smashrunMode) {
            smashrunRow.setVisibility(View.GONE);
        } else {
            smashrunRow.setVisibility(View.VISIBLE);

            final Context context = getContext();

            smashrunConnected = new SmashrunOAuth(context).isLoggedIn();
        }


        twitterRow = rootView.findViewById(R.id.row_twitter);
        twitterRow.setOnClickListener(this);
        twitterCheck = (CheckBox) rootView.findViewById(R.id.check_twitter);

        if (!twitterMode) {
            twitterRow.setVisibility(View.GONE);
        } else {
            twitterRow.setVisibility(View.VISIBLE);

            final Context context = getContext();

            // Twitter sharing starts ticked only with a login and an available network.
            shareTwitter = new TwitterService(context).isLoggedIn() && NetworkUtils.isNetworkAvailable(activity);
        }


        googleFitRow = rootView.findViewById(R.id.row_googlefit);
        googleFitRow.setOnClickListener(this);
        googleFitCheck = (CheckBox) rootView.findViewById(R.id.check_googlefit);

        if (!googleFitMode) {
            googleFitRow.setVisibility(View.GONE);
        } else {
            googleFitRow.setVisibility(View.VISIBLE);

            final Context context = getContext();

            // Google Fit sharing starts ticked when GoogleFitBackup reports a login; unlike
            // Twitter, no network check is made.
            shareGoogleFit = new GoogleFitBackup(context).isLoggedIn();
        }

        // Every branch below ends with a non-null workout, using an empty WorkoutSummary when
        // nothing was loaded, so later code such as onStart and the save button can use workout
        // without a null check.
        if (activity.getContentResolver() != null) {
            if (workoutId != -1) {

                // Loads the stored workout by id. A null holder leaves workout untouched, and the
                // null check further down then supplies an empty summary.
                TrackRecorder holder = dbUtils.loadWorkoutHolderById(workoutId);
                if (holder != null) {
                    // The thumbnail and place-name tasks start only for a recorded workout in
                    // delete mode, and the place name also needs generateTitle. Both run in the
                    // background and report through onThumbnail and onLocationName.
                    if (!manualMode && finishMode == 0) {
                        RouteThumbnailTask thumbnailTask = new RouteThumbnailTask(activity, this);
                        thumbnailTask.execute(new TrackRecorder[]{holder});
                    }
                    if (!manualMode && finishMode == 0 && generateTitle) {
                        ReverseGeocodeTask locationTask = new ReverseGeocodeTask(activity, this);
                        locationTask.execute(new TrackRecorder[]{holder});
                    }

                    // These assignments run only on first creation, so restored values are kept
                    // after a restore.
                    workout = holder.getWorkout();
                    // The stored values set every has-flag to true except temperature, which keeps
                    // the workout's own flag. hrMean truncates the stored average, e.g. 142.8
                    // becomes 142.
                    if(workout != null && savedInstanceState == null) {
                        title = workout.title;
                        hasTitle = true;

                        sportNumber = workout.sport;
                        hasSport = true;

                        startTime = workout.startTime;
                        endTime = workout.endTime;
                        hasStartTime = true;

                        duration = workout.segmentsDuration;
                        hasDuration = true;

                        distance = workout.distSegments;
                        hasDistance = true;

                        hrMin = workout.minHr;
                        hrMean = (int) workout.evrHr;
                        hrMax = workout.maxHr;
                        hasHeartrate = true;

                        fitnessSelection = workout.fitness;
                        weatherSelection = workout.weather;
                        energy = workout.energy;

                        temperature = workout.temperature;
                        hasTemperature = workout.hasTemperature;

                        note = workout.note;
                        hasNote = true;

                        elevationThreshold = workout.eleThreshold;
                        thresholdClimb = workout.eleThresholdClimbing;
                        thresholdDescent = workout.eleThresholdDescent;
                    }
                }

                // The stored type settles the mode over whatever the intent or saved state said,
                // and an unknown type is treated like an outdoor recording.
                if(workout != null){
                    int type = workout.type;

                    // 4: manual, 0: outdoor, 1: indoor
                    if(type == 4){
                        manualMode = true;
                        indoor = false;
                    } else if(type == 0){
                        manualMode = false;
                        indoor = false;
                    } else if(type == 1){
                        indoor = true;
                        manualMode = false;
                    } else { // unknown type
                        manualMode = false;
                        indoor = false;
                    }
                } else {
                    workout = new WorkoutSummary();
                }

            } else {
                workout = new WorkoutSummary();
            }
        } else { // no db access
            workout = new WorkoutSummary();
        }

        // Manual entries edit date and duration. distanceRow (row_value) is hidden in both modes,
        // and only the second distance row is offered, for indoor or manual workouts.
        if (manualMode) {
            dateRow.setVisibility(View.VISIBLE);
            durationRow.setVisibility(View.VISIBLE);
            distanceRow.setVisibility(View.GONE);
        } else {
            dateRow.setVisibility(View.GONE);
            durationRow.setVisibility(View.GONE);
            distanceRow.setVisibility(View.GONE);
        }

        if (!indoor && !manualMode) {
            distanceRow2.setVisibility(View.GONE);
        } else {
            distanceRow2.setVisibility(View.VISIBLE);
        }

        // Paints every row from the fields now that the views exist and the mode is final.
        initDefaults();

        // The profile values overwrite any restored ones, so they always follow the current
        // profile; userWeight feeds the energy estimate in onSportTypeChanged.
        userAge = userProfile.getAge();
        userSize = userProfile.getSizeMeters();
        userWeight = userProfile.getWeight();
        userGender = userProfile.getGender();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The loaders are created here, but their listeners are attached only in onStart and
        // removed in onStop.
        selectionLoader = new WorkoutSelectionLoader();
        chipLoader  = new ChipLoader();
        uuidLoader = new UuidMapLoader();

        return rootView;
    }

    /**
     * Starts ChipTask on the thread pool with the current equipment map as the checked set. Its
     * result goes to chipLoader.listener, which onStart set to this fragment.
     */
    public final void loadChips() {
        chipLoader.context = activity;
        chipLoader.selected = equipmentMap;
        new ChipLoader.ChipTask(chipLoader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Drops the result callback and releases the title adapter's cursor; changeCursor(null) also
     * closes the old cursor.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        callback = null;

        if (adapter != null)
            adapter.changeCursor(null);
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        try {
            if (activity instanceof WorkoutEditorActivity)
                ((WorkoutEditorActivity) activity).backListener = null;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " calling class must be WorkoutEditorActivity");
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The up arrow goes through saveOrFinish, which saves a recorded workout before closing and
     * just closes for a manual one; other items keep the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                saveOrFinish();
                result = true;
                break;
        }
        return result;

    }


    /**
     * For a recorded workout, it saves the workout object as it stands: status 1, not in sync,
     * type derived from its sport, and the thumbnail if there is one. The activity finishes when
     * WorkoutSaver calls back. Unlike the save button, it copies none of the edited fields and
     * passes no equipment selection. A manual entry is closed without saving.
     */
    public final void saveOrFinish() {
        if (!manualMode) {

            workout.status = 1;
            workout.type = SportTypes.getById(workout.sport).locationType;
            workout.inSync = false;
            if (thumbnail != null) {
                workout.thumb = thumbnail;
            }

            setProgressVisible(true);

            saver = new WorkoutSaver(new WorkoutSaver.SaveCallback() {
                @Override
                public final void onSaveComplete() {
                    // getActivity() can be null by the time the background save finishes, so
                    // finishing is guarded.
                    final Activity fragmentActivity = getActivity();
                    if (fragmentActivity != null)
                        fragmentActivity.finish();
                }
            });
            saver.context = activity;
            saver.equipmentSelection = null;
            new WorkoutSaver.SaveWorkoutTask(saver).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new WorkoutSummary[]{workout});
        } else {
            final Activity fragmentActivity = getActivity();
            if (fragmentActivity != null)
                fragmentActivity.finish();
        }
    }

    /**
     * Sets the action bar title by mode and repaints the icon selections each time the screen
     * comes back.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (manualMode)
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_add_workout_v7);
        else
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_edit_workout_v7);

        updateFitnessIcons();
        updateWeatherIcons();

        try{
            final Context service = getContext();
            if(service != null){
                // Enqueues DataWorker with the single argument "err" on every resume, only when a
                // context is available.
                DataWorker.enqueueDataWork(service,  new String [] {"err"}, null);
            }
        } catch(Exception e){
            // scheduling failures are ignored
        }

        // Premium access and the equipment chips are refreshed on each resume, so changes made
        // while the screen was paused show up.
        updateEquipmentRows();
        loadChips();
    }

    /**
     * Writes each key that onCreate reads back. planFinished, smashrunConnected, showAdvanced and
     * the place name are not written; onCreate and onCreateView rebuild or default them.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mTitle", title);
        savedInstanceState.putBoolean("mHasTitle", hasTitle);
        savedInstanceState.putString("mNote", note);
        savedInstanceState.putBoolean("mHasNote", hasNote);
        savedInstanceState.putDouble("mTemperature", temperature);
        savedInstanceState.putBoolean("mHasTemperature", hasTemperature);
        savedInstanceState.putInt("mEnergy", energy);
        savedInstanceState.putInt("mSportNumber", sportNumber);
        savedInstanceState.putBoolean("mHasSport", hasSport);
        savedInstanceState.putInt("mHrMin", hrMin);
        savedInstanceState.putInt("mHrMean", hrMean);
        savedInstanceState.putInt("mHrMax", hrMax);

        savedInstanceState.putInt("mElevationThreshold", elevationThreshold);
        savedInstanceState.putDouble("mThresholdClimb", thresholdClimb);
        savedInstanceState.putDouble("mThresholdDescent", thresholdDescent);

        savedInstanceState.putBoolean("mHasHeartrate", hasHeartrate);
        savedInstanceState.putLong("mWorkoutId", workoutId);
        savedInstanceState.putInt("mTagId", tagId);
        savedInstanceState.putDouble("mUserSize", userSize);
        savedInstanceState.putDouble("mUserWeight", userWeight);
        savedInstanceState.putInt("mUserGender", userGender);
        savedInstanceState.putInt("mUserAge", userAge);
        savedInstanceState.putLong("mStartTime", startTime);
        savedInstanceState.putLong("mEndTime", endTime);
        savedInstanceState.putBoolean("mHasStartTime", hasStartTime);
        savedInstanceState.putLong("mDuration", duration);
        savedInstanceState.putBoolean("mHasDuration", hasDuration);
        savedInstanceState.putDouble("mDistance", distance);
        savedInstanceState.putBoolean("mHasDistance", hasDistance);
        savedInstanceState.putBoolean("mShareMode", shareMode);
        savedInstanceState.putBoolean("mSmashrunMode", smashrunMode);
        savedInstanceState.putBoolean("mTwitterMode", twitterMode);
        savedInstanceState.putBoolean("mShareWithTwitter", shareTwitter);
        savedInstanceState.putBoolean("mGoogleFitMode", googleFitMode);
        savedInstanceState.putBoolean("mShareWithGoogleFit", shareGoogleFit);

        // The thumbnail travels as PNG bytes, and PNG ignores the quality argument. Without a
        // thumbnail a null array is stored, which onCreate skips.
        byte[] byteArray = null;
        if (thumbnail != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }
        savedInstanceState.putByteArray("mThumb", byteArray);
        savedInstanceState.putInt("mFinishMode", finishMode);
        savedInstanceState.putInt("mFittnesSelectionNumber", fitnessSelection);
        savedInstanceState.putInt("mWeatherSelectionNumber", weatherSelection);
        savedInstanceState.putBoolean("mIsManualMode", manualMode);
        savedInstanceState.putInt("mLoaderMode", loaderMode);
        savedInstanceState.putBoolean("mGenerateNewTitle", generateTitle);
        savedInstanceState.putBoolean("mIsIndoorType", indoor);

        savedInstanceState.putSerializable("mEquipmentMap", equipmentMap);
    }

    /**
     * Attaches the premium listener and loader callbacks that onStop removes again. In delete mode
     * with a sport number of zero or more and map access, it loads the equipment selection for
     * that sport. Otherwise it loads the map for the workout's uuid, relying on onCreateView
     * having made workout non-null.
     */
    @Override
    public final void onStart() {
        super.onStart();
        premium.attachListener(this);
        selectionLoader.host = this;
        chipLoader.listener = this;
        uuidLoader.listener = this;

        if (finishMode == 0) {
            if (sportNumber >= 0 && premium.hasMapAccess()) {
                if (premium.hasMapAccess() || premium.hasPurchase(premium.premiumSku)) {
                    selectionLoader.context = activity;
                    new WorkoutSelectionLoader.SelectionLoadTask(selectionLoader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{sportNumber});
                }
            }
        } else {
            uuidLoader.context = activity;
            new UuidMapLoader.MapTask(uuidLoader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{workout.uuid});
        }
    }

    /**
     * Closes the cursor if it is still open, and undoes each attachment made in onStart.
     */
    @Override
    public final void onStop() {
        super.onStop();

        if(cursor != null && !cursor.isClosed())
            cursor.close();

        premium.detachListener();
        chipLoader.listener = null;
        uuidLoader.listener = null;
        selectionLoader.host = null;
    }

    /**
     * All three status callbacks only recheck premium access for the equipment rows.
     */
    @Override
    public final void onRefresh(){
        updateEquipmentRows();
    }

    @Override
    public final void onTitleChanged() {
        updateEquipmentRows();
    }

    @Override
    public final void onStatusChanged() {
        updateEquipmentRows();
    }

    /**
     * Back works as the discard button: a new recording asks before it is deleted, an edited
     * workout closes the editor.
     */
    public final void handleBackPressed() {
        new DiscardClickListener().onClick(saveButton);
    }

    /**
     * Discard or cancel. In delete mode it shows a snackbar and deletes only when the snackbar's
     * action is tapped; otherwise it reports the result and closes at once.
     */
    public final class DiscardClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            if (finishMode == 0) {
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_content), R.string.snack_discard_msg, Snackbar.LENGTH_LONG);

                snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                TextView messageView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                messageView.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondary));
                snackbar.setAction(R.string.button_discard, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // A stored workout's header is first marked not in sync, then the workout
                        // row is deleted by id through the provider.
                        if (workoutId >= 0L) {
                            ContentResolver contentResolver = activity.getContentResolver();
                            if (workoutId >= 0L) {
                                Uri uri = ContentUris.appendId(MatDbProvider.WORKOUT_HEADER_URI.buildUpon(), workoutId).build();
                                ContentValues values = new ContentValues();
                                values.put("insync", Boolean.FALSE);
                                contentResolver.update(uri, values, "_id=?", new String[]{Long.toString(workoutId)});
                            } else {
                                Log.e("MatDbProviderUtils", "setMatDbWorkoutHeaderInSyncFlag id=-1 ERROR");
                            }
                            contentResolver.delete(ContentUris.appendId(MatDbProvider.WORKOUT_URI.buildUpon(), workoutId).build(), "", null);
                        }
                        // The callback and finish run even when there was no stored workout to
                        // delete.
                        callback.onResult();

                        getActivity().finish();
                    }
                });
                snackbar.show();

            } else {
                // Outside delete mode nothing is deleted or saved, and the editor simply closes.
                callback.onResult();
                getActivity().finish();
            }
        }
    }

    /**
     * Maps the clicked icon's id to a selection from 0 to 4. A view with any other id leaves the
     * selection unchanged, and the icons are repainted either way.
     */
    public final class FitnessSelectionListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            final int id = view.getId();

            if (id == R.id.fitness_icon_0) {
                fitnessSelection = 0;
            } else if (id == R.id.fitness_icon_1) {
                fitnessSelection = 1;
            } else if (id == R.id.fitness_icon_2) {
                fitnessSelection = 2;
            } else if (id == R.id.fitness_icon_3) {
                fitnessSelection = 3;
            } else if (id == R.id.fitness_icon_4) {
                fitnessSelection = 4;
            }

            updateFitnessIcons();
        }
    }

    /**
     * Same mapping for the five weather icons, from 0 to 4.
     */
    public final class WeatherSelectionListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            final int id = view.getId();

            if (id == R.id.weather_icon_0) {
                weatherSelection = 0;
            } else if (id == R.id.weather_icon_1) {
                weatherSelection = 1;
            } else if (id == R.id.weather_icon_2) {
                weatherSelection = 2;
            } else if (id == R.id.weather_icon_3) {
                weatherSelection = 3;
            } else if (id == R.id.weather_icon_4) {
                weatherSelection = 4;
            }

            updateWeatherIcons();

        }
    }

    /**
     * Only results tagged with loaderTagId (9923) are taken, and the sport row passes that tag to
     * SportTypeDialog.
     */
    @Override
    public final void onSportTypeChanged(int sportNumber, int id) {
        if (id == loaderTagId) {

            this.sportNumber = sportNumber;
            int resId = SportTypes.getById(sportNumber).nameResId;
            sportText.setText(resId);

            // Removes whatever fragment is still registered under the shared DIALOG tag.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();

            hasSport = true;

            // For a recorded workout, the sport is written onto the workout at once and the energy
            // is recalculated from the workout and the profile weight; a result of zero or less
            // shows no_value.
            if(!manualMode){
                workout.sport = this.sportNumber;
                energy = (int) androidx.activity.CalorieCalculator.calculate(workout, userWeight);
                if (energy > 0) {
                    String valueText = formatter.formatEnergy(energy, true);
                    energyText.setText(valueText);
                } else {
                    energyText.setText(activity.getResources().getString(R.string.no_value));
                }
            }

            // Repaints all rows, which also re-evaluates the Smashrun row, because that row
            // depends on the sport number.
            initDefaults();
        }
    }

    /**
     * Takes the threshold and its climb and descent values only when the dialog reports a
     * selection; otherwise nothing changes.
     */
    @Override
    public final void onThresholdSelected(boolean selected, int meters, double thresholdClimb, double thresholdDescent) {
        if(selected){
            this.elevationThreshold = meters;
            this.thresholdText.setText(formatter.formatElevation(elevationThreshold, true, false));

            this.thresholdClimb = thresholdClimb;
            this.thresholdDescent = thresholdDescent;
        }
    }

    /**
     * Handles every row and the save button by view id. Rows that need input open a dialog, whose
     * result comes back through onClick(DialogInterface, int), a listener class or a typed
     * callback.
     */
    @Override
    public final void onClick(View v) {

        FragmentManager fm;
        FragmentTransaction ft;
        Fragment prev;

        int viewId = v.getId();
        switch (viewId) {

            case R.id.row_sport:

                fm = getFragmentManager();
                SportTypeDialog sportFragment = new SportTypeDialog();
                // onSportTypeChanged accepts only results whose id equals loaderTagId, the value
                // handed over here as currentType.
                sportFragment.setTargetFragment(this, 99234);
                sportFragment.currentType = loaderTagId;
                sportFragment.show(fm, "DIALOG");

                break;

            case R.id.save_button:

                if (workout != null) {

                    String message = "";

                    // A title is always required, and a manual entry also needs a start time, a
                    // sport and a duration. Missing names are joined with commas and end with a
                    // period, e.g. no title and no duration give the no-title text, a comma, the
                    // duration label and '.'.
                    if (title == null || title.isEmpty() || !hasTitle) {
                        message = "" + activity.getResources().getString(R.string.snack_no_title);
                    }

                    if (manualMode == true) {
                        if (startTime <= 0 || !hasStartTime)
                            if (!message.isEmpty())
                                message += ", " + activity.getResources().getString(R.string.start_time);
                            else
                                message += activity.getResources().getString(R.string.start_time);

                        if (sportNumber < 0 || !hasSport)
                            if (!message.isEmpty())
                                message += ", " + activity.getResources().getString(R.string.sport_type_title);
                            else
                                message += activity.getResources().getString(R.string.sport_type_title);

                        if (duration <= 0 || !hasDuration)
                            if (!message.isEmpty())
                                message += ", " + activity.getResources().getString(R.string.duration);
                            else
                                message += activity.getResources().getString(R.string.duration);

                    }

                    if (!message.isEmpty()) {
                        message += ".";
                    }

                    // The fields are copied onto the workout and saved only when nothing is
                    // missing; otherwise a snackbar lists what is missing.
                    if (message.isEmpty()) {

                        // A manual entry takes the time, sport and distance straight from the
                        // fields.
                        if (manualMode) {
                            workout.sport = sportNumber;

                            workout.startTime = startTime;
                            // endTime is derived from start and duration and written to both the
                            // field and the workout.
                            workout.endTime = endTime = startTime + duration;
                            // A manual entry has no elevation, so all distance goes into the flat
                            // and segment totals and all time into the flat duration.
                            workout.totEleClimbing = 0;
                            workout.totEleDescent = 0;
                            workout.totDist = distance;
                            workout.totDistFlat = distance;
                            workout.distFlat = distance;
                            workout.distSegments = distance;
                            workout.durationClimbing = 0;
                            workout.durationDescent = 0;
                            workout.durationFlat = duration;
                            workout.segmentsDuration = duration;
                            workout.overallDuration = duration;

                            // Speed is meters per second: 5000 m in 1,500,000 ms gives 5000 / 1500
                            // ≈ 3.33, used as both maximum and average. A zero duration leaves
                            // both speeds as they were.
                            if (duration > 0) {
                                workout.maxV = workout.evrV = distance / ((double) duration / 1000.0);
                            }

                        }

                        // Indoor workouts get the same distance totals from the entered distance
                        // but keep their recorded durations.
                        if (indoor) {
                            workout.totEleClimbing = 0;
                            workout.totEleDescent = 0;
                            workout.totDist = distance;
                            workout.totDistFlat = distance;
                            workout.distFlat = distance;
                            workout.distSegments = distance;
                            if (duration > 0)
                                workout.maxV = workout.evrV = distance / ((double) duration / 1000.0);
                        }

                        // Threshold, heart rate, fitness, weather and energy are written for every
                        // kind of workout.
                        workout.eleThreshold = elevationThreshold;
                        workout.eleThresholdClimbing = thresholdClimb;
                        workout.eleThresholdDescent = thresholdDescent;

                        workout.evrHr = hrMean;

                        workout.minHr = hrMin;
                        workout.maxHr = hrMax;

                        workout.fitness = fitnessSelection;

                        workout.weather = weatherSelection;
                        // hasEnergy follows the value: zero or less means no energy.
                        workout.setEnergy(energy);
                        workout.hasEnergy = energy > 0;

                        // The temperature value is written either way; only the flag says whether
                        // it counts.
                        if (temperature > -100 && hasTemperature) {
                            workout.temperature = temperature;
                            workout.hasTemperature = true;
                        } else {
                            workout.temperature = temperature;
                            workout.hasTemperature = false;
                        }

                        workout.note = note;
                        workout.title = title;

                        workout.status = 1;

                        // Manual entries are stored with type 4, and recorded ones take the
                        // location type of their sport, so a sport change can change the type.
                        if (manualMode) {
                            workout.type = 4;
                        } else {
                            workout.type = SportTypes.getById(workout.sport).locationType;
                            if (thumbnail != null) {
                                workout.thumb = thumbnail;
                            }
                        }

                        workout.status = 1;
                        // Example: a last version of 1000 and a clock reading of 900 give 1001, so
                        // every save gets a larger version even if the clock went back.
                        long last = workout.workoutVersion;
                        long now = TimeSource.getInstance2().now();
                        if(now > last)
                            workout.workoutVersion = now;
                        else
                            workout.workoutVersion = last + 1; // keep the modification time increasing

                        workout.inSync = false;

                        setProgressVisible(true);

                        // SaveCompleteCallback receives this fragment, and the equipment selection
                        // is saved with the workout.
                        saver = new WorkoutSaver(new SaveCompleteCallback(this));
                        saver.context = activity;
                        saver.equipmentSelection = equipmentMap;
                        new WorkoutSaver.SaveWorkoutTask(saver).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new WorkoutSummary[]{workout});

                    } else {

                        // The snackbar needs the activity's main_content view, so it is skipped
                        // once the fragment has no activity.
                        Activity act = getActivity();
                        if (act != null) {
                            String messageDefault = this.activity.getResources().getString(R.string.snack_default_value) + " ";

                            String s = messageDefault + message;
                            Snackbar snackbar = Snackbar
                                    .make(act.findViewById(R.id.main_content), s, Snackbar.LENGTH_LONG);

                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                            TextView messageView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            messageView.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondary));
                            snackbar.show();
                        }
                    }
                }

                break;

            case R.id.row_heartrate:


                // All three pickers run from 0 to 255 and start at the current values; OK is read
                // back from currentView in onClick(DialogInterface, int).
                LayoutInflater inflaterHrt = LayoutInflater.from(activity);

                currentView = inflaterHrt.inflate(R.layout.heartrate_picker, null);

                final NumberPicker min = (NumberPicker) currentView.findViewById(R.id.hr_picker_min);
                final NumberPicker mean = (NumberPicker) currentView.findViewById(R.id.hr_picker_mean);
                final NumberPicker max = (NumberPicker) currentView.findViewById(R.id.hr_picker_max);

                min.setMinValue(0);
                min.setMaxValue(255);
                min.setValue(hrMin);

                max.setMinValue(0);
                max.setMaxValue(255);
                max.setValue(hrMax);

                mean.setMinValue(0);
                mean.setMaxValue(255);
                mean.setValue(hrMean);

                AlertDialog.Builder hrtAlertDialog = new AlertDialog.Builder(activity);

                hrtAlertDialog.setTitle(activity.getResources().getString(R.string.heartrate_desc));

                hrtAlertDialog.setView(currentView);

                hrtAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), this);

                hrtAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), this);

                // The built dialog is kept in the field so onPause can dismiss it.
                dialog = hrtAlertDialog.create();

                dialog.show();

                break;

            case R.id.row_temperature:

                LayoutInflater inflaterTemperature = LayoutInflater.from(activity);

                currentView = inflaterTemperature.inflate(R.layout.temperature_picker, null);

                final NumberPicker integerPicker = (NumberPicker) currentView.findViewById(R.id.temperature_picker_value);
                final NumberPicker post = (NumberPicker) currentView.findViewById(R.id.temperature_picker_value_float);
                final NumberPicker sign = (NumberPicker) currentView.findViewById(R.id.temperature_picker_sign);

                final TextView temperatureLabel = (TextView) currentView.findViewById(R.id.text_label);

                // Unit preference 0 labels Celsius and 1 Fahrenheit; any other value leaves the
                // label empty.
                String unitName = "";
                Context unitContext = formatter.context;
                String unitKey = unitContext.getResources().getString(R.string.prefUnitTemperature);
                int unit = Integer.parseInt(formatter.prefs.getString(unitKey, "0"));
                if (unit == 0)
                    unitName = unitContext.getString(R.string.value_celsius);
                else if (unit == 1)
                    unitName = unitContext.getString(R.string.value_fehrenheit);

                temperatureLabel.setText(unitName);

                // The integer picker covers only the magnitude, from 0 up to 60 °C converted to
                // display units. The sign has its own picker, whose values 0 and 1 read '-' and
                // '+'.
                integerPicker.setMaxValue((int) formatter.toDisplayTemperature(60.0));
                integerPicker.setMinValue(0);
                integerPicker.setWrapSelectorWheel(false);

                post.setMaxValue(9);
                post.setMinValue(0);
                post.setWrapSelectorWheel(false);

                sign.setMinValue(0);
                sign.setMaxValue(1);

                String[] displayedValues = new String[2];
                displayedValues[0] = "-";
                displayedValues[1] = "+";

                sign.setDisplayedValues(displayedValues);


                // Temperatures that are unset or stored below -65 open at zero with a plus sign.
                if (hasTemperature && temperature >= -65) {
                    double value = Math.abs(formatter.toDisplayTemperature(temperature));
                    int intValue = (int) value;

                    // A magnitude above the 60 °C limit is shown at the limit.
                    if (intValue > (int) formatter.toDisplayTemperature(60.0))
                        integerPicker.setValue((int) formatter.toDisplayTemperature(60.0));
                    else
                        integerPicker.setValue(intValue);

                    // The first decimal comes from the hundredths: 21.37 gives (2137 − 2100) / 10
                    // = 3.7, which rounds to 4.
                    double fractionValue = (value * 100.0 - intValue * 100.0) / 10.0;
                    int fractionRounded = (int) Math.round(fractionValue);
                    post.setValue(fractionRounded);


                    // The sign is taken from the display value, so zero shows '+'.
                    if (formatter.toDisplayTemperature(temperature) >= 0.0)
                        sign.setValue(1);
                    else
                        sign.setValue(0);
                } else {
                    integerPicker.setValue((int) formatter.toDisplayTemperature(0.0));
                    post.setValue(0);
                    sign.setValue(1);
                }

                AlertDialog.Builder temperatureAlertDialog = new AlertDialog.Builder(this.activity);

                temperatureAlertDialog.setTitle(this.activity.getResources().getString(R.string.temperature));

                temperatureAlertDialog.setView(currentView);

                temperatureAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), this);

                temperatureAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), this);

                dialog = temperatureAlertDialog.create();

                dialog.show();

                break;

            case R.id.row_note:

                LayoutInflater inflaterNote = LayoutInflater.from(activity);

                currentView = inflaterNote.inflate(R.layout.note_edit, null);

                // The note dialog opens with the current note text, and the OK result is read back
                // in onClick(DialogInterface, int).
                EditText multLine = (EditText) currentView.findViewById(R.id.text_input);
                multLine.setText(note);

                AlertDialog.Builder noteAlertDialog = new AlertDialog.Builder(this.activity);

                noteAlertDialog.setTitle(activity.getResources().getString(R.string.note_desc));

                noteAlertDialog.setView(currentView);

                noteAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), this);

                noteAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), this);

                dialog = noteAlertDialog.create();

                // The soft keyboard opens together with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

                break;

            case R.id.row_threshold:

                // Any fragment already shown under the DIALOG tag is removed in its own
                // transaction before the threshold dialog takes that tag.
                if (workout != null) {
                    fm = getFragmentManager();
                    prev = fm.findFragmentByTag("DIALOG");
                    ft = fm.beginTransaction();
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.commit();

                    ElevationThresholdDialogFragment thresholdFragment = new ElevationThresholdDialogFragment();
                    thresholdFragment.setTargetFragment(this, 234);

                    // lastChangeTime is given the workout id, and the descent and climb values go
                    // in as the dialog's min and max values.
                    thresholdFragment.lastChangeTime = workout.id;
                    thresholdFragment.threshold = elevationThreshold;
                    thresholdFragment.minValue = thresholdDescent;
                    thresholdFragment.maxValue = thresholdClimb;

                    thresholdFragment.show(fm, "DIALOG");
                }
                break;

            // Both distance rows open the same dialog, and its OK is handled by
            // DistanceConfirmListener, not by onClick(DialogInterface, int).
            case R.id.row_value:
            case R.id.row_value2:

                showValueDialog();

                break;
            case R.id.row_energy:


                // The energy dialog uses the value_edit layout, and the value_edit branch of
                // onClick(DialogInterface, int) reads it back; the unit sits in its own label.
                LayoutInflater eInflater = LayoutInflater.from(activity);

                currentView = eInflater.inflate(R.layout.value_edit, null);

                TextView unitValueTextView = (TextView) currentView.findViewById(R.id.text_energy_unit);
                unitValueTextView.setText(formatter.getEnergyUnit());

                EditText editText = (EditText) currentView.findViewById(R.id.edit_energy_value);

                // An energy of zero or less opens as an empty field rather than 0.
                if (energy <= 0)
                    editText.setText("");
                else
                    editText.setText(formatter.formatEnergy(energy, false));

                AlertDialog.Builder energyAlertDialog = new AlertDialog.Builder(this.activity);

                energyAlertDialog.setTitle(activity.getResources().getString(R.string.value_activity_energy));
                energyAlertDialog.setView(currentView);

                energyAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), this);

                energyAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), this);

                dialog = energyAlertDialog.create();

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                dialog.show();


                break;


            case R.id.row_equipment_title:
                // The picker opens only with map access. Otherwise a purchase dialog is shown for
                // the premium SKU when one is found, or else a short message.
                if (premium.hasMapAccess()) {

                    fm = getFragmentManager();
                    EquipmentPickerDialog equipmentFragment = new EquipmentPickerDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("tagId", loaderTagId);
                    bundle.putLong("workoutId", workoutId);

                    equipmentFragment.setArguments(bundle);
                    equipmentFragment.setTargetFragment(this, 99234);
                    // The picker gets the same map object, and onSelectionDone merges its result
                    // back into the field.
                    equipmentFragment.checkedMap = equipmentMap;
                    equipmentFragment.show(fm, "DIALOG");

                } else {
                    String sku = premium.findPremiumSku();
                    if(sku != null){
                        DialogHelper.showDialog(sku, getActivity());
                    } else {
                        Toast.makeText(activity, R.string.premium_only_edit_msg, Toast.LENGTH_SHORT).show();
                    }

                }

                break;

            case R.id.row_smashrun:

                // A tap unticks a connected Smashrun account. Ticking needs a network and an
                // existing login; without a login the login activity opens, and without a network
                // a snackbar says so. initDefaults repaints the checkbox.
                if(smashrunConnected){
                    smashrunConnected = false;
                    initDefaults();
                } else {
                    if (NetworkUtils.isNetworkAvailable(activity)) {

                        final Context context = getContext();

                        SmashrunOAuth smashrunOAuth = new SmashrunOAuth(context);
                        if(smashrunOAuth.isLoggedIn()) {
                            smashrunConnected = true;
                            initDefaults();
                        } else {
                            Intent login = new Intent(activity, ProviderLoginAcivity.class);
                            login.putExtra("synchronizer_name", "Smashrun");
                            startActivity(login);
                        }
                    } else {
                        Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_content), R.string.snack_no_internet_msg, Snackbar.LENGTH_LONG);

                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        TextView messageView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        messageView.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondary));
                        snackbar.show();
                    }
                }
                break;

            case R.id.row_twitter:

                // Twitter follows the same rules: untick at once, tick only with a network and a
                // login, otherwise open the login activity or show the snackbar.
                if(shareTwitter){
                    shareTwitter = false;
                    initDefaults();
                } else {
                    if (NetworkUtils.isNetworkAvailable(activity)) {

                        final Context context = getContext();

                        TwitterService twitterService = new TwitterService(context);
                        if(twitterService.isLoggedIn()) {
                            shareTwitter = true;
                            initDefaults();
                        } else {
                            Intent login = new Intent(activity, ProviderLoginAcivity.class);
                            login.putExtra("synchronizer_name", "Twitter");
                            startActivity(login);
                        }
                    } else {
                        Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_content), R.string.snack_no_internet_msg, Snackbar.LENGTH_LONG);

                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        TextView messageView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        messageView.setTextColor(ContextCompat.getColor(activity, R.color.colorSecondary));
                        snackbar.show();
                    }
                }

                break;

            case R.id.row_googlefit:

                // Google Fit ticks whenever a login exists and otherwise opens the login activity,
                // with no network check first.
                if(shareGoogleFit){
                    shareGoogleFit = false;
                    initDefaults();
                } else {

                    final Context context = getContext();
                    GoogleFitBackup backup = new GoogleFitBackup(context);

                    if(backup.isLoggedIn()) {
                        shareGoogleFit = true;
                        initDefaults();
                    } else {
                        Intent login = new Intent(activity, ProviderLoginAcivity.class);
                        login.putExtra("synchronizer_name", "GoogleFit");
                        startActivity(login);
                    }
                }
                break;

            case R.id.row_share:
                // Only the share checkbox reflects this toggle, through initDefaults.
                showAdvanced = !showAdvanced;
                initDefaults();
                break;

            case R.id.row_duration:

                LayoutInflater inflaterDuration = LayoutInflater.from(activity);

                AlertDialog.Builder durationAlertDialog = new AlertDialog.Builder(activity);

                currentView = inflaterDuration.inflate(R.layout.duration_picker, null);

                durationAlertDialog.setView(currentView);
                durationAlertDialog.setTitle(this.activity.getResources().getString(R.string.duration_title));

                // The duration in ms is split for the pickers: whole hours first, minutes from
                // MathHelpers.remainderDiv, seconds from what remains. E.g. 5,025,000 ms with 1 h
                // and 23 min leaves (5,025,000 − 1,380,000 − 3,600,000) / 1000 = 45 s.
                int hours = (int) (duration / 3600000L);
                double durationValue = duration;
                int minutes = (int) MathHelpers.remainderDiv(hours, 3600000.0, durationValue, 60000.0);

                hoursPicker = (NumberPicker) currentView.findViewById(R.id.hours_input);
                // Hours stop at 23, so the pickers can show at most 23:59:59.
                hoursPicker.setMaxValue(23);
                hoursPicker.setMinValue(0);
                hoursPicker.setValue(hours);
                hoursPicker.setWrapSelectorWheel(false);

                minutesPicker = (NumberPicker) currentView.findViewById(R.id.minutes_input);
                minutesPicker.setMaxValue(59);
                minutesPicker.setMinValue(0);
                minutesPicker.setValue(minutes);
                minutesPicker.setWrapSelectorWheel(false);

                secondsPicker = (NumberPicker) currentView.findViewById(R.id.seconds_input);
                secondsPicker.setMaxValue(59);
                secondsPicker.setMinValue(0);
                secondsPicker.setValue((int) ((durationValue - (60000 * minutes + 3600000 * hours)) / 1000.0));
                secondsPicker.setWrapSelectorWheel(false);

                // This dialog has its own button listeners, so onClick(DialogInterface, int) never
                // sees it.
                durationAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DurationOkListener(this));
                durationAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), new DurationDismissListener());
                dialog = durationAlertDialog.create();
                dialog.show();

                break;

            case R.id.row_title:

                LayoutInflater inflater = LayoutInflater.from(activity);

                currentView = inflater.inflate(R.layout.title_edit, null);

                String[] from = { "title" };
                int[] to = { android.R.id.text1 };

                // The adapter starts without a cursor. TitleFilterProvider supplies cursors as the
                // user types, the title column fills the list rows, and TitleStringConverter turns
                // a chosen row into the text.
                adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, null, from, to, 0);

                AutoCompleteTextView titleInput = (AutoCompleteTextView) currentView.findViewById(R.id.text_input);
                titleInput.setText(title);

                titleInput.setAdapter(adapter);

                adapter.setCursorToStringConverter(new TitleStringConverter(this));

                adapter.setFilterQueryProvider(new TitleFilterProvider(activity));

                View btnClear = currentView.findViewById(R.id.button_clear);
                // The clear button empties the title input in place, without closing the dialog.
                btnClear.setOnClickListener(new ClearTextListener(titleInput));

                AlertDialog.Builder titleAlertDialog = new AlertDialog.Builder(this.activity);

                titleAlertDialog.setTitle(activity.getResources().getString(R.string.title));

                titleAlertDialog.setView(currentView);

                titleAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), this);

                titleAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), this);

                dialog = titleAlertDialog.create();
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

                break;

            case R.id.row_datetime:

                // The local DateTimeDialog shadows the dialog field, so onPause does not dismiss
                // it; its result arrives in onDateTimeSelected.
                FragmentManager dateFragmentManager = getFragmentManager();
                Fragment previous = dateFragmentManager.findFragmentByTag("DIALOG");
                FragmentTransaction transaction = dateFragmentManager.beginTransaction();
                if (previous != null) {
                    transaction.remove(previous);
                }
                transaction.commit();

                DateTimeDialog dialog = new DateTimeDialog();
                dialog.setTargetFragment(this, 234);

                long time = startTime;
                // The picker opens at the current start time, which for a new manual entry is the
                // moment the editor started.
                dialog.calendar.setTimeInMillis(time);

                dialog.show(dateFragmentManager, "DIALOG");

                break;

        }

    }

    /**
     * Builds the distance dialog around a fresh input and error view, which
     * DistanceConfirmListener later reads through this fragment's fields.
     */
    public final void showValueDialog() {
        View distanceView;
        AlertDialog.Builder distanceAlertDialog;

        LayoutInflater distanceInflater = LayoutInflater.from(activity);

        distanceAlertDialog = new AlertDialog.Builder(this.activity);

        currentView = distanceView = distanceInflater.inflate(R.layout.value_edit_v7, null);
        distanceInput = (EditText) distanceView.findViewById(R.id.edit_distance_value);
        distanceError = (TextView) distanceView.findViewById(R.id.text_error);
        distanceError.setVisibility(View.INVISIBLE);

        // When the default keyboard is that Latin IME, latinIme is set and typing is limited to
        // digits and the app locale's decimal separator.
        String keyboardAjax = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if ("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME".equals(keyboardAjax)) {
            latinIme = true;

            DecimalFormatSymbols dfs2 = new DecimalFormatSymbols(LanguageLocale.getLocale());
            char decimalSeparator = dfs2.getDecimalSeparator();
            distanceInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        }

        // Live check: the error text and the OK button follow the same pattern that
        // DistanceConfirmListener tests, so '12,5' and '12.' enable OK but '1.2.3' does not.
        distanceInput.addTextChangedListener(new TextWatcher(){
            @Override
            public final void afterTextChanged(Editable s) {

                String text = s.toString();

                // Clearing the field hides the error but leaves OK as it was, and an OK click on
                // empty text clears the distance.
                if(text.isEmpty()){
                    distanceError.setVisibility(View.INVISIBLE);
                } else {
                    boolean match = text.matches("^\\d+([.,])?\\d*$");
                    if(match){
                        distanceError.setVisibility(View.INVISIBLE);
                    } else {
                        distanceError.setVisibility(View.VISIBLE);
                    }

                    // The dialog field or its OK button may not exist yet, e.g. while the field is
                    // prefilled before create() and show(), hence the null checks.
                    if(dialog != null) {
                        Button mButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if(mButton != null) {
                            mButton.setEnabled(match);

                            if(match){
                                // A disabled OK is also coloured transparent, so it disappears
                                // from view.
                                mButton.setTextColor(ContextCompat.getColor(activity, R.color.button_normal));
                            } else {
                                mButton.setTextColor(ContextCompat.getColor(activity, R.color.transparent));
                            }
                        }
                    }
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });



        TextView unitTextView = (TextView) distanceView.findViewById(R.id.text_unit);
        unitTextView.setText(formatter.getDistanceUnit());

        // The stored meters are shown in the display unit with three decimals, e.g. 5.2 becomes
        // '5.200', or '5,200' under a comma locale when latinIme is set; zero or less opens empty.
        double distanceValue = formatter.metersToDisplayDistance(distance);
        if (distanceValue > 0) {
            String distanceEditText;
            if (latinIme) {
                distanceEditText = String.format(LanguageLocale.getLocale(), "%.3f", Double.valueOf(distanceValue));
            } else {
                distanceEditText = String.format(Locale.ENGLISH, "%.3f", Double.valueOf(distanceValue));
            }

            distanceInput.setText(distanceEditText);
        } else {
            distanceInput.setText("");
        }

        distanceAlertDialog.setView(distanceView);
        distanceAlertDialog.setTitle(activity.getResources().getString(R.string.button_distance));
        // Both buttons get null here; DialogShowListener replaces their handlers once the dialog
        // shows, so OK no longer closes the dialog by itself and invalid input keeps it open.
        distanceAlertDialog.setPositiveButton(activity.getResources().getString(R.string.button_ok), null);

        distanceAlertDialog.setNegativeButton(activity.getResources().getString(R.string.button_dismiss), null);

        dialog = distanceAlertDialog.create();
        dialog.setOnShowListener(new DialogShowListener(this));

        Window win = dialog.getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * Repaints every row from the fields, showing no_value where a has-flag is false or, for
     * energy, where the value is not positive. It also recomputes whether the Smashrun and
     * threshold rows are visible. It needs all views from onCreateView, and each toggle and
     * several callbacks call it again.
     */
    public final void initDefaults() {

        if (hasTitle) {
            titleText.setText(title);
        } else {
            titleText.setText(R.string.no_value);
        }

        if (hasSport) {
            int resId = SportTypes.getById(sportNumber).nameResId;
            sportText.setText(resId);
        } else {
            sportText.setText(R.string.no_value);
        }

        if (hasStartTime) {
            String startTimeValue = UnitFormatter.formatDateTime(DateFormat.SHORT, DateFormat.SHORT, startTime);
            startTimeText.setText(startTimeValue);
        } else {
            startTimeText.setText(R.string.no_value);
        }

        if (hasDuration) {
            durationText.setText(UnitFormatter.formatHms(duration));
        } else {
            durationText.setText(R.string.no_value);
        }

        if (hasDistance) {
            distanceText.setText(formatter.formatDistancePrecise(distance, true));
            distanceText2.setText(formatter.formatDistancePrecise(distance, true));
        } else {
            distanceText.setText(R.string.no_value);
            distanceText2.setText(R.string.no_value);
        }

        if (showAdvanced) {
            shareCheck.setChecked(true);
        } else {
            shareCheck.setChecked(false);
        }

        if (smashrunConnected) {
            smashrunCheck.setChecked(true);
        } else {
            smashrunCheck.setChecked(false);
        }

        if (shareTwitter) {
            twitterCheck.setChecked(true);
        } else {
            twitterCheck.setChecked(false);
        }

        if (shareGoogleFit) {
            googleFitCheck.setChecked(true);
        } else {
            googleFitCheck.setChecked(false);
        }

        // The Smashrun row is shown only in Smashrun mode, for a workout whose appVersionCode is
        // at least 124, and for sport numbers 0, 14, 16, 17 or 18.
        if(smashrunMode && (workout != null) &&
                (workout.appVersionCode >= 124) && (hasSport) && (sportNumber == 0
                || sportNumber == 14
                || sportNumber == 16
                || sportNumber == 17
                || sportNumber == 18)){
            showSmashrunRow = true;
        } else {
            showSmashrunRow = false;
        }

        if (smashrunMode && showSmashrunRow) {
            smashrunRow.setVisibility(View.VISIBLE);
        } else {
            smashrunRow.setVisibility(View.GONE);
        }

        if (hasHeartrate) {
            String valueText = hrMin + "/" + hrMean + "/" + hrMax + " " + activity.getResources().getString(R.string.value_hrt_unit);
            heartrateText.setText(valueText);
        } else {
            heartrateText.setText(R.string.no_value);
        }

        updateFitnessIcons();
        updateWeatherIcons();

        if (energy > 0) {
            String energyValue = formatter.formatEnergy(energy, true);
            this.energyText.setText(energyValue);
        } else {
            this.energyText.setText(R.string.no_value);
        }

        if (hasTemperature) {
            String temperatureValue = formatter.formatTemperature(temperature);
            temperatureText.setText(temperatureValue);
        } else {
            temperatureText.setText(R.string.no_value);
        }

        if (hasNote) {
            noteText.setText(note);
        } else {
            noteText.setText(R.string.no_value);
        }

        // Same rule as in onCreateView, repeated here because the mode may have changed since
        // then.
        if(!indoor && !manualMode){
            thresholdRow.setVisibility(View.VISIBLE);
            thresholdRow.setOnClickListener(this);
        } else {
            thresholdRow.setVisibility(View.GONE);
        }

        // The threshold text is set even while its row is hidden.
        thresholdText.setText(formatter.formatElevation(elevationThreshold, true, false));

    }

    /**
     * The selected icon is tinted button_normal and the other four transparent; a selection
     * outside 0 to 4 tints none of them.
     */
    public final void updateFitnessIcons() {
        int colorNormal = activity.getResources().getColor(R.color.button_normal);
        int colorTransparent = activity.getResources().getColor(R.color.transparent);

        if (fitnessSelection == 0) {
            fitnessIcon0.setColorFilter(colorNormal);
        } else {
            fitnessIcon0.setColorFilter(colorTransparent);
        }

        if (fitnessSelection == 1) {
            fitnessIcon1.setColorFilter(colorNormal);
        } else {
            fitnessIcon1.setColorFilter(colorTransparent);
        }

        if (fitnessSelection == 2) {
            fitnessIcon2.setColorFilter(colorNormal);
        } else {
            fitnessIcon2.setColorFilter(colorTransparent);
        }

        if (fitnessSelection == 3) {
            fitnessIcon3.setColorFilter(colorNormal);
        } else {
            fitnessIcon3.setColorFilter(colorTransparent);
        }

        if (fitnessSelection == 4) {
            fitnessIcon4.setColorFilter(colorNormal);
        } else {
            fitnessIcon4.setColorFilter(colorTransparent);
        }
    }

    /**
     * Same tinting for the five weather icons.
     */
    public final void updateWeatherIcons() {
        int colorNormal = activity.getResources().getColor(R.color.button_normal);
        int colorTransparent = activity.getResources().getColor(R.color.transparent);

        if (weatherSelection == 0) {
            this.weatherIcon0.setColorFilter(colorNormal);
        } else {
            this.weatherIcon0.setColorFilter(colorTransparent);
        }

        if (weatherSelection == 1) {
            this.weatherIcon1.setColorFilter(colorNormal);
        } else {
            this.weatherIcon1.setColorFilter(colorTransparent);
        }

        if (weatherSelection == 2) {
            this.weatherIcon2.setColorFilter(colorNormal);
        } else {
            this.weatherIcon2.setColorFilter(colorTransparent);
        }

        if (weatherSelection == 3) {
            this.weatherIcon3.setColorFilter(colorNormal);
        } else {
            this.weatherIcon3.setColorFilter(colorTransparent);
        }

        if (weatherSelection == 4) {
            this.weatherIcon4.setColorFilter(colorNormal);
        } else {
            this.weatherIcon4.setColorFilter(colorTransparent);
        }
    }

    /**
     * Shared OK/Cancel handler for the title, note, energy, heart-rate and temperature dialogs. It
     * tells them apart by the root id of currentView, and every branch acts only on the positive
     * button.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int viewId = currentView.getId();

        switch (viewId) {

            case R.id.value_edit:

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    EditText editText = (EditText) currentView.findViewById(R.id.edit_energy_value);
                    String value = editText.getText().toString();
                    try {
                        if (value.isEmpty())
                            energy = 0;
                        else {
                            // The typed value is in the display unit; it is converted to
                            // kilojoules and rounded to an int. Empty input, a result of zero or
                            // less, or a parse failure each leave energy at 0 with no_value.
                            float divider = formatter.energyToKilojoules(Double.parseDouble(value));
                            energy = Math.round(divider);
                        }
                        if (energy > 0) {
                            String energyValue = formatter.formatEnergy(energy, true);
                            this.energyText.setText(energyValue);
                        } else {
                            energy = 0;
                            energyText.setText(R.string.no_value);
                        }
                    } catch (Exception e) {
                        energy = 0;
                        energyText.setText(R.string.no_value);
                    }

                }

                break;

            case R.id.hrt_edit:

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    NumberPicker minHeartbeat = (NumberPicker) currentView.findViewById(R.id.hr_picker_min);
                    NumberPicker meanHeartbeat = (NumberPicker) currentView.findViewById(R.id.hr_picker_mean);
                    NumberPicker maxHeartbeat = (NumberPicker) currentView.findViewById(R.id.hr_picker_max);

                    hrMin = minHeartbeat.getValue();
                    hrMean = meanHeartbeat.getValue();
                    hrMax = maxHeartbeat.getValue();

                    // All three values at zero count as no heart rate; any other combination is
                    // shown as min/mean/max.
                    if(hrMin == 0 && hrMean == 0 && hrMax == 0) {
                        heartrateText.setText(R.string.no_value);
                        hasHeartrate = false;
                    } else {

                        String valueText = hrMin + "/" + hrMean + "/" + hrMax + " " + activity.getResources().getString(R.string.value_hrt_unit);
                        heartrateText.setText(valueText);
                        hasHeartrate = true;
                    }
                }

                break;

            case R.id.note_edit:

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    EditText editText = (EditText) currentView.findViewById(R.id.text_input);
                    note = editText.getText().toString();

                    if (note.isEmpty()) {
                        noteText.setText(R.string.no_value);
                        hasNote = false;
                    } else {
                        noteText.setText(note);
                        hasNote = true;
                    }
                }
                break;

            case R.id.temperature_picker:

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    final NumberPicker prev = (NumberPicker) currentView.findViewById(R.id.temperature_picker_value);
                    final NumberPicker post = (NumberPicker) currentView.findViewById(R.id.temperature_picker_value_float);
                    final NumberPicker sign = (NumberPicker) currentView.findViewById(R.id.temperature_picker_sign);

                    // Sign picker 0 means minus: integer 3, decimal 5 and sign 0 give -3.5.
                    double signValue = 1;
                    int signValueInput = sign.getValue();
                    if (signValueInput == 0)
                        signValue = -1;
                    else
                        signValue = 1;

                    int preComma = prev.getValue();
                    int postComma = post.getValue();

                    double temperatureDisplay = ((double) postComma / 10.0 + preComma) * signValue;

                    double temperatureMetric = temperatureDisplay;

                    String temperatureUnitLabel = formatter.context.getResources().getString(R.string.prefUnitTemperature);
                    int unitPreference = Integer.parseInt(formatter.prefs.getString(temperatureUnitLabel, "0"));
                    // Any unit preference other than Celsius is treated as Fahrenheit and
                    // converted back to Celsius, e.g. 68.0 gives (68 − 32) × 5 / 9 = 20.0.
                    if (unitPreference != 0) {
                        temperatureMetric = (temperatureDisplay - 32.0) * 5.0 / 9.0;
                    }

                    temperature = temperatureMetric;
                    // Only the stored Celsius value decides the flag, and anything above -100
                    // counts as set.
                    if (temperature > -100) {
                        String temperatureValue = formatter.formatTemperature(temperature);
                        temperatureText.setText(temperatureValue);
                        hasTemperature = true;
                    } else {
                        temperatureText.setText(R.string.no_value);
                        hasTemperature = false;
                    }
                }

                break;

            case R.id.title_edit:

                if (which == AlertDialog.BUTTON_POSITIVE) {
                    EditText editText = (EditText) currentView.findViewById(R.id.text_input);
                    // An empty title clears hasTitle, so the save check will ask for a title
                    // again.
                    title = editText.getText().toString();

                    if (title.isEmpty()) {
                        titleText.setText(R.string.no_value);
                        hasTitle = false;
                    } else {
                        titleText.setText(title);
                        hasTitle = true;
                    }
                }
                break;
        }
    }

    /**
     * Only a saved choice changes the start time. A time of zero or less clears hasStartTime, so
     * the save check asks for it again in manual mode.
     */
    @Override
    public final void onDateTimeSelected(long time, boolean save) {

        if (save) {
            startTime = time;
            if (startTime > 0) {
                String startTimeValue = UnitFormatter.formatDateTime(DateFormat.SHORT, DateFormat.SHORT, startTime);
                startTimeText.setText(startTimeValue);

                hasStartTime = true;
            } else {
                startTimeText.setText(R.string.no_value);

                hasStartTime = false;
            }
        }

    }

    /**
     * Closes the progress dialog and the current AlertDialog so neither stays on screen while the
     * fragment is paused.
     */
    @Override
    public final void onPause() {
        super.onPause();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Closes the plan-finished dialog and then the whole activity.
     */
    @Override
    public final void onFinishClicked(PlanFinishedDialogFragment fragment) {
        fragment.dismiss();
        getActivity().finish();
    }


    /**
     * Merges the picker's result into the current map through WorkoutSelectionLoader.mergeMaps,
     * then reloads the chips from the merged map.
     */
    @Override
    public final void onSelectionDone(HashMap<String, Boolean> map) {
        this.equipmentMap = WorkoutSelectionLoader.mergeMaps(this.equipmentMap, map);
        loadChips();
    }

}

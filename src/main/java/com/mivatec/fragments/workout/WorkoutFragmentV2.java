/*
 * Shows the live workout screen: a large value panel, a compact value panel, a tabbed pager of
 * child pages, and start/pause, stop and lock buttons that drive a recording service through a
 * BroadcastCommunicator. The communicator is built in onCreate, switched on in onStart with
 * requests for sport, recording, goal, GPS, sensor and auto-pause state, and switched off in
 * onStop. Its callbacks store the incoming values and forward them to five
 * WorkoutBindableViewAdapter instances that format the displayed numbers. Button presses send
 * start, pause, resume and stop commands, and a local lock flag in the nested UIState is combined
 * with the service's recording state to pick one of five button layouts. Measured panel heights
 * are pushed into the pager and used to slide the panels when a page is enlarged or shrunk, and
 * after a stop the fragment waits for saving to finish before opening the workout editor.
 */
package com.mivatec.fragments.workout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.R;
import com.mivatec.activity.ExpandedInterface;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.fragments.dialogs.BatteryOptimizingWarningDialogFragment;
import com.mivatec.fragments.dialogs.GpsWarningDialog;
import com.mivatec.fragments.dialogs.IOnBadGpsDialogListener;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.fragments.selectdialog.IOnDialogDoneListener;
import com.mivatec.fragments.selectdialog.SelectDialogFragment;
import com.mivatec.services.BroadcastCommunicator;
import com.mivatec.services.BroadcastCommunicatorSettingsCallback;
import com.mivatec.services.BroadcastCommunicatorUiCallback;
import com.mivatec.utils.GpsMonitoring;
import com.mivatec.utils.LayoutObserver;
import com.mivatec.utils.OneShotTimer;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.UpdateWorkoutHeaderWithContentProvider;
import com.mivatec.utils.WorkoutMessageBoxManager;
import com.mivatec.widget.gpsview.GpsView;
import com.mivatec.widget.hrsensorview.HrSensorView;

/**
 * Fragment that is at once the click handler, the tab listener, the back-press handler, the dialog
 * result target and the receiver of every communicator callback, so all screen state lives in its
 * fields and is only touched on the callbacks listed in the implements clause.
 */
public class WorkoutFragmentV2 extends Fragment implements
        View.OnClickListener,
        IOnBadGpsDialogListener,
        IOnDialogDoneListener,
        WorkoutFragmentViewPager.OnClickListenerViewPager,
        ResizeCallback,
        WorkoutLayoutMetrics,
        TabLayout.OnTabSelectedListener,
        MainActivity.OnBackPressedListener,
        BatteryOptimizingWarningDialogFragment.PowerManagerManagerWarningDialogListener,
        GpsWarningDialog.GpsWarningDialogListener,
        BroadcastCommunicatorSettingsCallback,
        BroadcastCommunicatorUiCallback,
        UpdateWorkoutHeaderWithContentProvider.ICallback,
        OneShotTimer.OnTimerListener {

    /**
     * Class name, handed to the BroadcastCommunicator as its tag and used as the initial
     * preference id.
     */
    private final static String TAG = WorkoutFragmentV2.class.getName();
    private final static boolean DEBUG = false;
    /**
     * Milliseconds the recorder stays unlocked after the lock button is tapped; when the one-shot
     * timer fires, onEvent locks it again.
     */
    private static final int LOCKBUTTONTIME = 5000;

    // TAGS, IDs, KEYs
    private static final int DIALOGID_GPSDIALOG = 815;
    /**
     * Passed both to SelectDialogFragment.newInstance and as the request code of the target
     * fragment when the value picker is opened.
     */
    private static final int DIALOGID_KEY_CLOSED = 234;

    // View
    private WorkoutFragmentViewPager mWorkoutFragmentViewPager;
    /**
     * Stays null until updateAdapter builds an indoor or outdoor adapter from the first sport
     * number received, so the pager shows no pages before that.
     */
    private WorkoutFragment_PagerAdapter mWorkout_FragmentPagerAdapter;
    /**
     * Heart-rate sensor indicator; fed with sensor state and battery level from the communicator
     * callbacks.
     */
    private HrSensorView mHrSensorView;
    private Button mImageButtonStartPause;
    private Button mImageButtonStop;
    private GpsView mGpsView;
    /**
     * Lock toggle; hidden while not recording and shown by setRecorderUI once a recording or
     * paused state arrives.
     */
    private ImageButton mRecorderLockButton;
    /**
     * Both screen-on images carry keep-screen-on; their visibility, set in updateKeepScreenOn,
     * decides whether the flag takes effect.
     */
    private ImageView mScreenOnImageView;
    private ImageView mScreenOn2ImageView;
    /**
     * Two copies of the auto-pause icon, one per panel, always set together in updateAutoPause.
     */
    private ImageView mAutoPauseImageView;
    private ImageView mAutoPause2ImageView;
    private TabLayout mTabLayout;
    private RelativeLayout mBigDisplayLayout;
    private RelativeLayout mSmallDisplayLayout;

    /**
     * Parent fragment, or the activity when there is no parent, told whenever a page is enlarged
     * or shrunk; resolved in onAttach.
     */
    private ExpandedInterface mExpandedInterface;

    // Layout
    private int mBigDisplayHeight;
    /**
     * The three heights are filled by the LayoutObserver callbacks in onCreateView and stay 0
     * until the first layout pass; they feed the pager header and footer sizes and the slide
     * offsets in updateUI.
     */
    private int mSmallDisplayHeight;
    private int mRecorderLinearLayoutHeight;
    /**
     * True while the current pager page is enlarged; saved in onSaveInstanceState and restored in
     * onActivityCreated.
     */
    private boolean mIsEnlarged;

    // Drivers for default values
    private Context mContext;
    /**
     * Default shared preferences hold app settings and warning flags, while the activity-private
     * preferences below hold the chosen binding of each value view.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences mPrivateSharedPreferences;

    //Dialogs
    private WorkoutMessageBoxManager mWorkoutMessageBoxManager;

    // Recorder
    private long mWorkoutId = -1;
    /**
     * Last goal id reported by the service; sent back with every start command.
     */
    private long mGoalId;

    /**
     * Sport number reported by the service; its sport type decides between indoor and outdoor
     * pages and whether the GPS check runs before starting.
     */
    private int mSportNumber;
    /**
     * Sport type the current pager adapter was built for; null until the first build, which lets
     * the first sport report always pass the equality check in updateAdapter unless the type
     * itself is null.
     */
    private Sport.Type mType;

    /**
     * Auto-pause state from the service; updateAutoPause maps 0 to hidden icons and 1, 2, 3 to
     * three different icons.
     */
    private int mAutoPauseState;

    // Bindable 0
    private WorkoutBindableViewAdapter mBindableViewAdapter0;

    // Bindable 1,2,11,12
    private WorkoutBindableViewAdapter mBindableViewAdapter1;
    private WorkoutBindableViewAdapter mBindableViewAdapter2;
    /**
     * Adapters 11 and 12 drive a second pair of values; a selection made for 1 or 2 is applied to
     * 11 or 12 too in onSelectDialogDone, so each pair stays on the same binding.
     */
    private WorkoutBindableViewAdapter mBindableViewAdapter11;
    private WorkoutBindableViewAdapter mBindableViewAdapter12;

    // Location
    private int mGpsError;
    /**
     * Stored by onGpsStatus and read when start or resume is tapped, to compute the GPS warning
     * level without waiting for a fresh status.
     */
    private int mProviderLocationMode;
    private boolean mIsInternetOn;
    private int mGpsViewStatus;

    /**
     * Timer that re-locks the recorder LOCKBUTTONTIME after a manual unlock; its listener is
     * attached only between onResume and onPause.
     */
    private OneShotTimer mOneShotTimer;

    /**
     * Set to null in onDestroy, so it must not be used after that point.
     */
    private BroadcastCommunicator mBroadcastCommunicator;
    private UpdateWorkoutHeaderWithContentProvider mUpdateWorkoutHeaderWithContentProvider;

    /**
     * Holds the service recording state plus the local lock flag; every button decision reads its
     * combined RecordingUIState.
     */
    private WorkoutFragmentV2.UIState mUIState;
    /**
     * Set when stop is sent; onIsWorkoutSaving clears it and opens the editor once the service
     * reports that saving is over.
     */
    private boolean mIsWaitingToStartWorkoutEditor;
    /**
     * Guards against starting a second header load while one is running; set in onWorkoutId and
     * cleared in onFinshedUpdateWorkoutHeader.
     */
    private boolean mIsUpdatingHeader;
    /**
     * Header object whose id is updated on each workout id report and which is handed to the
     * header loader.
     */
    private MatDbWorkoutHeader mMatDbWorkoutHeader;
    private boolean mIsIgnoringBatteryOptimization = true;

    private String mPreferencesId = TAG;

    // CONSTRUCTORs
    public WorkoutFragmentV2() {
        // Header and UIState are created eagerly so onWorkoutId and onRecordingState always find
        // non-null objects, even before the view exists.
        mMatDbWorkoutHeader = new MatDbWorkoutHeader();
        mUIState = new WorkoutFragmentV2.UIState();
    }

    /**
     * Factory that stores the index in the arguments bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static WorkoutFragmentV2 newInstance(int index) {
        WorkoutFragmentV2 f = new WorkoutFragmentV2();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Expects arguments from newInstance; a missing "index" entry yields 0.
        return getArguments().getInt("index", 0);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Nested placement takes precedence: a parent fragment, when present, receives the expand
        // calls instead of the activity.
        try {
            if (getParentFragment() != null) {
                mExpandedInterface = (ExpandedInterface) getParentFragment();
            } else {
                mExpandedInterface = (ExpandedInterface) getActivity();
            }
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the activity, even when the
            // parent fragment was the one that failed the cast.
            throw new ClassCastException(getActivity().toString()
                    + " must implement ExpandedInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity-private preferences hold the five value bindings read in onCreateView and
        // written in onPause.
        mPrivateSharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The application context outlives the activity, and it is the one handed to the
        // communicator, the header loader, color lookups and message HTML conversion.
        mContext = getContext().getApplicationContext();

        // Broadcast keys handed to the communicator together with this fragment's settings and UI
        // callbacks.
        String[] keys = {
                "BC_SEND_LOCATION",
                "BC_SEND_WORKOUTID",
                "BC_SEND_GPSSTATUS",
                "BC_SEND_ISWORKOUTSAVING",
                "BC_SEND_SENSORDATASET",
                "BC_SEND_SENSORSTATE",
                "BC_SEND_RECORDINGSTATE",
                "BC_SEND_GOALID",
                "BC_SEND_SPORTNUMBER",
                "BC_REQUEST_AUTOPAUSESTATE",
                "BC_SEND_AUTOPAUSESTATE"
        };

        // Callbacks are set here and cleared in onDestroy, while activate and deactivate follow
        // onStart and onStop.
        mBroadcastCommunicator = new BroadcastCommunicator(mContext, keys, TAG);
        mBroadcastCommunicator.setSettingsCallback(this);
        mBroadcastCommunicator.setUiCallback(this);

        // Loads the stored workout header for a workout id and reports back through
        // onFinshedUpdateWorkoutHeader.
        mUpdateWorkoutHeaderWithContentProvider = new UpdateWorkoutHeaderWithContentProvider();
        mUpdateWorkoutHeaderWithContentProvider.setCallback(this);

        // Needed for onOptionsItemSelected to receive the home item used to leave enlarged mode.
        setHasOptionsMenu(true);

        // Created with 0; the real duration is passed on each start call.
        mOneShotTimer = new OneShotTimer(0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.v2_workout_fragment, container, false);

        mWorkoutFragmentViewPager = (WorkoutFragmentViewPager) rootView.findViewById(
                R.id.fragment_workout_viewpager);
        // Keeps up to three pages on each side of the current one alive, so child pages keep their
        // state while the user swipes.
        mWorkoutFragmentViewPager.setOffscreenPageLimit(3);
        // The adapter may still be null here; updateAdapter sets the real adapter and re-runs the
        // tab setup once the sport is known.
        mWorkoutFragmentViewPager.setAdapter(mWorkout_FragmentPagerAdapter);
        mWorkoutFragmentViewPager.setOnClickListenerViewPager(this);

        mImageButtonStartPause = (Button) rootView.findViewById(R.id.recorder_imageButtonStartPause);
        mImageButtonStartPause.setOnClickListener(this);

        mImageButtonStop = (Button) rootView.findViewById(R.id.recorder_imageButtonStop);
        mImageButtonStop.setOnClickListener(this);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.fragment_workout_tablayout);
        // The tab setup is posted, so it runs after this method returns and the pager is attached.
        initTabLayout();

        mHrSensorView = (HrSensorView) rootView.findViewById(R.id.kombi2_hrsensorview);

        mGpsView = (GpsView) rootView.findViewById(R.id.kombi2_gpsview);

        // Load interfaces from preferences
        String WorkoutFragment_BindableView0_Command = mPrivateSharedPreferences.getString(
                "WorkoutFragment_BindableView0_Command",
                "4");

        String WorkoutFragment_BindableView1_Command = mPrivateSharedPreferences.getString(
                "WorkoutFragment_BindableView1_Command",
                "1");

        String WorkoutFragment_BindableView2_Command = mPrivateSharedPreferences.getString(
                "WorkoutFragment_BindableView2_Command",
                "2");

        // Views 11 and 12 are seeded from the stored keys of views 1 and 2, so each mirrored pair
        // starts with the same binding.
        String WorkoutFragment_BindableView11_Command = mPrivateSharedPreferences.getString(
                "WorkoutFragment_BindableView1_Command",
                "1");

        String WorkoutFragment_BindableView12_Command = mPrivateSharedPreferences.getString(
                "WorkoutFragment_BindableView2_Command",
                "2");

        //noinspection ConstantConditions
        RelativeLayout bindableview0 = (RelativeLayout) rootView.findViewById(
                R.id.fragment_workout_big_display_bigvalue_RelaitveLayout);
        // Tapping any of the five value panels opens the value picker for that panel through
        // onClick.
        bindableview0.setOnClickListener(this);

        RelativeLayout bindableView1 = (RelativeLayout) rootView.findViewById(R.id.bindableview1_relativeLayout);
        bindableView1.setOnClickListener(this);

        RelativeLayout bindableView2 = (RelativeLayout) rootView.findViewById(R.id.bindableview2_relativeLayout);
        bindableView2.setOnClickListener(this);

        RelativeLayout bindableView11 = (RelativeLayout) rootView.findViewById(R.id.bindableview11_relativeLayout);
        bindableView11.setOnClickListener(this);

        RelativeLayout bindableView12 = (RelativeLayout) rootView.findViewById(R.id.bindableview12_relativeLayout);
        bindableView12.setOnClickListener(this);

        TextView bindableviewValue0 = (TextView) rootView.findViewById(R.id.bindableview0_value);
        TextView bindableviewDescription0 = (TextView) rootView.findViewById(R.id.bindableview0_description);

        TextView bindableviewValue1 = (TextView) rootView.findViewById(R.id.bindableview1_value);
        TextView bindableviewDescription1 = (TextView) rootView.findViewById(R.id.bindableview1_description);

        TextView bindableviewValue2 = (TextView) rootView.findViewById(R.id.bindableview2_value);
        TextView bindableviewDescription2 = (TextView) rootView.findViewById(R.id.bindableview2_description);

        TextView bindableviewValue11 = (TextView) rootView.findViewById(R.id.bindableview11_value);
        TextView bindableviewDescription11 = (TextView) rootView.findViewById(R.id.bindableview11_description);

        TextView bindableviewValue12 = (TextView) rootView.findViewById(R.id.bindableview12_value);
        TextView bindableviewDescription12 = (TextView) rootView.findViewById(R.id.bindableview12_description);

        // Each adapter gets its stored command first and its value and description views second,
        // then receives live data from the callbacks.
        mBindableViewAdapter0 = new WorkoutBindableViewAdapter(getActivity());
        mBindableViewAdapter0.setPreferences(WorkoutFragment_BindableView0_Command);
        mBindableViewAdapter0.setViews(bindableviewValue0, bindableviewDescription0);

        mBindableViewAdapter1 = new WorkoutBindableViewAdapter(getActivity());
        mBindableViewAdapter1.setPreferences(WorkoutFragment_BindableView1_Command);
        mBindableViewAdapter1.setViews(bindableviewValue1, bindableviewDescription1);

        mBindableViewAdapter2 = new WorkoutBindableViewAdapter(getActivity());
        mBindableViewAdapter2.setPreferences(WorkoutFragment_BindableView2_Command);
        mBindableViewAdapter2.setViews(bindableviewValue2, bindableviewDescription2);

        mBindableViewAdapter11 = new WorkoutBindableViewAdapter(getActivity());
        mBindableViewAdapter11.setPreferences(WorkoutFragment_BindableView11_Command);
        mBindableViewAdapter11.setViews(bindableviewValue11, bindableviewDescription11);

        mBindableViewAdapter12 = new WorkoutBindableViewAdapter(getActivity());
        mBindableViewAdapter12.setPreferences(WorkoutFragment_BindableView12_Command);
        mBindableViewAdapter12.setViews(bindableviewValue12, bindableviewDescription12);

        // //////////////////////////////////////////
        // Layout
        // //////////////////////////////////////////
        mBigDisplayLayout = (RelativeLayout) rootView.findViewById(R.id.workout_big_display_relativelayout);
        // Each observer callback stores the view height plus its top margin taken twice, e.g.
        // height 120 px and top margin 8 px give 136, then re-sends all heights to the pager and
        // re-positions the panels without animation.
        new LayoutObserver(mBigDisplayLayout, view -> {
            int height = view.getHeight();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            //noinspection SuspiciousNameCombination
            mBigDisplayHeight = height + params.topMargin + params.topMargin;

            updateHeaderFooterInFragments();
            updateUI(false);
        });

        mSmallDisplayLayout = (RelativeLayout) rootView.findViewById(
                R.id.fragment_workout_small_display_relativeLayout);
        // Same measure-and-apply step for the compact panel, whose height is the slide distance
        // when the big panel is shown.
        new LayoutObserver(mSmallDisplayLayout, view -> {
            int height = view.getHeight();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            //noinspection SuspiciousNameCombination
            mSmallDisplayHeight = height + params.topMargin + params.topMargin;
            updateHeaderFooterInFragments();
            updateUI(false);
        });

        //noinspection ConstantConditions
        RelativeLayout recorderLockRelativeLayout = (RelativeLayout) rootView.findViewById(
                R.id.recorder_lock_RelativeLayout);
        // Same step for the recorder button area, which becomes the pager footer height.
        new LayoutObserver(recorderLockRelativeLayout, view -> {
            int height = view.getHeight();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            //noinspection SuspiciousNameCombination
            mRecorderLinearLayoutHeight = height + params.topMargin + params.topMargin;
            updateHeaderFooterInFragments();
            updateUI(false);
        });

        //noinspection ConstantConditions
        mRecorderLockButton = (ImageButton) rootView.findViewById(R.id.recorder_lock_imageButton);
        mRecorderLockButton.setOnClickListener(this);
        // Hidden until setRecorderUI shows it for a recording or paused state.
        mRecorderLockButton.setVisibility(View.GONE);

        mScreenOnImageView = (ImageView) rootView.findViewById(R.id.screenon_imageView);
        mScreenOn2ImageView = (ImageView) rootView.findViewById(R.id.screenon2_imageView);

        // Keep-screen-on is only applied while a flagged view is visible, so updateKeepScreenOn
        // controls it by showing or hiding these two images.
        mScreenOnImageView.setKeepScreenOn(true);
        mScreenOn2ImageView.setKeepScreenOn(true);
        // ////////////////////////////////////////////////////

        ImageView messageCloseImageView = (ImageView) rootView.findViewById(R.id.message_close_imageView);
        messageCloseImageView.setOnClickListener(this);

        RelativeLayout messageRelativeLayout =
                (RelativeLayout) rootView.findViewById(R.id.message_fullscreen_relativeLayout);
        TextView messageTitleTextView = (TextView) rootView.findViewById(R.id.message_title_textView);
        TextView messageTextTextView = (TextView) rootView.findViewById(R.id.message_text_textView);

        // Queues full-screen messages and shows them one at a time in the message overlay; the
        // close image dismisses the current one.
        mWorkoutMessageBoxManager = new WorkoutMessageBoxManager(
                messageTitleTextView,
                messageTextTextView,
                messageCloseImageView, messageRelativeLayout);

        mAutoPauseImageView = (ImageView) rootView.findViewById(R.id.autopause_imageView);
        mAutoPause2ImageView = (ImageView) rootView.findViewById(R.id.autopause2_imageView);

        // UIState is NOTRECORDING at this point, so both screen-on images start hidden until a
        // recording state arrives.
        updateKeepScreenOn();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the enlarged flag is restored; the host is told right away, while the panel
        // positions follow when the layout observers call updateUI.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mIsEnlarged")) {
                mIsEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
                mExpandedInterface.onExpand(mIsEnlarged);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();

        AppCompatActivity app = (AppCompatActivity) getActivity();
        if (app != null) {
            if (app instanceof MainActivity) {
                // Elevation is 4 dp converted to pixels, e.g. density 2.75 gives 11 px.
                final float scale = app.getResources().getDisplayMetrics().density;
                float mElevation = 4 * scale;
                ((MainActivity) app).setAppbarElevation(mElevation);
            }

            // The title is set on every start, since the action bar may be shared with other
            // screens of the host activity.
            ActionBar actionBar = app.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Workout);
            }
        }

        // Activation comes before the requests so the replies are received; each reply arrives in
        // the matching callback below.
        mBroadcastCommunicator.activate();
        mBroadcastCommunicator.requestSportnumber();
        mBroadcastCommunicator.requestRecordingState();
        mBroadcastCommunicator.requestGoalId();
        mBroadcastCommunicator.requestGpsStatus();
        mBroadcastCommunicator.requestSensorState();
        mBroadcastCommunicator.requestAutoPauseState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the GPS indicator resume its own updates, paired with mGpsView.onPause in onPause.
        mGpsView.onResume();

        // Swiping is enabled whenever the screen is shown again.
        mWorkoutFragmentViewPager.setScroll(true);

        // Resume all Adapters.
        mBindableViewAdapter0.resume();
        mBindableViewAdapter1.resume();
        mBindableViewAdapter2.resume();
        mBindableViewAdapter11.resume();
        mBindableViewAdapter12.resume();

        // Scale the elevation / z-height of the Appbar
        final float scale = getResources().getDisplayMetrics().density;
        float mElevationDp;
        float mElevation;

        mElevationDp = 4;
        // 4 dp times the display density, e.g. 4 * 3.0 = 12 px on a density of 3.
        mElevation = mElevationDp * scale;

        // Registers for back presses only while resumed; onPause clears the registration.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppbarElevation(mElevation);
            ((MainActivity) getActivity()).setOnBackPressedListener(this);
        }

        // Re-attaches the relock listener, which onPause removed.
        mOneShotTimer.setOnTimerListener(this);

        // Stored API level at which the battery setup was done, 0 when none was stored.
        int thisApiKey = mSharedPreferences.getInt(
                getString(R.string.energymanagement_setup_api_key),
                0);

        boolean isManagerWarningActivated = mSharedPreferences.getBoolean("pref_sewsd", true);
        boolean isFirstStart = mSharedPreferences.getBoolean(
                getString(R.string.energymanagement_setup_first_key),
                false);

        boolean isFirstStartOffline = mSharedPreferences.getBoolean("pref_sewsdofi", false);

        // Battery hint logic: with a stored level of 28 and a running SDK of 30 the hint is
        // queued; with a stored 0 it is queued only if one of the two first-start flags is set;
        // with a stored level equal to or above the SDK nothing is queued.
        if (isManagerWarningActivated) {
            if (thisApiKey < Build.VERSION.SDK_INT && thisApiKey > 0) {
                mWorkoutMessageBoxManager.addWorkoutMessageBox(
                        getString(R.string.Warning),
                        WorkoutMessageBoxManager.resHtmlToSpanned(
                                mContext,
                                R.string.BatteryManagerSetupHint),
                        true,
                        false
                );
            } else if (thisApiKey == 0) {
                if (isFirstStart || isFirstStartOffline) {
                    mWorkoutMessageBoxManager.addWorkoutMessageBox(
                            getString(R.string.Warning),
                            WorkoutMessageBoxManager.resHtmlToSpanned(
                                    mContext,
                                    R.string.BatteryManagerSetupHint),
                            true,
                            false
                    );
                }
            }
        }

        // The energy management warning is queued after the battery hint, so if both apply the
        // battery hint comes first.
        boolean isEnergyManagementWarning = GpsMonitoring.getEnergyManagementWarning(mSharedPreferences);
        if (isEnergyManagementWarning) {
            mWorkoutMessageBoxManager.addWorkoutMessageBox(
                    getString(R.string.Warning),
                    getString(R.string.EnergyManagementWarningDialogue),
                    false,
                    true
            );
        }

        // Shows the first queued message, if any; the rest follow as each one is closed.
        mWorkoutMessageBoxManager.showNextMessage();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Bindings are collected in one editor and written with a single apply, which writes in
        // the background.
        SharedPreferences.Editor editor = mPrivateSharedPreferences.edit();

        mBindableViewAdapter0.pause();
        editor.putString("WorkoutFragment_BindableView0_Command", mBindableViewAdapter0.getPreferences());

        mBindableViewAdapter1.pause();
        editor.putString("WorkoutFragment_BindableView1_Command", mBindableViewAdapter1.getPreferences());

        mBindableViewAdapter2.pause();
        editor.putString("WorkoutFragment_BindableView2_Command", mBindableViewAdapter2.getPreferences());

        mBindableViewAdapter11.pause();
        // Views 11 and 12 are stored under their own keys here.
        editor.putString("WorkoutFragment_BindableView11_Command", mBindableViewAdapter11.getPreferences());

        mBindableViewAdapter12.pause();
        editor.putString("WorkoutFragment_BindableView12_Command", mBindableViewAdapter12.getPreferences());

        editor.apply();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setOnBackPressedListener(null);
        }

        mGpsView.onPause();

        // Sends locked-keys true whenever the screen leaves the foreground, whatever the current
        // button state is.
        mBroadcastCommunicator.sendRecordingKeysLocked(true);

        // Removing the listener means a relock that fires while paused is not applied; onStop also
        // stops the timer.
        mOneShotTimer.setOnTimerListener(null);

        // Drops all queued messages, since onResume queues them again from the preferences.
        mWorkoutMessageBoxManager.clearAll();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops any pending relock and deregisters from broadcasts, undoing onStart.
        mOneShotTimer.stop();
        mBroadcastCommunicator.deactivate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Callbacks are cleared before the reference is dropped, so the communicator holds no
        // reference back to this fragment.
        mBroadcastCommunicator.setSettingsCallback(null);
        mBroadcastCommunicator.setUiCallback(null);
        mBroadcastCommunicator = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the enlarged flag survives recreation; recording state is requested again from the
        // service in onStart.
        outState.putBoolean("mIsEnlarged", mIsEnlarged);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tints the selected tab's icon orange, the same step the listener installed in
        // initTabLayout performs.
        Drawable drawable = tab.getIcon();
        if (drawable == null) return;

        drawable.setColorFilter(
                ContextCompat.getColor(
                        mContext, R.color.mivatec20_orange_500),
                PorterDuff.Mode.SRC_ATOP);
        tab.setIcon(drawable);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Tints an unselected tab's icon gray, matching initTabLayout.
        Drawable tabIcon = tab.getIcon();

        if (tabIcon == null) return;

        tabIcon.setColorFilter(
                ContextCompat.getColor(
                        mContext,
                        R.color.mivatec20_gray_inactive),
                PorterDuff.Mode.SRC_ATOP);
        tab.setIcon(tabIcon);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // no-op
    }

    /**
     * Guarded by a null check because the layout observers may fire before or after the pager
     * field is set.
     */
    private void updateHeaderFooterInFragments() {
        if (mWorkoutFragmentViewPager != null) {
            mWorkoutFragmentViewPager.setLargeHeaderHeight(mBigDisplayHeight);
            mWorkoutFragmentViewPager.setSmallHeaderHeight(mSmallDisplayHeight);
            mWorkoutFragmentViewPager.setFooterHeight(mRecorderLinearLayoutHeight);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is returned unchanged; the home item only adds the shrink step.
        boolean result = super.onOptionsItemSelected(item);

        // The home item shrinks an enlarged page and refreshes the buttons for the current state.
        if (item.getItemId() == android.R.id.home) {
            setEnlarged(false);
            setRecorderUI(mUIState.getRecordingUIState());
        }

        return result;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only while a page is enlarged, shrinking it instead of leaving
        // the screen.
        if (mIsEnlarged) {
            setEnlarged(false);
            setRecorderUI(mUIState.getRecordingUIState());
            return true;
        }

        return false;
    }

    @Override
    public void onClick(@NonNull View view) {
        // Dispatches every click by view id; the start/pause, stop and lock buttons each branch on
        // the combined recording UI state.
        switch (view.getId()) {
            case R.id.fragment_workout_big_display_bigvalue_RelaitveLayout:
                openMultiselectDialog(view.getId());
                break;
            case R.id.bindableview1_relativeLayout:
                openMultiselectDialog(view.getId());
                break;
            case R.id.bindableview2_relativeLayout:
                openMultiselectDialog(view.getId());
                break;
            case R.id.bindableview11_relativeLayout:
                openMultiselectDialog(view.getId());
                break;
            case R.id.bindableview12_relativeLayout:
                openMultiselectDialog(view.getId());
                break;
            case R.id.recorder_imageButtonStartPause:
                switch (mUIState.getRecordingUIState()) {
                    case NOTRECORDING:

                        // Starting reads the sport type for the current sport number; a null type
                        // aborts the start without any command.
                        Sport.Type sportType = Sports.getSportParameter(mSportNumber).type;
                        if (sportType == null) {
                            return;
                        } else if (sportType == Sport.Type.INDOOR) {
                            // Locking before the start command means that when the service reports
                            // RECORDINGUNLOCKED, UIState already maps it to RECORDINGLOCKED.
                            mUIState.setRecordingLocked(true);

                            mBroadcastCommunicator.sendStartRecording(
                                    mSportNumber,
                                    mGoalId);
                        } else {
                            // The warning level is computed from the values last stored by
                            // onGpsStatus.
                            int gpsDialogueLevel = MatGpsStatus.getWarningDialogueLevel(
                                    mGpsError,
                                    mProviderLocationMode,
                                    mGpsViewStatus,
                                    mIsInternetOn);

                            // Each warning level has its own hide flag, e.g. level 3 reads the key
                            // HideWarningDialogue_3.
                            boolean hideWarning = mSharedPreferences.getBoolean(
                                    "HideWarningDialogue_" + gpsDialogueLevel,
                                    false);

                            // Levels 2 and up show the GPS warning unless hidden; the start is
                            // then left to onGpsWarningDialogResult.
                            if (gpsDialogueLevel >= 2 && !hideWarning) {
                                try {
                                    // Only one dialog with the shared "DIALOG" tag is shown at a
                                    // time, so repeated taps do not stack dialogs.
                                    if (getFragmentManager().findFragmentByTag("DIALOG") == null) {
                                        GpsWarningDialog gpsDialog = new GpsWarningDialog();
                                        Bundle args = new Bundle();
                                        args.putInt("KEY_WARNINGLEVEL", gpsDialogueLevel);
                                        gpsDialog.setArguments(args);
                                        // The dialog gets this fragment as target, which
                                        // implements GpsWarningDialog.GpsWarningDialogListener and
                                        // receives the result.
                                        gpsDialog.setTargetFragment(WorkoutFragmentV2.this, DIALOGID_GPSDIALOG);
                                        gpsDialog.show(getFragmentManager(), "DIALOG");
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                mUIState.setRecordingLocked(true);

                                mBroadcastCommunicator.sendStartRecording(
                                        mSportNumber,
                                        mGoalId);
                            }
                        }
                        break;
                    // Pausing also locks, so the paused buttons appear locked once the service
                    // reports the pause.
                    case RECORDINGUNLOCKED:
                        mUIState.setRecordingLocked(true);
                        mBroadcastCommunicator.sendPauseRecording();
                        break;
                    // In locked states the buttons only bounce the lock button as a hint to unlock
                    // first.
                    case RECORDINGLOCKED:
                        animateLockButton();
                        break;
                    case PAUSEDLOCKED:
                        animateLockButton();
                        break;
                    case PAUSEDUNLOCKED:

                        // Resume repeats the start logic: null type aborts, indoor resumes
                        // directly, and other sports pass the GPS warning check.
                        Sport.Type sportType2 = Sports.getSportParameter(mSportNumber).type;
                        if (sportType2 == null) {
                            return;
                        } else if (sportType2 == Sport.Type.INDOOR) {
                            mUIState.setRecordingLocked(true);
                            mBroadcastCommunicator.sendResumeRecording();
                            break;
                        } else {
                            int gpsDialogueLevel = MatGpsStatus.getWarningDialogueLevel(
                                    mGpsError,
                                    mProviderLocationMode,
                                    mGpsViewStatus,
                                    mIsInternetOn);
                            boolean hideWarning = mSharedPreferences.getBoolean(
                                    "HideWarningDialogue_" + gpsDialogueLevel,
                                    false);

                            if (gpsDialogueLevel >= 2 && !hideWarning) {
                                try {
                                    if (getFragmentManager().findFragmentByTag("DIALOG") == null) {
                                        GpsWarningDialog gpsDialog = new GpsWarningDialog();
                                        Bundle args = new Bundle();
                                        args.putInt("KEY_WARNINGLEVEL", gpsDialogueLevel);
                                        // The resume dialog gets the extra flag
                                        // KEY_FOCRECONTINUEBUTTON set true, read by
                                        // GpsWarningDialog.
                                        args.putBoolean("KEY_FOCRECONTINUEBUTTON", true);
                                        gpsDialog.setArguments(args);
                                        gpsDialog.setTargetFragment(WorkoutFragmentV2.this, DIALOGID_GPSDIALOG);
                                        gpsDialog.show(getFragmentManager(), "DIALOG");
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                mUIState.setRecordingLocked(true);
                                mBroadcastCommunicator.sendResumeRecording();
                            }
                        }
                        break;
                }
                break;
            case R.id.recorder_imageButtonStop:
                // Stop works only in the two unlocked states; a locked state bounces the lock
                // button and not recording does nothing.
                switch (mUIState.getRecordingUIState()) {
                    case NOTRECORDING:
                        break;
                    case RECORDINGUNLOCKED:
                        mBroadcastCommunicator.sendStopRecording();
                        // The editor is not opened here; onIsWorkoutSaving opens it once the
                        // service reports that saving is over.
                        mIsWaitingToStartWorkoutEditor = true;
                        break;
                    case RECORDINGLOCKED:
                        animateLockButton();
                        break;
                    case PAUSEDUNLOCKED:
                        mBroadcastCommunicator.sendStopRecording();
                        mIsWaitingToStartWorkoutEditor = true;
                        break;
                    case PAUSEDLOCKED:
                        animateLockButton();
                        break;
                }
                break;
            case R.id.recorder_lock_imageButton:
                // Lock toggles the local flag; unlocking starts the relock countdown, stopped
                // first so it always counts a full LOCKBUTTONTIME from this tap.
                switch (mUIState.getRecordingUIState()) {
                    case NOTRECORDING:
                        break;
                    case RECORDINGUNLOCKED:
                        mUIState.setRecordingLocked(true);
                        break;
                    case RECORDINGLOCKED:
                        mUIState.setRecordingLocked(false);
                        mOneShotTimer.stop();
                        mOneShotTimer.start(LOCKBUTTONTIME);
                        break;
                    case PAUSEDUNLOCKED:
                        mUIState.setRecordingLocked(true);
                        break;
                    case PAUSEDLOCKED:
                        mUIState.setRecordingLocked(false);
                        mOneShotTimer.stop();
                        mOneShotTimer.start(LOCKBUTTONTIME);
                        break;
                }

                // The buttons are redrawn right away, since the lock flag is local and no service
                // callback follows a lock change.
                setRecorderUI(mUIState.getRecordingUIState());
                break;
            case R.id.message_close_imageView:

                // Closing a message also resets the energy management warning flag before the
                // message box is dismissed.
                GpsMonitoring.resetEnergyManagementWarning(mSharedPreferences);
                mWorkoutMessageBoxManager.cancelIfPossible();
                break;
        }
    }

    private void animateLockButton() {
        // Bounces the lock button up by half its measured height and back, e.g. a 96 px button
        // moves 48 px up in 100 ms and returns in another 100 ms.
        int rl_height = mRecorderLockButton.getMeasuredHeight() / 2;

        float lower = 0;

        float higher = -rl_height;
        ObjectAnimator o_down = ObjectAnimator.ofFloat(mRecorderLockButton, "translationY", lower, higher);
        o_down.setDuration(100);

        ObjectAnimator o_up = ObjectAnimator.ofFloat(mRecorderLockButton, "translationY", higher, lower);
        o_up.setDuration(100);

        AnimatorSet set = new AnimatorSet();
        // The up move plays first and the return follows it.
        set.play(o_down).before(o_up);

        set.start();
    }

    // *********** WorkoutLayoutMetrics *********************
    @Override
    public int getBigDisplayHeigt() {
        // Layout metrics read by the pager pages; each returns the value last measured or set, 0
        // before layout.
        return mBigDisplayHeight;
    }

    @Override
    public int getSmallDisplayHeight() {
        return mSmallDisplayHeight;
    }

    @Override
    public boolean getIsEnlarged() {
        return mIsEnlarged;
    }

    @Override
    public int getRecordingContainerHeight() {
        return mRecorderLinearLayoutHeight;
    }
    // *********** WorkoutLayoutMetrics *********************

    // *********** TABLAYOUT **********
    private void initTabLayout() {
        // Posted so it runs after the current layout pass, once the pager and its adapter are
        // attached; it is re-run after every adapter change and when a page is shrunk.
        mTabLayout.post(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @SuppressLint("ResourceType")
            @Override
            public void run() {
                // Rebuilds the tab list from the pager's adapter, which resets the icons, so the
                // icons are reloaded and tinted below.
                mTabLayout.setupWithViewPager(mWorkoutFragmentViewPager);
                // Setup Graphics
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {

                    // The selected tab gets an orange tint and all others gray, using the icon
                    // resource each page provides through the adapter.
                    if (mTabLayout.getSelectedTabPosition() == i) {
                        Drawable icon = ContextCompat.getDrawable(
                                mContext,
                                mWorkout_FragmentPagerAdapter.getIconRes(i));
                        if (icon != null) {
                            icon.setColorFilter(
                                    ContextCompat.getColor(
                                            mContext, R.color.mivatec20_orange_500),
                                    PorterDuff.Mode.SRC_ATOP);
                            TabLayout.Tab tab = mTabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(icon);
                            }
                        }
                    } else {
                        Drawable tabIcon = ContextCompat.getDrawable(
                                mContext,
                                mWorkout_FragmentPagerAdapter.getIconRes(i));
                        if (tabIcon != null) {
                            tabIcon.setColorFilter(
                                    ContextCompat.getColor(
                                            mContext,
                                            R.color.mivatec20_gray_inactive),
                                    PorterDuff.Mode.SRC_ATOP);
                            TabLayout.Tab tab = mTabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(tabIcon);
                            }
                        }
                    }
                }

                // The listener extends ViewPagerOnTabSelectedListener, so a tab tap still switches
                // the page as well as recoloring the icons.
                mTabLayout.setOnTabSelectedListener(
                        new TabLayout.ViewPagerOnTabSelectedListener(mWorkoutFragmentViewPager) {

                            @SuppressWarnings("ResourceType")
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                super.onTabSelected(tab);

                                Drawable drawable = tab.getIcon();
                                if (drawable == null) return;
                                drawable.setColorFilter(
                                        ContextCompat.getColor(
                                                mContext, R.color.mivatec20_orange_500),
                                        PorterDuff.Mode.SRC_ATOP);
                                tab.setIcon(drawable);
                            }

                            @SuppressWarnings("ResourceType")
                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                                super.onTabUnselected(tab);

                                if (tab == null) return;
                                Drawable tabIcon = tab.getIcon();

                                if (tabIcon == null) return;
                                tabIcon.setColorFilter(
                                        ContextCompat.getColor(
                                                mContext,
                                                R.color.mivatec20_gray_inactive),
                                        PorterDuff.Mode.SRC_ATOP);
                                tab.setIcon(tabIcon);
                            }
                        });
            }
        });
    }
    // *********** TABLAYOUT **********

    // *********** My VIEWPAGER CALLBACK (CLICK AND RESIZE) **********
    private void setEnlarged(boolean isEnlarged) {
        // Tab handling changes only when the flag actually flips: enlarging removes the listener
        // set through this call in initTabLayout, and shrinking sets the tabs up again.
        if (mIsEnlarged != isEnlarged) { // State has changed
            if (isEnlarged) {
                mTabLayout.setOnTabSelectedListener(null);
            } else {
                initTabLayout();
            }
        }

        mIsEnlarged = isEnlarged;

        // Host, panel positions and pager are updated on every call, even when the flag did not
        // change.
        mExpandedInterface.onExpand(isEnlarged);
        updateUI(true);
        mWorkoutFragmentViewPager.setCurrentFragmentEnlarged(isEnlarged, true);
    }

    @Override
    public void onClickInterceptViewPager(View v) {
        // A tap on the pager enlarges only an enlargeable current page; any other case, including
        // no current page, shrinks.
        WorkoutFragmentViewPager.EnlargeFragment workoutFragment = mWorkoutFragmentViewPager.getCurrentFragment();

        if (workoutFragment != null) {
            if (workoutFragment.isEnlargeable()) {
                setEnlarged(true);
            } else {
                setEnlarged(false);
            }
        } else {
            setEnlarged(false);
        }
    }
    // *********** My VIEWPAGER CALLBACK (CLICK AND RESIZE) **********

    // *************** MULTI SELECT DIALOG ********************
    public void onSelectDialogDone(int whichButton, int tag) {

        // Tags 20, 21 and 22 come from openMultiselectDialog: 20 rebinds the big value, 21 rebinds
        // views 1 and 11, 22 rebinds views 2 and 12, each using the chosen index.
        switch (tag) {
            case 20:
                Dialog_MenuItem item0 = mBindableViewAdapter0.getDialogItems()[whichButton];
                mBindableViewAdapter0.changeBinding(item0.mSeriesId);
                break;
            case 21:
                Dialog_MenuItem item1 = mBindableViewAdapter1.getDialogItems()[whichButton];
                mBindableViewAdapter1.changeBinding(item1.mSeriesId);
                // The same index is looked up in adapter 11's own item array to keep the pair in
                // step.
                item1 = mBindableViewAdapter11.getDialogItems()[whichButton];
                mBindableViewAdapter11.changeBinding(item1.mSeriesId);
                break;
            case 22:
                Dialog_MenuItem item2 = mBindableViewAdapter2.getDialogItems()[whichButton];
                mBindableViewAdapter2.changeBinding(item2.mSeriesId);
                item2 = mBindableViewAdapter12.getDialogItems()[whichButton];
                mBindableViewAdapter12.changeBinding(item2.mSeriesId);
                break;
            default:
                break;
        }
    }

    private void openMultiselectDialog(int viewId) {
        // Can't do fragment transactions if the fragment is not
        // currently displayed in the UI
        if (!isResumed()) return;

        // Any earlier fragment tagged "DIALOG" is removed first so the new picker replaces it.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
        }

        // The picker is created with DIALOGID_KEY_CLOSED and this fragment as target, so the
        // choice comes back through onSelectDialogDone.
        SelectDialogFragment newFragment = SelectDialogFragment.newInstance(
                DIALOGID_KEY_CLOSED,
                false);
        newFragment.setTargetFragment(this, DIALOGID_KEY_CLOSED);
        // The option list always comes from adapter 1; onSelectDialogDone then uses the chosen
        // index against each target adapter's own array.
        newFragment.setDialog_MenuItemArray(mBindableViewAdapter1.getDialogItems());

        // The tag id records which panel was tapped; views 1 and 11 share tag 21, views 2 and 12
        // share tag 22.
        switch (viewId) {
            case R.id.fragment_workout_big_display_bigvalue_RelaitveLayout:
                newFragment.setTagId(20);
                break;
            case R.id.bindableview11_relativeLayout:
            case R.id.bindableview1_relativeLayout:
                newFragment.setTagId(21);
                break;
            case R.id.bindableview2_relativeLayout:
            case R.id.bindableview12_relativeLayout:
                newFragment.setTagId(22);
                break;
            default:
                break;
        }

        if (fm != null) {
            newFragment.show(fm, "DIALOG");
        }
    }

    // *************** MULTI SELECT DIALOG ********************
    //

    // ********************** UPDATE UI **************************
    private void updateUI(boolean animate) {
        // Enlarged moves the big panel up by its own height and brings the compact panel to 0;
        // otherwise the big panel returns to 0 and the compact panel moves up by its height, e.g.
        // a 136 px big panel ends at -136 when enlarged.
        if (animate) {
            if (mIsEnlarged) { // Enlarge => Shrink
                ObjectAnimator anim0 = ObjectAnimator.ofFloat(
                        mBigDisplayLayout,
                        "translationY",
                        mBigDisplayLayout.getTranslationY(),
                        -mBigDisplayHeight);

                ObjectAnimator anim1 = ObjectAnimator.ofFloat(
                        mSmallDisplayLayout,
                        "translationY",
                        mSmallDisplayLayout.getTranslationY(),
                        0);

                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                // Both panels slide together over 300 ms, starting from wherever they are now, so
                // an interrupted slide continues smoothly.
                set.play(anim1).with(anim0);
                set.start();
            } else { // Shrink => Big
                ObjectAnimator anim0 = ObjectAnimator.ofFloat(
                        mBigDisplayLayout,
                        "translationY",
                        mBigDisplayLayout.getTranslationY(),
                        0);

                ObjectAnimator anim1 = ObjectAnimator.ofFloat(
                        mSmallDisplayLayout,
                        "translationY",
                        mSmallDisplayLayout.getTranslationY(),
                        -mSmallDisplayHeight);

                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.play(anim0).with(anim1);

                set.start();
            }
        } else {
            // The unanimated branch is used by the layout observers and updateAdapter to snap
            // panels into place after a size change.
            if (mIsEnlarged) { // Big => Shrink
                mBigDisplayLayout.setTranslationY(-mBigDisplayHeight);
                mSmallDisplayLayout.setTranslationY(0);
            } else { // Shrink => Big
                mBigDisplayLayout.setTranslationY(0);
                mSmallDisplayLayout.setTranslationY(-mSmallDisplayHeight);
            }
        }
    }

    /**
     * The screen is kept on only in the four recording and paused states and only if the always-on
     * display setting is true; the setting is read on each call.
     */
    private void updateKeepScreenOn() {
        if (mUIState != null) {
            switch (mUIState.getRecordingUIState()) {
                case NOTRECORDING:
                    mScreenOnImageView.setVisibility(View.GONE);
                    mScreenOn2ImageView.setVisibility(View.GONE);
                    break;
                case RECORDINGUNLOCKED:
                case RECORDINGLOCKED:
                case PAUSEDUNLOCKED:
                case PAUSEDLOCKED:
                    // The setting is read here, so a change takes effect on the next recording
                    // state callback.
                    boolean isActivated = mSharedPreferences.getBoolean(
                            getString(com.mivatec.R.string.settings_display_always_on_key),
                            false);
                    if (isActivated) {
                        mScreenOnImageView.setVisibility(View.VISIBLE);
                        mScreenOn2ImageView.setVisibility(View.VISIBLE);
                    } else {
                        mScreenOnImageView.setVisibility(View.GONE);
                        mScreenOn2ImageView.setVisibility(View.GONE);
                    }
            }
        } else {
            mScreenOnImageView.setVisibility(View.GONE);
            mScreenOn2ImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps auto-pause state 0 to hidden icons and 1, 2 and 3 to three different icons; any other
     * value leaves the icons as they are.
     */
    private void updateAutoPause() {
        switch (mAutoPauseState) {
            case 0:
                mAutoPauseImageView.setVisibility(View.GONE);
                mAutoPause2ImageView.setVisibility(View.GONE);
                break;
            case 1:
                mAutoPauseImageView.setVisibility(View.VISIBLE);
                mAutoPause2ImageView.setVisibility(View.VISIBLE);
                mAutoPauseImageView.setImageResource(R.drawable.ic_sel_autopause_on_bl_18);
                mAutoPause2ImageView.setImageResource(R.drawable.ic_sel_autopause_on_bl_18);
                break;
            case 2:
                mAutoPauseImageView.setVisibility(View.VISIBLE);
                mAutoPause2ImageView.setVisibility(View.VISIBLE);
                mAutoPauseImageView.setImageResource(R.drawable.ic_sel_autopause_bl_18);
                mAutoPause2ImageView.setImageResource(R.drawable.ic_sel_autopause_bl_18);
                break;
            case 3:
                mAutoPauseImageView.setVisibility(View.VISIBLE);
                mAutoPause2ImageView.setVisibility(View.VISIBLE);
                mAutoPauseImageView.setImageResource(R.drawable.ic_sel_autopause_deactivated_bl_18);
                mAutoPause2ImageView.setImageResource(R.drawable.ic_sel_autopause_deactivated_bl_18);
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setRecorderUI(WorkoutFragmentV2.UIState.RecordingUIState enum_recordState) {
        // Sets button text, colors and visibility for one of the five states and tells the service
        // whether the recording keys are locked.
        switch (enum_recordState) {
            case NOTRECORDING:
                mImageButtonStartPause.setText(R.string.Start);
                mImageButtonStartPause.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_green_500));
                mImageButtonStartPause.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_dark));
                mImageButtonStop.setVisibility(View.GONE);
                mRecorderLockButton.setVisibility(View.GONE);

                // Not recording hides stop and lock and reports unlocked keys.
                mBroadcastCommunicator.sendRecordingKeysLocked(false);
                break;
            case RECORDINGUNLOCKED:
                mImageButtonStartPause.setText(R.string.Pause);
                mImageButtonStartPause.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_yellow_500));
                mImageButtonStartPause.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_dark));
                mImageButtonStop.setVisibility(View.VISIBLE);
                mImageButtonStop.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_orange_500));
                mImageButtonStop.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_whiteshiny));
                mRecorderLockButton.setImageResource(R.drawable.ic_rec_lock_open_wh);
                mRecorderLockButton.setVisibility(View.VISIBLE);

                mBroadcastCommunicator.sendRecordingKeysLocked(false);

                break;
            case RECORDINGLOCKED:
                // Locked states gray out both buttons and show the closed lock, matching the
                // bounce-only behavior in onClick.
                mImageButtonStartPause.setText(R.string.Pause);
                mImageButtonStartPause.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_verylight));
                mImageButtonStartPause.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_light));
                mImageButtonStop.setVisibility(View.VISIBLE);
                mImageButtonStop.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_verylight));
                mImageButtonStop.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_light));
                mRecorderLockButton.setImageResource(R.drawable.ic_rec_lock_closed_wh);
                mRecorderLockButton.setVisibility(View.VISIBLE);

                mBroadcastCommunicator.sendRecordingKeysLocked(true);
                break;
            case PAUSEDUNLOCKED:
                mImageButtonStartPause.setText(R.string.Resume);
                mImageButtonStartPause.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_green_500));
                mImageButtonStartPause.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_dark));
                mImageButtonStop.setVisibility(View.VISIBLE);
                mImageButtonStop.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_orange_500));
                mImageButtonStop.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_whiteshiny));
                mRecorderLockButton.setImageResource(R.drawable.ic_rec_lock_open_wh);
                mRecorderLockButton.setVisibility(View.VISIBLE);

                mBroadcastCommunicator.sendRecordingKeysLocked(false);

                break;
            case PAUSEDLOCKED:
                mImageButtonStartPause.setText(R.string.Resume);
                mImageButtonStartPause.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_verylight));
                mImageButtonStartPause.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_light));
                mImageButtonStop.setVisibility(View.VISIBLE);
                mImageButtonStop.setBackgroundColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_verylight));
                mImageButtonStop.setTextColor(ContextCompat.getColor(
                        mContext, R.color.mivatec20_font_gray_light));
                mRecorderLockButton.setImageResource(R.drawable.ic_rec_lock_closed_wh);
                mRecorderLockButton.setVisibility(View.VISIBLE);

                mBroadcastCommunicator.sendRecordingKeysLocked(true);

                break;
        }
    }

    @Override
    public void onEvent(OneShotTimer srcTimer) {
        // Relock timer expired: unlocked states become locked, while not recording and already
        // locked states stay as they are; the buttons are redrawn either way.
        switch (mUIState.getRecordingUIState()) {
            case NOTRECORDING:
                break;
            case RECORDINGUNLOCKED:
                mUIState.setRecordingLocked(true);
                break;
            case PAUSEDUNLOCKED:
                mUIState.setRecordingLocked(true);
                break;
        }

        setRecorderUI(mUIState.getRecordingUIState());
    }
    // ********************** UPDATE UI **************************

    @Override
    public void onBadGpsDialogResult(int whichButton) {
        // Button 1 starts recording with the stored sport and goal; this path does not set the
        // lock flag.
        if (whichButton == 1) {
            mBroadcastCommunicator.sendStartRecording(mSportNumber, mGoalId);
        }
    }

    @Override
    public void onPowerManagerWarningDialogPositiveClick(DialogFragment dialog) {
        // no-op
    }

    @Override
    public void onGpsWarningDialogResult(int whichButton) {
        // Button 1 continues past the GPS warning, starting from not recording or resuming from
        // either paused state, locking first as onClick does; other buttons do nothing.
        if (whichButton == 1) {

            switch (mUIState.getRecordingUIState()) {
                case NOTRECORDING:
                    mUIState.setRecordingLocked(true);
                    mBroadcastCommunicator.sendStartRecording(mSportNumber, mGoalId);
                    break;
                case PAUSEDUNLOCKED:
                    mUIState.setRecordingLocked(true);
                    mBroadcastCommunicator.sendResumeRecording();
                    break;
                case PAUSEDLOCKED:
                    mUIState.setRecordingLocked(true);
                    mBroadcastCommunicator.sendResumeRecording();
                    break;
            }
        }
    }

    // ******************** SAVE WORKOUT *****************
    @SuppressWarnings({"SameParameterValue", "unused"})
    private void saveWorkout(long workoutId) {
        // Opens the workout editor for the saved workout, with a set of boolean mode and sharing
        // extras the editor reads.
        Intent saveIntent = new Intent(getActivity(), WorkoutEditorActivity.class);

        saveIntent.putExtra("workoutid", workoutId);
        saveIntent.putExtra("loadselectedmode", true);
        saveIntent.putExtra("deletemode", true);
        saveIntent.putExtra("twitter", true);
        saveIntent.putExtra("googlefit", true);
        saveIntent.putExtra("share", true);
        saveIntent.putExtra("smashrun", true);

        startActivity(saveIntent);
    }
    // ******************** SAVE WORKOUT *****************

    // ********************* HANDLER AND RUNNABLES **************************
    private void updateAdapter() {
        // The pager adapter is rebuilt only when the sport type changes, e.g. switching between
        // two outdoor sports keeps the current pages.
        Sport.Type newtype = Sports.getSportParameter(mSportNumber).type;
        if (newtype == mType) return;

        if (newtype == Sport.Type.INDOOR) {
            // Indoor and outdoor adapters differ in category and page tag list and both use the
            // child fragment manager, since the pages are nested in this fragment.
            mWorkout_FragmentPagerAdapter = new WorkoutFragment_PagerAdapter(
                    getChildFragmentManager(),
                    WorkoutFragment_PagerAdapter.SportCategory.INDOOR,
                    WorkoutFragment_PagerAdapter.TAGS_INDOOR);
        } else {
            mWorkout_FragmentPagerAdapter = new WorkoutFragment_PagerAdapter(
                    getChildFragmentManager(),
                    WorkoutFragment_PagerAdapter.SportCategory.OUTDOOR,
                    WorkoutFragment_PagerAdapter.TAGS_OUTDOOR);
        }

        if (mWorkoutFragmentViewPager != null) {
            // A new adapter needs the tabs set up again, because setupWithViewPager reads page
            // count and icons from the adapter.
            mWorkoutFragmentViewPager.setAdapter(mWorkout_FragmentPagerAdapter);
            initTabLayout();
        }

        mWorkout_FragmentPagerAdapter.notifyDataSetChanged();
        // The type is recorded only after the adapter is built, so a repeated report of the same
        // type returns early next time.
        mType = newtype;

        // Panels are re-positioned without animation for the current enlarged state.
        updateUI(false);
    }

    // ********************* HANDLER AND RUNNABLES **************************

    @Override
    public void onFinshedUpdateWorkoutHeader(MatDbWorkoutHeader matDbWorkoutHeader) {
        // Clears the loading guard and gives the loaded header to all five adapters.
        mIsUpdatingHeader = false;
        mBindableViewAdapter0.setWorkoutHeader(matDbWorkoutHeader);
        mBindableViewAdapter1.setWorkoutHeader(matDbWorkoutHeader);
        mBindableViewAdapter2.setWorkoutHeader(matDbWorkoutHeader);
        mBindableViewAdapter11.setWorkoutHeader(matDbWorkoutHeader);
        mBindableViewAdapter12.setWorkoutHeader(matDbWorkoutHeader);
    }

    /**
     * Settings callbacks this screen does not use are left empty.
     */
    @Override
    public void onShowEnergyManagerWarning(boolean showWarning) {
        // no-op
    }

    @Override
    public void onUserChanged(boolean hasUser, String gender, String email) {
        // do nothing
    }

    @Override
    public void onSportChanged(int sport) {
        // The sport number is stored even when detached, so the next start uses it; view updates
        // wait until the fragment is added.
        mSportNumber = sport;

        // Sport changes can switch the pager adapter, so header and footer heights are pushed to
        // the pager again.
        if (isAdded()) {
            updateAdapter();
            mBindableViewAdapter0.setSportNumber(mSportNumber);
            mBindableViewAdapter1.setSportNumber(mSportNumber);
            mBindableViewAdapter2.setSportNumber(mSportNumber);
            mBindableViewAdapter11.setSportNumber(mSportNumber);
            mBindableViewAdapter12.setSportNumber(mSportNumber);

            updateHeaderFooterInFragments();
        }
    }

    @Override
    public void onAutopauseState(int state) {
        // Stored first and drawn only while added, since updateAutoPause touches views.
        mAutoPauseState = state;

        if (isAdded()) {
            updateAutoPause();
        }
    }

    @Override
    public void onGoalId(long goalId) {
        // Only stored; it is read when the next start command is sent.
        mGoalId = goalId;
    }

    @Override
    public void onRecordingState(RecordingState recordingState) {
        // The state goes into UIState before the buttons are redrawn, so the lock flag is reset
        // when the service reports not recording.
        mUIState.setRecordingState(recordingState);
        setRecorderUI(mUIState.getRecordingUIState());

        if (isAdded()) {
            setRecorderUI(mUIState.getRecordingUIState());
            mBindableViewAdapter0.setRecordingState(recordingState);
            mBindableViewAdapter1.setRecordingState(recordingState);
            mBindableViewAdapter2.setRecordingState(recordingState);
            mBindableViewAdapter11.setRecordingState(recordingState);
            mBindableViewAdapter12.setRecordingState(recordingState);

            // Recording state changes decide whether the screen is kept on.
            updateKeepScreenOn();
        }
    }

    @Override
    public void onSensorState(int hrSensorState) {
        if (isAdded()) {
            // Sensor state goes to the heart-rate indicator and all five adapters, only while
            // added.
            mHrSensorView.setHrState(hrSensorState);

            mBindableViewAdapter0.setHeartrateSensorState(hrSensorState);
            mBindableViewAdapter1.setHeartrateSensorState(hrSensorState);
            mBindableViewAdapter2.setHeartrateSensorState(hrSensorState);
            mBindableViewAdapter11.setHeartrateSensorState(hrSensorState);
            mBindableViewAdapter12.setHeartrateSensorState(hrSensorState);
        }
    }

    @Override
    public void onSensorDataSet(int hr, int heartrateSensorBatteryState) {
        if (isAdded()) {
            // The battery level updates the indicator, while the heart rate goes to the adapters.
            mHrSensorView.setBatteryState(heartrateSensorBatteryState);

            mBindableViewAdapter0.setHeartrateSensorDataSet(hr);
            mBindableViewAdapter1.setHeartrateSensorDataSet(hr);
            mBindableViewAdapter2.setHeartrateSensorDataSet(hr);
            mBindableViewAdapter11.setHeartrateSensorDataSet(hr);
            mBindableViewAdapter12.setHeartrateSensorDataSet(hr);
        }
    }

    @Override
    public void onIsWorkoutSaving(long lastWorkoutId, boolean isSaving) {
        if (isAdded()) {
            // Opens the editor only after a stop from this screen and only once the service
            // reports that saving is over, then clears the flag so it happens once.
            if (!isSaving && mIsWaitingToStartWorkoutEditor) {
                mIsWaitingToStartWorkoutEditor = false;
                saveWorkout(lastWorkoutId);
            }
        }
    }

    @Override
    public void onGpsStatus(int gpsError,
                            int providerLocationMode,
                            boolean isInternetOn,
                            int gpsViewStatus,
                            int gpsAccuracy,
                            int satellites) {

        // The GPS values are stored only while added, so a start tap uses the last status seen
        // while attached.
        if (isAdded()) {
            mGpsError = gpsError;
            mProviderLocationMode = providerLocationMode;
            mIsInternetOn = isInternetOn;

            mGpsView.setGpsStatus(gpsViewStatus);
            // The view status drives both the GPS indicator and the warning level computed on
            // start.
            mGpsViewStatus = gpsViewStatus;

            mBindableViewAdapter0.setMatGpsStatus(gpsViewStatus, gpsAccuracy, satellites);
            mBindableViewAdapter1.setMatGpsStatus(gpsViewStatus, gpsAccuracy, satellites);
            mBindableViewAdapter2.setMatGpsStatus(gpsViewStatus, gpsAccuracy, satellites);
            mBindableViewAdapter11.setMatGpsStatus(gpsViewStatus, gpsAccuracy, satellites);
            mBindableViewAdapter12.setMatGpsStatus(gpsViewStatus, gpsAccuracy, satellites);
        }
    }

    /**
     * Weather, location fix, compass and other broadcast data not shown here are ignored.
     */
    @Override
    public void onServiceWeatherState(WeatherServiceState serviceWeatherState) {
        // no-op
    }

    @Override
    public void onWorkoutId(long workoutId) {
        mWorkoutId = workoutId;

        // A negative id replaces the header with a fresh one; otherwise the id is written into the
        // current header object.
        if (workoutId < 0) {
            mMatDbWorkoutHeader = new MatDbWorkoutHeader();
        } else {
            mMatDbWorkoutHeader.setId(workoutId);
        }

        // A new load starts only when none is running; ids that arrive during a load only update
        // the header object's id.
        if (!mIsUpdatingHeader) {
            mIsUpdatingHeader = true;
            mUpdateWorkoutHeaderWithContentProvider.load(mMatDbWorkoutHeader, mContext);
        }
    }

    @Override
    public void onUnitLengthChanged(UnitLength u) {
        // no-op
    }

    @Override
    public void onUnitTemperatureChanged(UnitTemperature temperature) {
        // no-op
    }

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {
        // no-op
    }

    @Override
    public void onGenderChanged(Gender gender) {
        // no-op
    }

    @Override
    public void onLocation(Location l) {
        // Each location fix goes to all five adapters while added.
        if (isAdded()) {
            mBindableViewAdapter0.setLocation(l);
            mBindableViewAdapter1.setLocation(l);
            mBindableViewAdapter2.setLocation(l);
            mBindableViewAdapter11.setLocation(l);
            mBindableViewAdapter12.setLocation(l);
        }
    }

    @Override
    public void onLastKnownLocation(Location l) {
        // no-op
    }

    @Override
    public void onWeather(Weather weather) {
        // no-op
    }

    @Override
    public void onCompassBearing(double bearing) {
        // no-op
    }

    // ******************************************
    // BroadcastCommunicator.Callback
    // ******************************************
    @Override
    public void onCountdown(int countdownSteps) {
        // no-op
    }

    /**
     * Countdown, speech, goal progress, resize and self-start notifications are ignored on this
     * screen.
     */
    @Override
    public void onTextToSpeechStatus(TTSStatus tts) {
        // no-op
    }

    @Override
    public void onGoalUpdate(long goalId, int progress, Bundle bundle) {
        // no-op
    }

    @Override
    public void onResize() {
        // no-op
    }

    @Override
    public void onIsSelfStarted(boolean isSelfStarted) {
        // no-op
    }

    /**
     * Combines the service recording state with a lock flag owned by this screen into the state
     * the buttons are drawn for.
     */
    private static class UIState {

        /**
         * Service state as last reported; starts as NOTRECORDING.
         */
        private RecordingState mRecordingState;
        /**
         * Local lock flag, set by taps, the relock timer and the start, pause and resume paths.
         */
        private boolean mIsRecordingLocked;

        UIState() {
            mRecordingState = RecordingState.NOTRECORDING;
            mIsRecordingLocked = false;
        }

        public void setRecordingState(RecordingState recordingState) {
            mRecordingState = recordingState;

            // A NOTRECORDING report clears the lock, so the next screen after a stop starts
            // unlocked.
            if (recordingState == RecordingState.NOTRECORDING) {
                mIsRecordingLocked = false;
            }
        }

        public void setRecordingLocked(boolean isLocked) {
            mIsRecordingLocked = isLocked;
        }

        /**
         * Service RECORDINGUNLOCKED with the local flag set gives RECORDINGLOCKED, and
         * PAUSEDUNLOCKED with the flag gives PAUSEDLOCKED; the service's own locked states map to
         * locked whatever the flag is.
         */
        public WorkoutFragmentV2.UIState.RecordingUIState getRecordingUIState() {
            switch (mRecordingState) {
                case NOTRECORDING:
                    return RecordingUIState.NOTRECORDING;
                case RECORDINGUNLOCKED:
                    if (mIsRecordingLocked) return RecordingUIState.RECORDINGLOCKED;
                    else return RecordingUIState.RECORDINGUNLOCKED;
                case RECORDINGLOCKED:
                    return RecordingUIState.RECORDINGLOCKED;
                case PAUSEDUNLOCKED:
                    if (mIsRecordingLocked) return RecordingUIState.PAUSEDLOCKED;
                    else return RecordingUIState.PAUSEDUNLOCKED;
                case PAUSEDLOCKED:
                    return RecordingUIState.PAUSEDLOCKED;
            }

            // Should never be reached
            return RecordingUIState.NOTRECORDING;
        }

        /**
         * The five states the button layout, click handling and screen-on logic branch on.
         */
        public enum RecordingUIState {
            NOTRECORDING,
            RECORDINGUNLOCKED,
            RECORDINGLOCKED,
            PAUSEDUNLOCKED,
            PAUSEDLOCKED
        }
    }
}

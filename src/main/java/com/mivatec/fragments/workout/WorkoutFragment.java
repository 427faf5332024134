/*
 * Drives the live workout screen: it inflates the layout, binds seven StatsRowBinder rows to pairs
 * of text views, and forwards every service update (location, GPS, heart rate, recording state,
 * workout id) to those rows and to the status views. Broadcasts reach it through
 * ServiceEventReceiver, which calls the TrackingCallbacks and SettingsChangeListener methods here.
 * User actions on RecControlView come back through onStateChange, which sends start, stop, pause
 * or resume to the service. Helpers are built in onCreate and views in onCreateView; the receiver
 * is registered in onStart and the listeners attached in onResume, and onPause, onStop and
 * onDestroy undo this in reverse. A finished workout runs a save chain: onIsWorkoutSaving, then
 * IdLookupTask, then onRecordFound, then CheckPlanTask, then onResult, which opens the editor.
 */
package com.mivatec.fragments.workout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.PremiumFeaturesActivity;
import com.mivatec.activity.WorkoutEditorActivity;
import com.mivatec.services.DataCollectorService;
import com.mivatec.widget.gpsview.GpsView;
import com.mivatec.widget.hrsensorview.HrSensorView;
import com.mivatec.widget.reccontrolview.RecControlView;

import app.broadcast.CompatUtils;
import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import base.ActionBarController;
import base.BaseActivity;
import app.dialog.OnValuesChangedListener;
import app.dialog.SelectDialog;
import app.dialog.TrainingSelectDialog;
import app.dialog.TrainingSelectListener;
import app.dialogs.GpsWarningDialogFragment;
import app.workout2.ActivePlanLoader;
import app.workout2.ActivityFinder;
import app.workout2.DelayedNotifier;
import app.workout2.InfoBanner;
import app.workout2.InstallTimestampStore;
import app.workout2.LayoutWaiter;
import app.workout2.PlanCompletionChecker;
import app.workout2.PremiumManager;
import app.workout2.SportTypes;
import app.workout2.WorkoutLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.workout.metrics.ModeResolver;
import app.workout.metrics.StatsRowBinder;
import app.workout.metrics.TabIconRunnable;
import app.workout.metrics.WorkoutInfoProvider;
import app.workout.metrics.WorkoutPagerAdapter;
import app.workout.model.WorkoutSummary;
import notify.NotificationCanceller;
import app.prefs2.TimeSource;
import app.sensor.model.TrainingState;
import app.sensor.model.WeatherData;
import app.ui2.BooleanCallback;

/**
 * Implements every callback interface its helpers use, so each helper gets this fragment as its
 * listener; those references are set in onStart and onResume and cleared in onPause, onStop and
 * onDestroy.
 */
public class WorkoutFragment extends Fragment implements View.OnClickListener,
		OnValuesChangedListener, WorkoutFragmentViewPager.WorkoutClickListener, WorkoutInfoProvider, TabLayout.OnTabSelectedListener,
		MainActivity.BackHandler, GpsWarningDialogFragment.GpsWarningListener, SettingsChangeListener,
		TrackingCallbacks, WorkoutLoader.Listener, DelayedNotifier.Callback, InstallTimestampStore.StateListener,
		PremiumManager.StatusListener,
		ActivePlanLoader.Listener, TrainingSelectListener,
		ActivityFinder.ResultListener,
		PlanCompletionChecker.ResultListener,
		ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener,
		RecControlView.RecordingCallback
{

	public static final int DEFAULT_FLAG = 0;

	/**
	 * Shows the pages of pagerAdapter; its header and footer heights are pushed on each
	 * updatePagerAdapter call.
	 */
	public WorkoutFragmentViewPager viewPager;
	public TabLayout tabLayout;
	public HrSensorView hrSensorView;
	public GpsView gpsView;
	public ConstraintLayout topPanel;
	public ConstraintLayout bottomPanel;
	/**
	 * Loads a WorkoutSummary for a workout id and reports it to onLoaded; workoutLoadPending keeps
	 * it to one load at a time.
	 */
	public WorkoutLoader workoutLoader;

	// Containers
	public StatsRowBinder bindableView0;
	/**
	 * Rows 1 and 4, 2 and 5, and 3 and 6 form pairs: they read the same preference key at creation
	 * and onValuesChanged sets both rows of a pair at once. Row 0 stands alone and uses picker tag
	 * 20.
	 */
	public StatsRowBinder bindableView1;
	public StatsRowBinder bindableView2;
	public StatsRowBinder bindableView3;
	public StatsRowBinder bindableView4;
	public StatsRowBinder bindableView5;
	public StatsRowBinder bindableView6;

	/**
	 * Only updatePagerAdapter assigns this, so it is null until a sport type and all three heights
	 * are known; tabIcons.length serves as the page count.
	 */
	public WorkoutPagerAdapter pagerAdapter;
	/**
	 * Holds the queued banner messages; onResume fills the queue and onPause empties it.
	 */
	public InfoBanner infoBanner;

	/**
	 * -1 means no workout seen yet. onIsWorkoutSaving resets the save flags whenever the id differs from
	 * this one.
	 */
	public long lastWorkoutId = -1;
	/**
	 * Id from the latest onWorkoutId; a negative value also replaces workoutInfo with an empty
	 * summary.
	 */
	public long currentWorkoutId = -1;
	/**
	 * Updated in place by onWorkoutId when the id is non-negative.
	 */
	public WorkoutSummary workoutInfo = new WorkoutSummary();

	// Shared prefs
	public SharedPreferences activityPrefs;
	/**
	 * Application-wide preferences; activityPrefs holds the stat type chosen for each row.
	 */
	public SharedPreferences defaultPrefs;

	public RecControlView recControlView;

	/**
	 * Holds the last service recording state plus the alternate flag; computeMode derives the mode
	 * (-1 to 4) that updateRecordingControls and updateKeepScreenButtons act on. Both values
	 * survive recreation through onSaveInstanceState.
	 */
	public final ModeResolver recordingStateHolder = new ModeResolver();

	/**
	 * Starts at -1 so the first real sport type counts as a change in onSportChanged.
	 */
	public int selectedSportType = -1;
	/**
	 * Last goal id from onGoalUpdate; it goes out with every start-recording request.
	 */
	public long lastGoalId;
	/**
	 * workoutSaving makes sure only one save chain runs per workout id. pauseRequested is set once
	 * a stop is sent and blocks every action in onStateChange until the save chain ends, onResume
	 * runs, or a new workout id arrives.
	 */
	public boolean workoutSaving, pauseRequested;
	/**
	 * Type of the sport the current adapter was built for; updatePagerAdapter rebuilds only when
	 * this changes.
	 */
	public int workoutType;
	public boolean headerEnlarged;
	/**
	 * Restored from instance state, saved in onPause, and clamped to the last page whenever an
	 * adapter is built.
	 */
	public int viewPagerPosition;
	/**
	 * Measured panel heights; updatePagerAdapter does nothing structural while any of them is
	 * still 0.
	 */
	public int largeHeaderHeight, smallHeaderHeight, footerHeight;
	/**
	 * Either the parent fragment or the hosting activity (see onAttach); it is told the enlarged
	 * state on every change and on restore.
	 */
	public BooleanCallback expandedCallback;
	public Context appContext;
	public ImageView keepScreenButton;
	public ImageView keepScreenButtonSecondary;
	public ImageView gpsWarningIcon;
	public ImageView sportIcon;
	public ImageView sportIconSecondary;
	public ImageView scrollDownButton;
	public LinearLayout energyWarningLayout;
	/**
	 * The two tickers are told apart in onElapsed by their delayMillis value: 0 for the primary
	 * and 1 for the secondary.
	 */
	public DelayedNotifier primaryTicker;
	public DelayedNotifier secondaryTicker;
	/**
	 * Its counter says which energy reminder is on screen (1 first, 2 second, 0 none); onClick
	 * uses it on dismiss to record the time.
	 */
	public InstallTimestampStore energyWarningHelper;
	/**
	 * These four GPS values are cached by onGpsStatus so that onStateChange can compute a warning
	 * level without waiting for a new broadcast.
	 */
	public int gpsError;
	public int providerLocationMode;
	public boolean isInternetOn;
	public int gpsStatus;
	public ActivePlanLoader activePlanLoader;
	public ScrollView contentScrollView;
	/**
	 * First step of the save chain; it reports to onRecordFound.
	 */
	public ActivityFinder workoutSaveTask;
	/**
	 * Second step of the save chain; it reports to onResult.
	 */
	public PlanCompletionChecker titleUpdateTask;
	/**
	 * Stops onGoalUpdate from starting a second plan load while one runs; onPlanLoaded clears it.
	 */
	public boolean planLoadRunning;
	/**
	 * Answers the access checks that decide the sport icons, the keep-screen buttons, the energy
	 * warning and whether a goal may start.
	 */
	public PremiumManager deviceStatus;
	/**
	 * Set by onSportChanged so that updatePagerAdapter rebuilds the pages once the heights are
	 * ready.
	 */
	public boolean needsLayoutUpdate;
	/**
	 * Auto-pause mode from the service; updateSportIcons picks the icon from it.
	 */
	public int activityMode;
	public boolean workoutLoadPending;
	public ServiceEventReceiver workoutBroadcaster;

	/**
	 * Stores the state even when detached, so computeMode is correct at the next onResume. When
	 * attached, it refreshes the controls, pushes the state to all seven rows, and updates the
	 * keep-screen buttons, whose look depends on the mode.
	 */
	@Override
	public final void onRecordingState(final int recordingState) {
		ModeResolver resolver = this.recordingStateHolder;
		resolver.state = recordingState;
		if (WorkoutFragment.this.isAdded()) {
			this.updateRecordingControls(resolver.computeMode());
			WorkoutFragment.this.bindableView0.recordingState = recordingState;
			WorkoutFragment.this.bindableView1.recordingState = recordingState;
			WorkoutFragment.this.bindableView2.recordingState = recordingState;
			WorkoutFragment.this.bindableView3.recordingState = recordingState;
			WorkoutFragment.this.bindableView4.recordingState = recordingState;
			WorkoutFragment.this.bindableView5.recordingState = recordingState;
			WorkoutFragment.this.bindableView6.recordingState = recordingState;
			this.updateKeepScreenButtons();

		}
	}

	@Override
	public final void onShowEnergyManagerWarning(final boolean showWarning) {
	}

	/**
	 * Restores only if the bundle carries the enlarged key. A missing lock flag defaults to true
	 * and a missing state to -1. The parent is notified at once so its layout matches the restored
	 * header.
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("mIsEnlarged")) {
			boolean enlarged = this.headerEnlarged = savedInstanceState.getBoolean("mIsEnlarged");
			this.expandedCallback.onResult(enlarged);
			this.viewPagerPosition = savedInstanceState.getInt("mViewPagerPosition", 0);
			boolean locked = savedInstanceState.getBoolean("recordingLocked", true);
			ModeResolver resolver = this.recordingStateHolder;
			resolver.alternate = locked;
			resolver.state = savedInstanceState.getInt("recordingState", -1);
		}
	}

	/**
	 * Prefers the parent fragment when this fragment is nested, otherwise the activity; whichever
	 * it is must implement BooleanCallback, or the cast fails and is rethrown with a message
	 * naming the activity.
	 */
	@Override
	public final void onAttach(final Context activity) {
		super.onAttach(activity);

		System.currentTimeMillis();
		try {
			if (this.getParentFragment() != null) {
				this.expandedCallback = (BooleanCallback) this
						.getParentFragment();
			} else {
				this.expandedCallback = (BooleanCallback) this.getActivity();
			}
		} catch (final ClassCastException e) {
			throw new ClassCastException(this.getActivity().toString()
					+ " must implement ExpandedInterface");
		}
	}

	@Override
	public final void onCompassBearing() {
	}

	@Override
	public final void onTextToSpeechStatus(final int ttsStatus) {
	}

	@Override
	public final void onClick(final View v) {
		// Each stat text view leads to showPickerDialog, which maps the view id to the row group;
		// the other ids handle the GPS warning icon and the energy warning.
		int id = v.getId();


		if (id == R.id.bindableview0_textview1 || id == R.id.bindableview0_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview1_textview1 || id == R.id.bindableview1_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview2_textview1 || id == R.id.bindableview2_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview3_textview1 || id == R.id.bindableview3_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview4_textview1 || id == R.id.bindableview4_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview5_textview1 || id == R.id.bindableview5_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.bindableview6_textview1 || id == R.id.bindableview6_textview2) {
			this.showPickerDialog(id);
		} else if (id == R.id.workout_gpswarning_icon) {
			// Clearing this flag keeps onResume from queueing the GPS banner again and lets
			// updateEnergyWarning show its reminder.
			if (this.defaultPrefs != null) {
				SharedPreferences.Editor edit = this.defaultPrefs.edit();
				edit.putBoolean("SP_KEY_GPSMONITOR_WARN", false);
				edit.apply();
			}

			InfoBanner banner = this.infoBanner;
			InfoBanner.BannerItem item = banner.current;
			// Moves the banner back only while the shown item displays the icon, meaning the GPS
			// warning is the one visible.
			if (item != null && item.iconVisible) {
				banner.showPrevious();
			}

		} else if (id == R.id.warning_x) {
			// Dismisses the energy reminder and records when it was dismissed, which starts the
			// next reminder interval in updateEnergyWarning.
			this.energyWarningLayout.setVisibility(View.INVISIBLE);

			InstallTimestampStore helper = this.energyWarningHelper;
			int counter = helper.counter;
			SharedPreferences prefs = helper.prefs;
			// Counter 1 means the first reminder was showing, and writing FPAMSK starts the wait
			// for the second. Counter 2 writes SPAMSK, after which updateEnergyWarning never shows
			// the reminder again. Counter 0 writes nothing.
			if (counter == 1) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("FPAMSK", TimeSource.getInstance2().now());
				edit.apply();
			} else if (counter == 2) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("SPAMSK", TimeSource.getInstance2().now());
				edit.apply();
			}
			helper.counter = 0;

		} else if (id == R.id.keepscreen) {

			// Tapping the keep-screen button, or the sport icon below, only reveals the energy
			// warning panel.
			this.energyWarningLayout.setVisibility(View.VISIBLE);

		} else if (id == R.id.workout_sporttype_icon) {

			this.energyWarningLayout.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Builds everything that needs no view: preference handles, access checks, the broadcast
		// receiver and the background helpers.
		super.onCreate(savedInstanceState);

		this.activityPrefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);

		this.defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());

		this.appContext = this.getContext();

		this.deviceStatus = new PremiumManager(this.getActivity());

		// Service actions the receiver listens for; each one arrives as one of the callback
		// methods of this fragment.
		String[] actions = { //
				"BC_SEND_LOCATION", //
				"BC_SEND_WORKOUTID", //
				"BC_SEND_GPSSTATUS", //
				"BC_SEND_ISWORKOUTSAVING", //
				"BC_SEND_SENSORDATASET", //
				"BC_SEND_SENSORSTATE", //
				"BC_SEND_RECORDINGSTATE", //
				"BC_SEND_GOALID", //
				"BC_SEND_SPORTNUMBER", //
				"BC_REQUEST_AUTOPAUSESTATE", //
				"BC_SEND_AUTOPAUSESTATE", //
				"BC_SEND_GOALUPDATE", //
		};
		// Uses the application context so the receiver does not keep the activity alive; this
		// fragment serves as both of its listeners.
		this.workoutBroadcaster = new ServiceEventReceiver(this.appContext.getApplicationContext(), actions);
		this.workoutBroadcaster.settingsListener = this;
		this.workoutBroadcaster.dataListener = this;

		this.workoutLoader = new WorkoutLoader();
		this.workoutLoader.listener = this;

		this.setHasOptionsMenu(true);

		// The numbers 0 and 1 become delayMillis, which onElapsed reads as the ticker id.
		this.primaryTicker = new DelayedNotifier(0);

		this.energyWarningHelper = new InstallTimestampStore(this.getActivity());

		this.activePlanLoader = new ActivePlanLoader();

		this.secondaryTicker = new DelayedNotifier(1);

		this.workoutSaveTask = new ActivityFinder();

		this.titleUpdateTask = new PlanCompletionChecker();

	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Inflates the layout and wires the views; the pager gets its real adapter later, from
		// updatePagerAdapter.
		super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater.inflate(R.layout.fragment_workout2, container,
				false);

		// Viewpager: Pages
		WorkoutFragmentViewPager pager = this.viewPager = (WorkoutFragmentViewPager) v
				.findViewById(R.id.fragmentspanel_viewpager);
		// Keeps up to three pages on each side of the current one alive while swiping.
		pager.setOffscreenPageLimit(3);
		// On the first creation pagerAdapter is still null here; updatePagerAdapter sets the real
		// adapter once the sport type and all heights are known.
		pager.setAdapter(this.pagerAdapter);

		pager.setOnClickListenerViewPager(this);

		this.recControlView = (RecControlView) v
				.findViewById(R.id.workout_recording_controls);
		this.recControlView.setCallback(this);

		(this.tabLayout = (TabLayout) v.findViewById(R.id.tab_layout)).post(new TabIconRunnable(this));

		this.hrSensorView = (HrSensorView) v
				.findViewById(R.id.workout_hr_sensor);

		this.gpsView = (GpsView) v.findViewById(R.id.gps_status);

		// Default stat type strings per row, used when activityPrefs has no stored value; onPause
		// writes the current choices back under the same keys.
		String bindableView0Default = "4";
		String currentView0 = this.activityPrefs.getString("WorkoutFragment_BindableView0_Command", bindableView0Default);
		String defaultTBindableView1Command = "1";

		String currentView1 = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView1_Command", defaultTBindableView1Command);

		String defaultTBindableView2Command = "2";
		String currentView2 = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView2_Command", defaultTBindableView2Command);

		String defaultTBindableView3Command = "5";
		String currentView3 = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView3_Command", defaultTBindableView3Command);

		// Rows 4 to 6 read the same keys as rows 1 to 3, so each pair starts with the same stat
		// type.
		String defaultTBindableView1CommandSecondary = "1";
		String currentView1Secondary = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView1_Command", defaultTBindableView1CommandSecondary);

		String defaultTBindableView2CommandSecondary = "2";
		String currentView2Secondary = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView2_Command", defaultTBindableView2CommandSecondary);

		String defaultTBindableView3CommandSecondary = "5";
		String currentView3Secondary = this.activityPrefs.getString( //
				"WorkoutFragment_BindableView3_Command", defaultTBindableView3CommandSecondary);

		// Both text views of every row send clicks to onClick, which opens the stat picker for
		// that row's group.
		TextView item0Left = (TextView) v //
				.findViewById(R.id.bindableview0_textview1);
		item0Left.setOnClickListener(this);

		TextView item0Right = (TextView) v //
				.findViewById(R.id.bindableview0_textview2);
		item0Right.setOnClickListener(this);

		TextView item1Left = (TextView) v //
				.findViewById(R.id.bindableview1_textview1);
		item1Left.setOnClickListener(this);

		TextView item1Right = (TextView) v //
				.findViewById(R.id.bindableview1_textview2);
		item1Right.setOnClickListener(this);

		TextView item2Left = (TextView) v //
				.findViewById(R.id.bindableview2_textview1);
		item2Left.setOnClickListener(this);

		TextView item2Right = (TextView) v //
				.findViewById(R.id.bindableview2_textview2);
		item2Right.setOnClickListener(this);

		TextView item3Left = (TextView) v //
				.findViewById(R.id.bindableview3_textview1);
		item3Left.setOnClickListener(this);

		TextView item3Right = (TextView) v //
				.findViewById(R.id.bindableview3_textview2);
		item3Right.setOnClickListener(this);

		TextView item4Left = (TextView) v //
				.findViewById(R.id.bindableview4_textview1);
		item4Left.setOnClickListener(this);

		TextView item4Right = (TextView) v //
				.findViewById(R.id.bindableview4_textview2);
		item4Right.setOnClickListener(this);

		TextView item5Left = (TextView) v //
				.findViewById(R.id.bindableview5_textview1);
		item5Left.setOnClickListener(this);

		TextView item5Right = (TextView) v //
				.findViewById(R.id.bindableview5_textview2);
		item5Right.setOnClickListener(this);

		TextView item6Left = (TextView) v //
				.findViewById(R.id.bindableview6_textview1);
		item6Left.setOnClickListener(this);

		TextView item6Right = (TextView) v //
				.findViewById(R.id.bindableview6_textview2);
		item6Right.setOnClickListener(this);

		// Row 0 is built with the flag false and all other rows with true; each row then takes its
		// stored stat type and its two text views.
		this.bindableView0 = new StatsRowBinder(this.getActivity(), false);
		this.bindableView0.setStatTypeFromString(currentView0);
		this.bindableView0.bindViews(item0Left, item0Right);

		this.bindableView1 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView1.setStatTypeFromString(currentView1);
		this.bindableView1.bindViews(item1Left, item1Right);

		this.bindableView2 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView2.setStatTypeFromString(currentView2);
		this.bindableView2.bindViews(item2Left, item2Right);

		this.bindableView3 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView3.setStatTypeFromString(currentView3);
		this.bindableView3.bindViews(item3Left, item3Right);

		this.bindableView4 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView4.setStatTypeFromString(currentView1Secondary);
		this.bindableView4.bindViews(item4Left, item4Right);

		this.bindableView5 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView5.setStatTypeFromString(currentView2Secondary);
		this.bindableView5.bindViews(item5Left, item5Right);

		this.bindableView6 = new StatsRowBinder(this.getActivity(), true);
		this.bindableView6.setStatTypeFromString(currentView3Secondary);
		this.bindableView6.bindViews(item6Left, item6Right);

		// Measures a time string with row 1's paint to decide between three columns and two. On a
		// 720 px wide screen the limit is 240 px; a 250 px measurement hides rows 3 and 6 and
		// moves all four guidelines to 0.5, while a narrower one keeps thirds at 0.33 and 0.66.
		float timeTextWidth = item1Left.getPaint().measureText(" 00:00 ");
		float screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;

		Guideline guideleft = (Guideline) v.findViewById(R.id.guideleft);
		Guideline guideright = (Guideline) v.findViewById(R.id.guideright);
		Guideline guidetopleft = (Guideline) v.findViewById(R.id.guidetopleft);
		Guideline guidetopright = (Guideline) v.findViewById(R.id.guidetopright);

		if (timeTextWidth > (screenWidth / 3)) {
			// Time text is wider than a third of the screen: only two columns
			item3Left.setVisibility(View.GONE);
			item3Right.setVisibility(View.GONE);

			item6Left.setVisibility(View.GONE);
			item6Right.setVisibility(View.GONE);

			guideleft.setGuidelinePercent(0.5f);
			guideright.setGuidelinePercent(0.5f);
			guidetopleft.setGuidelinePercent(0.5f);
			guidetopright.setGuidelinePercent(0.5f);
		} else {
			item3Left.setVisibility(View.VISIBLE);
			item3Right.setVisibility(View.VISIBLE);

			item6Left.setVisibility(View.VISIBLE);
			item6Right.setVisibility(View.VISIBLE);

			guideleft.setGuidelinePercent(0.33f);
			guideright.setGuidelinePercent(0.66f);
			guidetopleft.setGuidelinePercent(0.33f);
			guidetopright.setGuidelinePercent(0.66f);
		}

		// Header views
		(this.topPanel = (ConstraintLayout) v.findViewById(R.id.workout_top_panel)).setOnClickListener(this);
		// The panel has no height until it is laid out, so LayoutWaiter reports when it is ready.
		// The height is then recorded and updatePagerAdapter retried; whichever of this, the
		// bottom panel callback and onSportChanged comes last triggers the build.
		new LayoutWaiter(this.topPanel, new LayoutWaiter.ViewCallback() {
			@Override
			public void onViewReady(View view) {
				largeHeaderHeight = topPanel.getHeight();
				updatePagerAdapter();
			}
		});

		this.bottomPanel = (ConstraintLayout) v.findViewById(R.id.workout_bottom_panel);
		new LayoutWaiter(this.bottomPanel, new LayoutWaiter.ViewCallback() {
			@Override
			public void onViewReady(View view) {
				smallHeaderHeight = bottomPanel.getHeight();
				updatePagerAdapter();
			}
		});

		// The footer height comes from a resource, so unlike the header heights it is known at
		// once.
		this.footerHeight = this.getContext().getResources().getDimensionPixelOffset(R.dimen.workout2_footer_height);

		this.keepScreenButton = (ImageView) v.findViewById(R.id.keepscreen);
		this.keepScreenButton.setOnClickListener(this);
		this.keepScreenButtonSecondary = (ImageView) v.findViewById(R.id.keepscreen_secondary);

		this.gpsWarningIcon = (ImageView) v.findViewById(R.id.workout_gpswarning_icon);
		this.gpsWarningIcon.setOnClickListener(this);
		RelativeLayout infoBannerLayout = (RelativeLayout) v.findViewById(R.id.workout_infobar);
		TextView infoBannerLine1 = (TextView) v.findViewById(R.id.workout_infoline1);
		TextView infoBannerLine2 = (TextView) v.findViewById(R.id.workout_infoline2);
		// The banner shows its items on the two text lines and uses the GPS warning icon as its
		// action.
		this.infoBanner = new InfoBanner(infoBannerLine1, infoBannerLine2, this.gpsWarningIcon, infoBannerLayout);

		this.sportIcon = (ImageView) v.findViewById(R.id.workout_sporttype_icon);
		this.sportIcon.setOnClickListener(this);
		this.sportIconSecondary = (ImageView) v.findViewById(R.id.workout_sporttype_icon_secondary);

		this.energyWarningLayout = (LinearLayout) v.findViewById(R.id.energy_warning_layout);
		// Starts hidden; updateEnergyWarning or a tap on the keep-screen button or the sport icon
		// makes it visible.
		this.energyWarningLayout.setVisibility(View.INVISIBLE);
		ImageView energyWarningclose = (ImageView) v.findViewById(R.id.warning_x);
		energyWarningclose.setOnClickListener(this);

		this.scrollDownButton = (ImageView) v.findViewById(R.id.scroll_down_btn);
		// Each tap scrolls the content 1000 px further down; onGlobalLayout and onScrollChanged
		// hide the button once nothing is left below.
		this.scrollDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentScrollView.smoothScrollBy(0, 1000);
			}
		});
		this.contentScrollView = (ScrollView) v.findViewById(R.id.contentscrollview);
		this.contentScrollView.setSmoothScrollingEnabled(true);

		return v;
	}

	@Override
	public final void onDestroy() {
		// Clears the references that the receiver, loader, pager, icon and control view hold back
		// to this fragment, so none of them calls into it after destruction.
		super.onDestroy();
		this.infoBanner = null;
		this.workoutBroadcaster.settingsListener = null;
		this.workoutBroadcaster.dataListener = null;
		this.workoutBroadcaster = null;
		this.viewPager.removeAllViews();
		this.expandedCallback = null;
		this.workoutLoader.listener = null;
		this.viewPager.setOnClickListenerViewPager(null);
		this.gpsWarningIcon.setOnClickListener(null);
		this.recControlView.setCallback(null);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Removes the tab listener together with the view.
		this.tabLayout.removeOnTabSelectedListener(this);
	}

	@Override
	public final void onDialogResult(int requestCode, long goalId, boolean yes, int countdown) {

		// Only request code 1 starts a goal. A yes answer requires hasFullAccess and otherwise
		// opens PremiumFeaturesActivity; a no answer sends the goal without that check.
		if (requestCode == 1) {
			if (yes) {

				if (this.deviceStatus.hasFullAccess()) {
					this.workoutBroadcaster.sendGoalId(goalId);
					// A negative countdown means none was chosen, so the stored countdown is left
					// unchanged.
					if (countdown >= 0) {
						this.workoutBroadcaster.storeCountdown(countdown);
					}

					if (this.viewPager != null) {
						// Jumps to the last page; with 4 tab icons the position becomes 3.
						this.viewPagerPosition = this.pagerAdapter.tabIcons.length - 1;
						this.viewPager.setCurrentItem(this.viewPagerPosition);
					}
					// Cancels the workout notification once a goal is sent.
					Context context = this.getContext();
					if (context != null) {
						NotificationCanceller.cancelWorkoutNotification(context);
					}
				} else {
					/* Start premium feature activity */
					Context context = this.getActivity();
					if (context != null) {
						Intent premiumFeaturesIntent = new Intent(context
								.getApplicationContext(), PremiumFeaturesActivity.class);
						this.startActivity(premiumFeaturesIntent);
					}
				}
			} else {
				this.workoutBroadcaster.sendGoalId(goalId);
				if (countdown >= 0) {
					this.workoutBroadcaster.storeCountdown(countdown);
				}

				if (this.viewPager != null) {
					this.viewPagerPosition = this.pagerAdapter.tabIcons.length - 1;
					this.viewPager.setCurrentItem(this.viewPagerPosition);
				}

				Context context = this.getContext();
				if (context != null) {
					NotificationCanceller.cancelWorkoutNotification(context);
				}

			}
		}

		// Store the time of this answer for the 24h rule
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		// This time is written for every result, whatever the request code or answer.
		edit.putLong("traing_24h_rules_date_key", TimeSource.getInstance2().now());
		edit.apply();

	}

	@Override
	public final void onElapsed(final DelayedNotifier notifier) {
		// Ticker 0 turns the alternate flag on while the mode is 2 or 4, then refreshes the
		// controls with the new mode. Ticker 1 checks, while the fragment is resumed, that the
		// data collector service is running.
		int id = notifier.delayMillis;
		if (id == 0) {
			int mode = this.recordingStateHolder.computeMode();
			if (mode == 2 || mode == 4) {
				this.recordingStateHolder.alternate = true;
			}
			this.updateRecordingControls(this.recordingStateHolder
					.computeMode());
		} else if (id == 1) {
			if (this.isResumed()) {
				Context context = this.appContext;
				ActivityManager manager = (ActivityManager) context
						.getApplicationContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				boolean isRunning = false;
				// Scans every running service for the collector's class name and stops at the
				// first match.
				for (ActivityManager.RunningServiceInfo service : manager //
						.getRunningServices(Integer.MAX_VALUE)) {
					String name = service.service.getClassName();
					if (DataCollectorService.class.getName().equals(name)) {
						isRunning = true;
						break;
					}
				}

				// Starts the collector when it was not found; any failure to start it is
				// swallowed.
				if (!isRunning) {
					try {
						Intent serviceIntent = new Intent(this.appContext
								.getApplicationContext(),
								DataCollectorService.class);
						this.appContext.getApplicationContext().startService(
								serviceIntent);
						new Exception(
								"Service was not Started while WorkoutFragment2 is resuming");
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	@Override
	public final void onIsWorkoutSaving( //
			final long workoutId, //
			final int goalStatus, //
			final String goalUuid, final int goalType) {
		// A new workout id resets both flags, so a save that ran for an earlier workout cannot
		// block this one.
		if (this.lastWorkoutId != workoutId) {
			this.workoutSaving = false;
			this.pauseRequested = false;
			this.lastWorkoutId = workoutId;
		}
		// Status 3 starts the save chain, at most once per workout id. For example, two status-3
		// broadcasts for id 42 start one lookup: the second finds workoutSaving already true. A
		// negative id never starts the chain.
		if (this.isAdded() && goalStatus == 3) {
			this.pauseRequested = false;
			if (workoutId >= 0 && !this.workoutSaving) {
				this.workoutSaving = true;
				ActivityFinder helper = this.workoutSaveTask;
				// Each run gets the application context, because the lookup runs on a background
				// thread and may outlive the activity.
				helper.context = this.appContext.getApplicationContext();
				// Save chain: IdLookupTask reports to onRecordFound, CheckPlanTask reports to onResult,
				// and onResult opens the editor. workoutSaving stays true until the chain ends or
				// fails.
				new ActivityFinder.IdLookupTask(helper, goalUuid, goalType)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[] { workoutId });
			}
		}
	}

	@Override
	public final void onLastKnownLocation(final Location currentLocation) {
		// Forwards the location to all seven rows, but only while the fragment is attached and the
		// rows exist.
		if (WorkoutFragment.this.isAdded()) {
			WorkoutFragment.this.bindableView0.setLocation(currentLocation);
			WorkoutFragment.this.bindableView1.setLocation(currentLocation);
			WorkoutFragment.this.bindableView2.setLocation(currentLocation);
			WorkoutFragment.this.bindableView3.setLocation(currentLocation);
			WorkoutFragment.this.bindableView4.setLocation(currentLocation);
			WorkoutFragment.this.bindableView5.setLocation(currentLocation);
			WorkoutFragment.this.bindableView6.setLocation(currentLocation);
		}
	}

	@Override
	public final void onGlobalLayout() {
		// canScrollVertically(1) is false at the bottom of the content or when everything fits,
		// and then the scroll-down button is hidden.
		if (!this.contentScrollView.canScrollVertically(1)) {
			this.scrollDownButton.setVisibility(View.INVISIBLE);
		} else {
			this.scrollDownButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onGpsStatus(final int gpsError, final int providerLocationMode,
			final boolean isInternetOn, final int gpsViewMode, final int satellitesInView,
			final int satellitesUsedInFix) {
		// Caches the values for onStateChange, then updates the GPS view and every row.
		if (this.isAdded()) {
			this.gpsError = gpsError;
			this.providerLocationMode = providerLocationMode;
			this.isInternetOn = isInternetOn;
			this.gpsStatus = gpsViewMode;
			this.gpsView.setGpsStatus(gpsViewMode);
			this.bindableView0.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView1.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView2.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView3.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView4.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView5.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
			this.bindableView6.setGpsStatus(gpsViewMode, satellitesInView, satellitesUsedInFix);
		}
	}

	@Override
	public final void onAutoPauseState(final int mode) {
		// Stores the mode even when detached, so the next icon update uses it.
		this.activityMode = mode;
		if (WorkoutFragment.this.isAdded()) {
			this.updateSportIcons();
		}
	}

	@Override
	public final void onSensorState(final int state) {
		// Passes the heart rate sensor state to the sensor view and to every row.
		if (this.isAdded()) {
			this.hrSensorView.setHrState(state);
			this.bindableView0.setHrState(state);
			this.bindableView1.setHrState(state);
			this.bindableView2.setHrState(state);
			this.bindableView3.setHrState(state);
			this.bindableView4.setHrState(state);
			this.bindableView5.setHrState(state);
			this.bindableView6.setHrState(state);
		}
	}

	@Override
	public final void onServiceWeatherState(final int weatherServiceState) {
	}

	@Override
	public final void onLoaded(WorkoutSummary info) {
		// Clears the pending flag so the next onWorkoutId can start a load, then hands the summary
		// to every row.
		this.workoutLoadPending = false;
		WorkoutFragment.this.bindableView0.setWorkout(info);
		WorkoutFragment.this.bindableView1.setWorkout(info);
		WorkoutFragment.this.bindableView2.setWorkout(info);
		WorkoutFragment.this.bindableView3.setWorkout(info);
		WorkoutFragment.this.bindableView4.setWorkout(info);
		WorkoutFragment.this.bindableView5.setWorkout(info);
		WorkoutFragment.this.bindableView6.setWorkout(info);
	}

	@Override
	public final void onLocationChanged(final Location location) {
		// Handled exactly like a last known location.
		this.onLastKnownLocation(location);
	}

	@Override
	public final void onProxyChanged() {
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onGoalUpdate(final long goalId, final String goalStatus) {
		// A negative goal id means no goal is set; the active plan is then loaded once in the
		// background, and its result arrives in onPlanLoaded.
		this.lastGoalId = goalId;
		if (goalId < 0 && !this.planLoadRunning) {
			this.planLoadRunning = true;
			ActivePlanLoader task = this.activePlanLoader;
			task.context = this.appContext.getApplicationContext();
			new ActivePlanLoader.LoadTask(task)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] { Boolean.TRUE });
		}
	}

	@Override
	public final void onPause() {
		// Saves the row choices, detaches every listener that onResume attached, and locks keys
		// while the screen is away.
		super.onPause();

		// Properties
		SharedPreferences.Editor edit = this.activityPrefs.edit();
		// Rows 4 to 6 share keys with rows 1 to 3 and are written after them, so each stored value
		// comes from rows 4 to 6; onValuesChanged keeps each pair equal.
		edit.putString("WorkoutFragment_BindableView0_Command", this.bindableView0.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView1_Command", this.bindableView1.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView2_Command", this.bindableView2.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView3_Command", this.bindableView3.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView1_Command", this.bindableView4.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView2_Command", this.bindableView5.getStatTypeString());
		edit.putString("WorkoutFragment_BindableView3_Command", this.bindableView6.getStatTypeString());
		edit.apply();

		// Activity
		if (this.getActivity() instanceof MainActivity) {
			((MainActivity) this.getActivity()).backHandler = null;
		}

		// GPS view
		GpsView view = this.gpsView;
		// Stops the GPS view blinking and drops its handler; onResume gives it a fresh Handler.
		view.blinking = false;
		view.handler = null;

		this.workoutBroadcaster.sendKeysLocked(true);
		// Timers
		this.primaryTicker.listener = null;
		this.secondaryTicker.listener = null;

		// Banner
		this.infoBanner.items.clear();

		// Viewpager
		this.viewPagerPosition = this.viewPager.getCurrentItem();

		// Energy manager issue
		this.energyWarningHelper.listener = null;

		this.deviceStatus.detachListener();

		this.workoutSaveTask.listener = null;

		// Matches the two observer registrations in onResume.
		this.contentScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
		this.contentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// The home button collapses the header and refreshes the controls; the result from the
		// superclass is still returned.
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			this.setHeaderEnlarged(false);
			this.updateRecordingControls(this.recordingStateHolder
					.computeMode());
			break;
		}
		return result;
	}

	@Override
	public final void onSportChanged(final int sportType) {
		// Acts only on a real change; selectedSportType starts at -1, so the first sport type
		// always counts. The rows get the new type as their source, and the pages are rebuilt once
		// the heights allow it.
		if (this.selectedSportType != sportType) {
			this.selectedSportType = sportType;
			if (this.isAdded()) {
				this.bindableView0.sourceId = this.selectedSportType;
				this.bindableView1.sourceId = this.selectedSportType;
				this.bindableView2.sourceId = this.selectedSportType;
				this.bindableView3.sourceId = this.selectedSportType;
				this.bindableView4.sourceId = this.selectedSportType;
				this.bindableView5.sourceId = this.selectedSportType;
				this.bindableView6.sourceId = this.selectedSportType;
				this.needsLayoutUpdate = true;
				this.updatePagerAdapter();
			}
		}
	}

	@Override
	public final void onPlanLoaded(String title, int sportNumber, boolean enabled, long planId) {
		// The flag is cleared first so a later onGoalUpdate can load again. A negative plan id
		// offers nothing.
		this.planLoadRunning = false;
		if (planId >= 0) {
			try {

				FragmentManager manager = this.getFragmentManager();
				androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();

				// If a plan dialog is already showing, no second one is opened.
				Fragment prev = manager.findFragmentByTag("DIALOG_TAG1");
				if (prev != null) {
					return;
				}

				transaction.addToBackStack(null);

				// Fills the dialog from the loaded plan; the dialog reports back to this fragment
				// as its target fragment.
				TrainingSelectDialog dialog = new TrainingSelectDialog();
				Bundle args = new Bundle();
				args.putInt("num", 234);
				dialog.setArguments(args);
				dialog.setTargetFragment(this, 234);

				dialog.goalId = planId;
				dialog.showNote = enabled;
				dialog.note = title;
				dialog.zoneId = sportNumber;
				dialog.tagId = 23;
				dialog.show(manager, "DIALOG_TAG1");
				// Runs the show transaction now, so the tag check above already finds this dialog
				// on the next call.
				manager.executePendingTransactions();
			} catch (Exception exception) {

			}
		}
	}

	@Override
	public final void onPaused() {
	}

	@Override
	public final void onRecordFound( //
			final String goalUuid, //
			final int goalType, //
			final long recordId) {
		// A record id of 0 or more moves on to the plan check with the goal uuid. A negative id
		// ends the chain and clears both flags, so a later saving status can start it again.
		if (recordId >= 0) {
			PlanCompletionChecker checker = this.titleUpdateTask;
			checker.context = this.appContext.getApplicationContext();
			new PlanCompletionChecker.CheckPlanTask(checker, recordId, goalType)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { goalUuid });
		} else {
			this.workoutSaving = false;
			this.pauseRequested = false;
		}
	}

	@Override
	public final void onSensorDataSet(int heartRate, int batteryLeft) {
		// Battery level goes to the sensor view and heart rate to every row.
		if (WorkoutFragment.this.isAdded()) {
			this.hrSensorView.setBatteryState(batteryLeft);
			WorkoutFragment.this.bindableView0.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView1.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView2.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView3.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView4.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView5.setHeartRate(heartRate);
			WorkoutFragment.this.bindableView6.setHeartRate(heartRate);
		}
	}

	@Override
	public final void onRefresh() {

		// Recomputes the energy reminder whenever this callback fires.
		this.updateEnergyWarning();
	}

	/**
	 * End of the save chain. A goalType of 10 keeps the workout's title, and any other type asks
	 * the editor for a new one.
	 */
	@Override
	public final void onResult(final int goalType, final long recordId,
			final boolean hasPlanGoals) {
		// Clears the flags before anything else, so the chain ends even when no activity is left
		// to open the editor.
		this.workoutSaving = false;
		this.pauseRequested = false;
		Activity context = this.getActivity();
		if (context != null) {
			Intent intent = new Intent(context,
					WorkoutEditorActivity.class);

			// Opens the editor on the saved record with its selection, delete and sharing options
			// switched on.
			intent.putExtra("workoutid", recordId);
			intent.putExtra("loadselectedmode", true);
			intent.putExtra("deletemode", true);
			intent.putExtra("twitter", true);
			intent.putExtra("googlefit", true);
			intent.putExtra("share", true);
			intent.putExtra("smashrun", true);

			boolean createDefaultTitle;
			if (goalType == 10) {
				createDefaultTitle = false;
			} else {
				createDefaultTitle = true;
			}
			intent.putExtra("generatenewtitle", createDefaultTitle);
			intent.putExtra("planfinished", hasPlanGoals);
			context.startActivity(intent);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Refreshes controls first from the state restored or received while paused, then re-arms
		// the views, timers, banner and listeners.
		this.updateRecordingControls(this.recordingStateHolder.computeMode());

		// GPS view
		GpsView view = this.gpsView;
		// Pairs with onPause, which drops the handler.
		view.handler = new Handler();

		this.viewPager.setScroll(true);

		// Lets each row that already has views redraw with the values it kept.
		this.bindableView0.updateIfBound();
		this.bindableView1.updateIfBound();
		this.bindableView2.updateIfBound();
		this.bindableView3.updateIfBound();
		this.bindableView4.updateIfBound();
		this.bindableView5.updateIfBound();
		this.bindableView6.updateIfBound();

		float density = this.getResources().getDisplayMetrics().density;

		// Activity
		if (this.getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) this.getActivity();
			activity.resetAppBarElevation();
			activity.backHandler = this;

		}

		// Timers
		this.primaryTicker.listener = this;
		DelayedNotifier ticker = this.secondaryTicker;
		ticker.listener = this;
		// Posts one check after 1000 ms; it arrives in onElapsed as id 1, which checks the
		// collector service.
		ticker.handler.postDelayed(ticker.notifyRunnable, 1000);

		// Banner

		// Android versions
		int currentSdk = Build.VERSION.SDK_INT;

		// installedSdk is the stored Android version, or 0 when none is stored.
		int installedSdk = this.defaultPrefs.getInt(this.getString( //
				R.string.pref_installinformation_androidversion_key), 0);

		boolean showEnergyWarning = this.defaultPrefs.getBoolean( //
				"pref_sewsd", true);

		boolean showEnergyWarningN = this.defaultPrefs.getBoolean( //
				this.getString(R.string.pref_installinformation_energymanagersewsd_key), false);

		boolean showEnergyWarningO = this.defaultPrefs.getBoolean( //
				"pref_sewsdofi", false);

		// Queues the energy banner when pref_sewsd allows it and either the stored version is
		// older than the running one, or nothing is stored and one of the two flags is set. For
		// example, stored 28 and running 30 queues the banner, while stored 30 and running 30 does
		// not.
		if (showEnergyWarning) {
			if (installedSdk < currentSdk && installedSdk > 0) {

				// If parsing the HTML fails, the banner still appears, with a null message.
				Spanned message = null;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						message = CompatUtils.fromHtmlCompat(this.appContext.getString( //
								R.string.message_energymanagersupported_description));
					} else {
						message = Html.fromHtml(this.appContext.getString( //
								R.string.message_energymanagersupported_description));
					}
				} catch (Exception ignore) {
				}
				this.infoBanner.items.add( //
						new InfoBanner.BannerItem( //
								this.getString(R.string.message_warning_title), //
								message, true, false));
			} else if (installedSdk == 0 && (showEnergyWarningN || showEnergyWarningO)) {
				Spanned message = null;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						message = CompatUtils.fromHtmlCompat(this.appContext.getString( //
								R.string.message_energymanagersupported_description));
					} else {
						message = Html.fromHtml(this.appContext.getString( //
								R.string.message_energymanagersupported_description));
					}
				} catch (Exception ignore) {
				}
				this.infoBanner.items.add( //
						new InfoBanner.BannerItem( //
								this.getString(R.string.message_warning_title), //
								message, true, false));
			}
		}

		SharedPreferences prefs = this.defaultPrefs;

		boolean hasGpsWarning = false;
		if (prefs != null) {
			hasGpsWarning = prefs.getBoolean("SP_KEY_GPSMONITOR_WARN", false);
		}

		// Queued until the user taps the GPS warning icon, which clears this preference.
		if (hasGpsWarning) {
			this.infoBanner.items.add( //
					new InfoBanner.BannerItem( //
							this.getString(R.string.message_warning_title), //
							this.getString(R.string.message_warningcannotsavegps_description), false, true));
		}

		// Displays the queued items; when the queue is empty there is nothing to show.
		this.infoBanner.showPrevious();

		// Energy manager issue
		this.energyWarningHelper.listener = this;

		this.deviceStatus.attachListener(this);
		this.updateEnergyWarning();

		// Resets the flags and asks the service to send its saving state again, so
		// onIsWorkoutSaving can start a save that finished while the screen was away.
		this.workoutSaving = false;
		this.pauseRequested = false;
		if (this.workoutBroadcaster.registered) {
			final Intent sendIntent = new Intent("BC_REQUEST_ISWORKOUTSAVING");
			LocalBroadcastManager.getInstance(this.workoutBroadcaster.context).sendBroadcast(sendIntent);
		}

		this.workoutSaveTask.listener = this;

		// Both listeners keep the scroll-down button in step with the scroll position; onPause
		// removes them.
		this.contentScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
		this.contentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public final void onWeather(final WeatherData data) {
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the keys that onActivityCreated reads back.
		outState.putBoolean("mIsEnlarged", this.headerEnlarged);
		outState.putInt("mViewPagerPosition", this.viewPagerPosition);

		outState.putBoolean("recordingLocked", this.recordingStateHolder.alternate);
		outState.putInt("recordingState", this.recordingStateHolder.state);
	}

	@Override
	public final void onScrollChanged() {
		// Same rule as onGlobalLayout, applied on every scroll.
		if (!this.contentScrollView.canScrollVertically(1)) {
			this.scrollDownButton.setVisibility(View.INVISIBLE);
		} else {
			this.scrollDownButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Sets the action bar title, then registers the receiver and asks the service for its
		// current state.
		BaseActivity appActivity = (BaseActivity) this.getActivity();
		if (appActivity != null) {
			if (appActivity instanceof MainActivity) {
				float density = appActivity.getResources().getDisplayMetrics().density;
				((MainActivity) appActivity).resetAppBarElevation();
			}
			ActionBarController sup = appActivity.getActionBarController();
			if (sup != null) {
				sup.setTitle(R.string.desc_training);
			}
		}

		// The plan loader and plan checker report only while the fragment is started; onStop
		// detaches them.
		this.activePlanLoader.listener = this;
		this.titleUpdateTask.listener = this;

		this.workoutLoadPending = false;
		// Registers before sending any request, so the receiver is listening when the replies come
		// back; each request is sent only if registration succeeded.
		this.workoutBroadcaster.register();
		this.workoutBroadcaster.applyStoredGoal();
		this.workoutBroadcaster.applyStoredCountdown();
		this.workoutBroadcaster.sendGoalUpdateRequest();
		if (this.workoutBroadcaster.registered) {
			final Intent sendIntent = new Intent("BC_REQUEST_GPSSTATUS");
			LocalBroadcastManager.getInstance(this.workoutBroadcaster.context).sendBroadcast(sendIntent);
		}

		if (this.workoutBroadcaster.registered) {
			final Intent sendIntent = new Intent("BC_REQUEST_SENSORSTATE");
			LocalBroadcastManager.getInstance(this.workoutBroadcaster.context).sendBroadcast(sendIntent);
		}

		if (this.workoutBroadcaster.registered) {
			final Intent sendIntent = new Intent("BC_REQUEST_AUTOPAUSESTATE");
			LocalBroadcastManager.getInstance(this.workoutBroadcaster.context).sendBroadcast(sendIntent);
		}

		// The reply arrives in onWorkoutId, which starts loading the summary.
		this.workoutBroadcaster.requestWorkoutId();
	}

	@Override
	public final void onStateChange(final int newState) {
		// State 1 (start) acts only when the controls show state 0 and no stop is pending. A sport
		// whose type is 1 starts at once; any other sport first checks the GPS warning level.
		if (newState == 1) {
			if (this.recControlView.getRecordingState() != 0) {
				return;
			}
			if (!this.pauseRequested) {
				if (SportTypes.getById(this.selectedSportType).type == 1) {
					this.recControlView.setRecordingState(1);
					this.workoutBroadcaster.sendStartRecording( //
							this.selectedSportType, this.lastGoalId);
				} else {
					// Level 2 or higher opens the warning dialog unless the user chose to hide it
					// for that level. For example, level 3 with HideWarningDialogue_3 unset shows
					// the dialog and does not start recording; onWarningOptionChosen continues
					// from there.
					int statusCode = TrainingState.computeStatusCode( //
							this.gpsError, //
							this.providerLocationMode, //
							this.gpsStatus, this.isInternetOn);
					String key = "HideWarningDialogue_" + statusCode;
					boolean hide = this.defaultPrefs.getBoolean(key, false);
					if (statusCode >= 2 && !hide) {
						try {
							// Opens no second dialog while one tagged DIALOG exists; errors while
							// showing it are swallowed, and recording stays stopped.
							if (this.getFragmentManager().findFragmentByTag("DIALOG") == null) {
								GpsWarningDialogFragment dialog = new GpsWarningDialogFragment();
								Bundle args = new Bundle();
								args.putInt("KEY_WARNINGLEVEL", statusCode);
								dialog.setArguments(args);
								dialog.setTargetFragment(this, 815);
								dialog.show( //
										this.getFragmentManager(), "DIALOG");
							}
						} catch (java.lang.Exception exception) {
						}
					} else {
						this.recControlView.setRecordingState(1);
						this.workoutBroadcaster.sendStartRecording(this.selectedSportType, this.lastGoalId);
					}

				}
			}
		} else if (newState == 2) {
			// State 2 (stop) is sent once, from recording or paused; pauseRequested then blocks
			// any further action until the save chain ends.
			if (this.recControlView.getRecordingState() == 2 ||
					this.recControlView.getRecordingState() == 4) {
				if (!this.pauseRequested) {
					this.workoutBroadcaster.sendStopRecording();
					this.pauseRequested = true;
				}
			}
		} else if (newState == 3) {
			// State 3 (pause) applies only while recording; the view changes at once and the
			// service is told through a local broadcast.
			if (this.recControlView.getRecordingState() == 2) {
				if (!this.pauseRequested) {
					this.recControlView.setRecordingState(3);
					if (this.workoutBroadcaster.registered) {
						final Intent sendIntent = new Intent("BC_SEND_PAUSERECODRING");
						LocalBroadcastManager.getInstance(this.workoutBroadcaster.context).sendBroadcast(sendIntent);
					}
				}
			}
		} else if (newState == 4) {
			// State 4 (resume) uses the same GPS gate as start; the dialog also gets a flag that
			// its other use leaves out.
			if (this.recControlView.getRecordingState() == 4) {
				if (!this.pauseRequested) {
					if (SportTypes.getById(this.selectedSportType).type == 1) {
						this.recControlView.setRecordingState(1);
						this.workoutBroadcaster.sendResumeRecording();
					} else {
						int statusCode = TrainingState.computeStatusCode( //
								this.gpsError, //
								this.providerLocationMode, //
								this.gpsStatus, this.isInternetOn);
						String key = "HideWarningDialogue_" + statusCode;
						boolean hide = this.defaultPrefs.getBoolean(key, false);
						if (statusCode >= 2 && !hide) {
							try {
								if (this.getFragmentManager().findFragmentByTag("DIALOG") == null) {
									GpsWarningDialogFragment dialog = new GpsWarningDialogFragment();
									Bundle args = new Bundle();
									args.putInt("KEY_WARNINGLEVEL", statusCode);
									args.putBoolean("KEY_FOCRECONTINUEBUTTON", true);
									dialog.setArguments(args);
									dialog.setTargetFragment(this, 815);

									dialog.show( //
											this.getFragmentManager(), "DIALOG");
								}
							} catch (java.lang.Exception exception) {
							}
						} else {
							this.recControlView.setRecordingState(1);
							this.workoutBroadcaster.sendResumeRecording();
						}

					}
				}
			}
		}
	}

	@Override
	public final void onStop() {
		// Cancels the tickers' pending runnables and unregisters the receiver, undoing onStart and
		// onResume.
		super.onStop();
		this.primaryTicker.handler.removeCallbacks(this.primaryTicker.notifyRunnable);
		this.secondaryTicker.handler.removeCallbacks(this.secondaryTicker.notifyRunnable);
		this.workoutBroadcaster.unregister();
		this.activePlanLoader.listener = null;
		this.titleUpdateTask.listener = null;

	}

	@Override
	public final void onIsSelfStarted() {
	}

	@Override
	public final void onDistanceUnitChanged() {
	}

	@Override
	public final void onCountdown(final int countdown) {
	}

	@Override
	public final int getFooterHeight() {
		// Measured in onCreateView from a dimension resource.
		return this.footerHeight;
	}

	@Override
	public final int getLargeHeaderHeight() {
		// Stays 0 until the top panel has been laid out.
		return this.largeHeaderHeight;
	}

	@Override
	public final boolean isHeaderEnlarged() {

		return this.headerEnlarged;
	}

	@Override
	public final void onVo2maxChanged() {
	}

	@Override
	public final void onCountdownChanged(final int countdown) {
	}

	@Override
	public final void onEnergyStoreChanged() {
	}

	@Override
	public final void onUpdate() {
	}

	@Override
	public final void onTabSelected(final TabLayout.Tab tab) {
		// Sets the tab's current icon on it again; tabs without an icon are left alone.
		Drawable icon = tab.getIcon();
		if (icon != null) {
			tab.setIcon(icon);
		}
	}

	@Override
	public final void onTabUnselected(final TabLayout.Tab tab) {
		Drawable icon = tab.getIcon();
		if (icon != null) {
			tab.setIcon(icon);
		}
	}

	@Override
	public final void onTabReselected(final TabLayout.Tab tab) {
	}

	@Override
	public final void onTitleChanged() {

		this.updateEnergyWarning();
	}

	@Override
	public final void onValuesChanged(int fragment, int position) {
		// position is the picker tag from showPickerDialog (20 to 23), and fragment indexes the
		// target row's items. For example, tag 22 with index 3 gives rows 2 and 5 the value of
		// their items[3]. Any other tag changes nothing.
		switch (position) {
		case 20: {
			WorkoutFragment.this.bindableView0
					.setStatType(WorkoutFragment.this.bindableView0.items[fragment].value);
			break;
		}
		case 21: {
			WorkoutFragment.this.bindableView1
					.setStatType(WorkoutFragment.this.bindableView1.items[fragment].value);
			WorkoutFragment.this.bindableView4
					.setStatType(WorkoutFragment.this.bindableView4.items[fragment].value);
			break;
		}
		case 22: {
			WorkoutFragment.this.bindableView2
					.setStatType(WorkoutFragment.this.bindableView2.items[fragment].value);
			WorkoutFragment.this.bindableView5
					.setStatType(WorkoutFragment.this.bindableView5.items[fragment].value);
			break;
		}
		case 23: {
			WorkoutFragment.this.bindableView3
					.setStatType(WorkoutFragment.this.bindableView3.items[fragment].value);
			WorkoutFragment.this.bindableView6
					.setStatType(WorkoutFragment.this.bindableView6.items[fragment].value);
			break;
		}
		}

	}

	@Override
	public final void onWorkoutId(final long workoutId) {
		// Ids that arrive while a load is pending update the fields but start no new load.
		this.currentWorkoutId = workoutId;
		if (workoutId < 0) {
			this.workoutInfo = new WorkoutSummary();
		} else {
			this.workoutInfo.id = workoutId;
		}
		if (!this.workoutLoadPending) {
			this.workoutLoadPending = true;
			this.workoutLoader.load(this.currentWorkoutId, this.appContext.getApplicationContext());
		}
	}

	public final void updateEnergyWarning() {
		// Only the monthly-without-yearly case is evaluated; in every other case the panel's
		// visibility is left unchanged.
		boolean hasMonthly = this.deviceStatus.hasMonthlyPlan();
		boolean hasYearly = this.deviceStatus.hasYearlyPlan();

		if (hasMonthly && !hasYearly) {

			InstallTimestampStore helper = this.energyWarningHelper;
			// Reset first, so a later dismissal records a time only when a reminder is chosen
			// below.
			helper.counter = 0;

			Context context = helper.context;

			SharedPreferences prefs = helper.prefs;
			int previousSdk = prefs.getInt(context.getString( //
					R.string.pref_installinformation_androidversion_key), 0);
			int currentSdk = Build.VERSION.SDK_INT;

			boolean showEnergyWarning = prefs.getBoolean( //
					"pref_sewsd", true);

			boolean showEnergyWarningN = prefs.getBoolean( //
					context.getString(R.string.pref_installinformation_energymanagersewsd_key), false);

			boolean showEnergyWarningO = prefs.getBoolean( //
					"pref_sewsdofi", false);

			boolean show = true;

			// The same condition that queues the energy banner in onResume; when the banner
			// applies, this panel stays hidden.
			if (showEnergyWarning && (previousSdk < currentSdk && previousSdk > 0
					|| previousSdk == 0 && (showEnergyWarningN || showEnergyWarningO))) {
				show = false;
			}

			boolean hasGpsWarning = prefs.getBoolean("SP_KEY_GPSMONITOR_WARN", false);

			if (hasGpsWarning) {
				show = false;
			}

			if (prefs.getBoolean("SHOWENERGYMANAGERWARNING_KEY", false)) {
				show = false;
			}

			// Check the reminder intervals (14 days after the first, 3 days after the install)
			if (show) {
				// Once SPAMSK exists the reminder never shows again. The second reminder needs
				// FPAMSK to be older than 1,209,600,000 ms (14 × 86,400,000). The first needs
				// IPAMSK older than 259,200,000 ms (3 × 86,400,000) and no FPAMSK yet.
				if (!prefs.contains("SPAMSK")) {
					if (prefs.contains("FPAMSK") && //
							!prefs.contains("SPAMSK") && //
							TimeSource.getInstance2().now() > prefs.getLong( //
									"FPAMSK", 0) + 1209600000L) {
						helper.counter = 2;
					} else if (prefs.contains("IPAMSK") && //
							!prefs.contains("FPAMSK") && //
							TimeSource.getInstance2().now() > prefs.getLong( //
									"IPAMSK", 0) + 259200000L) {
						helper.counter = 1;
					} else {
						show = false;
					}
				} else {
					show = false;
				}
			}

			// The listener exists only between onResume and onPause, so the panel is not shown
			// while paused.
			InstallTimestampStore.StateListener listener = helper.listener;
			if (listener != null && show) {
				((WorkoutFragment) listener).energyWarningLayout.setVisibility(View.VISIBLE);
			}

		}

	}

	public final void showPickerDialog(final int id) {
		// Does nothing unless resumed. Any open dialog tagged DIALOG is removed in its own
		// committed transaction before the new picker is shown.
		if (!this.isResumed()) {
			return;
		}
		FragmentManager fm = this.getFragmentManager();
		if (fm != null) {
			Fragment prev = fm.findFragmentByTag("DIALOG");
			androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			ft.commit();
		}

		SelectDialog dialog = SelectDialog.newInstance(234);

		dialog.setTargetFragment(this, 234);

		// The picker always lists row 1's items, while onValuesChanged reads the value from the
		// target row's own items at the chosen index.
		SelectDialog.items = this.bindableView1.items;

		// Maps the clicked view to the tag of its row group: 20 for row 0, 21 for rows 1 and 4, 22
		// for rows 2 and 5, 23 for rows 3 and 6.
		if (id == R.id.bindableview0_textview1) {
			dialog.tagId = 20;
		} else if (id == R.id.bindableview0_textview2) {
			dialog.tagId = 20;
		} else if (id == R.id.bindableview1_textview1) {
			dialog.tagId = 21;
		} else if (id == R.id.bindableview1_textview2) {
			dialog.tagId = 21;
		} else if (id == R.id.bindableview4_textview1) {
			dialog.tagId = 21;
		} else if (id == R.id.bindableview4_textview2) {
			dialog.tagId = 21;
		} else if (id == R.id.bindableview2_textview1) {
			dialog.tagId = 22;
		} else if (id == R.id.bindableview2_textview2) {
			dialog.tagId = 22;
		} else if (id == R.id.bindableview5_textview1) {
			dialog.tagId = 22;
		} else if (id == R.id.bindableview5_textview2) {
			dialog.tagId = 22;
		} else if (id == R.id.bindableview3_textview1) {
			dialog.tagId = 23;
		} else if (id == R.id.bindableview3_textview2) {
			dialog.tagId = 23;
		} else if (id == R.id.bindableview6_textview1) {
			dialog.tagId = 23;
		} else if (id == R.id.bindableview6_textview2) {
			dialog.tagId = 23;
		}

		if (fm != null) {
			dialog.show(fm, "DIALOG");
		}
	}

	public final void setHeaderEnlarged(final boolean enlarged) {
		// The tab listener changes only on a real change; the parent callback, the animation and
		// the page scroll setting run on every call.
		if (this.headerEnlarged != enlarged) {
			if (enlarged) {
				this.tabLayout.removeOnTabSelectedListener(this);
			} else {
				TabLayout layout = this.tabLayout;
				layout.post(new TabIconRunnable(this));
			}
		}
		this.headerEnlarged = enlarged;
		this.expandedCallback.onResult(enlarged);
		this.animateHeaders(true);

		WorkoutFragmentViewPager viewPager = this.viewPager;
		viewPager.getCurrentFragment();
		WorkoutFragmentViewPager.WorkoutPage fragment = viewPager.currentFragment;
		// The current page scrolls on its own only while the header is enlarged; the check covers
		// the case where no page is current.
		if (fragment != null) {
			fragment.setScrollEnabled(enlarged);
		}
	}

	/**
	 * Start/Stop Buttons
	 */
	public final void updateRecordingControls(final int recordingMode) {
		// Passes the mode to the control view. Keys are locked only for modes 1 and 3; modes -1,
		// 0, 2 and 4 unlock them, and any other value changes nothing. For example, mode 3 sets
		// view state 3 with keys locked.
		if (recordingMode != -1) {
			if (recordingMode == 0) {
				this.recControlView.setRecordingState(0);
				this.workoutBroadcaster.sendKeysLocked( //
						false);
			} else if (recordingMode == 1) {
				this.recControlView.setRecordingState(1);
				this.workoutBroadcaster.sendKeysLocked( //
						true);
			} else if (recordingMode == 2) {
				this.recControlView.setRecordingState(2);
				this.workoutBroadcaster.sendKeysLocked( //
						false);
			} else if (recordingMode == 3) {
				this.recControlView.setRecordingState(3);
				this.workoutBroadcaster.sendKeysLocked( //
						true);
			} else if (recordingMode == 4) {
				this.recControlView.setRecordingState(4);
				this.workoutBroadcaster.sendKeysLocked( //
						false);
			}
		} else {
			this.recControlView.setRecordingState(-1);
			this.workoutBroadcaster.sendKeysLocked( //
					false);
		}
	}

	public final void updateSportIcons() {
		// Without reminder access both icons are hidden. With reminder access but no sync access
		// the heart-rate icon shows. With both, activityMode 0 to 3 picks the icon, and any other
		// mode leaves the icons as they were.
		if (this.deviceStatus.hasReminderAccess()) {

			if (this.deviceStatus.hasSyncAccess()) {
				switch (this.activityMode) {
				case 0:
					this.sportIcon.setVisibility(View.VISIBLE);
					this.sportIconSecondary.setVisibility(View.VISIBLE);
					this.sportIcon.setImageResource(R.drawable.sport_hr);
					this.sportIconSecondary.setImageResource(R.drawable.sport_hr);
					return;
				case 1:
					this.sportIcon.setVisibility(View.VISIBLE);
					this.sportIconSecondary.setVisibility(View.VISIBLE);
					this.sportIcon.setImageResource(R.drawable.ic_speed_bar_line_cadence_24dp);
					this.sportIconSecondary.setImageResource(R.drawable.ic_speed_bar_line_cadence_24dp);
					return;
				case 2:
					this.sportIcon.setVisibility(View.VISIBLE);
					this.sportIconSecondary.setVisibility(View.VISIBLE);
					this.sportIcon.setImageResource(R.drawable.sport_bluetooth);
					this.sportIconSecondary.setImageResource(R.drawable.sport_bluetooth);
					return;
				case 3:
					this.sportIcon.setVisibility(View.VISIBLE);
					this.sportIconSecondary.setVisibility(View.VISIBLE);
					this.sportIcon.setImageResource(R.drawable.not_moving_1);
					this.sportIconSecondary.setImageResource(R.drawable.not_moving_1);
					return;
				default:
					break;
				}
			} else {
				this.sportIcon.setVisibility(View.VISIBLE);
				this.sportIconSecondary.setVisibility(View.VISIBLE);
				this.sportIcon.setImageResource(R.drawable.sport_hr);
				this.sportIconSecondary.setImageResource(R.drawable.sport_hr);
				return;
			}
		} else {
			this.sportIcon.setVisibility(View.INVISIBLE);
			this.sportIconSecondary.setVisibility(View.INVISIBLE);
			return;
		}
	}

	/**
	 * Rebuilds the page adapter, but only once the header and footer heights are measured (all >
	 * 0) and a sport type change has set needsLayoutUpdate. Until onSportChanged has fired, no
	 * adapter exists. The adapter itself is replaced only when the sport's type differs from the
	 * last one built.
	 */
	public final void updatePagerAdapter() {
		// Also reached from the two layout callbacks, so it returns early until all four
		// conditions hold. Sport type 1 builds the adapter in mode 1 with the no-map tab names;
		// every other type uses mode 0 with the map names.
		if (this.needsLayoutUpdate && //
				this.largeHeaderHeight > 0 && //
				this.smallHeaderHeight > 0 && //
				this.footerHeight > 0) {
			int type = SportTypes.getById(this.selectedSportType).type;
			if (this.pagerAdapter == null || this.workoutType != type) {

				Log.v("com.mivatec.fragments.workout.a", "mType=" + this.workoutType + " type=" + type);
				boolean hasMapView = this.defaultPrefs.getBoolean( //
						this.getString(R.string.workout_mapvisible_key), false);
				if (type == 1) {
					this.pagerAdapter = new WorkoutPagerAdapter( //
							this.getChildFragmentManager(), 1, //
							WorkoutPagerAdapter.TAG_NAMES_WITHOUT_MAP, //
							hasMapView);
				} else {
					this.pagerAdapter = new WorkoutPagerAdapter( //
							this.getChildFragmentManager(), 0, //
							WorkoutPagerAdapter.TAG_NAMES_WITH_MAP, //
							hasMapView);
				}

				if (this.viewPager != null) {
					this.viewPager.setAdapter(this.pagerAdapter);
					// Clamps the saved position to the new page count; position 5 with 3 pages
					// becomes 2.
					if (this.viewPagerPosition > this.pagerAdapter.tabIcons.length - 1) {
						this.viewPagerPosition = this.pagerAdapter.tabIcons.length - 1;
					}
					this.viewPager.setCurrentItem(this.viewPagerPosition);
					this.tabLayout.post(new TabIconRunnable(this));
				}
			}
			// Records the built type, places the headers without animation, and clears the flag so
			// later calls only push the heights.
			this.workoutType = type;
			this.animateHeaders(false);
			this.needsLayoutUpdate = false;
		}
		if (this.viewPager != null) {
			// Runs on every call, so the pager gets the heights even when no rebuild happens.
			this.viewPager.setLargeHeaderHeight(this.largeHeaderHeight);
			this.viewPager.setSmallHeaderHeight(this.smallHeaderHeight);
			this.viewPager.setFooterHeight(this.footerHeight);
		}
	}

	public final void updateKeepScreenButtons() {
		// Without export access both buttons are gone and never keep the screen on. With export
		// access but no cloud access they show the plain icon and do not keep the screen on.
		if (this.deviceStatus.hasExportAccess()) {

			this.keepScreenButton.setVisibility(View.VISIBLE);
			this.keepScreenButtonSecondary.setVisibility(View.VISIBLE);
			if (this.deviceStatus.hasCloudAccess()) {

				ModeResolver holder = this.recordingStateHolder;
				if (holder != null) {
					SharedPreferences prefs = this.defaultPrefs;
					String key1 = this.getString(R.string.device_keepscreenon_key);
					boolean keepScreenOn = prefs.getBoolean(key1, false);

					int recordingState = holder.computeMode();
					// Mode 0 (idle) only reflects the preference in the icon and never keeps the
					// screen on. Modes 1 to 4 keep the screen on when the preference is set, and
					// mode -1 leaves the buttons as they were.
					if (recordingState == 0) {
						if (keepScreenOn) {
							this.keepScreenButton.setImageResource(R.drawable.screenalwayson);
							this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson);
							this.keepScreenButton.setKeepScreenOn(false);
							this.keepScreenButtonSecondary.setKeepScreenOn(false);
						} else {
							this.keepScreenButton.setImageResource(R.drawable.screenalwayson_up);
							this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson_up);
							this.keepScreenButton.setKeepScreenOn(false);
							this.keepScreenButtonSecondary.setKeepScreenOn(false);
						}
					} else if (recordingState == 1 ||
							recordingState == 2 ||
							recordingState == 3 ||
							recordingState == 4) {
						if (keepScreenOn) {
							this.keepScreenButton.setImageResource(R.drawable.screenalwayson_on);
							this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson_on);
							this.keepScreenButton.setKeepScreenOn(true);
							this.keepScreenButtonSecondary.setKeepScreenOn(true);
						} else {
							this.keepScreenButton.setImageResource(R.drawable.screenalwayson_up);
							this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson_up);
							this.keepScreenButton.setKeepScreenOn(false);
							this.keepScreenButtonSecondary.setKeepScreenOn(false);
						}
					}

				} else {

					this.keepScreenButton.setImageResource(R.drawable.screenalwayson_up);
					this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson_up);
					this.keepScreenButton.setKeepScreenOn(false);
					this.keepScreenButtonSecondary.setKeepScreenOn(false);
				}

			} else {

				this.keepScreenButton.setImageResource(R.drawable.screenalwayson_up);
				this.keepScreenButtonSecondary.setImageResource(R.drawable.screenalwayson_up);
				this.keepScreenButton.setKeepScreenOn(false);
				this.keepScreenButtonSecondary.setKeepScreenOn(false);
			}

		} else {

			this.keepScreenButton.setVisibility(View.GONE);
			this.keepScreenButtonSecondary.setVisibility(View.GONE);
			this.keepScreenButton.setKeepScreenOn(false);
			this.keepScreenButtonSecondary.setKeepScreenOn(false);
		}
	}

	public final void animateHeaders(final boolean animated) {
		// Enlarged moves the top panel up by its full height and brings the bottom panel to 0;
		// collapsed does the reverse with the bottom panel's height. For example, a 400 px top
		// panel ends at translationY -400. The animated form runs both panels together over 300
		// ms; the other form sets the positions at once.
		if (animated) {
			if (this.headerEnlarged) {
				ObjectAnimator upperAnimator = ObjectAnimator.ofFloat( //
						this.topPanel, "translationY", this.topPanel.getTranslationY(), //
						-this.largeHeaderHeight);
				ObjectAnimator lowerAnimator = ObjectAnimator.ofFloat( //
						this.bottomPanel, "translationY", this.bottomPanel.getTranslationY(), //
						0);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(300);
				animatorSet.play(lowerAnimator).with(upperAnimator);
				animatorSet.start();
			} else {
				ObjectAnimator upperAnimator = ObjectAnimator.ofFloat( //
						this.topPanel, "translationY", this.topPanel.getTranslationY(), //
						0);
				ObjectAnimator lowerAnimator = ObjectAnimator.ofFloat( //
						this.bottomPanel, "translationY", this.bottomPanel.getTranslationY(), //
						-this.smallHeaderHeight);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(300);
				animatorSet.play(upperAnimator).with(lowerAnimator);
				animatorSet.start();
			}
		} else {
			if (this.headerEnlarged) {
				this.topPanel.setTranslationY(-this.largeHeaderHeight);
				this.bottomPanel.setTranslationY(0);
			} else {
				this.topPanel.setTranslationY(0);
				this.bottomPanel.setTranslationY(-this.smallHeaderHeight);
			}
		}
	}

	@Override
	public final void onStatusChanged() {
		// A change in access status can change all three access-gated parts, so all three are
		// refreshed.
		this.updateEnergyWarning();
		this.updateKeepScreenButtons();
		this.updateSportIcons();
	}

	@Override
	public final void onWarningOptionChosen(int checkBoxState) {

		// Only state 1 continues after the GPS warning: mode 0 starts recording and modes 3 or 4
		// resume it, each after setting the alternate flag. Any other mode or state does nothing.
		if (checkBoxState == 1) {

			ModeResolver resolver = this.recordingStateHolder;
			int mode = resolver.computeMode();
			if (mode == 0) {
				resolver.alternate = true;
				ServiceEventReceiver receiver = this.workoutBroadcaster;
				if (receiver != null) {
					receiver.sendStartRecording(this.selectedSportType, this.lastGoalId);
				}
			} else if (mode == 3 ||
					mode == 4) {
				resolver.alternate = true;
				ServiceEventReceiver receiver = this.workoutBroadcaster;
				if (receiver != null) {
					receiver.sendResumeRecording();
				}
			}
		}
	}

}

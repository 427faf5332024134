/*
 * Shows the workout selected in the shared DataHub across tabbed pages, and offers share, edit,
 * delete and GPX export from the options menu. The hub is started in onStart and stopped in
 * onStop; between onResume and onPause the activity listens only for selected-workout changes,
 * which fill mWorkout for the menu actions. GPX export runs in two stages that share one progress
 * dialog. First LoadWorkoutWithContentProvider reports progress and hands the loaded workout to
 * onFinshedLoadWorkout. That method starts GpxExport, whose result ends in a Snackbar. Both
 * workers have their callback detached in onPause and reattached in onResume.
 */
package com.mivatec.activity;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.adapter.WorkoutdetailsActivity_PagerAdapter;
import com.mivatec.datahub.DataHub;
import com.mivatec.datahub.DataHubType;
import com.mivatec.datahub.DataListener;
import com.mivatec.datahub.RecordingState;
import com.mivatec.fragments.workout.ResizeCallback;
import com.mivatec.goals.Goal;
import com.mivatec.utils.GpxExport;
import com.mivatec.utils.LoadWorkoutWithContentProvider;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Of the many DataListener callbacks implemented here, only onSelectedWorkoutChanged does any
 * work; tab callbacks tint the icons and the two worker callbacks drive the export chain.
 */
public class WorkoutDetailsActivity extends AppCompatActivity implements
        TabLayout.OnTabSelectedListener,
        DataListener,
        ResizeCallback,
        GpxExport.ICallbackGpxExport,
        LoadWorkoutWithContentProvider.ICallback {
    // Debug------------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = WorkoutDetailsActivity.class.getName();
    private static final boolean DEBUG = false;
    /**
     * Kept so onTabUnselected can resolve the tint color without holding the activity as the
     * context.
     */
    private Context mApplicationContext = null;

    /**
     * An implementer returns true when it has handled Back itself; on false the activity falls
     * back to the default behaviour.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    private OnBackPressedListener mOnBackPressedListener = null;

    /**
     * Holds a single listener: a later call replaces the earlier one, and passing null restores
     * the default Back handling.
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        mOnBackPressedListener = onBackPressedListener;
    }

    private WorkoutdetailsActivity_PagerAdapter mWorkoutdetailsActivity_PagerAdapter = null;
    private CoordinatorLayout mCoordinatorLayout = null;
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    /**
     * Written only on the UI thread by onSelectedWorkoutChanged and null until the hub reports a
     * selection; every menu action checks it before use.
     */
    private MatDbWorkout mWorkout = null;
    /**
     * Non-null only between resumeTrackDataHub and pauseTrackDataHub, so it also marks whether
     * this activity is registered as a listener.
     */
    private DataHub mDataHub = null;
    /**
     * Created by the GPX export menu action; the load and export progress callbacks use it without
     * a check, so they depend on that action having run first.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplicationContext = getApplicationContext();
        setContentView(R.layout.workoutdetails_activity  );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWorkoutdetailsActivity_PagerAdapter = new WorkoutdetailsActivity_PagerAdapter(getSupportFragmentManager(), getApplicationContext());
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.tab_viewPager);
        // Keeps up to three pages on each side of the current one alive, so swiping between the
        // detail tabs does not tear down and rebuild their fragments.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mWorkoutdetailsActivity_PagerAdapter);

        // The tab setup is posted rather than run now, so the tabs do not exist yet when onStart
        // first runs.
        initTabLayout();

    }

    @Override
    protected void onStart() {
        super.onStart();

        IApplicationData iApplicationData = (IApplicationData) this.getApplication();
        // Paired with the stop call in onStop, which passes the same tag text.
        iApplicationData.getDataHub().start(new String(TAG));
        // Re-adds the tab listener removed in onStop once the posted tab setup has run.
        if (mTabLayout.getTabCount() > 0)
            mTabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume because pauseTrackDataHub drops both the listener
        // and the hub reference.
        resumeTrackDataHub();
        // Reattaches any export or load still in progress, so its later progress and result reach
        // this activity again.
        if (mGpxExport != null)
            mGpxExport.setCallback(this);
        if (mLoadWorkoutWithContentProvider != null)
            mLoadWorkoutWithContentProvider.setCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undone in onResume; while paused, no selection change updates mWorkout.
        pauseTrackDataHub();
        // Detached while paused so the workers do not call into this activity; onResume hooks them
        // back up.
        if (mGpxExport != null)
            mGpxExport.setCallback(null);
        if (mLoadWorkoutWithContentProvider != null)
            mLoadWorkoutWithContentProvider.setCallback(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // References are dropped here, which is why the posted tab setup checks mTabLayout for
        // null before touching it.
        mWorkoutdetailsActivity_PagerAdapter = null;
        mCoordinatorLayout = null;
        mTabLayout = null;
        mViewPager = null;
        mWorkout = null;
        mDataHub = null;
        mProgressDialog = null;
        mOnBackPressedListener = null;
        mGpxExport = null;
        mLoadWorkoutWithContentProvider = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so clearing first keeps the items from being
        // added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.workoutdetails_optionsmenu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is what gets returned for items not handled below.
        boolean result = super.onOptionsItemSelected(item);

        // Share and edit with no workout break out and return the superclass result, while delete
        // and export return true even when nothing was done.
        switch (item.getItemId()) {
            case R.id.action_share_workout:
                if (mWorkout != null) {
                    Intent shareIntent = new Intent(this, ShareActivity.class);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The receiving activities get the workout header id, not the workout object,
                    // under the key "workoutid".
                    shareIntent.putExtra("workoutid", mWorkout.getMatDbWorkoutHeader().getId());
                    startActivity(shareIntent);
                    return true;
                }
                break;
            case R.id.action_edit_workout:
                if (mWorkout != null) {
                    Intent editIntent = new Intent(this, WorkoutEditorActivity.class);
                    editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    editIntent.putExtra("workoutid", mWorkout.getMatDbWorkoutHeader().getId());
                    editIntent.putExtra("loadselectedmode", true);
                    editIntent.putExtra("smashrun", true);
                    startActivity(editIntent);
                    return true;
                }
                break;
            case R.id.action_delete_workout:
                if (mWorkout != null) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(WorkoutDetailsActivity.this);
                    builder = builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // mWorkout is read when the button is clicked, not when the dialog
                            // opened, so a selection change in between decides which workout is
                            // deleted.
                            long id = mWorkout.getMatDbWorkoutHeader().getId();
                            Uri.Builder uriBuilder = MatDbProvider.WORKOUTHEADER_ITEM_URI.buildUpon();
                            // Appends the id as the last path segment; for id 42 this gives the
                            // item URI followed by /42.
                            Uri uri = ContentUris.appendId(uriBuilder, id).build();
                            // After the row is deleted, the hub is told to load workout id -1
                            // instead of keeping the deleted one selected, and then the activity
                            // closes.
                            getContentResolver().delete(uri, "", null);
                            ((IApplicationData) getApplication()).getDataHub().loadWorkout(-1L);
                            finish();
                        }
                    });
                    builder = builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    Drawable warning = ContextCompat.getDrawable(this, R.drawable.ic_dlg_warning_bl);
                    // Tints the warning icon dark gray; SRC_ATOP keeps the icon's shape and
                    // replaces its color.
                    warning.setColorFilter(ContextCompat.getColor(this, R.color.mivatec20_font_gray_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    dialog.setIcon(warning);
                    dialog.setTitle(getResources().getString(R.string.WorkoutListAdapter_Dialog_MenuItem_DeleteWorkout));
                    dialog.show();
                }
                return true;
            case R.id.action_gpx_export:
                if (mWorkout != null) {
                    long workoutHeaderID = mWorkout.getMatDbWorkoutHeader().getId();
                    // A fresh dialog per export; max 100 means the workers' percent values are
                    // used directly as progress.
                    mProgressDialog = new ProgressDialog(WorkoutDetailsActivity.this);
                    mProgressDialog.setMessage(getResources().getString(R.string.Loading_Workout));
                    mProgressDialog.setTitle(getResources().getString(R.string.Please_wait));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgress(0);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                    // A new loader is created for each export and replaces any earlier reference,
                    // so onResume and onPause only manage the latest one.
                    mLoadWorkoutWithContentProvider = new LoadWorkoutWithContentProvider();
                    mLoadWorkoutWithContentProvider.setCallback(this);
                    // Progress arrives in onStatusLoadWorkout and the result in
                    // onFinshedLoadWorkout, which starts the second stage.
                    mLoadWorkoutWithContentProvider.load(workoutHeaderID, this);
                }
                return true;

        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

        ((IApplicationData) getApplication()).getDataHub().stop(new String(TAG));
        // Removed so tab events do not reach a stopped activity; onStart adds the listener back
        // once tabs exist.
        mTabLayout.removeOnTabSelectedListener(this);
    }

    @Override
    public void onResize() {

    }

    @Override
    public void onBackPressed() {
        // The registered listener gets first say, and the default Back runs only if it returns
        // false.
        if (mOnBackPressedListener != null) {
            if (!mOnBackPressedListener.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void initTabLayout() {
        // Posted to the view's queue so it runs after onCreate returns; setupWithViewPager then
        // builds one tab per adapter page.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after onDestroy has nulled the fields.
                if (mTabLayout != null) {
                    mTabLayout.setupWithViewPager(mViewPager);
                    for (int i = 0; i < mTabLayout.getTabCount(); i++) {

                        // With four pages and tab 0 selected, tab 0 gets its plain icon and tabs 1
                        // to 3 get the orange tint, matching what onTabSelected and
                        // onTabUnselected do later.
                        if (mTabLayout.getSelectedTabPosition() == i) {
                            Drawable d = ContextCompat.getDrawable(WorkoutDetailsActivity.this, mWorkoutdetailsActivity_PagerAdapter.getIconRes(i));
                            if (d != null) {
                                d.clearColorFilter();
                                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                                if (tab != null) tab.setIcon(d);
                            }
                        } else {
                            Drawable d = ContextCompat.getDrawable(WorkoutDetailsActivity.this, mWorkoutdetailsActivity_PagerAdapter.getIconRes(i));
                            if (d != null) {
                                d.setColorFilter(ContextCompat.getColor(WorkoutDetailsActivity.this, R.color.mivatec20_orange_100), android.graphics.PorterDuff.Mode.SRC_ATOP);
                                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                                if (tab != null) tab.setIcon(d);
                            }
                        }

                    }
                    // Added only after the icons are set, so the first tinting pass does not fire
                    // the tab callbacks.
                    mTabLayout.addOnTabSelectedListener(WorkoutDetailsActivity.this);
                }
            }
        });
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        Drawable d = tab.getIcon();
        if (d != null) {
            // Removing the filter shows the icon in its own colors; setting it again makes the tab
            // redraw with the change.
            d.clearColorFilter();
            tab.setIcon(d);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        Drawable d = tab.getIcon();
        if (d != null) {
            // The same orange tint as initTabLayout applies to unselected tabs, so a tab looks the
            // same whichever path tinted it.
            d.setColorFilter(ContextCompat.getColor(mApplicationContext, R.color.mivatec20_orange_100), android.graphics.PorterDuff.Mode.SRC_ATOP);
            tab.setIcon(d);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Synchronized together with pauseTrackDataHub because both write mDataHub; only
     * SELECTED_WORKOUT events are requested.
     */
    private synchronized void resumeTrackDataHub() {
        mDataHub = ((IApplicationData) this.getApplication()).getDataHub();
        mDataHub.registerDataListener(this, EnumSet.of(DataHubType.SELECTED_WORKOUT));
    }

    private synchronized void pauseTrackDataHub() {
        if (mDataHub != null)
            mDataHub.unregisterDataListener(this);
        // Cleared so that a second pause without a resume in between does not unregister again.
        mDataHub = null;
    }

    @Override
    public void onSelectedWorkoutChanged(final MatDbWorkout workout) {
        // The assignment is moved to the UI thread, where the menu handlers read mWorkout, so both
        // sides see it in order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWorkout = workout;
            }
        });
    }

    /**
     * This callback and the ones after it are left empty; with only SELECTED_WORKOUT registered,
     * the activity does not act on them.
     */
    @Override
    public void onWorkoutUpdated(MatDbWorkout workout) {

    }

    @Override
    public void onClearWaypoints() {

    }

    @Override
    public void onWaypoint(MatDbWaypoint matDbWaypoint) {

    }

    @Override
    public void onNewWaypointsDone() {

    }

    @Override
    public void onSegmentSplit(MatDbWaypoint splitWaypoint, MatDbWaypoint newWaypoint) {

    }

    @Override
    public void onDatapoint(MatDbDatapoint matDbDatapoint) {

    }

    @Override
    public void onClearDatapoints() {

    }

    @Override
    public void onNewDatapointsDone() {

    }

    @Override
    public void onSampledOutWaypoint(MatDbWaypoint matDbWaypoint) {

    }

    @Override
    public void onSampledInWaypoint(MatDbWaypoint matDbWaypoint) {

    }

    @Override
    public void onNewWaypoint(MatDbWaypoint matDbWaypoint) {

    }

    @Override
    public void onLapTimeItemListChanged(ArrayList<MatDbLapTimeItem> matDbLapTimeItem) {

    }

    @Override
    public void onRecordingWorkout(MatDbWorkout matDbWorkout) {

    }

    @Override
    public void onMatGpsStatusChanged(MatGpsStatus matGpsStatus) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onWeather(Weather weather) {

    }

    @Override
    public void onServiceWeatherState(WeatherServiceState weatherServiceState) {

    }

    @Override
    public void onSensorState(int i) {

    }

    @Override
    public void onSensorDataSet(int i, int i1) {

    }

    @Override
    public void onCompassBearing(float v) {

    }

    @Override
    public void onSport(int i) {

    }

    @Override
    public void onRecordingType(boolean b) {

    }

    @Override
    public void onTextToSpeechStatus(TTSStatus ttsStatus) {

    }

    @Override
    public void onClearMarker() {

    }

    @Override
    public void onMarker(MatDbMarker matDbMarker) {

    }

    @Override
    public void onMarkerDone() {

    }

    @Override
    public void onWorkoutListChanged() {

    }

    @Override
    public void onUnitLengthChanged(UnitLength unitLength) {

    }

    @Override
    public void onUnitTemperatureChanged(UnitTemperature unitTemperature) {

    }

    @Override
    public void onUnitEnergyChanged(UnitEnergy unitEnergy) {

    }

    @Override
    public void onGenderChanged(Gender gender) {

    }

    @Override
    public void onLastKnownLocationChanged(Location location) {

    }

    @Override
    public void onGoalChanged(Goal goal) {

    }

    @Override
    public void onInternetConnection(boolean b) {

    }

    @Override
    public void onIsWorkoutSaving(boolean b) {

    }

    @Override
    public void onCountdown(int i) {

    }

    @Override
    public void onRecordingStateChanged(RecordingState recordingState) {

    }

    /**
     * Both are kept so the lifecycle methods can detach and reattach their callbacks while work is
     * in progress.
     */
    private GpxExport mGpxExport = null;
    private LoadWorkoutWithContentProvider mLoadWorkoutWithContentProvider = null;

    @Override
    public void onStatusLoadWorkout(int percent) {
        // Percent is applied directly against the dialog's max of 100.
        mProgressDialog.setProgress(percent);
    }

    @Override
    public void onFinshedLoadWorkout(MatDbWorkout workout) {
        // The same dialog carries on into the export stage: only its message changes, and
        // GpxExport's percent values then drive the bar.
        mProgressDialog.setMessage(getResources().getString(R.string.progressdialog_message_exporting_gpx_file));
        mGpxExport = new GpxExport();
        mGpxExport.setCallback(this);
        mGpxExport.export(workout);
    }

    @Override
    public void onStatusGpxExport(int percent) {
        mProgressDialog.setProgress(percent);
    }

    @Override
    public void onFinishedGpxExport(Boolean success) {
        // The dialog closes before the message is shown, and the message text is chosen by the
        // success flag.
        mProgressDialog.dismiss();
        String messageString = success
                ? getResources().getString(R.string.Workout_exported)
                : getResources().getString(R.string.Workout_could_not_be_exported);
        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, messageString, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.mivatec20_gray_dark));
        // The Snackbar's text view is found by the Material library's own id so it can be colored
        // to contrast with the dark background.
        TextView textView = (TextView) view.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.mivatec20_whiteshiny));

        snackbar.show();
    }
}

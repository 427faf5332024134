/*
 * Hosts the app's main screen: a navigation drawer whose items choose one of seven content
 * fragments through the integer mode, a toolbar menu with voice, sport type, music and route
 * actions, and a countdown badge with a pulse animation. Service state arrives through a
 * ServiceEventReceiver built in onCreate, registered in onStart and unregistered in onStop, which
 * calls back into this activity as its settings, data and recording listener. Commands go back out
 * through the same object as local broadcasts, each sent only while it reports registered. mode is
 * the shared selector: the drawer and back key set it, showFragment applies it,
 * onSaveInstanceState keeps it across recreation, and onCreateOptionsMenu picks the menu from it.
 * Recording callbacks also feed an InstallTracker that decides when the rating or feedback dialog
 * appears.
 */
package com.mivatec.activity;

import about.AboutFragment;
import base.ActionBarController;
import base.BaseActivity;
import base.DrawerToggle;
import app.zalretec.backup.ZalretecTabsFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.workout2.InstallTracker;
import app.workout2.SportTypes;
import app.dialogs.DeleteWarningDialogFragment;
import app.dialogs.RateAppDialogFragment;
import app.dialog.FeedbackDialog;
import app.dialog.FeedbackDialog2;
import app.dialog.FeedbackDialogListener;
import app.dialog.OnSportTypeSelectedListener;
import app.dialog.OnValuesChangedListener;
import app.dialog.SportTypeDialog;
import netsetup.SharedRequestQueue;
import app.profile.CrashReportSender;
import app.profile.ProfileCallback;
import app.profile.ProfileSyncManager;
import app.broadcast.ActivityCallbacks;
import app.broadcast.SettingsChangeListener;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TrackingCallbacks;
import app.sensor.model.WeatherData;
import settings.PrefsCallbacks;
import app.prefs.SettingsFragment;
import stats.StatsFragment;
import app.userdata.CloudSync;
import app.tts.TtsManager;
import app.ui2.DialogClickListener;
import app.ui2.BooleanCallback;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;
import app.workoutlist.WorkoutListFragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.AppHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.fragments.help.HelpFragment;
import com.mivatec.fragments.workout.WorkoutFragment;
import com.mivatec.services.backup.ConstraintsSyncWorker;
import com.mivatec.services.dataservice.DataWorker;

/**
 * Implements many listener interfaces, and several of their callbacks have empty bodies here. The
 * callbacks with bodies handle recording state, countdown, text-to-speech status, sport type, the
 * login profile, drawer locking, feedback answers and drawer navigation.
 */
public class MainActivity extends BaseActivity
        implements BooleanCallback,
        FeedbackDialogListener,
        PrefsCallbacks.Listener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        View.OnClickListener,
        TabHost.OnTabChangeListener,
        OnSportTypeSelectedListener,
        OnValuesChangedListener,
        DeleteWarningDialogFragment.DeleteWarningDialogListener,
        SettingsChangeListener,
        TrackingCallbacks,
        ActivityCallbacks,
        NavigationView.OnNavigationItemSelectedListener,
        ProfileCallback {

    /**
     * Mode used when onCreate gets no saved bundle; 0 makes showFragment pick WorkoutFragment.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Last CrashReportSender delivered to onProfileResult; while it is non-null and developer mode
     * is on, updateLoginPanel shows its config and context fields as text.
     */
    public CrashReportSender profile;
    public Context appContext;
    /**
     * Created in onCreate and set to null in onDestroy; every broadcast in this class is sent only
     * when its registered flag is true.
     */
    public ServiceEventReceiver broadcastSender;
    /**
     * Last status from onTextToSpeechStatus; values 0 to 3 choose the voice icon and title in
     * updateMenuIcons and the broadcast the voice menu item sends.
     */
    public int ttsMode;
    /**
     * Last recording state seen by onRecordingState, which acts only when a new state differs from
     * it; the value 1 also gates the sport type dialog and a branch of onBackPressed.
     */
    public int gpsState;
    /**
     * Sport id from onSportChanged; updateMenuIcons uses id 0 in its place when it is negative.
     */
    public int iconIndex;
    public ActionBarController actionBar;
    public AppBarLayout appBarLayout;
    /**
     * When non-null, onBackPressed casts it to WorkoutFragment, so anything stored here must be a
     * WorkoutFragment.
     */
    public BackHandler backHandler;
    public ViewGroup badgeContainer;
    public TextView badgeText;
    public ImageView pulseImage;
    /**
     * Previous countdown value; onCountdown starts the pulse animation only when a new value
     * differs from it.
     */
    public int lastCount;
    /**
     * Rebuilt from appContext in each onStart and set to null in onDestroy; its prefs,
     * versionCode, checkInterval and pendingOpCount drive the rating prompt.
     */
    public InstallTracker ratingPrompt;
    /**
     * Set by onResult; onResume reapplies the lock from it, and while true the home button does
     * not toggle the drawer.
     */
    public boolean drawerLocked;
    public SharedPreferences prefs;
    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public TextView loginText;
    public TextView accountSubtext;
    /**
     * Time of the first counted tap in the developer unlock sequence in onClick; later taps are
     * measured from it and do not move it.
     */
    public long lastTapTime;
    /**
     * Number of taps counted toward developer unlock, capped at 10.
     */
    public int tapCount;
    public ProfileSyncManager loginHelper;
    /**
     * Last tab name passed to onTabChanged.
     */
    public String currentTab = "";
    /**
     * Selected screen index, 0 to 6, matching the branches of showFragment.
     */
    public int mode = 0;
    /**
     * Index showFragment last committed; -1 makes sure the first call always commits a fragment.
     */
    public int currentIndex = -1;

    // Asks for a rating when recording starts, if the user has not answered for this version yet.
    @Override
    public final void onRecordingState(int state) {
        // pendingOpCount takes every reported state, changed or not; the prompt check below reads
        // it.
        InstallTracker ratingPrompt = this.ratingPrompt;
        if (ratingPrompt != null) {
            ratingPrompt.pendingOpCount = state;
        }

        // Only a change of state is acted on; repeated reports of the same state skip the rating
        // logic.
        if (gpsState != state) {
            if (state == 1 && ratingPrompt != null) {
                boolean shouldShowDialog = false;
                SharedPreferences sharedPreferences = ratingPrompt.prefs;
                // Opting out of rating requests stops every later step, so no dialog appears.
                if (!sharedPreferences.getBoolean("SP_KEY_GPSMONITOR_DONTASKFORRATING", false)) {
                    // The newer of the rated and feedback versions counts as answered; with rated
                    // 40, feedback 45 and checkInterval 50, answeredVersion is 45, which is below
                    // 50, so a prompt stays pending.
                    int answeredVersion = Math.max(sharedPreferences.getInt("FM_RATEDVERSION", 0),
                            sharedPreferences.getInt("FM_FEDDBACKVERSION", 0));
                    int versionCode = ratingPrompt.versionCode;
                    int minRatingVersion = ratingPrompt.checkInterval;
                    boolean ratingPending = false;
                    if (answeredVersion < minRatingVersion) {
                        // When the stored operation version is older than checkInterval, the
                        // accumulated operation time is reset to 0 and stamped with the current
                        // versionCode, so usage counting starts over for the new version.
                        if (sharedPreferences.getInt("FM_OPERATIONVERSION", 0) < minRatingVersion) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("FM_OPERATIONTIME", 0L);
                            editor.putInt("FM_OPERATIONVERSION", versionCode);
                            editor.apply();
                        }
                        ratingPending = true;
                    }
                    if (ratingPending) {
                        Context context = ratingPrompt.context;
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                        boolean onWifi = false;
                        if (connectivityManager != null) {
                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeNetworkInfo != null) {
                                // Any other network, or none, leaves onWifi false and no prompt
                                // is shown.
                                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                    onWifi = true;
                                } else {
                                    activeNetworkInfo.getType();
                                }
                            }
                        }
                        // A prompt needs Wi-Fi and a rated version older than the running
                        // versionCode.
                        if (onWifi && sharedPreferences.getInt("FM_RATEDVERSION", 0) < versionCode) {
                            int feedbackVersion = sharedPreferences.getInt("FM_FEDDBACKVERSION", 0);
                            // Feedback counts as given only when its version is above 0 and at
                            // least versionCode. The state must still be 1, and accumulated
                            // operation time must reach 10,800,000 ms, which is three hours.
                            if (!(feedbackVersion > 0 && feedbackVersion >= versionCode)
                                    && ratingPrompt.pendingOpCount == 1
                                    && sharedPreferences.getLong("FM_OPERATIONTIME", 0L) >= 10800000L) {
                                long remindLaterDate = sharedPreferences.getLong("FM_REMINDMELATERDATE", 0L);
                                // At least 24 hours (86,400,000 ms) must have passed since the
                                // user chose remind me later in onFeedbackSelected.
                                if (TimeSource.getInstance2().now() - remindLaterDate > 86400000L) {
                                    ContentResolver contentResolver = context.getContentResolver();
                                    Cursor cursor = null;
                                    int count;
                                    try {
                                        // The cursor is only used for its row count and is closed
                                        // in the finally block even if getCount throws; a null
                                        // cursor counts as zero rows.
                                        cursor = contentResolver.query(MatDbProvider.WORKOUTS_URI, null, null, null, null);
                                        count = cursor != null ? cursor.getCount() : 0;
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                    // The prompt is shown only when at least one workout row
                                    // exists.
                                    shouldShowDialog = count >= 1;
                                }
                            }
                        }
                    }
                }
                // DIALOG_TAG is shared with the rating, second feedback and sport type dialogs, so
                // any of them already showing blocks a new prompt. Exceptions from show are
                // swallowed and leave no dialog.
                if (shouldShowDialog && getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") == null) {
                    try {
                        DialogFragment newDialog = new FeedbackDialog();
                        newDialog.show(getSupportFragmentManager(), "DIALOG_TAG");
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Updated only after the comparison above, so the next call compares against this state.
        gpsState = state;
    }

    @Override
    public final void onProfileResult(CrashReportSender crashReportSender, int state) {
        String message;
        boolean showDialog = false;
        profile = crashReportSender;
        switch (state) {
            case 3:
            case 7:
                message = getString(R.string.login_error_couldnot_connect);
                showDialog = true;
                break;
            case 4:
                showDialog = true;
                message = getString(R.string.battery_notification_message);
                break;
            case 5:
                message = getString(R.string.help);
                break;
            case 6:
                message = getString(R.string.start_crashreport_message);
                break;
            case 8:
                message = getString(R.string.login_error_authentification_failed);
                break;
            default:
                message = null;
                break;
        }
        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.simple_information);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.button_ok, new DialogClickListener(0));
            builder.create().show();
        }
        updateLoginPanel();
    }

    @Override
    public final void onTextToSpeechStatus(int ttsStatus) {
        // invalidateOptionsMenu makes the framework prepare the menu again, and
        // onPrepareOptionsMenu then redraws the voice icon from the new ttsMode.
        ttsMode = ttsStatus;
        invalidateOptionsMenu();
    }

    @Override
    public final void onSportChanged(int sportType) {
        // The sport icon is refreshed the same way through the next menu preparation.
        iconIndex = sportType;
        invalidateOptionsMenu();
    }

    /**
     * Swaps the content frame to screen i: 0 WorkoutFragment, 1 WorkoutListFragment, 2
     * ZalretecTabsFragment, 3 StatsFragment, 4 SettingsFragment, 5 HelpFragment, 6
     * AboutFragment. A call with the current index does nothing, so onResume and drawer close may
     * call it freely. A fragment found by its tag is reused and keeps its state.
     */
    public final void showFragment(int i) {
        if (i != currentIndex) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (i == 0) {
                // Each index has its own fragment tag; indexes 0 to 4 use tags "1" to "5", while 5
                // uses "7" and 6 uses "6", so lookups must use these exact tags.
                String tag = "1";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new WorkoutFragment();
                    Bundle bundle = new Bundle();
                    // New fragments receive their index under "index" or, for some screens, under
                    // "num"; a fragment found by tag keeps its earlier arguments.
                    bundle.putInt("index", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 1) {
                String tag = "2";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new WorkoutListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 2) {
                String tag = "3";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new ZalretecTabsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("num", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 3) {
                String tag = "4";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new StatsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 4) {
                String tag = "5";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new SettingsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("num", i);
                    // The settings fragment also receives the preference XML resource it should
                    // load.
                    bundle.putInt("xml", R.xml.preferences);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 5) {
                String tag = "7";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new HelpFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("num", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            } else if (i == 6) {
                String tag = "6";
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new AboutFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("num", i);
                    fragment.setArguments(bundle);
                }
                transaction.replace(R.id.content_frame, fragment, tag);
            }
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved; in that case the change may be lost on recreation.
            transaction.commitAllowingStateLoss();
            SharedPreferences.Editor edit = prefs.edit();
            // Stores mode, not i, under DATA_MODE_KEY, so the stored value follows whatever mode
            // holds at the time of the call.
            edit.putInt("DATA_MODE_KEY", mode);
            edit.apply();
            // Recorded only after committing; an index outside 0 to 6 commits an empty transaction
            // but is still stored, so a repeat call with it does nothing.
            currentIndex = i;
        }
    }

    /**
     * Removes the app bar's state list animator so that its elevation no longer changes with
     * scroll state; before onCreate sets appBarLayout this does nothing.
     */
    public final void resetAppBarElevation() {
        View appBarLayout = this.appBarLayout;
        if (appBarLayout != null) {
            appBarLayout.setStateListAnimator(null);
        }
    }

    @Override
    public final void onDeleteConfirmed() {
        ServiceEventReceiver broadcastSender = this.broadcastSender;
        if (broadcastSender.registered) {
            SharedPreferences sharedPreferences = broadcastSender.preferences;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("SHOWENERGYMANAGERWARNING_KEY", false);
                edit.apply();
            }
        }
        try {
            Context applicationContext = getApplicationContext();
            if (applicationContext != null) {
                DataWorker.enqueueDataWork(applicationContext, new String[]{"err"}, null);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Three outcomes. With developer mode off, both texts are hidden and not clickable. With it on
     * and a profile present, the account texts are shown without a click action. With it on and no
     * profile, a login prompt is shown that onClick turns into the login screen.
     */
    public final void updateLoginPanel() {
        if (prefs.getBoolean(getString(R.string.key_developer_enable), false)) {
            if (profile != null) {
                loginText.setOnClickListener(null);
                // Both profile fields are cast to String, so they must hold strings when developer
                // mode is on.
                loginText.setText((String) profile.config);
                loginText.setVisibility(View.VISIBLE);
                accountSubtext.setText((String) profile.context);
                accountSubtext.setVisibility(View.VISIBLE);
                return;
            }
            loginText.setText(R.string.login_line1_text);
            loginText.setOnClickListener(this);
            loginText.setVisibility(View.VISIBLE);
            accountSubtext.setVisibility(View.INVISIBLE);
            return;
        }
        loginText.setVisibility(View.GONE);
        loginText.setOnClickListener(null);
        accountSubtext.setVisibility(View.GONE);
    }

    /**
     * A null menu, or a menu without these items, is skipped, so both menus that
     * onCreateOptionsMenu inflates can be passed in.
     */
    public final void updateMenuIcons(Menu menu) {
        if (menu != null) {
            MenuItem voiceItem = menu.findItem(R.id.action_aloud);
            if (voiceItem != null) {
                int icon = 0;
                int title = R.string.action_voice_available;
                // Any ttsMode outside 0 to 3 keeps icon 0 and the available title.
                switch (ttsMode) {
                    case 0:
                        icon = R.drawable.ic_volume_off_white_24dp;
                        break;
                    case 1:
                        icon = R.drawable.ic_volume_up_white_24dp;
                        title = R.string.action_voice;
                        break;
                    case 2:
                        icon = R.drawable.ic_volume_down_white_24dp;
                        title = R.string.action_voice_mute;
                        break;
                    case 3:
                        icon = R.drawable.ic_volume_disabled_white_24dp;
                        title = R.string.action_voice_unavailable;
                        break;
                }
                voiceItem.setIcon(icon);
                voiceItem.setTitle(title);
            }
            MenuItem sportItem = menu.findItem(R.id.action_sport_type);
            if (sportItem != null) {
                int sportId = iconIndex;
                // A negative sport id falls back to the icon of sport 0.
                if (sportId >= 0) {
                    sportItem.setIcon(SportTypes.getById(sportId).iconRes);
                } else {
                    sportItem.setIcon(SportTypes.getById(0).iconRes);
                }
            }
        }
    }

    @Override
    public final void onFeedbackSelected(DialogFragment dialogFragment, int result) {
        dialogFragment.dismissAllowingStateLoss();
        InstallTracker ratingPrompt = this.ratingPrompt;
        if (ratingPrompt != null) {
            if (result != 0) {
                if (result != 1) {
                    int versionCode = ratingPrompt.versionCode;
                    SharedPreferences sharedPreferences = ratingPrompt.prefs;
                    if (result != 2) {
                        if (result != 3) {
                            if (result == 5) {
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putInt("FM_RATEDVERSION", versionCode);
                                // Saving the current versionCode as rated makes the check in
                                // onRecordingState fail for this version, so it is not asked
                                // again.
                                edit.putLong("FM_RATEDDATE", TimeSource.getInstance2().now());
                                edit.apply();
                                try {
                                    Context applicationContext = getApplicationContext();
                                    if (applicationContext != null) {
                                        // After a rating, a DataWorker job is enqueued; failures
                                        // are ignored.
                                        DataWorker.enqueueDataWork(applicationContext, new String[]{"par"}, null);
                                    }
                                } catch (Exception unused) {
                                }
                            }
                        } else {
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            // Storing the feedback version also blocks prompts for this version
                            // through the feedback check in onRecordingState.
                            edit.putInt("FM_FEDDBACKVERSION", versionCode);
                            edit.putLong("FM_FEDDBACKDATE", TimeSource.getInstance2().now());
                            edit.apply();
                            // Checks the drawer item at position 5 and shows screen 5, so that
                            // position must stay the help item; mode itself is not changed here.
                            navigationView.getMenu().getItem(5).setChecked(true);
                            showFragment(5);
                        }
                    } else {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putInt("FM_REMINDMELATERVERSION", versionCode);
                        // The 24-hour check in onRecordingState measures from this date.
                        edit.putLong("FM_REMINDMELATERDATE", TimeSource.getInstance2().now());
                        edit.apply();
                    }
                } else {
                    // Replaces the dismissed dialog under the same tag, so the tag check in
                    // onRecordingState still finds a dialog.
                    new FeedbackDialog2().show(getSupportFragmentManager(), "DIALOG_TAG");
                }
            } else {
                new RateAppDialogFragment().show(getSupportFragmentManager(), "DIALOG_TAG");
            }
        }
    }

    @Override
    public final void onResumeRecording() {
        InstallTracker ratingPrompt = this.ratingPrompt;
        long now = TimeSource.getInstance2().now();
        SharedPreferences.Editor edit = ratingPrompt.prefs.edit();
        edit.putLong("FM_STARTTIME", now);
        edit.apply();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ProfileSyncManager loginHelper = this.loginHelper;
        // 113 is the request code onClick uses to start the login activity; the account reloads
        // whatever the resultCode was.
        if (requestCode == 113) {
            loginHelper.loadAccount();
        }
    }

    @Override
    public final void onBackPressed() {
        BackHandler backHandler = this.backHandler;
        WorkoutFragment workoutFragment;
        boolean handled;
        // The first press only shrinks an enlarged workout header and refreshes its controls;
        // nothing else happens until a later press.
        if (backHandler != null && (workoutFragment = (WorkoutFragment) backHandler).headerEnlarged) {
            workoutFragment.setHeaderEnlarged(false);
            workoutFragment.updateRecordingControls(workoutFragment.recordingStateHolder.computeMode());
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            // While in state 1, the stored data mode is reset to 0 and a reset of the last
            // recording workout id is broadcast. sendGoalId(-1L) is also called before the screen
            // changes.
            if (gpsState == 1) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("DATA_MODE_KEY", 0);
                edit.apply();
                ServiceEventReceiver broadcastSender = this.broadcastSender;
                if (broadcastSender.registered) {
                    Intent intent = new Intent("BC_SEND_RESETLASTRECORDINGWORKOUTID");
                    LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
                }
                this.broadcastSender.sendGoalId(-1L);
                if (mode == 0) {
                    // On the workout screen the activity finishes. From any other screen the press
                    // returns to the workout screen and checks its drawer item.
                    super.onBackPressed();
                    finish();
                } else {
                    mode = 0;
                    navigationView.getMenu().findItem(R.id.menu_workout).setChecked(true);
                    showFragment(mode);
                }
            } else if (mode == 0) {
                // Outside state 1, the workout screen sends the task to the back instead of
                // finishing, so the activity and its state are kept.
                moveTaskToBack(true);
            } else {
                mode = 0;
                navigationView.getMenu().findItem(R.id.menu_workout).setChecked(true);
                showFragment(mode);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_text) {
            ProfileSyncManager loginHelper = this.loginHelper;
            // Starts the login activity through the helper's activity, which onCreate set to this
            // instance, with request code 113 so onActivityResult can reload the account.
            Intent intent = new Intent(loginHelper.activity.getApplicationContext(), ProviderLoginAcivity.class);
            intent.putExtra("synchronizer_name", "Mivatec");
            loginHelper.activity.startActivityForResult(intent, 113);
        } else if (id == R.id.login_text_click) {
            long currentTimeMillis = System.currentTimeMillis();
            int i = tapCount;
            if (i == 0) {
                lastTapTime = currentTimeMillis;
                tapCount = i + 1;
                return;
            }
            long elapsed = currentTimeMillis - lastTapTime;
            if (elapsed < 5000L) {
                tapCount = i + 1;
                if (tapCount >= 10) {
                    // The count stays at 10, so every further tap within the window repeats the
                    // unlock steps below.
                    tapCount = 10;
                    Toast.makeText(this, R.string.dev_info, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(getString(R.string.key_developer_enable), true);
                    edit.apply();
                    ProviderPreferences providerPreferences = ProviderPreferences.getInstance(getApplicationContext());
                    // The provider-side status moves from 0 to 1 only once; a value that is
                    // already nonzero is left alone.
                    if (providerPreferences.getInt("developer_status", 0) == 0) {
                        ProviderPreferences.ProviderEditor providerEdit = (ProviderPreferences.ProviderEditor) providerPreferences.edit();
                        providerEdit.putInt("developer_status", 1);
                        providerEdit.applyChanges();
                    }
                    loginHelper.loadAccount();
                }
            } else if (elapsed > 10000L) {
                tapCount = 0;
                lastTapTime = 0L;
            }
            // Runs after every tap except the first, so the panel appears as soon as the developer
            // flag is set.
            updateLoginPanel();
        } else if (id == R.id.buttonAddCount) {
            // The add button asks the service to add 10 to the countdown.
            ServiceEventReceiver broadcastSender = this.broadcastSender;
            if (broadcastSender.registered) {
                Intent intent = new Intent("BC_SEND_ADDCOUNTDOWN");
                intent.putExtra("EX_ADDCOUNTDOWNVALUE", 10);
                LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
            }
        } else if (id == R.id.customToast) {
            // Tapping the countdown badge sets the countdown to 0, which hides the badge when
            // onCountdown reports it.
            ServiceEventReceiver broadcastSender = this.broadcastSender;
            if (broadcastSender.registered) {
                Intent intent = new Intent("BC_SEND_SETCOUNTDOWN");
                intent.putExtra("EX_SETCOUNTDOWNVALUE", 0);
                LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // drawerToggle is created in onStart, so this relies on onStart having run before a
        // configuration change arrives.
        super.onConfigurationChanged(configuration);
        // Reloads the theme's up indicator and syncs the toggle.
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        System.currentTimeMillis();
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.main_layout_2);
        // prefs must be assigned before showFragment, which writes the mode into it.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext = getApplicationContext());
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        CloudSync.getInstance(getApplicationContext());
        AppHelpers.M(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // A saved mode from onSaveInstanceState wins over DEFAULT_MODE, so recreation returns to
        // the same screen.
        if (bundle != null) {
            mode = bundle.getInt("mode", 0);
        } else {
            mode = DEFAULT_MODE;
        }
        showFragment(mode);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Checks the drawer item that matches the restored mode; an unknown mode leaves every item
        // unchecked.
        switch (mode) {
            case 0:
                menu.findItem(R.id.menu_workout).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_workout_list).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_zalretec).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.menu_statistics).setChecked(true);
                break;
            case 4:
                menu.findItem(R.id.menu_preferences).setChecked(true);
                break;
            case 5:
                menu.findItem(R.id.menu_help).setChecked(true);
                break;
            case 6:
                menu.findItem(R.id.menu_about).setChecked(true);
                break;
            default:
                break;
        }
        View header = navigationView.getHeaderView(0);
        TextView versionText = (TextView) header.findViewById(R.id.version_text);
        try {
            // Shows the installed version name in the drawer header; a lookup failure is only
            // logged and leaves the text unchanged.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(getResources().getString(R.string.ApplicationVersion) + " " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) header.findViewById(R.id.login_text_click)).setOnClickListener(this);
        loginText = (TextView) header.findViewById(R.id.login_text);
        accountSubtext = (TextView) header.findViewById(R.id.account_subtext);
        badgeContainer = (ViewGroup) findViewById(R.id.customToast);
        badgeContainer.setOnClickListener(this);
        ((Button) findViewById(R.id.buttonAddCount)).setOnClickListener(this);
        badgeText = (TextView) findViewById(R.id.textToast);
        pulseImage = (ImageView) findViewById(R.id.fooImageView);
        // The receiver listens for these actions; this activity serves as all three of its
        // listeners until onDestroy clears them.
        broadcastSender = new ServiceEventReceiver(
                getApplicationContext(),
                new String[]{
                        "BC_SEND_TEXTTOSPEECHSTATUS",
                        "BC_SEND_RECORDINGSTATE",
                        "BC_SEND_COUNTDOWN",
                        "BC_SEND_STARTRECORDING",
                        "BC_SEND_STOPRECORDING",
                        "BC_SEND_PAUSERECODRING",
                        "BC_SEND_RESUMERECORDING"
                }
        );
        broadcastSender.settingsListener = this;
        broadcastSender.dataListener = this;
        broadcastSender.recordingListener = this;
        ProfileSyncManager loginHelper = new ProfileSyncManager();
        this.loginHelper = loginHelper;
        loginHelper.activity = this;
        Context applicationContext = getApplicationContext();
        (loginHelper.requestQueue = SharedRequestQueue.getInstance(applicationContext)).start();
        loginHelper.prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(applicationContext);
        loginHelper.settings = ProviderPreferences.getInstance(applicationContext);
        try {
            loginHelper.listener = this;
        } catch (ClassCastException e2) {
            StringBuilder sb = new StringBuilder();
            sb.append(loginHelper.activity.toString());
            sb.append(" must implement mLoginHelperCallback");
            throw new ClassCastException(sb.toString());
        }
        // When AppHelpers.L returns true for the activity, a pending CrashReportSender is built
        // from the stored account name and type, with empty strings as defaults.
        if (AppHelpers.L(loginHelper.activity)) {
            String accountName = loginHelper.prefs.getString(loginHelper.activity.getString(R.string.key_account_name), "");
            String accountType = loginHelper.prefs.getString(loginHelper.activity.getString(R.string.key_account_type), "");
            loginHelper.pendingUpload = new CrashReportSender(accountName, accountType, null);
        }
        // The token is read from ProviderPreferences, and the developer key name is taken from
        // resources so the helper reads the same flag that onClick writes.
        loginHelper.token = loginHelper.settings.getString("sss", "");
        loginHelper.prefKey = applicationContext.getResources().getString(R.string.key_developer_enable);
        // loadAccount runs last, after every helper field above has been set.
        loginHelper.loadAccount();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so that rebuilding it does not add duplicate items.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        int i = mode;
        // Mode 0 gets the workout menu, mode 1 gets no items, and every other mode gets the main
        // menu.
        if (i != 0) {
            if (i != 1) {
                menuInflater.inflate(R.menu.main_menu, menu);
            }
        } else {
            menuInflater.inflate(R.menu.workout_menu_2, menu);
            MenuItem findItem = menu.findItem(R.id.action_aloud);
            boolean ttsReady = TtsManager.ready;
            // The voice item is made visible every time, whatever TtsManager.ready holds.
            findItem.setVisible(true);
        }
        updateMenuIcons(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The receiver's listeners are detached so it stops calling into this destroyed activity;
        // the other references are cleared and onStart builds new ones.
        ServiceEventReceiver broadcastSender = this.broadcastSender;
        broadcastSender.settingsListener = null;
        broadcastSender.dataListener = null;
        broadcastSender.recordingListener = null;
        this.broadcastSender = null;
        backHandler = null;
        drawerToggle = null;
        actionBar = null;
        ratingPrompt = null;
        ProfileSyncManager loginHelper = this.loginHelper;
        loginHelper.listener = null;
        // Stop the request queue's worker threads.
        loginHelper.requestQueue.stop();
        loginHelper.activity = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button is consumed only while the drawer is unlocked; when locked it falls
        // through and false is returned.
        if (itemId == android.R.id.home) {
            if (!drawerLocked) {
                // Opens or closes the drawer while the toggle shows its indicator.
                drawerToggle.onOptionsItemSelected(item);
                return true;
            }
        } else if (itemId == R.id.action_music) {
            try {
                startActivity(new Intent("android.intent.action.MUSIC_PLAYER"));
            } catch (Exception unused) {
                Toast.makeText(this, getResources().getString(R.string.media_not_found_exception), Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.action_aloud) {
            // ttsMode 1 turns speech off and 0 turns it on; 3 or any other value asks the service
            // to reinitialise text to speech.
            if (ttsMode == 1) {
                ServiceEventReceiver broadcastSender = this.broadcastSender;
                if (broadcastSender.registered) {
                    Intent intent = new Intent("BC_SEND_SETTEXTTOSPEECH");
                    intent.putExtra("EX_ISTEXTTOSPEECH", false);
                    LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
                }
            } else if (ttsMode == 0) {
                ServiceEventReceiver broadcastSender = this.broadcastSender;
                if (broadcastSender.registered) {
                    Intent intent = new Intent("BC_SEND_SETTEXTTOSPEECH");
                    intent.putExtra("EX_ISTEXTTOSPEECH", true);
                    LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
                }
            } else if (ttsMode == 3) {
                ServiceEventReceiver broadcastSender = this.broadcastSender;
                if (broadcastSender.registered) {
                    Intent intent = new Intent("BC_SEND_REINITTEXTTOSPEECH");
                    LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
                }
            } else {
                ServiceEventReceiver broadcastSender = this.broadcastSender;
                if (broadcastSender.registered) {
                    Intent intent = new Intent("BC_SEND_REINITTEXTTOSPEECH");
                    LocalBroadcastManager.getInstance(broadcastSender.context).sendBroadcast(intent);
                }
            }
        } else if (itemId == R.id.action_sport_type) {
            // The sport picker opens only in state 1. An existing DIALOG_TAG fragment is removed
            // first, and the new dialog is preset to type 23. Exceptions are swallowed.
            if (gpsState == 1) {
                try {
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    Fragment existing = supportFragmentManager.findFragmentByTag("DIALOG_TAG");
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    if (existing != null) {
                        transaction.remove(existing);
                    }
                    transaction.commit();
                    SportTypeDialog dialog = SportTypeDialog.newInstance();
                    dialog.currentType = 23;
                    dialog.show(supportFragmentManager, "DIALOG_TAG");
                } catch (Exception unused2) {
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.start_recording_nosporttype), Toast.LENGTH_SHORT).show();
            }
        } else if (itemId == R.id.action_route) {
            startActivity(new Intent(this, RouteActivity.class));
        }
        // Every item apart from an unlocked home button returns false, even when it was handled
        // above.
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with addDrawerListener in onResume, so the toggle is registered only while the
        // activity is resumed.
        drawerLayout.removeDrawerListener(drawerToggle);
    }

    @Override
    public final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Runs after onStart has created drawerToggle, so the indicator matches the drawer state
        // after a restore.
        drawerToggle.syncState();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuIcons(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Does nothing unless mode differs from the screen last shown.
        showFragment(mode);
        // Reapplies the lock chosen by onResult, because the toolbar controller is rebuilt in
        // onStart.
        if (drawerLocked) {
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUp(true);
                actionBar.setHomeAsUpIndicator(R.drawable.drawer_lock);
            }
            // The choice is reapplied from drawerLocked on every resume.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUp(true);
                actionBar.setHomeAsUpIndicator(R.drawable.drawer_unlock);
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        drawerLayout.addDrawerListener(drawerToggle);
        ServiceEventReceiver broadcastSender = this.broadcastSender;
        // Replays the stored energy manager warning flag through settingsListener, which is this
        // activity, so onShowEnergyManagerWarning decides whether to show the dialog.
        if (broadcastSender.settingsListener != null) {
            SharedPreferences preferences = broadcastSender.preferences;
            if (preferences != null) {
                boolean showWarning = preferences.getBoolean("SHOWENERGYMANAGERWARNING_KEY", false);
                broadcastSender.settingsListener.onShowEnergyManagerWarning(showWarning);
            }
        }
        updateLoginPanel();
        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            long currentTimeMillis = System.currentTimeMillis();
            // A backup is enqueued only when enabled, when the last complete sync is more than 24
            // hours old, and when the last trigger is more than 4 hours (14,400,000 ms) old. With
            // a sync 30 hours ago and a trigger 5 hours ago it runs; a resume one hour later skips
            // it, since the trigger was stamped then.
            long lastCompleteSync = defaultSharedPreferences.getLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", 0L);
            long lastTriggerStart = defaultSharedPreferences.getLong("REPLACEMENT_BACKUP_TRIGGER_START_KEY", 0L);
            if (defaultSharedPreferences.getBoolean("BACKUP_IF_POSSIBLE_KEY", false)
                    && lastCompleteSync < currentTimeMillis - 86400000L && lastTriggerStart < currentTimeMillis - 14400000L) {
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putLong("REPLACEMENT_BACKUP_TRIGGER_START_KEY", currentTimeMillis);
                edit.apply();
                ConstraintsSyncWorker.enqueueSync(applicationContext, false, null);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate reads this value back to restore the same screen.
        bundle.putInt("mode", mode);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new toggle is built on every start. Closing the drawer rebuilds the menu and reapplies
        // mode; opening it only rebuilds the menu.
        drawerToggle = new DrawerToggle(this, drawerLayout) {
            @Override
            public final void onDrawerClosed() {
                MainActivity activity = MainActivity.this;
                activity.supportInvalidateOptionsMenu();
                activity.showFragment(activity.mode);
            }

            @Override
            public final void onDrawerOpened() {
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };
        ActionBarController actionBarController = createActionBarController();
        actionBar = actionBarController;
        if (actionBarController != null) {
            actionBarController.setDisplayHomeAsUp(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The rating tracker is rebuilt on each start from the context saved in onCreate.
        ratingPrompt = new InstallTracker(appContext);
        getTitle();
        // The stored countdown and the state requests follow register(); the text-to-speech and
        // countdown requests are sent only if the receiver then reports registered, and their
        // replies come back through the listener callbacks.
        broadcastSender.register();
        broadcastSender.applyStoredCountdown();
        broadcastSender.requestRecordingState();
        ServiceEventReceiver ttsSender = broadcastSender;
        if (ttsSender.registered) {
            Intent intent = new Intent("BC_REQUEST_TEXTTOSPEECHSTATUS");
            LocalBroadcastManager.getInstance(ttsSender.context).sendBroadcast(intent);
        }
        ServiceEventReceiver countdownSender = broadcastSender;
        if (countdownSender.registered) {
            Intent intent = new Intent("BC_REQUEST_COUNTDOWN");
            LocalBroadcastManager.getInstance(countdownSender.context).sendBroadcast(intent);
        }
        navigationView.setNavigationItemSelectedListener(this);
        // Asks the helper to notify its listener, which onCreate set to this activity.
        loginHelper.notifyListener();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Pairs with register() in onStart, and the navigation listener is detached until the next
        // start.
        broadcastSender.unregister();
        navigationView.setNavigationItemSelectedListener(null);
    }

    @Override
    public final void onTabChanged(String tab) {
        // Stores the tab name only when it differs from the stored one.
        if (!currentTab.equals(tab)) {
            currentTab = tab;
        }
    }

    @Override
    public final void onStartRecording(int sportModeId) {
        InstallTracker ratingPrompt = this.ratingPrompt;
        long now = TimeSource.getInstance2().now();
        SharedPreferences.Editor edit = ratingPrompt.prefs.edit();
        edit.putLong("FM_STARTTIME", now);
        edit.apply();
    }

    /**
     * Sends the title only to the toolbar controller and never calls super; before onStart creates
     * the controller, the title is dropped.
     */
    @Override
    public final void setTitle(CharSequence charSequence) {
        if (actionBar != null) {
            actionBar.setActionTitle(charSequence);
        }
    }

    @Override
    public final void onResult(boolean locked) {
        drawerLocked = locked;
        if (locked) {
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUp(true);
                actionBar.setHomeAsUpIndicator(R.drawable.drawer_lock);
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUp(true);
            actionBar.setHomeAsUpIndicator(R.drawable.drawer_unlock);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public final void onCountdown(int count) {
        // The text always shows the newest value, and the badge is visible only for counts above
        // 0, so a count of 0 or less hides it.
        badgeText.setText(String.valueOf(count));
        if (count > 0) {
            badgeContainer.setVisibility(View.VISIBLE);
        } else {
            badgeContainer.setVisibility(View.GONE);
        }
        if (lastCount != count) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float height = displayMetrics.heightPixels;
            float width = displayMetrics.widthPixels;
            // Example: a 1080 by 1920 screen with scaledDensity 3 gives radius 150 and half
            // diagonal sqrt(540² + 960²) ≈ 1101.5, so the scale is about 7.34. The image grows
            // from 1 to that scale over 1000 ms while its alpha fades from 1 to 0.
            float radius = displayMetrics.scaledDensity * 100.0f / 2.0f;
            double halfHeightSquared = Math.pow(height / 2.0f, 2.0);
            // Scale the pulse so that it covers the screen diagonal.
            float scale = (float) Math.sqrt(Math.pow(width / 2.0f, 2.0) + halfHeightSquared) / radius;
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(pulseImage, "scaleX", new float[]{1.0f, scale});
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(pulseImage, "scaleY", new float[]{1.0f, scale});
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(pulseImage, "alpha", new float[]{1.0f, 0.0f});
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(1000L);
            animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(alphaAnimator);
            animatorSet.start();
        }
        // Stored after the check, so the next call compares against this value.
        lastCount = count;
    }

    @Override
    public final void onShowEnergyManagerWarning(boolean showWarning) {
        // Only a true flag shows the warning, and only when no fragment tagged "dialog" exists;
        // that tag differs from DIALOG_TAG, so the rating dialog does not block this one.
        if (showWarning && getSupportFragmentManager().findFragmentByTag("dialog") == null) {
            try {
                String title = getResources().getString(R.string.simple_information);
                DeleteWarningDialogFragment fragment = new DeleteWarningDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", title);
                fragment.setArguments(args);
                // The dialog is added through a plain transaction; any exception, for example a
                // commit after the state was saved, is printed and no dialog is shown.
                getSupportFragmentManager().beginTransaction()
                        .add(fragment, "dialog")
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawers close first; onDrawerClosed then calls showFragment(mode) again, which does
        // nothing because the screen was already switched below.
        drawerLayout.closeDrawers();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_workout) {
            mode = 0;
        } else if (itemId == R.id.menu_workout_list) {
            mode = 1;
        } else if (itemId == R.id.menu_zalretec) {
            mode = 2;
        } else if (itemId == R.id.menu_statistics) {
            mode = 3;
        } else if (itemId == R.id.menu_preferences) {
            mode = 4;
        } else if (itemId == R.id.menu_help) {
            mode = 5;
        } else if (itemId == R.id.menu_about) {
            mode = 6;
        }
        menuItem.setChecked(true);
        showFragment(mode);
        // Returning true marks the item as selected in the drawer.
        return true;
    }

    /**
     * This and the other empty callbacks below belong to the receiver's listener interfaces; this
     * screen does nothing for them.
     */
    @Override
    public final void onLastKnownLocation(Location location) {
    }

    @Override
    public final void onCompassBearing() {
    }

    @Override
    public final void onDistanceUnitChanged() {
    }

    @Override
    public final void onProxyChanged() {
        // The login panel depends on the developer flag and the profile, and it is rebuilt
        // whenever this callback arrives.
        updateLoginPanel();
    }

    @Override
    public final void onIsSelfStarted() {
    }

    @Override
    public final void onWeather(WeatherData weatherData) {
    }

    @Override
    public final void onValuesChanged(int value, int index) {
    }

    @Override
    public final void onTestTextToSpeech() {
    }

    @Override
    public final void onGpsStatus(int gpsError, int providerLocationMode, boolean isInternetOn, int gpsViewMode, int satellitesInView, int satellitesUsedInFix) {
    }

    @Override
    public final void onVo2maxChanged() {
    }

    @Override
    public final void onAutoPauseState(int autoPauseState) {
    }

    @Override
    public final void onWorkoutId(long workoutId) {
    }

    @Override
    public final void onIsWorkoutSaving(long workoutId, int goalStatus, String goalUuid, int goalType) {
    }

    @Override
    public final void onRequestTextToSpeechStatus() {
    }

    @Override
    public final void onEnergyStoreChanged() {
    }

    @Override
    public final void onLocationChanged(Location location) {
    }

    @Override
    public final void onRequestAutoPauseState() {
    }

    @Override
    public final void onRequestIsWorkoutSaving() {
    }

    @Override
    public final void onServiceWeatherState(int weatherServiceState) {
    }

    @Override
    public final void onBackupStart() {
    }

    @Override
    public final void onCountdownChanged(int countdown) {
    }

    @Override
    public final void onRequestRecordingState() {
    }

    @Override
    public final void onRequestCountdown() {
    }

    @Override
    public final void onRequestLocation() {
    }

    @Override
    public final void onReinitTextToSpeech() {
    }

    @Override
    public final void onRequestSensorState() {
    }

    @Override
    public final void onRequestWeather() {
    }

    @Override
    public final void onSensorDataSet(int heartRate, int batteryLeft) {
    }

    @Override
    public final void onSetTextToSpeech(boolean enabled) {
    }

    @Override
    public final void onAddCountdown(int seconds) {
    }

    @Override
    public final void onRequestGoalUpdate() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Returning true accepts every preference change as it is.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Returning false leaves preference clicks to default handling.
        return false;
    }

    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public final void onPauseRecording() {
        // Pausing adds the time since the last start stamp to the tracker's operation time, which
        // feeds the three-hour check in onRecordingState.
        ratingPrompt.accumulateOperationTime();
    }

    @Override
    public final void onGoalUpdate(long goalId, String goalStatus) {
    }

    @Override
    public final void onRequestWeatherState() {
    }

    @Override
    public final void onSensorState(int sensorState) {
    }

    @Override
    public final void onRecordingKeysLocked(boolean keysLocked) {
    }

    @Override
    public final void onRequestIsSelfStarted() {
    }

    @Override
    public final void onStopRecording() {
        // Stopping adds time the same way as pausing; after onDestroy, ratingPrompt is null.
        ratingPrompt.accumulateOperationTime();
    }

    @Override
    public final void onSportTypeChanged(int type, int index) {
        // Only the first value, the sport, is forwarded; the second is ignored.
        broadcastSender.setSportType(type);
    }

    @Override
    public final void onRequestLastKnownLocation() {
    }

    @Override
    public final void onSetCountdown(int seconds) {
    }

    @Override
    public final void onRequestGpsStatus() {
    }

    /**
     * Marker interface with no methods; onBackPressed casts whatever is stored in backHandler to
     * WorkoutFragment.
     */
    public interface BackHandler {
    }
}

/*
 * Holds the launch screen until the restore fragment reports, shows a dialog when workouts were
 * restored or the restore failed, and otherwise moves on. proceedIfReady is the single exit and
 * needs both flags to allow it. It is called from onResume and from the restore result, so it
 * works whichever comes first.
 */
package com.mivatec.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.mivatec.R;
import com.mivatec.fragments.splashscreen.RestoreWorkoutTaskFragment;

import app.ui2.SplashDismissListener;
import app.ui2.SplashTimeoutDismissListener;

/**
 * The launcher. It restores workouts left unfinished, then opens the setup wizard on a first
 * run (no stored "Version") and the main screen otherwise.
 */
public class SplashscreenActivity extends AppCompatActivity implements RestoreWorkoutTaskFragment.TaskCallbacks {

    public static final int DEFAULT_STATE = 0;
    /**
     * Setup pages on a first run: disclaimer, permissions, preferences.
     */
    public static final int[] SETUP_PAGES = {1, 2, 3};
    /**
     * The tag lets a recreated activity find the restore fragment it added before, so the restore
     * starts only once.
     */
    static final String TAG_RESTORE = "RestoreWorkoutTaskFragment";

    /**
     * False while a dialog is open; the restore result sets restoreDone.
     */
    public boolean canProceed = true;
    public boolean restoreDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);
        FragmentManager fm = getSupportFragmentManager();
        RestoreWorkoutTaskFragment task = (RestoreWorkoutTaskFragment) fm.findFragmentByTag(TAG_RESTORE);
        if (task == null) {
            // On a fresh start the fragment is added without a view; it reports back through the
            // TaskCallbacks methods below.
            fm.beginTransaction().add(new RestoreWorkoutTaskFragment(), TAG_RESTORE).commit();
        } else if (task.getRestoredWorkouts() != null) {
            restoreDone = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume retries the exit, which covers a restore that finished while this activity
        // was not in front.
        proceedIfReady();
    }

    @Override
    public void onPostExecute(int restoredWorkouts) {
        restoreDone = true;
        // For example, 2 restored workouts give a dialog whose plural text is chosen for 2 and
        // formatted with 2. The splash then waits, because canProceed stays false until the
        // dismiss listener acts.
        if (restoredWorkouts > 0) {
            canProceed = false;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.simple_information)
                    .setMessage(getResources().getQuantityString(R.plurals.splash_workouts_restored, restoredWorkouts, restoredWorkouts))
                    .setPositiveButton(R.string.button_ok, null)
                    .create();
            dialog.setOnDismissListener(new SplashTimeoutDismissListener(this, 0L));
            dialog.show();
        } else {
            // With nothing restored there is no message to show, so the app moves on at once.
            proceedIfReady();
        }
    }

    @Override
    public void onCancelled() {
        // restoreDone stays false here, so proceedIfReady keeps returning early and only the
        // dismiss listener decides what follows the failure notice.
        canProceed = false;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.simple_information)
                .setMessage(R.string.splash_restore_failed)
                .setPositiveButton(R.string.button_ok, null)
                .create();
        dialog.setOnDismissListener(new SplashDismissListener(this));
        dialog.show();
    }

    public void proceedIfReady() {
        // Leaving early while finishing keeps a second resume or callback from starting the next
        // screen twice.
        if (!canProceed || !restoreDone || isFinishing()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent;
        // A missing "Version" preference marks a first run, so the setup wizard opens with the
        // three SETUP_PAGES as its "INPUTPARAMETER" extra.
        if (prefs.getString("Version", null) == null) {
            intent = new Intent(getApplicationContext(), SetupActivity.class);
            intent.putExtra("INPUTPARAMETER", SETUP_PAGES);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back never returns to it.
        finish();
    }
}

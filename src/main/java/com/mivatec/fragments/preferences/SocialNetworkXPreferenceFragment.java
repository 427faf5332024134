/*
 * Shows one checkbox per external provider, and each box follows and changes whether that provider
 * is logged in. onCreatePreferences inflates the screen, finds four checkboxes by keys read from
 * string resources, and makes this fragment their click listener. onResume then sets each box from
 * the provider's own isLoggedIn result, so the box shows the real login state rather than the
 * stored preference value. Checking a box opens ProviderLoginAcivity with that provider's name,
 * and unchecking it clears the provider's auth config through ProviderManager.
 */
package com.mivatec.fragments.preferences;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.backup2.GoogleFitBackup;
import app.backup2.NokiaCloudProvider;
import app.backup2.ProviderManager;
import app.backup2.SmashrunOAuth;
import app.backup2.TwitterService;

import com.mivatec.activity.ProviderLoginAcivity;
import com.mivatec.settings.SpXZalreTecPreference;
import com.mivatec.settings.SpXDatePreference;
import com.mivatec.settings.SpXNumeric2Preference;

import settings.dialog.BirthdateDialog;
import settings.dialog.ZalreTecDialog;
import settings.dialog.NumericPreferenceDialog;

public class SocialNetworkXPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Each checkbox field stays null when the screen has no row with its key. Every later use is
     * either guarded by a null check or reached only after equals() matched a non-null row.
     */
    public CheckBoxPreference twitterPreference;
    public CheckBoxPreference nokiaPreference;
    public CheckBoxPreference smashrunPreference;
    public CheckBoxPreference googleFitPreference;
    /**
     * Built in onCreateView without a title bar, and dismissed in onPause so that it does not stay
     * up over a paused screen.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Inflates the XML preference resource under rootKey. This must run first, because
        // findPreference below searches the hierarchy built here.
        setPreferencesFromResource(2132148236, rootKey);

        String twitterKey  =  getResources().getString(2131952889);
        twitterPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(twitterKey);
        if (twitterPreference != null) {
            twitterPreference.setOnPreferenceClickListener(this);
        }
        String googleFitKey  =  getResources().getString(2131952885);
        googleFitPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(googleFitKey);
        if (googleFitPreference != null) {
            googleFitPreference.setOnPreferenceClickListener(this);
            // The Google Fit row still gets its listener and its state sync in onResume, but it is
            // hidden, so the user cannot toggle it from this screen.
            googleFitPreference.setVisible(false);
        }
        String nokiaKey  =  getResources().getString(2131952890);
        nokiaPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(nokiaKey);
        if (nokiaPreference != null) {
            nokiaPreference.setOnPreferenceClickListener(this);
        }
        String smashrunKey  =  getResources().getString(2131952887);
        smashrunPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(smashrunKey);
        if (smashrunPreference != null) {
            smashrunPreference.setOnPreferenceClickListener(this);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A ProgressDialog needs the activity as its context. FEATURE_NO_TITLE has to be requested
        // before the dialog is shown.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        androidx.preference.PreferenceDialogFragmentCompat dialogFragment = null;

        // Picks the dialog from the preference's runtime type, and passes the key so the dialog
        // can find its preference again. Types not listed here go to the library's default
        // handling.
        if (preference instanceof SpXDatePreference) {
            dialogFragment = BirthdateDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXNumeric2Preference) {
            dialogFragment = NumericPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof SpXZalreTecPreference) {
            dialogFragment = ZalreTecDialog.newInstance(preference.getKey());
        }

        if (dialogFragment != null)
        {
            // PreferenceDialogFragmentCompat finds its preference through the target fragment and
            // the key. The tag is the one the library uses for its own preference dialogs.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each box is overwritten from a new provider object on every resume, for example after
        // returning from ProviderLoginAcivity. A box checked by a click therefore stays checked
        // only if isLoggedIn then reports true.
        if (twitterPreference != null)
            twitterPreference.setChecked(new TwitterService(getContext()).isLoggedIn());
        if (nokiaPreference != null)
            nokiaPreference.setChecked(new NokiaCloudProvider(getContext()).isLoggedIn());
        if (googleFitPreference != null)
            googleFitPreference.setChecked(new GoogleFitBackup(getContext()).isLoggedIn());

        if (smashrunPreference != null)
            smashrunPreference.setChecked(new SmashrunOAuth(getContext()).isLoggedIn());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The checkbox toggles itself before this listener runs, so isChecked() gives the new
        // state: checked means the user has just turned the provider on.
        if (preference.equals(twitterPreference))
        {
            // Click on Twitter
            if (twitterPreference.isChecked())
            {
                Intent providerLoginIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                // The same name string is passed to clearAuthConfig in the else branch, so both
                // must be changed together.
                providerLoginIntent.putExtra("synchronizer_name", "Twitter");
                startActivity(providerLoginIntent);
            }

            // Clear authentication configuration
            else
            {
                // Unchecking logs the provider out at once. No login screen or confirmation is
                // involved.
                ProviderManager.clearAuthConfig(getContext(), "Twitter");
            }
        }

        else if (preference.equals(googleFitPreference))
        {
            // Login
            if (googleFitPreference.isChecked())
            {
                Intent providerLoginIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                providerLoginIntent.putExtra("synchronizer_name", "GoogleFit");
                startActivity(providerLoginIntent);
            }

            // Clear authentication configuration
            else
            {
                ProviderManager.clearAuthConfig(getContext(), "GoogleFit");
            }
        }

        else if (preference.equals(nokiaPreference))
        {
            // Click on NokiaHealth
            if (nokiaPreference.isChecked())
            {
                Intent providerLoginIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                // This row's provider name is "NokiaV2", which is not the same as the row's key or
                // label.
                providerLoginIntent.putExtra("synchronizer_name", "NokiaV2");
                startActivity(providerLoginIntent);
            }

            // Clear authentication configuration
            else
            {
                ProviderManager.clearAuthConfig(getContext(), "NokiaV2");
            }
        }

        else if (preference.equals(smashrunPreference))
        {
            // Login
            if (smashrunPreference.isChecked())
            {
                Intent providerLoginIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                providerLoginIntent.putExtra("synchronizer_name", "Smashrun");
                startActivity(providerLoginIntent);
            }

            // Clear authentication configuration
            else
            {
                ProviderManager.clearAuthConfig(getContext(), "Smashrun");
            }
        }

        // Returns true for every click, including clicks on rows that none of the branches match.
        return true;
    }
}

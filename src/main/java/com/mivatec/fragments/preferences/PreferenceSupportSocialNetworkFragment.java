/*
 * Shows a backup settings screen with one checkbox per sync provider, and turns each tick into a
 * login request and each untick into a logout. onCreate inflates the preference XML and looks up
 * each checkbox by its string key. It registers the fragment as the click listener for three of
 * them and takes two entries out of the backups category. onPreferenceClick reads the new checked
 * state: checked starts ProviderLoginAcivity with a synchronizer_name extra, and unchecked clears
 * that provider's stored auth through ProviderManager. onResume then rewrites each checkbox from
 * its provider's isLoggedIn, so the boxes show the real login state after returning from the login
 * screen rather than the last tap.
 */
package com.mivatec.fragments.preferences;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import prefs.BasePreferenceFragment;

import com.mivatec.activity.ProviderLoginAcivity;

import app.backup2.GoogleFitBackup;
import app.backup2.NokiaCloudProvider;
import app.backup2.ProviderManager;
import app.backup2.SmashrunOAuth;
import app.backup2.TwitterService;

public class PreferenceSupportSocialNetworkFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceClickListener {

    /**
     * Each field is null when its key is not in the XML, which is why the listener setup and
     * onResume check for null first.
     */
    public CheckBoxPreference twitterPreference, facebookPreference, googleFitPreference,
            smashrunPreference, nokiaPreference;

    /**
     * Built in onCreateView and dismissed in onPause, so a dialog left open does not outlive the
     * visible screen.
     */
    public ProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(2132148230);
        
        PreferenceGroup preferenceScreen = getPreferenceRoot();

        // Parent group of the provider checkboxes; the removals below go through it, so those
        // entries must be direct children of this group.
        PreferenceGroup backupsCategory = (PreferenceGroup) preferenceScreen
                .findPreference(getResources().getString(
                        2131952882));

        // Twitter
        
        String key_twitter = getResources().getString(
                2131952889);

        twitterPreference = (CheckBoxPreference) preferenceScreen
                .findPreference(key_twitter);

        // Registering routes this checkbox's clicks to onPreferenceClick; a missing entry is
        // simply skipped.
        if (twitterPreference != null) {
            twitterPreference.setOnPreferenceClickListener(this);
        }

        // Nokia
        
        String key_nokia = getResources().getString(
                2131952890);

        nokiaPreference = (CheckBoxPreference) preferenceScreen
                .findPreference(key_nokia);

        if (nokiaPreference != null) {
            nokiaPreference.setOnPreferenceClickListener(this);
        }

        // Facebook
        
        String key_facebook = getResources().getString(
                2131952883);

        facebookPreference = (CheckBoxPreference) getPreferenceRoot()
                .findPreference(key_facebook);

        if (facebookPreference != null) {
            facebookPreference.setOnPreferenceClickListener(this);
        }

        // GoogleFit

        googleFitPreference = (CheckBoxPreference) preferenceScreen
                .findPreference(getResources().getString(
                        2131952885));

        // Facebook and GoogleFit are not offered, their entries are taken out
        backupsCategory.removePreference(facebookPreference);
        // The removed entries are no longer shown, but their fields still hold them and onResume
        // still sets their checked state.
        backupsCategory.removePreference(googleFitPreference);
        
        // Smashrun

        String key_smashrun = getResources().getString(
                2131952887);

        smashrunPreference = (CheckBoxPreference) preferenceScreen
                .findPreference(key_smashrun);

        if (smashrunPreference != null) {
            smashrunPreference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // contentView, read next, is a field of BasePreferenceFragment and is returned as this
        // fragment's view; when it is null, no padding is changed.
        postBindPreferences();

        View v = contentView;

        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // Zero padding lets the list rows run to the edges of the container.
            lv.setPadding(0, 0, 0, 0);
        }

        // prepare the loading dialog
        progressDialog = new ProgressDialog(getActivity());
        // Window features must be requested before the dialog's content is set, so this happens
        // right after construction and before any show.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    
    @Override
    public final void onPause() {
        
        super.onPause();
        
        // The null check covers a pause that arrives before onCreateView has built the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public final void onStop() {
        
        super.onStop();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        
        // A checkbox toggles itself before the click listener runs, so isChecked is already the
        // new state: ticked means sign in, unticked means sign out. Every path returns true,
        // including clicks on preferences not matched here.
        if (preference.equals(twitterPreference)) {
            
            if (twitterPreference.isChecked()) {
                // The extra names the provider to sign in; the same string is passed to
                // clearAuthConfig on untick, so both sides must use matching names.
                Intent oAuthIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                oAuthIntent.putExtra("synchronizer_name", "Twitter");
                startActivity(oAuthIntent);
            } else {
                // Logout happens at once, with no confirmation step.
                ProviderManager.clearAuthConfig(getContext(), "Twitter");
            }
            return true;
        } if (preference.equals(googleFitPreference)) {
            
            if (googleFitPreference.isChecked()) {
                Intent oAuthIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                oAuthIntent.putExtra("synchronizer_name", "GoogleFit");
                startActivity(oAuthIntent);
            } else {
                ProviderManager.clearAuthConfig(getContext(), "GoogleFit");
            }
            return true;
        } else if (preference.equals(facebookPreference)) {
            
            if (facebookPreference.isChecked()) {
                Intent oAuthIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                oAuthIntent.putExtra("synchronizer_name", "Facebook");
                startActivity(oAuthIntent);
            } else {
                ProviderManager.clearAuthConfig(getContext(), "Facebook");
            }
            return true;
        } else if (preference.equals(nokiaPreference)) {
            
            if (nokiaPreference.isChecked()) {
                Intent intent = new Intent(getContext(), ProviderLoginAcivity.class);
                // This provider is addressed as NokiaV2 for both login and logout.
                intent.putExtra("synchronizer_name", "NokiaV2");
                startActivity(intent);
            } else {
                ProviderManager.clearAuthConfig(getContext(), "NokiaV2");
            }
            return true;
        } else if (preference.equals(smashrunPreference)) {
            
            if (smashrunPreference.isChecked()) {
                Intent smashrunIntent = new Intent(getContext(), ProviderLoginAcivity.class);
                smashrunIntent.putExtra("synchronizer_name", "Smashrun");
                startActivity(smashrunIntent);
            } else {
                ProviderManager.clearAuthConfig(getContext(), "Smashrun");
            }
            return true;
        }
        return true;
    }

    @Override
    public final void onResume() {
        
        super.onResume();

        // This runs on every return, including after ProviderLoginAcivity closes, so a login that
        // did not complete shows unticked again if isLoggedIn reports false.
        if (twitterPreference != null) {
            twitterPreference.setChecked(new TwitterService(getContext())
                    .isLoggedIn());
        }

        if (nokiaPreference != null) {
            nokiaPreference.setChecked(new NokiaCloudProvider(getContext())
                    .isLoggedIn());
        }

        if (facebookPreference != null) {
            // This box is always shown unticked; no login state is read for it.
            facebookPreference.setChecked(false);
        }

        if (googleFitPreference != null) {
            googleFitPreference.setChecked(new GoogleFitBackup(getContext())
                    .isLoggedIn());
        }

        if (smashrunPreference != null) {
            smashrunPreference.setChecked(new SmashrunOAuth(getContext())
                    .isLoggedIn());
        }
    }
}

/*
 * Runs a setup wizard as a sequence of fragments and then opens MainActivity. The INPUTPARAMETER
 * int array picks the pages, which are stored as fragment class names. Those names and currentPage
 * survive recreation through the saved bundle. onResume shows the current page. The continue
 * button asks that page whether to advance, and onNext moves to the next page or, after the last
 * one, saves the app version under "Version" and starts MainActivity. Pages set the button text
 * and toolbar title through the callback methods.
 */
package com.mivatec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentStatus;
import com.mivatec.R;
import com.mivatec.fragments.setup.SetupActivityCallback;
import com.mivatec.fragments.setup.SetupConsentFragment;
import com.mivatec.fragments.setup.SetupDisclaimerFragment;
import com.mivatec.fragments.setup.SetupFragmentInterface;
import com.mivatec.fragments.setup.SetupPermissionsFragment;
import com.mivatec.fragments.setup.SetupPreferenceFragment;

import app.util.StringUtils2;

import base.ActionBarController;
import base.BaseActivity;

import java.util.ArrayList;

public class SetupActivity extends BaseActivity implements View.OnClickListener, SetupActivityCallback{

    public SharedPreferences prefs;
    public int currentPage = 0;
    /**
     * Fragment class names in page order. This stays null when no page array was passed.
     */
    public String[] classes;
    public Button nextButton;
    public ViewGroup mainContentLayout;
    public TextView readyTextView;

    public final void showCurrentFragment() {
        // When classes is null or currentPage is past the end, the wizard is skipped and
        // MainActivity starts at once.
        if (classes != null && classes.length > currentPage) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // An existing fragment tagged with its class name is reused, so recreation does not
            // build a second copy.
            Fragment f = this.getSupportFragmentManager().findFragmentByTag(classes[currentPage]);
            if (f == null) {
                try {
                    // Pages are created by calling a static newInstance(Integer) method through
                    // reflection with the page index. If that fails, the trace is printed and f
                    // stays null, so the transaction commits without replacing anything.
                    f = (Fragment) Class.forName(classes[currentPage]).getMethod("newInstance", Integer.class).invoke(null, currentPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (f != null) {
                transaction.replace(R.id.empty_view_placeholder, f, classes[currentPage]);
            }
            transaction.commit();
        } else {
            startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when there is no page at currentPage.
        if (classes != null && classes.length > currentPage) {
            Fragment f = this.getSupportFragmentManager().findFragmentByTag(classes[currentPage]);
            if (f instanceof SetupFragmentInterface) {
                // A page that implements SetupFragmentInterface can block advancing by returning
                // false; any other fragment always advances.
                if (((SetupFragmentInterface) f).onNextButtonClickListener()) {
                    onNext();
                }
            } else {
                onNext();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getApplicationContext();
        setContentView(R.layout.activity_setup);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setToolbar(myToolbar);
        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setHomeUpEnabled(false);
        }

        nextButton = (Button) findViewById(R.id.setup_continue);

        nextButton.setOnClickListener(this);
        mainContentLayout = (ViewGroup) findViewById(R.id.setup_main_content);
        readyTextView = (TextView) findViewById(R.id.text_ready);
        mainContentLayout.setVisibility(View.GONE);
        readyTextView.setVisibility(View.GONE);
        ArrayList<String> classArray = new ArrayList<String>();
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("KEY_DISCLAIMERACTIVITY_CURRENTPAGE", 0);
            classes = savedInstanceState.getStringArray("KEY_DISCLAIMERACTIVITY_FRAGMENTCLASSES");
        } else {
            Intent intent = getIntent();
            Bundle bd = intent.getExtras();
            if (bd != null) {
                int[] pages = bd.getIntArray("INPUTPARAMETER");
                if (pages != null) {
                    // Codes 1 to 4 map to disclaimer, permissions, preferences and consent, and
                    // any other code is skipped. For example, {4, 1, 9} gives two pages: consent,
                    // then disclaimer.
                    for (int page : pages) {
                        switch (page) {
                            case 1:
                                classArray.add(SetupDisclaimerFragment.class.getName());
                                break;
                            case 2:
                                classArray.add(SetupPermissionsFragment.class.getName());
                                break;
                            case 3:
                                classArray.add(SetupPreferenceFragment.class.getName());
                                break;
                            case 4:
                                classArray.add(SetupConsentFragment.class.getName());
                                break;
                        }
                    }
                    // classes is assigned only when the array exists; otherwise it stays null and
                    // the first onResume goes straight to MainActivity.
                    classes = new String[classArray.size()];
                    classArray.toArray(classes);
                }
            }
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    @Override
    public final void onNext() {
        // With three pages, currentPage 1 moves to 2 and shows it; at 2 the else branch ends the
        // wizard.
        if (classes != null && currentPage < classes.length - 1) {
            currentPage++;
            showCurrentFragment();
        } else {
            mainContentLayout.setVisibility(View.VISIBLE);
            readyTextView.setVisibility(View.VISIBLE);
            // If the package lookup fails, the stack trace is printed, no version is stored, and
            // MainActivity is still started.
            try {
                PackageInfo pInfo = getPackageManager().
                        getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Version", version);
                editor.apply();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume shows the page at currentPage again, including after recreation.
        showCurrentFragment();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_DISCLAIMERACTIVITY_CURRENTPAGE", currentPage);
        outState.putStringArray("KEY_DISCLAIMERACTIVITY_FRAGMENTCLASSES", classes);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void setButtonText(String text) {
        // A null text hides the button with INVISIBLE, so it keeps its space in the layout.
        if (text != null) {
            nextButton.setVisibility(Button.VISIBLE);
            nextButton.setText(text);
        } else {
            nextButton.setVisibility(Button.INVISIBLE);
        }

    }

    @Override
    public final void setToolbarTitle(String text) {
        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }

    }
    /**
     * The consent result is not used by this activity.
     */
    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

    }
}

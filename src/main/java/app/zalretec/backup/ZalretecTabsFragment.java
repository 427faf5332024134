/*
 * Hosts two tabbed pages in a ViewPager that are shown only after UserStatusLoader confirms the
 * user's status. onCreate builds the pager adapter and the loader and registers this fragment as
 * the loader's listener; onCreateView then finds the views, shows the loading panel and starts
 * loading. onLoaded either reveals the tabs, the add button and the options menu, or shows a help
 * page in a WebView. Options menu events go to the page fragment currently in view, and the
 * selected tab survives recreation through the saved state.
 */
package app.zalretec.backup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.userdata.UserStatusLoader;
import app.prefs2.AppUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mivatec.R;
import com.mivatec.activity.ZalretecEditorActivity;
import com.mivatec.activity.MainActivity;

import java.io.InputStream;

public class ZalretecTabsFragment extends Fragment implements View.OnClickListener,
        UserStatusLoader.Listener {

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ZalretecTabsAdapter pagerAdapter;
    public WebView webView;
    public FloatingActionButton addButton;
    public UserStatusLoader loader;

    public RelativeLayout loadingPanel;
    public RelativeLayout contentPanel;
    public RelativeLayout errorPanel;

    /**
     * Tab to select once the adapter is attached; restored in onCreateView and applied only in
     * onLoaded.
     */
    public int currentTab;
    /**
     * Set by onLoaded; while false the options menu is left empty.
     */
    public boolean loaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_bodymeasureviewpager,
                container, false);

        addButton = view.findViewById(R.id.action_add_zalretec);

        addButton.setOnClickListener(this);
        // Stays hidden until onLoaded finds every status check passing, so the editor cannot be
        // opened while the help page is showing.
        addButton.setVisibility(View.INVISIBLE);

        tabLayout = view.findViewById(R.id.zalretec_tab_layout);

        viewPager = view.findViewById(R.id.zalretec_pager);

        webView = view.findViewById(R.id.zalretec_error_webview);
        FragmentActivity activity = getActivity();
        webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_base_color));

        loadingPanel = view.findViewById(R.id.bodymeasurepanel_loading);
        loadingPanel.setVisibility(View.VISIBLE);

        contentPanel = view.findViewById(R.id.bodymeasurepanel_content);
        contentPanel.setVisibility(View.INVISIBLE);

        errorPanel = view.findViewById(R.id.bodymeasurepanel_error);
        errorPanel.setVisibility(View.INVISIBLE);

        // Reads the key written by onSaveInstanceState, defaulting to the first tab.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("CURRENT_HISTORY_FRAGMENT_KEY", 0);
        } else {
            currentTab = 0;
        }
        // Relies on onCreate having created the loader, and comes after every view above is found
        // because onLoaded writes to them.
        loader.load();
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        pagerAdapter = new ZalretecTabsAdapter(getChildFragmentManager(), activity);
        loader = new UserStatusLoader(activity);
        // onDestroy sets this back to null so the loader no longer holds this fragment as its
        // listener.
        loader.listener = this;
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.listener = null;
    }

    @Override
    public void onLoaded() {

        // All four loader checks must hold; if any one fails, the help page is shown instead of
        // the tabs.
        loaded = loader.hasUserProfile &&
                loader.hasWeightData &&
                loader.hasHeightData &&
                loader.isOldEnough;

        if (loaded) {
            // Normal mode
            addButton.setVisibility(View.VISIBLE);
            contentPanel.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.INVISIBLE);
            loadingPanel.setVisibility(View.INVISIBLE);

            // The adapter is attached only here, so no page fragments are created until the checks
            // pass. setCurrentItem follows setupWithViewPager so the restored tab is selected; for
            // example, 1 opens the second page.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(currentTab);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Rebuilds the options menu now that loaded is true, so onCreateOptionsMenu adds
                // the page and tab items.
                activity.invalidateOptionsMenu();
            }

        } else {

            // Show error page in webview
            addButton.setVisibility(View.INVISIBLE);
            contentPanel.setVisibility(View.INVISIBLE);
            errorPanel.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.INVISIBLE);

            // Update webview in place
            webView.setWebViewClient(new ExternalLinkWebClient());
            // Night mode picks help_signin_night, otherwise help_signin; both branches then load
            // the page the same way.
            boolean isNightMode = AppUtils.isNightMode(getActivity());

            try {
                if (isNightMode) {
                    try (InputStream inputStream = getResources().openRawResource(R.raw.help_signin_night)) {
                    if (inputStream.available() > 0) {
                        // The whole resource is read into one buffer sized by available(); when
                        // available() reports 0, nothing is loaded. new String(buffer) decodes
                        // with the platform default charset.
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        String file = new String(buffer);

                        // The raw-resource base URL lets relative references in the HTML resolve
                        // against the app's raw resources.
                        webView.loadDataWithBaseURL("file:///android_res/raw/", file,  "text/html", "UTF-8", null);
                    }
                   }
                }
                else {
                    try (InputStream inputStream = getResources().openRawResource(R.raw.help_signin)) {
                      if (inputStream.available() > 0) {
                          byte[] buffer = new byte[inputStream.available()];
                          inputStream.read(buffer);
                          String file = new String(buffer);

                          webView.loadDataWithBaseURL("file:///android_res/raw/", file,  "text/html", "UTF-8", null);
                      }
                    }
                }
            } catch (Exception e) {
                // Ignored
            }


            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {

            // Only MainActivity has its app bar elevation reset; the title is set on any host that
            // has a support action bar.
            if (activity instanceof MainActivity) {
                float density = activity.getResources().getDisplayMetrics().density;
                // Update main activity's appbar
                ((MainActivity)activity).resetAppBarElevation();
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.tab_zalretec);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        final float scale = getResources().getDisplayMetrics().density;
        // The elevation reset repeats on every resume, so it is reapplied when returning to this
        // fragment.
        if (getActivity() instanceof MainActivity) {
            // Reset the app bar elevation
            ((MainActivity)getActivity()).resetAppBarElevation();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated invalidations from stacking items; the current page's
        // items are added before tab_menu.
        menu.clear();
        if (loaded) {
            if (viewPager != null && pagerAdapter != null) {
                // The page is looked up by the pager position; a null result, for instance before
                // the pages exist, skips the page items but still adds tab_menu.
                Fragment f = pagerAdapter.findFragmentByPosition(viewPager.getCurrentItem());
                if (f != null) {
                    f.onCreateOptionsMenu(menu, inflater);
                }
                inflater.inflate(R.menu.tab_menu, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This fragment's own handling wins; only unhandled items reach the visible page fragment,
        // and false is returned when there is no such page.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Forward Events
        if (viewPager != null && pagerAdapter != null) {
            Fragment f = pagerAdapter.findFragmentByPosition(viewPager.getCurrentItem());
            if (f != null) {
                return f.onOptionsItemSelected(item);
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the visible page under the key that onCreateView reads back.
        super.onSaveInstanceState(savedInstanceState);
        // Save the current tab
        savedInstanceState.putInt("CURRENT_HISTORY_FRAGMENT_KEY", viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Opens the editor without an _id extra, unlike a tapped history row, using the same
            // request code 1.
            case R.id.action_add_zalretec:
                Intent intent = new Intent(getActivity(),
                        ZalretecEditorActivity.class);

                startActivityForResult(intent, 1);
                break;
        }

    }
}

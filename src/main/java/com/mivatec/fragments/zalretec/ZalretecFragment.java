/*
 * Hosts the zalretec section. When the settings check passes, it shows two tabbed pages, a
 * dashboard and a measures list, in a ViewPager, with a floating button that opens the entry
 * editor; otherwise it shows a raw HTML page asking for the missing settings. The check is made
 * once in onCreate and kept in mIsSettingsFilledOut, which both onCreateView and
 * onCreateOptionsMenu branch on. Menu creation and item selection are forwarded to the current
 * page, which the pager adapter's getFragment finds by its shown index.
 */
package com.mivatec.fragments.zalretec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.ZalretecEditorActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.datahub.CheckSettingsFilledOut;

import java.io.InputStream;

public class ZalretecFragment
        extends Fragment
        implements View.OnClickListener {
    /**
     * Request code used when the floating button launches the editor activity.
     */
    public static final int REQUESTCODE = 1;

    /**
     * Bundle key from which onCreateView reads the page to reopen.
     */
    private final String CURRENT_HISTORY_FRAGMENT_KEY = "CURRENT_HISTORY_FRAGMENT_KEY";
    
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FloatingActionButton mFloatingActionButton;
    
    private Context mContext;
    
    private ZalretecFragment_PagerAdapter mZalretecFragment_PagerAdapter;
    
    /**
     * Decided in onCreate before any view exists; it selects between the tabbed layout and the
     * missing-settings page.
     */
    private boolean mIsSettingsFilledOut = false;
    
    public ZalretecFragment() {
        // Required empty public constructor
    }
    
    /**
     * Stores the index under "num", which getShownIndex reads back.
     */
    public static ZalretecFragment newInstance(int index) {
        ZalretecFragment f = new ZalretecFragment();

        Bundle args = new Bundle();
        args.putInt("num", index);
        f.setArguments(args);

        return f;
    }
    
    public int getShownIndex() {
        return getArguments().getInt("num", 0);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        
        // Uses the child fragment manager so the pages belong to this fragment; getFragment later
        // searches that same manager for them.
        mZalretecFragment_PagerAdapter = new ZalretecFragment_PagerAdapter(getChildFragmentManager(), getActivity());
        
        // Check settings.
        CheckSettingsFilledOut checkSettingsFilledOut
                = ((IApplicationData) getActivity().getApplication()).getDataHub().getCheckSettingsFilledOut();
        
        // When checkSettings fails, the fragment still counts as filled out if entries 0, 2 and 3
        // of whichSetting are all true; entry 1 is never read. For example {true, false, true,
        // true} gives true and {true, true, true, false} gives false.
        if (checkSettingsFilledOut.checkSettings() == false) {
            boolean[] settingsArray = checkSettingsFilledOut.whichSetting();
            boolean required = settingsArray[0];
            boolean additional = settingsArray[2];
            boolean isHeightSet = settingsArray[3];
            
            // Check settings filled out
            if(required != true || additional != true || isHeightSet != true)
                mIsSettingsFilledOut = false;
            else
                mIsSettingsFilledOut = true;
        } else {
            mIsSettingsFilledOut = true;
        }

        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check if settings are filled out
        if (mIsSettingsFilledOut) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.zalretec_fragment, container, false);

            // Floating action button
            this.mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.zalretec_fab);
            // Clicks on the button arrive in onClick, which starts the editor.
            this.mFloatingActionButton.setOnClickListener(this);
            
            // Setup tab layout with viewPager and title
            this.mTabLayout = (TabLayout) view.findViewById(R.id.zalretec_tab_layout);
            this.mViewPager = (ViewPager) view.findViewById(R.id.zalretec_tab_viewPager);
            this.mViewPager.setAdapter(this.mZalretecFragment_PagerAdapter);
            // Builds one tab per adapter page, labelled with the adapter's page titles.
            this.mTabLayout.setupWithViewPager(this.mViewPager);

            // Restore the last viewed fragment.
            if (savedInstanceState != null) {
                // Reads the page index under CURRENT_HISTORY_FRAGMENT_KEY and falls back to the
                // first page when the key is absent.
                int position = savedInstanceState.getInt(CURRENT_HISTORY_FRAGMENT_KEY, 0);
                this.mViewPager.setCurrentItem(position);
            } else {
                this.mViewPager.setCurrentItem(0);
            }

            return view;
        } else {
            // Inflate the layout which displays a message asking the user to fill out all settings
            View view = inflater.inflate(R.layout.zalretec_inputmissing_fragment, container, false);
            
            InputStream inputStream = getResources().openRawResource(R.raw.missing_usersetting);
            
            WebView webView = (WebView) view.findViewById(R.id.zalretec_missinginput_webview);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            try {
                if (webView != null && inputStream != null) {
                    // available() sizes the buffer. When it reports 0, or any exception is thrown
                    // while reading, nothing is loaded and the WebView stays empty.
                    int size = inputStream.available();

                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        inputStream.read(buffer);
                        String mContents = new String(buffer);

                        // The raw-resource base URL lets relative references inside the HTML
                        // resolve to other raw resources.
                        webView.loadDataWithBaseURL("file:///android_res/raw/", mContents, "text/html", "UTF-8", null);
                    }
                }
            } catch (Exception e) {
                // Nothing to do.
            } finally {
                // Closes the stream whether or not the page was loaded; a failure while closing is
                // only printed.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            return view;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            if (activity instanceof MainActivity) {
                // Converts 4dp to pixels with the screen density; a density of 2.0 gives 8px.
                final float scale = activity.getResources().getDisplayMetrics().density;
                // Elevation.
                float dp = 4f;
                float px = dp * scale;
                ((MainActivity) activity).setAppbarElevation(px);
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Body);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onStart, so the 4dp elevation set there is replaced by 0 here each
        // time the fragment resumes.
        final float scale = getResources().getDisplayMetrics().density;
        // Elevation.
        float dp = 0f;
        float px = dp * scale;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAppbarElevation(px);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Starts from an empty menu so the host's menu holds only what is added below.
        menu.clear();

        if (mIsSettingsFilledOut) {
            // Get the shown fragment from view pager and use it to create the options menu.
            ViewPager mainViewPager = mViewPager;
            ZalretecFragment_PagerAdapter mainFragmentPagerAdapter = mZalretecFragment_PagerAdapter;

            if (mainViewPager != null && mainFragmentPagerAdapter != null) {
                // The current page adds its own items first. The dashboard menu is then inflated
                // into the same Menu, whichever page is shown.
                int position = mainViewPager.getCurrentItem();
                Fragment fragmentByPageIndex = mainFragmentPagerAdapter.getFragment(position);
                if (fragmentByPageIndex != null) {
                    fragmentByPageIndex.onCreateOptionsMenu(menu, inflater);
                }

                inflater.inflate(R.menu.bodymeasuredashboard_optionsmenu, menu);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base implementation gets the first chance; only when it declines is the item
        // forwarded.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Pass on the selected options item to the shown fragment.
        // Get the shown fragment from view pager.
        ViewPager mainViewPager = mViewPager;
        ZalretecFragment_PagerAdapter mainFragmentPagerAdapter = mZalretecFragment_PagerAdapter;

        if (mainViewPager != null && mainFragmentPagerAdapter != null) {
            // Returns the current page's own result, or false when no page for that position can
            // be found.
            int position = mainViewPager.getCurrentItem();
            Fragment fragmentByPageIndex = mainFragmentPagerAdapter.getFragment(position);
            if (fragmentByPageIndex != null) {
                return fragmentByPageIndex.onOptionsItemSelected(item);
            }
        }

        return false;
    }
    
    @Override
    public void onClick(View view) {
        // Only the floating button is handled; clicks on any other view do nothing.
        switch (view.getId()) {
            case R.id.zalretec_fab:
                Intent intent = new Intent(getActivity(), ZalretecEditorActivity.class);
                startActivityForResult(intent, REQUESTCODE);
                break;
        }
    }
}

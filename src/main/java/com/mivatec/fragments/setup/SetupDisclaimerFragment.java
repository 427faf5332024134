/*
 * Setup page that shows a disclaimer as HTML in a WebView and sets the toolbar title and an accept
 * label on the host's button. The HTML is loaded from a raw resource chosen by night mode.
 * onAttach binds the host callback from the parent fragment or the context, onCreate reads the
 * page index, onCreateView configures the WebView and loads the text, and onViewCreated pushes the
 * title and the label. The WebView refuses http and https navigation and consumes long presses.
 */
package com.mivatec.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.prefs2.AppUtils;

import com.mivatec.R;

import java.io.InputStream;

/**
 * usage new SetupDisclaimerFragment();
 */
public class SetupDisclaimerFragment extends Fragment implements SetupFragmentInterface {
	/**
	 * Bound in onAttach and set to null in onDestroy; onViewCreated checks it before use.
	 */
	private SetupActivityCallback mSetupActivityCallback;

	// handle status from 0 to x pages
	private int mCurrentPage;

	public SetupDisclaimerFragment() {
	}

	/**
	 * Reads the whole raw resource, the dark variant in night mode, into a String and hands it to
	 * the WebView as HTML. An empty resource loads nothing and shows no message, while any
	 * exception shows the webview error toast instead.
	 */
	private void loadWebviewFromRes(final WebView webview) {
		if (AppUtils.isNightMode(getActivity())) {
			try (InputStream inputStream = getResources().openRawResource(R.raw.disclaimer_dark)) {
				if (inputStream.available() > 0) {
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					final String contents = new String(buffer);
					// With the raw-resource base URL, relative references inside the HTML resolve
					// against the app's raw resources.
					webview.loadDataWithBaseURL("file:///android_res/raw/", contents, "text/html", "UTF-8", null);
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), getResources().getString(R.string.setup_webview_error), Toast.LENGTH_LONG).show();
			}
		} else {
			try (InputStream inputStream = getResources().openRawResource(R.raw.disclaimer)) {
				if (inputStream.available() > 0) {
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					final String contents = new String(buffer);
					webview.loadDataWithBaseURL("file:///android_res/raw/", contents, "text/html", "UTF-8", null);
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), getResources().getString(R.string.setup_webview_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * @param currentPage which this fragment will represent
	 *
	 * @return a new instance of SetupDisclaimerFragment
	 */
	public static SetupDisclaimerFragment newInstance(Integer currentPage) {
		SetupDisclaimerFragment fragment = new SetupDisclaimerFragment();
		Bundle args = new Bundle();
		args.putInt("currentPage", currentPage);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * A parent fragment takes precedence over the host activity as the callback; whichever one
	 * applies must implement SetupActivityCallback, or attaching fails.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			if (getParentFragment() != null) {
				mSetupActivityCallback = (SetupActivityCallback) getParentFragment();
			} else {
				mSetupActivityCallback = (SetupActivityCallback) context;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement SetupActivityCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Without arguments, mCurrentPage keeps its default of 0.
			mCurrentPage = getArguments().getInt("currentPage", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_disclaimer, container, false);

		final WebView webview1 = (WebView) view.findViewById(R.id.tvGPLFirstMessageText);
		webview1.setBackgroundColor(ContextCompat.getColor(getActivity(), 2131100461));
		webview1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview1.setHorizontalScrollBarEnabled(false);

		// Prevent opening links in external browser
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Returning true stops the WebView from loading http and https links, and nothing
				// here opens them elsewhere; other schemes, such as resource URLs, still load in
				// place.
				return url != null && (url.startsWith("http://") || url.startsWith("https://"));
			}
		});
		// Prevent long press context menu
		webview1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no selection or context menu appears.
				return true;
			}
		});
		webview1.setLongClickable(false);
		loadWebviewFromRes(webview1);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the host reference so the fragment no longer refers to it after destruction.
		mSetupActivityCallback = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mSetupActivityCallback != null) {
			mSetupActivityCallback.setToolbarTitle(this.getString(R.string.setup_welcome)
			                                       + " - "
			                                       + this.getString(R.string.setup_disclaimer));

			// Labels the host's button with the accept text, unlike the consent page, which passes
			// null.
			mSetupActivityCallback.setButtonText(this.getString(R.string.common_accept));
		}
	}

	@Override
	public boolean onNextButtonClickListener() {
		// Returns true on every call, with no condition on this page's state.
		return true;
	}

	/**
	 * This and the remaining lifecycle overrides only delegate to super.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

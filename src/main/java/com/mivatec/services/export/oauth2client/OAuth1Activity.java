/*
 * Runs an OAuth 1 sign-in inside a WebView and returns the outcome to the caller via setResult.
 * The caller passes auth_url and redirect_uri in the auth_arguments bundle. Cookies are cleared,
 * the URL is loaded, and a progress dialog shows while each page loads. A navigation to a URL
 * starting with redirect_uri ends the activity with RESULT_OK and the returned query parameters. A
 * load error on any other URL ends it with RESULT_FAILED and an error description.
 */
package com.mivatec.services.export.oauth2client;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.BaseActivity;

@SuppressLint("SetJavaScriptEnabled")
public class OAuth1Activity extends BaseActivity {

	public String redirectUri = null;
	public ProgressDialog progressDialog = null;
	public static final int RESULT_FAILED = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle authArguments = intent.getBundleExtra("auth_arguments");

		String authUrl = authArguments.getString("auth_url");
		// Every navigated or failing URL is prefix-matched against this value, so the bundle must
		// supply it.
		redirectUri = authArguments.getString("redirect_uri");

		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading");

		WebView webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		
		webView.setOnKeyListener(new BackKeyListener());
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies means an earlier session cannot be reused, so the user signs in afresh.
		cookieManager.removeAllCookie();
		
		webView.loadUrl(authUrl);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (!isFinishing())
					progressDialog.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Errors on the redirect URL are not treated as failures; the view is only hidden
				// so the error page is not shown.
				if (failingUrl.startsWith(redirectUri)) {
					view.setVisibility(View.INVISIBLE);
				} else {
					super.onReceivedError(view, errorCode, description,
							failingUrl);

					Intent resultIntent = new Intent();
					resultIntent.putExtra("error_description", description);
					resultIntent.putExtra("error_title", "Server Error");
					setResult(RESULT_FAILED, resultIntent);
					finish();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(redirectUri)) {
					Uri uri = Uri.parse(url);
					String oauthToken = uri
							.getQueryParameter("oauth_token");
					String oauthVerifier = uri
							.getQueryParameter("oauth_verifier");
					String userId = uri
							.getQueryParameter("userid");
					Intent oauthDataIntent = new Intent();
					if (oauthToken != null) {
						oauthDataIntent.putExtra("oauth_token",
								oauthToken);
					}
					if (oauthVerifier != null) {
						oauthDataIntent.putExtra(
								"oauth_verifier",
								oauthVerifier);
					}
					if (userId != null) {
						oauthDataIntent.putExtra("user_id",
								userId);
					}
					setResult(RESULT_OK, oauthDataIntent);
					finish();

					// Returning true stops the WebView from loading the redirect URL itself.
					return true;

				} else
					return false;
			}
		});

		setContentView(webView);
	}

	@Override
	public final void onStop() {
		super.onStop();
		try {
			// The dialog is dismissed on stop so it does not outlive the visible activity; any
			// failure while dismissing is ignored.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

}

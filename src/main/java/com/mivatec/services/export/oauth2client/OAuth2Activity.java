/*
 * Runs the authorization-code login inside a WebView. A static factory packs the endpoints and
 * client data into the "auth_arguments" bundle. onCreate unpacks it and loads the authorize page.
 * handleRedirect intercepts navigation to the redirect URI and posts the code to the token
 * endpoint on a worker thread. The outcome returns to the main thread, which calls setResult and
 * finish. The args and redirectUri fields, set in onCreate, are the state the redirect handler and
 * the worker share.
 */
package com.mivatec.services.export.oauth2client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.auth.FormParams;
import app.auth.HttpUtils;
import app.backup2.MivatecAuth;
import app.backup2.NokiaCloudProvider;
import app.backup2.SmashrunOAuth;
import base.BaseActivity;

/**
 * OAuth2 authorization-code login: shows the provider's authorize page, catches the redirect to
 * redirect_uri, trades the code for tokens at token_url and returns the token response as the
 * "auth_config" extra (the providers' handleResult reads it). Failures return error_title and
 * error_description, as OAuth1Activity does.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OAuth2Activity extends BaseActivity {

	/**
	 * Null until onCreate reads it; while it is null, handleRedirect lets every URL load normally.
	 */
	public String redirectUri = null;
	public Bundle args;

	public static Intent createIntent(Context context, MivatecAuth provider) {
		return build(context, provider.getAuthUrl(), provider.getTokenUrl(), provider.getClientId(),
				provider.getClientSecret(), MivatecAuth.redirectUri, provider.getScope());
	}

	public static Intent createIntent(Context context, SmashrunOAuth provider) {
		return build(context, provider.getAuthorizeUrl(), provider.getTokenUrl(), provider.getClientId(),
				provider.getClientSecret(), provider.getRedirectUri(), provider.getScope());
	}

	public static Intent newIntent(Context context, NokiaCloudProvider provider) {
		return build(context, provider.getAuthUrl(), provider.getAccessTokenUrl(), provider.getClientId(),
				provider.getClientSecret(), provider.getRedirectUri(), provider.getScopeParam());
	}

	public static Intent getIntent(Context context, OAuth2Server server) {
		return build(context, server.getAuthUrl(), server.getTokenUrl(), server.getClientId(),
				server.getClientSecret(), server.getRedirectUri(), server.getAuthExtra());
	}

	/** scope is a query part such as "scope=*"; it is appended to the authorize URL as given. */
	public static Intent build(Context context, String authUrl, String tokenUrl, String clientId,
			String clientSecret, String redirectUri, String scope) {
		Bundle args = new Bundle();
		// An authorize URL that already has a query gets "&response_type=code..." appended, and
		// one without gets "?response_type=code..."; only client_id and redirect_uri are encoded
		// here.
		String url = authUrl + (authUrl.contains("?") ? "&" : "?") + "response_type=code&client_id="
				+ HttpUtils.urlEncode(clientId) + "&redirect_uri=" + HttpUtils.urlEncode(redirectUri);
		if (scope != null && !scope.isEmpty())
			url += "&" + scope;
		args.putString("auth_url", url);
		args.putString("token_url", tokenUrl);
		args.putString("client_id", clientId);
		args.putString("client_secret", clientSecret);
		args.putString("redirect_uri", redirectUri);
		return new Intent(context, OAuth2Activity.class).putExtra("auth_arguments", args);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry the bundle built by one of the factories above, since every later
		// step reads its entries.
		args = getIntent().getBundleExtra("auth_arguments");
		redirectUri = args.getString("redirect_uri");

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect URL itself, so the
				// redirect target never has to be reachable.
				return handleRedirect(url);
			}
		});
		webView.loadUrl(args.getString("auth_url"));
		setContentView(webView);
	}

	/** Returns true when url is the redirect: its code (or error) ends this screen. */
	public final boolean handleRedirect(String url) {
		// A prefix match, so the redirect still matches when the provider appends its query
		// string.
		if (redirectUri == null || !url.startsWith(redirectUri))
			return false;
		Uri uri = Uri.parse(url);
		final String code = uri.getQueryParameter("code");
		if (code == null) {
			// String.valueOf turns a missing error parameter into the text "null" rather than a
			// null extra.
			fail("Login failed", String.valueOf(uri.getQueryParameter("error")));
			return true;
		}
		// The token exchange runs off the main thread because Android forbids network access on
		// it.
		new Thread(() -> {
			String body = null;
			String error = null;
			HttpURLConnection conn = null;
			try {
				FormParams params = new FormParams();
				params.put("grant_type", "authorization_code");
				params.put("code", code);
				params.put("client_id", args.getString("client_id"));
				params.put("client_secret", args.getString("client_secret"));
				// The token request repeats the redirect_uri that the authorize URL carried; both
				// come from the same bundle entry, so the two always match.
				params.put("redirect_uri", redirectUri);
				conn = (HttpURLConnection) new URL(args.getString("token_url")).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				HttpUtils.writeForm(conn, params);
				// Any exception from the request or from readJson ends in the catch and leaves
				// body null, including the IOException that getInputStream throws for an error
				// status.
				body = HttpUtils.readJson(new BufferedInputStream(conn.getInputStream())).toString();
			} catch (Exception e) {
				// String.valueOf keeps error non-null even when the exception has no message, so a
				// failure still leaves config null and message set.
				error = String.valueOf(e.getMessage());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			// Copies to final locals so the main-thread lambda can capture them.
			final String config = body;
			final String message = error;
			// setResult and finish touch the activity, so they are posted to the main looper
			// instead of running on the worker.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (config == null) {
					fail("Server Error", message);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("auth_config", config));
					finish();
				}
			});
		}).start();
		return true;
	}

	/**
	 * The denied-login path and the failed-exchange path both end here, so the caller always sees
	 * RESULT_CANCELED with a title and a description.
	 */
	public final void fail(String title, String description) {
		setResult(RESULT_CANCELED, new Intent().putExtra("error_title", title)
				.putExtra("error_description", description));
		finish();
	}
}

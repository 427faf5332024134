/*
 * Bound Android service that signs a user into Twitter with OAuth, posts status updates, and
 * inserts Google Fit sessions. Twitter network work runs on a cached thread pool, and each task
 * reports back by posting a message to LocalHandler, which updates status, calls the listener and
 * shows toasts on the main thread. Sign-in takes two steps in order: authorizeTwitter fetches a
 * request token and an authorize URL, then setTwitterToken exchanges the callback URL's verifier
 * for an access token that is stored and installed on the client. Google Fit connects or
 * disconnects whenever its preference changes, and sessions are inserted only while connected.
 * Unbinding stops the service.
 */
package com.mivatec.services.socialshare;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.mivatec.R;
import com.mivatec.utils.social.twitter.TwitterSession;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Registers itself as Fit connection callbacks and as a preference listener, and onDestroy removes
 * both registrations.
 */
public class SocialShareService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private final String TAG = "SocialShareService";

	/**
	 * One binder is returned for every bind, and its methods act directly on this service's
	 * fields.
	 */
	private final LocalBinder mBinder = new LocalBinder();

	private SharedPreferences mSharedPreferences;

	// ==========================================================================
	// Twitter
	// Constants
	private static final int TWITTER_MSG_AUTHORIZE = 1;
	/**
	 * Message what codes name the background task that finished, so LocalHandler knows how to read
	 * arg1, arg2 and obj.
	 */
	private static final int TWITTER_MSG_PROCESSTOKEN = 2;
	private static final int TWITTER_MSG_UPDATESTATUS = 3;

	/**
	 * arg1 carries success or error for every message kind.
	 */
	private static final int TWITTER_MSGARG1_SUCCESS = 0;
	private static final int TWITTER_MSGARG1_ERROR = 1;

	/**
	 * arg2 is read only for status updates, where it tells a duplicate post from other failures;
	 * other tasks send UNDEFINED.
	 */
	private static final int TWITTER_MSGARG2_UNDEFINED = 0;
	private static final int TWITTER_MSGARG2_FAILED = 1;
	private static final int TWITTER_MSGARG2_DUPLICATE = 2;

	/**
	 * The same key pair configures both the twitter4j client and the signpost consumer, so both
	 * sign requests as one application.
	 */
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Passed when the request token is fetched; getTwitterVerifier later rewrites the redirect's
	 * scheme to http so java.net.URL can parse it.
	 */
	private static final String TWITTER_CALLBACK_URL = "twitterapp://connect";
	
	private static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String TWITTER_AUTHORZE_URL = "https://api.twitter.com/oauth/authorize";

	// Members
	private Twitter mTwitter;
	/**
	 * Persists the access token between runs; onCreate loads the saved token from it.
	 */
	private TwitterSession mTwitterSession;
	/**
	 * A null value means not signed in, as hasTwitterAccessToken reports. Pool threads write this
	 * field in processTwitterToken.
	 */
	private AccessToken mTwitterAccessToken;
	private TwitterStatus mTwitterStatus;
	private String mTwitterAuthUrl;
	/**
	 * Set when authorizeTwitter submits a request-token task and cleared when that task's message
	 * is handled, so calls made in between start no second task.
	 */
	private boolean mIsTwitterTreadAutorizationRunning;

	/**
	 * The consumer carries the request token from the first sign-in step to the second; after the
	 * exchange, processTwitterToken reads the access token and secret from it.
	 */
	private CommonsHttpOAuthConsumer mTwitterCommonsHttpOAuthConsumer;
	private OAuthProvider mTwitterOAuthProvider;

	/**
	 * With a cached pool, each submitted task gets a thread at once, so several Twitter tasks may
	 * run at the same time.
	 */
	private final ExecutorService mTwitterExecutorService = Executors
			.newCachedThreadPool();
	/**
	 * Every submitted task is kept here, and onDestroy cancels each of them.
	 */
	private final Collection<Future<?>> mTwitterFutures = new LinkedList<Future<?>>();

	// ==========================================================================
	// Google fit
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Mirrors the Google Fit preference; gooleFit inserts sessions only while this is true.
	 */
	private boolean mGoogleFitActivated;

	// ==========================================================================
	// Members
	private SocialShareListener mSocialShareListener;

	/**
	 * Set to null in onDestroy; background tasks check it before posting, so a task that finishes
	 * late drops its result.
	 */
	private Handler mHandler;

	// ==========================================================================
	// Classes
	private static class LocalHandler extends Handler {
		/**
		 * A weak reference lets the service be collected while messages are still queued; messages
		 * handled after that are ignored.
		 */
		private final WeakReference<SocialShareService> mWeakReference;

		public LocalHandler(SocialShareService _service) {
			super();
			mWeakReference = new WeakReference<SocialShareService>(_service);
		}

		@Override
		public void handleMessage(Message msg) {
			SocialShareService service = mWeakReference.get();
			if (service != null) {
				switch (msg.what) {
				// The running flag is cleared first, whatever the outcome, so a later
				// authorizeTwitter call may start a new task.
				case TWITTER_MSG_AUTHORIZE:
					service.setIsTwitterTreadAutorizationRunning(false);
					if (msg.arg1 == TWITTER_MSGARG1_ERROR) {
						service.setTwitterStatus(TwitterStatus.READY);
						service.setTwitterError(TwitterError.GETTING_REQUEST_TOKEN_ERROR);
					} else {
						// The URL is stored and sent only while status is not READY, for example
						// INITIALIZING as authorizeTwitter left it. If a READY status was already
						// set, the URL is dropped.
						if (service.getTwitterStatus() != TwitterStatus.READY) {
							service.setTwitterStatus(TwitterStatus.READY);
							service.setTwitterError(TwitterError.GETTING_REQUEST_TOKEN_SUCCESS);
							service.setTwitterAuthUrl((String) msg.obj);
						}
					}
					break;

				// The token exchange returns to READY either way, and the listener learns success
				// or failure through the error callback.
				case TWITTER_MSG_PROCESSTOKEN:
					service.setTwitterStatus(TwitterStatus.READY);
					if (msg.arg1 == TWITTER_MSGARG1_ERROR) {
						service.setTwitterError(TwitterError.GETTING_ACCESS_TOKEN_ERROR);
					} else {
						service.setTwitterError(TwitterError.GETTING_ACCESS_TOKEN_SUCCESS);
					}
					break;

				case TWITTER_MSG_UPDATESTATUS:
					if (msg.arg1 == TWITTER_MSGARG1_ERROR) {
						// An error carrying UNDEFINED, sent when mTwitter was null, matches
						// neither case, so no error is reported.
						switch (msg.arg2) {
						case TWITTER_MSGARG2_DUPLICATE:
							service.setTwitterError(TwitterError.DUPLICATE_ERROR);
							break;
						case TWITTER_MSGARG2_FAILED:
							// The service method clears only the token saved in the session; the
							// in-memory token and hasTwitterAccessToken are unchanged.
							service.resetTwitterAccessToken();
							service.setTwitterError(TwitterError.FAILED_ERROR);
							break;
						}
					} else {
						service.setTwitterError(TwitterError.SEND_TWEET_SUCCESS);
					}
					break;
				}
			}
		}
	}

	/**
	 * Inserts one session off the main thread and shows a toast with the result; it reads
	 * mGoogleApiClient at the moment it runs.
	 */
	private class InsertAndVerifySessionTask extends
			AsyncTask<SessionInsertRequest, Void, Boolean> {
		@Override
		protected Boolean doInBackground(SessionInsertRequest... params) {
			SessionInsertRequest insertRequest = params[0];
			com.google.android.gms.common.api.Status insertStatus = null;

			// Blocks the worker thread for up to one minute, and a timeout yields a non-success
			// Status, which is shown as a failure. Only params[0] is used.
			insertStatus = Fitness.SessionsApi.insertSession(mGoogleApiClient,
					insertRequest).await(1, TimeUnit.MINUTES);

			if (!insertStatus.isSuccess()) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(SocialShareService.this,
						R.string.Sync_to_Google_Fit_successful,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SocialShareService.this,
						R.string.Sync_to_Google_Fit_failed, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	// ==========================================================================
	// Constructor
	public SocialShareService() {
		super();
	}

	// ==========================================================================
	// Service overrides
	@Override
	public void onCreate() {
		super.onCreate();

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Created here in onCreate, which runs on the main thread, so handleMessage runs there
		// too; it must exist before any Twitter task reports.
		mHandler = new LocalHandler(this);

		// Any exception during Twitter setup is discarded. Fields set before it keep their values,
		// and later calls check mTwitter and mTwitterOAuthProvider for null.
		try {
			// Twitter
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
			builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			mTwitter = factory.getInstance();
			mTwitterSession = new TwitterSession(this);
			mTwitterCommonsHttpOAuthConsumer = new CommonsHttpOAuthConsumer(
					TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
			mTwitterOAuthProvider = new DefaultOAuthProvider(
					TWITTER_REQUEST_URL, TWITTER_ACCESS_TOKEN_URL,
					TWITTER_AUTHORZE_URL);

			// Restores a token saved by an earlier sign-in; configureTwitterToken installs it on
			// the client only when it is non-null.
			mTwitterAccessToken = mTwitterSession.getAccessToken();

			mTwitterStatus = TwitterStatus.READY;
			configureTwitterToken();
		} catch (Exception e) {
		}

		// Google Fit
		mGoogleFitActivated = mSharedPreferences.getBoolean(getResources().getString(R.string.settings_social_googlefit_key), false);
		// Connects at start only if the preference is already on; later changes arrive through
		// onSharedPreferenceChanged.
		connectGoogleFit(mGoogleFitActivated);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Twitter
		for (Future<?> future : mTwitterFutures) {
			// Runs on the main thread and cancels each Twitter task without waiting for it. A
			// task still running sees the cleared members and reports nothing.
			future.cancel(true);
		}
		mTwitterFutures.clear();

		mTwitterSession = null;
		mTwitter = null;
		
		mHandler = null;
		mSocialShareListener = null;
		
		// Google Fit
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected())
				mGoogleApiClient.disconnect();

			mGoogleApiClient.unregisterConnectionCallbacks(this);
			mGoogleApiClient.unregisterConnectionFailedListener(this);
		}
		mGoogleApiClient = null;

		// Undoes the registration made in onCreate.
		mSharedPreferences
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The service stops itself when a client unbinds; returning true asks for onRebind on a
		// later bind.
		this.stopSelf();
		return true;
	}

	// ==========================================================================
	// OnSharedPreferenceChangeListener
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the Google Fit key is handled, and every other key is ignored. For example,
		// switching Fit off disconnects a connected client but keeps the client object for reuse.
		if (key.equals(getResources().getString(
				R.string.settings_social_googlefit_key))) {
			mGoogleFitActivated = sharedPreferences.getBoolean(getResources()
					.getString(R.string.settings_social_googlefit_key), false);
			connectGoogleFit(mGoogleFitActivated);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	public TwitterStatus getTwitterStatus() {
		return mTwitterStatus;
	}

	/**
	 * Stores the status and notifies the listener at once, if one is set.
	 */
	public void setTwitterStatus(TwitterStatus value) {
		mTwitterStatus = value;

		if (mSocialShareListener != null)
			mSocialShareListener.onTwitterStatus(mTwitterStatus);
	}

	/*
	 * Ensures that only one authorize thread is running at a time.
	 */
	public boolean isTwitterTreadAutorizationRunning() {
		return mIsTwitterTreadAutorizationRunning;
	}

	public void setIsTwitterTreadAutorizationRunning(boolean value) {
		mIsTwitterTreadAutorizationRunning = value;
	}

	/**
	 * The listener hears every value, null included. Toasts appear only for the three posting
	 * outcomes, so token-step results show no toast.
	 */
	public void setTwitterError(TwitterError error) {
		if (mSocialShareListener != null)
			mSocialShareListener.onTwitterError(error);
		
		if (error == null)
			return;

		switch (error) {
		case SEND_TWEET_SUCCESS:
			Toast.makeText(SocialShareService.this, R.string.Tweet_sent_successfully, Toast.LENGTH_SHORT).show();
			break;
		case DUPLICATE_ERROR:
			Toast.makeText(SocialShareService.this, R.string.Tweet_duplicate_error, Toast.LENGTH_SHORT).show();
			break;
		case FAILED_ERROR:
			Toast.makeText(SocialShareService.this, R.string.Twitter_update_failed, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public void setTwitterAuthUrl(String authUrl) {
		mTwitterAuthUrl = authUrl;

		if (mSocialShareListener != null)
			mSocialShareListener.onTwitterAuthorize(mTwitterAuthUrl);
	}

	/**
	 * Clears only the token saved in the session; mTwitterAccessToken and the client keep the old
	 * token.
	 */
	public void resetTwitterAccessToken() {
		if (mTwitterSession != null)
			mTwitterSession.resetAccessToken();
	}

	/**
	 * Does nothing when no token is known, so the client keeps whatever token it already had.
	 */
	private void configureTwitterToken() {
		if (mTwitter == null || mTwitterAccessToken == null)
			return;

		mTwitter.setOAuthAccessToken(mTwitterAccessToken);
	}

	/**
	 * Second sign-in step. It must follow a successful authorizeTwitter, because the consumer and
	 * provider must already hold the request token being exchanged.
	 */
	private void processTwitterToken(String callbackUrl) {
		mTwitterStatus = TwitterStatus.FINALIZING;
		if (mSocialShareListener != null)
			mSocialShareListener.onTwitterStatus(mTwitterStatus);

		// The verifier is parsed on the caller's thread before the task is queued.
		final String verifier = getTwitterVerifier(callbackUrl);
		mTwitterFutures.add(mTwitterExecutorService.submit(new Runnable() {
			public void run() {
				int returnArg1 = TWITTER_MSGARG1_ERROR;
				// Saved so that a failure at any point restores the token the client used before.
				AccessToken previousToken = mTwitterAccessToken;

				try {
					if (mTwitterSession != null && mTwitter != null
							&& mTwitterOAuthProvider != null) {
						// A network exchange of the request token and verifier; afterwards the
						// consumer holds the access token and secret.
						mTwitterOAuthProvider.retrieveAccessToken(
								mTwitterCommonsHttpOAuthConsumer, verifier);
						mTwitterAccessToken = new AccessToken(
								mTwitterCommonsHttpOAuthConsumer.getToken(),
								mTwitterCommonsHttpOAuthConsumer
										.getTokenSecret());
						configureTwitterToken();

						// Checks the new token with Twitter before storing it. If this throws,
						// nothing is stored and the catch below restores the previous token.
						User user = mTwitter.verifyCredentials();
						mTwitterSession.storeAccessToken(mTwitterAccessToken,
								user.getName());

						// If any required member is null, the task reports an error without trying
						// the exchange.
						returnArg1 = TWITTER_MSGARG1_SUCCESS;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					mTwitterAccessToken = previousToken;
					configureTwitterToken();
				}

				if (mHandler != null)
					mHandler.sendMessage(mHandler.obtainMessage(
							TWITTER_MSG_PROCESSTOKEN, returnArg1,
							TWITTER_MSGARG2_UNDEFINED));
			}
		}));
	}

	private String getTwitterVerifier(String callbackUrl) {
		String verifier = "";
		try {
			// An unknown scheme would make new URL throw MalformedURLException, so the scheme is
			// rewritten to http first.
			callbackUrl = callbackUrl.replace("twitterapp", "http");

			URL url = new URL(callbackUrl);
			String query = url.getQuery();

			String array[] = (query != null) ? query.split("&") : new String[0];

			for (String parameter : array) {
				// Names and values are URL-decoded, and the first oauth_verifier found wins.
				String v[] = parameter.split("=");

				String name = URLDecoder.decode(v[0]);
				if (name.equals("oauth_verifier")) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return verifier;
	}

	/**
	 * Builds the client once and keeps it. With true, it connects the client if not already
	 * connected; with false, it only disconnects.
	 */
	private void connectGoogleFit(boolean value) {
		if (value) {
			if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addApi(Fitness.SESSIONS_API)
						.useDefaultAccount()
						.addScope(
								new Scope(
										"https://www.googleapis.com/auth/fitness.activity.write"))
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
			}

			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			}
		} else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	// ==========================================================================
	// Binder
	public class LocalBinder extends Binder implements SocialShareBinder {
		/**
		 * Only one listener is held: a new call replaces the previous one, and null stops all
		 * callbacks.
		 */
		public void setListener(SocialShareListener listener) {
			mSocialShareListener = listener;
		}

		public SocialShareService getService() {
			return SocialShareService.this;
		}

		@Override
		public TwitterStatus getTwitterStatus() {
			return mTwitterStatus;
		}

		@Override
		public void authorizeTwitter() {
			// While a request-token task is pending, a repeated call only re-reports the current
			// status.
			if (!mIsTwitterTreadAutorizationRunning) {
				mIsTwitterTreadAutorizationRunning = true;
				mTwitterStatus = TwitterStatus.INITIALIZING;
				if (mSocialShareListener != null)
					mSocialShareListener.onTwitterStatus(mTwitterStatus);

				mTwitterFutures.add(mTwitterExecutorService.submit(new Runnable() {
					public void run() {
						String url = "";
						int returnArg1 = TWITTER_MSGARG1_ERROR;

						try {
							if (mTwitterOAuthProvider != null) {
								// A blocking request that returns the URL the user must open to
								// approve access.
								url = mTwitterOAuthProvider
										.retrieveRequestToken(
												mTwitterCommonsHttpOAuthConsumer,
												TWITTER_CALLBACK_URL);
								returnArg1 = TWITTER_MSGARG1_SUCCESS;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						if (mHandler != null)
							mHandler.sendMessage(mHandler.obtainMessage(
									TWITTER_MSG_AUTHORIZE, returnArg1,
									TWITTER_MSGARG2_UNDEFINED, url));
					}
				}));
			} else {
				if (mSocialShareListener != null)
					mSocialShareListener.onTwitterStatus(mTwitterStatus);
			}
		}

		@Override
		public void tweet(final String message) {
			// Nothing guards this, so each call posts a separate update, even while sign-in is in
			// progress.
			mTwitterFutures.add(mTwitterExecutorService.submit(new Runnable() {
				public void run() {
					int returnArg1 = TWITTER_MSGARG1_ERROR;
					int returnArg2 = TWITTER_MSGARG2_UNDEFINED;

					try {
						if (mTwitter != null) {
							mTwitter.updateStatus(message);

							returnArg1 = TWITTER_MSGARG1_SUCCESS;
						}
					} catch (Exception ex) {
						// Exception text containing "duplicate" maps to DUPLICATE; anything else
						// maps to FAILED. For example, a null message becomes an empty string and
						// so counts as FAILED.
						String duplicateStatus = (ex.getMessage() != null) ? ex
								.getMessage().toString() : "";
						returnArg2 = (duplicateStatus.contains("duplicate")) ? TWITTER_MSGARG2_DUPLICATE
								: TWITTER_MSGARG2_FAILED;
					}

					if (mHandler != null)
						mHandler.sendMessage(mHandler.obtainMessage(
								TWITTER_MSG_UPDATESTATUS, returnArg1,
								returnArg2));
				}
			}));
		}

		@Override
		public void resetTwitterAccessToken() {
			// This also clears the in-memory token, so hasTwitterAccessToken turns false, while
			// the client keeps the old token installed.
			if (mTwitterAccessToken != null) {
				mTwitterSession.resetAccessToken();
				mTwitterAccessToken = null;
			}
		}

		@Override
		public boolean hasTwitterAccessToken() {
			return mTwitterAccessToken != null;
		}

		@Override
		public String getTwitterAuthUrl() {
			return mTwitterAuthUrl;
		}

		@Override
		public void setTwitterToken(String url) {
			processTwitterToken(url);
		}

		@Override
		public void gooleFit(SessionInsertRequest request) {
			// The request is skipped without notice when Fit is off, the client is not connected,
			// or the request is null.
			if (mGoogleFitActivated
					&& mGoogleApiClient != null
					&& mGoogleApiClient.isConnected()
					&& request != null) {
				new InsertAndVerifySessionTask().execute(request);
			}
		}
	}
	
}

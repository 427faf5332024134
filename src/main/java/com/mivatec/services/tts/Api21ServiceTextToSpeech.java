/*
 * Wraps one platform TextToSpeech engine that speaks short texts with optional audio ducking, and
 * reports readiness to a ServiceTextToSpeechCallback. The constructor, an engine change and a
 * reinit each build a TextToSpeech with this object as its init listener. onInit starts
 * InitAsyncTask on ServiceExecutor, which picks a language and registers the beep sound off the
 * main thread. Its onPostExecute passes the result to setInitAnswer, which sets the ready flag and
 * attaches this object as the utterance progress listener. The engine, its params and the flags
 * are static, so all instances share them, and speak does nothing until the engine is ready.
 */
package com.mivatec.services.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.mivatec.R;
import com.mivatec.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("NewApi")
public class Api21ServiceTextToSpeech extends UtteranceProgressListener implements ServiceTextToSpeech,
		TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
	private static final String						TAG				= Api21ServiceTextToSpeech.class.getName();
	private static final boolean					DEBUG			= false;

	/**
	 * Every utterance uses this one id, so the progress callbacks cannot tell utterances apart.
	 */
	private static final String						UTTERANCE_ID	= "UTTERANCE_ID";						//$NON-NLS-1$
	/**
	 * Used both as the speech stream in mTTSParams and as the stream for focus requests in
	 * onStart, so the two stay in step.
	 */
	private static final int						STREAM_TYPE		= AudioManager.STREAM_MUSIC;

	private Context									mApplicationContext;
	private InitAsyncTask							mInitAsyncTask;
	/**
	 * True from the creation of an engine until onPostExecute or an onInit error clears it;
	 * reInitTextToSpeech does nothing while it is set.
	 */
	private static volatile boolean					mTextToSpeechInitializing;
	/**
	 * Engine package name. It is null when no preference is stored and no preferred engine is
	 * found, and it is empty after onTtsEngineChanged receives an empty name.
	 */
	private static volatile String					mEnginename;

	private static Bundle							mTTSParams;
	private static TextToSpeech						mTextToSpeech	= null;
	/**
	 * Becomes true only in setInitAnswer; speak does nothing while it is false.
	 */
	private static volatile boolean					mTextToSpeechReady;
	private static volatile boolean					mIsDuckingOn;
	private static AudioManager						mAudioManager;
	/**
	 * Bound to the Looper of the thread that runs the constructor. shutdown sets it to null, which
	 * is why callers check mTextToSpeech before they post.
	 */
	private Handler									mHandler;
	private ServiceTextToSpeechCallback				mCallback;

	/************************************************
	 * Public interface methods
	 ************************************************/

	public Api21ServiceTextToSpeech(Context context, ServiceTextToSpeechCallback callback) {
		mApplicationContext = context;
		mCallback = callback;
		mTextToSpeechReady = false;
		// Marked as initializing before the engine is built, so reInitTextToSpeech cannot start a
		// second engine before onInit arrives.
		mTextToSpeechInitializing = true;
		// The engine field is static, so an engine left by an earlier instance is stopped and
		// released before a new one replaces it.
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
		}
		
		// A stored engine preference wins; an empty value means none was chosen, and the
		// preferred-engine lookup is used instead.
		mEnginename = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(mApplicationContext.getString(R.string.settings_tts_speech_engine_key), "");
		if (mEnginename.isEmpty()) {
			// initialize TTS with preferred engine and with callback
			mEnginename = ServiceTextToSpeechUtils.gePreferredtEngine(mApplicationContext);
			if (mEnginename != null) {
				mTextToSpeech = new TextToSpeech(context, this, mEnginename);
			} else {
				// No preferred engine was found, so the platform default engine is used and
				// mEnginename stays null.
				mTextToSpeech = new TextToSpeech(context, this);
			}
		}
		// Reached only with a non-empty stored preference, because the empty branch above always
		// assigns an engine.
		if (mTextToSpeech == null) {
			mTextToSpeech = new TextToSpeech(context, this, mEnginename);
		}
		// prepare AudioManager if needed
		mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
		
		mHandler = new Handler();
		mTTSParams = new Bundle();
		mTTSParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, STREAM_TYPE);
		mTTSParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
		mTTSParams.putFloat(TextToSpeech.Engine.KEY_PARAM_PAN, 0.0f);
	}

	@Override
	public boolean isTextToSpeechReady() {
		return mTextToSpeechReady;
	}

	@Override
	public void shutdown() {
		mTextToSpeechReady = false;
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
		mTextToSpeech = null;
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(this);
		}
		mAudioManager = null;
		mHandler = null;
	}

	@Override
	public void setAudiDucking(boolean isOn) {
		mIsDuckingOn = isOn;
	}

	@Override
	public void speak(final String text, final int queueMode, final HashMap<String, String> params) {

		// shutdown nulls mTextToSpeech together with mHandler, so this check also keeps the post
		// below from running after shutdown.
		if (mTextToSpeech == null) return;
		if (!mTextToSpeechReady) return;

		if (text == null) return;
		if (text.isEmpty()) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked again because shutdown may run between the post and this runnable.
					if (mTextToSpeech == null) return;
					// Speaks with the shared mTTSParams bundle and the fixed UTTERANCE_ID; only
					// queueMode comes from the caller.
					mTextToSpeech.speak(text, queueMode, mTTSParams, UTTERANCE_ID);
				} catch (Exception e) {
					// Failures are shown as a short toast and are not rethrown.
					Toast.makeText(mApplicationContext, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cleared first because reInitTextToSpeech returns early while the engine is ready.
		mTextToSpeechReady = false;
		reInitTextToSpeech();
	}

	@Override
	public void onTtsEngineChanged(String engine) {
		// stop and shutdown current TTS
		// call onInit again with new TTS engine
		if (!engine.isEmpty() && !engine.equals(mEnginename)) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
			mTextToSpeechReady = false;
			mTextToSpeechInitializing = true;
			mTextToSpeech = new TextToSpeech(mApplicationContext, this, engine);
		}
		// Stored even when empty or unchanged, so a later reInitTextToSpeech builds with this
		// name.
		mEnginename = engine;
	}

	@Override
	public void setInitAnswer(int initAnswer) {
		// The code comes from setLanguage. A 0 also arrives when setLanguage skipped the call
		// because the engine already had the target language, and 0 is LANG_AVAILABLE.
		switch (initAnswer) {
			case TextToSpeech.LANG_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				mTextToSpeechReady = true;
				break;
			case TextToSpeech.LANG_MISSING_DATA:
			case TextToSpeech.LANG_NOT_SUPPORTED:
				mTextToSpeechReady = false;
				break;
			default:
				// any other answer leaves the ready state unchanged
				break;
		}
		if (mTextToSpeech != null) {
			// Attached on every answer, so onStart, onDone and onError receive utterance events
			// for the focus handling.
			mTextToSpeech.setOnUtteranceProgressListener(this);
		}
		if (mCallback != null) {
			// For an answer that matches no case, the callback receives the ready flag as it stood
			// before.
			mCallback.onTTSStatus(mTextToSpeechReady);
		}
	}

	@Override
	public void reInitTextToSpeech() {
		// Skips while an init is pending, after shutdown, and when the engine is already ready.
		if (mTextToSpeechInitializing) return;
		if (mTextToSpeech == null) return;
		if (mTextToSpeechReady) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTextToSpeech != null) {
						mTextToSpeech.stop();
						mTextToSpeech.shutdown();
					}
					mTextToSpeechReady = false;
					// Marked as initializing, so later reinit requests are ignored until onInit or
					// onPostExecute ends this one.
					mTextToSpeechInitializing = true;
					// Uses the current mEnginename, so an engine chosen through onTtsEngineChanged
					// carries over.
					mTextToSpeech = new TextToSpeech(mApplicationContext, Api21ServiceTextToSpeech.this,
							mEnginename);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/************************************************
	 * internal methods - language...
	 ************************************************/
	private static int setLanguage(TextToSpeech textToSpeech) {
		// The device language picks the target. setLanguage is called only when the engine's
		// current language string lacks the matching three-letter code.
		String defaultDeviceLanguage = Locale.getDefault().getLanguage();
		String defaultSetTextToSpeechLanguage = ""; //$NON-NLS-1$
		Locale locale = textToSpeech.getLanguage();
		if (locale != null) defaultSetTextToSpeechLanguage = locale.getLanguage();
		// Stays 0 when no change is needed. Example: with device language "fr" and an engine
		// language containing "fra", 0 is returned without a call; otherwise the result of
		// setLanguage(Locale.FRANCE) is returned.
		int result = 0;
		if (defaultDeviceLanguage.equalsIgnoreCase("de")) { //$NON-NLS-1$
			// Check for both 3letter German language codes
			if (!defaultSetTextToSpeechLanguage.contains("deu") && !defaultSetTextToSpeechLanguage.contains("ger")) { //$NON-NLS-1$ //$NON-NLS-2$
				result = textToSpeech.setLanguage(Locale.GERMANY);
			}
		} else if (defaultDeviceLanguage.equalsIgnoreCase("nl")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("nld")) result = textToSpeech.setLanguage(new Locale("nl")); //$NON-NLS-1$
		} else if (defaultDeviceLanguage.equalsIgnoreCase("es")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("spa")) result = textToSpeech.setLanguage(new Locale("es")); //$NON-NLS-1$
		} else if (defaultDeviceLanguage.equalsIgnoreCase("it")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("ita")) result = textToSpeech.setLanguage(Locale.ITALY);
		} else if (defaultDeviceLanguage.equalsIgnoreCase("pt")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("por")) result = textToSpeech.setLanguage(new Locale("pt")); //$NON-NLS-1$
		} else if (defaultDeviceLanguage.equalsIgnoreCase("fr")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("fra")) result = textToSpeech.setLanguage(Locale.FRANCE);
		} else if (defaultDeviceLanguage.equalsIgnoreCase("ru")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("rus")) result = textToSpeech.setLanguage(new Locale("ru")); //$NON-NLS-1$
		} else if (defaultDeviceLanguage.equalsIgnoreCase("cs")) { //$NON-NLS-1$
			if (!defaultSetTextToSpeechLanguage.contains("ces")) result = textToSpeech.setLanguage(new Locale("cs")); //$NON-NLS-1$
		} else {
			// English is the fallback for all other device languages
			if (!defaultSetTextToSpeechLanguage.contains("eng")) result = textToSpeech.setLanguage(Locale.US); //$NON-NLS-1$
		}
		return result;
	}

	/************************************************
	 * OnInitListener implementation
	 ***********************************************/

	@Override
	public void onInit(int status) {
		// On ERROR, the init is over and not ready, so reInitTextToSpeech may try again.
		if (status != TextToSpeech.ERROR) {
			// On success the language setup runs asynchronously, and the initializing flag stays
			// set until its onPostExecute.
			init();
		} else {
			mTextToSpeechInitializing = false;
			mTextToSpeechReady = false;
			if (mCallback != null) {
				mCallback.onTTSStatus(false);
			}
		}
	}

	/**
	 * Static and holding only weak references, so a pending task does not keep the engine or the
	 * service alive.
	 */
	static private class InitAsyncTask extends AsyncTask<String, Integer, Integer> {
		private WeakReference<TextToSpeech>				mTextToSpeechReference;
		private WeakReference<ServiceTextToSpeech>		mServiceTextToSpeechReference;

		public InitAsyncTask(TextToSpeech textToSpeech, ServiceTextToSpeech init) {
			mTextToSpeechReference = new WeakReference<TextToSpeech>(textToSpeech);
			mServiceTextToSpeechReference = new WeakReference<ServiceTextToSpeech>(init);
		}

		@Override
		protected Integer doInBackground(String... params) {
			TextToSpeech textToSpeech = mTextToSpeechReference.get();
			// Stays -10 when the engine is gone or setLanguage throws. No case in setInitAnswer
			// matches it, so the ready flag is left as it was.
			int initAnswer = -10;
			if (textToSpeech != null) {
				try {
					initAnswer = setLanguage(textToSpeech);
					// register the beep sound from the raw folder
					textToSpeech.addSpeech("beep_sound", "com.mivatec", R.raw.beep); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
				}
			}
			return initAnswer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ServiceTextToSpeech serviceTextToSpeech = mServiceTextToSpeechReference.get();
			// Runs on the main thread and clears the initializing flag even when the service is
			// gone, so a reinit can run again.
			mTextToSpeechInitializing = false;
			if (serviceTextToSpeech != null) serviceTextToSpeech.setInitAnswer(result);
		}
	}

	/**
	 * Starts a task only when none exists or the last one has finished. If one is still pending or
	 * running, this onInit is absorbed, and that task keeps working on the engine it captured.
	 */
	private void init() {
		if (mInitAsyncTask == null) {
			mInitAsyncTask = new InitAsyncTask(mTextToSpeech, this);
			// doInBackground ignores these String arguments.
			mInitAsyncTask.executeOnExecutor(ServiceExecutor.getInstance(), new String[] { null, null });
		} else {
			if (mInitAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
				mInitAsyncTask = new InitAsyncTask(mTextToSpeech, this);
				mInitAsyncTask.executeOnExecutor(ServiceExecutor.getInstance(), new String[] { null, null });
				
			}
		}
	}

	/************************************************
	 * UtteranceProgressListener implementation
	 ***********************************************/

	@Override
	public void onStart(String utteranceId) {
		// do audio ducking if on
		if (mIsDuckingOn) {
			// Requests transient focus that lets other audio duck; onDone or onError gives the
			// focus back.
			mAudioManager.requestAudioFocus(Api21ServiceTextToSpeech.this,
					STREAM_TYPE,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}

	}

	@Override
	public void onDone(String utteranceId) {
		// mAudioManager is null after shutdown.
		if (mAudioManager == null) return;
		mAudioManager.abandonAudioFocus(Api21ServiceTextToSpeech.this);
	}

	@Override
	public void onError(String utteranceId) {
		if (mAudioManager == null) return;
		mAudioManager.abandonAudioFocus(Api21ServiceTextToSpeech.this);
	}

	/************************************************
	 * OnAudioFocusChangeListener implementation
	 ***********************************************/

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	private void runOnUiThread(Runnable runnable) {
		// Runs the runnable on the Looper thread that constructed this object, which is not
		// necessarily the main thread.
		mHandler.post(runnable);
	}
}

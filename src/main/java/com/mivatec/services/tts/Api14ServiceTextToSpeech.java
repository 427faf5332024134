/*
 * Wraps an Android TextToSpeech engine behind ServiceTextToSpeech. The constructor builds the
 * engine, whose onInit starts InitAsyncTask on ServiceExecutor to choose a language and register a
 * beep sound; the task's onPostExecute feeds the result to setInitAnswer, which sets the ready
 * flag and reports it to the callback. speak and reInitTextToSpeech post their work through
 * mHandler. With ducking on, speak and onUtteranceCompleted keep a count of playing utterances to
 * hold transient audio focus. The engine, readiness flags, audio manager and speech params are
 * static, so a new instance or a shutdown replaces or clears them for every instance.
 */
package com.mivatec.services.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.mivatec.R;
import com.mivatec.utils.ServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class Api14ServiceTextToSpeech implements ServiceTextToSpeech,
                                                 TextToSpeech.OnInitListener,
                                                 TextToSpeech.OnUtteranceCompletedListener,
                                                 AudioManager.OnAudioFocusChangeListener
{
    private static final boolean DEBUG = false;

    private static final String        TAG = Api14ServiceTextToSpeech.class.getName();
    /**
     * Every utterance is tagged with this one id, so completions can't be matched to a particular
     * call; mUtterancesPlaying counts them instead.
     */
    private static final String UTTERANCE_ID = "UTTERANCE_ID";
    // stream to play sounds on
    private static final int        STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private Context mApplicationContext;
    private ServiceTextToSpeechCallback mCallback;

    /**
     * Globale Tts variables
     */
    private static volatile boolean     mTextToSpeechReady;
    /**
     * Set while an engine is being created and its language set up; cleared only by an ERROR in
     * onInit or by InitAsyncTask's onPostExecute. reInitTextToSpeech does nothing while it is set.
     */
    private static volatile boolean     mTextToSpeechInitializing;
    private static TextToSpeech         mTextToSpeech;
    private static volatile String      mEnginename;
    private static AudioManager         mAudioManager;
    private static volatile boolean     mIsDuckingOn; // Indicates whether to lower other audio when alert speaks.
    /**
     * Per-instance count of utterances spoken with ducking on; speak and onUtteranceCompleted
     * change it under this object's lock, and it decides when audio focus is requested and
     * abandoned.
     */
    private volatile int                mUtterancesPlaying = 0;
    /**
     * Built in the constructor and passed to every engine speak call: the music stream plus the
     * fixed utterance id, which the engine needs before it reports completions.
     */
    private static HashMap<String, String> mTTSParams;
    private InitAsyncTask mInitAsyncTask;
    private Handler mHandler;

    public Api14ServiceTextToSpeech(Context applicationContext, ServiceTextToSpeechCallback callback) {

        mApplicationContext = applicationContext;
        mCallback = callback;
        // Static state left by any earlier instance is reset and its engine shut down before a new
        // one is created.
        mTextToSpeechReady = false;
        mTextToSpeechInitializing = true;
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // An empty setting means no engine was chosen; the block below then asks for the preferred
        // one, and a null answer falls back to the system default engine.
        mEnginename = prefs.getString(mApplicationContext.getString(R.string.settings_tts_speech_engine_key), "");
        if (mEnginename.isEmpty()) {
            mEnginename = ServiceTextToSpeechUtils.gePreferredtEngine(mApplicationContext);
            if (mEnginename == null)
                mTextToSpeech = new TextToSpeech(applicationContext, this);
            else
                mTextToSpeech = new TextToSpeech(applicationContext, this, mEnginename);
        }

        // Reached with a null engine only when a saved name exists, so the engine is built with
        // that name.
        if (mTextToSpeech == null)
            mTextToSpeech = new TextToSpeech(applicationContext, this, mEnginename);

        mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
        // new Handler() binds to the constructing thread's Looper, so that thread must have one,
        // and it runs all posted work.
        mHandler = new Handler();

        mTTSParams = new HashMap<>();
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(STREAM_TYPE));
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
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
        if (mAudioManager != null)
            mAudioManager.abandonAudioFocus(this);
        mAudioManager = null;
        mHandler = null;
    }

    @Override
    public void setAudiDucking(boolean isOn) {
        // Only read by later speak calls; utterances already counted keep their focus until they
        // complete.
        mIsDuckingOn = isOn;
    }



    @Override
    public void speak(final String text, final int queueMode, final HashMap<String, String> params){
        if (mTextToSpeech == null) // check if TTS has been shutdown
            return;

        if (!mTextToSpeechReady)
            return;

        if (text == null)
            return;

        if (text.isEmpty())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because shutdown may run between posting and running this.
                    if (mTextToSpeech == null) // check if TTS has been shutdown
                        return;
                    mTextToSpeech.speak(text, queueMode, mTTSParams);
                    synchronized (Api14ServiceTextToSpeech.this) {
                    // Example with ducking on: two QUEUE_ADD calls, where the first sees 0,
                    // requests focus and counts 1, and the second only counts 2. QUEUE_FLUSH
                    // resets to 0 before counting, so the new utterance is the only one counted.
                    if (mIsDuckingOn) {
                        // Request audio focus for playback
                        if (mUtterancesPlaying < 1)
                            mAudioManager.requestAudioFocus(Api14ServiceTextToSpeech.this,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        if (queueMode == TextToSpeech.QUEUE_FLUSH) {
                            mUtterancesPlaying = 0;
                        }
                        mUtterancesPlaying++;
                    }
                    }
                } catch (Exception e) {
                    Toast.makeText(mApplicationContext,
                            e.toString(),
                            Toast.LENGTH_SHORT).show();
                    // Resetting the count makes the next speak with ducking request focus anew.
                    mUtterancesPlaying = 0;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Marking not ready first lets reInitTextToSpeech pass its ready check and rebuild the
        // engine, which reruns language selection for the current locale.
        mTextToSpeechReady = false;
        reInitTextToSpeech();
    }

    @Override
    public void onTtsEngineChanged(String Engine) {
        // An empty name or the current one keeps the engine; a different name shuts it down and
        // builds a new one, whose onInit restarts setup. The name is stored in every case, empty
        // included.
        if (!Engine.isEmpty()) {
            if (!Engine.equals(mEnginename)) {
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
                mTextToSpeechReady = false;
                mTextToSpeechInitializing = true;
                mTextToSpeech = new TextToSpeech(mApplicationContext,Api14ServiceTextToSpeech.this,Engine);
            }
        }
        mEnginename = Engine;
    }

    @Override
    public void setInitAnswer(int initAnswer) {
        switch (initAnswer) {
            case TextToSpeech.LANG_AVAILABLE     :
            case TextToSpeech.LANG_COUNTRY_AVAILABLE :
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE :
                mTextToSpeechReady = true;
                break;
            case TextToSpeech.LANG_MISSING_DATA  :
            case TextToSpeech.LANG_NOT_SUPPORTED :
                mTextToSpeechReady = false;
                break;
            default:
                break;
        }

        if (mTextToSpeech != null)
            mTextToSpeech.setOnUtteranceCompletedListener(this);

        if (mCallback != null)
            mCallback.onTTSStatus(mTextToSpeechReady);
    }

    @Override
    public void reInitTextToSpeech() {
        // Proceeds only when no setup is running, the engine exists and it is not ready, so setup
        // already under way or done is left alone.
        if (mTextToSpeechInitializing)
            return;

        if (mTextToSpeech == null)
            return;

        if (mTextToSpeechReady == true)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTextToSpeech == null) // check if TTS has been shutdown
                    return;
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
                mTextToSpeechReady = false;
                mTextToSpeechInitializing = true;
                // The new engine's onInit starts language setup again through init.
                mTextToSpeech = new TextToSpeech(mApplicationContext,Api14ServiceTextToSpeech.this,mEnginename);
            }
        });
    }

    /**
     * Compares the app's language with the engine's current language by substring against
     * three-letter codes. A match returns LANG_AVAILABLE without touching the engine; otherwise it
     * sets the mapped locale and returns that call's result. Example: app "fr" with engine
     * language "fra" returns LANG_AVAILABLE, while "eng" leads to setLanguage(Locale.FRANCE).
     * Languages outside the list fall to English and Locale.US.
     */
    private static int setLanguage(TextToSpeech tts) {
        // First let's try and set the speech to the same as the app.
        String androidLocale = Locale.getDefault().getLanguage();
        Locale currentttsLocale = tts.getLanguage();
        String ttsLocale = "";
        // A null engine locale leaves an empty string, so every contains check fails and
        // setLanguage is called.
        if (currentttsLocale != null)
            ttsLocale = currentttsLocale.getLanguage();
        boolean languageIsSupported = false;
        int SetAnswer;

        if (androidLocale.equalsIgnoreCase("de")) {
            languageIsSupported = ttsLocale.contains("deu");
            // German accepts either three-letter form.
            if (!languageIsSupported)
                languageIsSupported = ttsLocale.contains("ger");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(Locale.GERMANY);
        }
        else if (androidLocale.equalsIgnoreCase("nl")) {
            languageIsSupported = ttsLocale.contains("nld");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(new Locale("nl"));
        }
        else if (androidLocale.equalsIgnoreCase("es")) {
            languageIsSupported = ttsLocale.contains("spa");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(new Locale("es"));
        }
        else if (androidLocale.equalsIgnoreCase("it")) {
            languageIsSupported = ttsLocale.contains("ita");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(Locale.ITALY);
        }
        else if (androidLocale.equalsIgnoreCase("pt")) {
            languageIsSupported = ttsLocale.contains("por");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(new Locale("pt"));
        }
        else if (androidLocale.equalsIgnoreCase("fr")) {
            languageIsSupported = ttsLocale.contains("fra");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(Locale.FRANCE);
        }
        else if (androidLocale.equalsIgnoreCase("ru")) {
            languageIsSupported = ttsLocale.contains("rus");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(new Locale("ru"));
        }
        else {
            languageIsSupported = ttsLocale.contains("eng");

            SetAnswer = languageIsSupported ?
                    TextToSpeech.LANG_AVAILABLE : tts.setLanguage(Locale.US);
        }

        return SetAnswer;
    }

    @Override
    public void onInit(int status) { // TTS is initialised and ready to go.
        // On ERROR no language setup runs, readiness stays false and the callback reports it.
        if (status != TextToSpeech.ERROR)
            init();
        else {
            // Clearing the flag lets a later reInitTextToSpeech try again.
            mTextToSpeechInitializing = false;
            if (mCallback != null)
                mCallback.onTTSStatus(false);
        }
    }

    /**
     * Focus changes are received but cause no action.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
	}
	
    /**
     * Holds the engine and the service only weakly, so a pending task keeps neither alive.
     * doInBackground runs on ServiceExecutor; onPostExecute runs on the main thread, clears the
     * static initializing flag even when the service is gone, and hands the result to
     * setInitAnswer.
     */
    private static class InitAsyncTask extends AsyncTask<String, Integer, Integer> {

        private WeakReference<TextToSpeech> mTextToSpeechReference;
        private WeakReference<ServiceTextToSpeech> mServiceTextToSpeechReference;

        public InitAsyncTask(TextToSpeech textToSpeech, ServiceTextToSpeech serviceTextToSpeech) {
            mTextToSpeechReference = new WeakReference<>(textToSpeech);
            mServiceTextToSpeechReference = new WeakReference<>(serviceTextToSpeech);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // -10 is returned when the engine was collected; setInitAnswer's default branch then
            // changes nothing.
            int retAnswer = -10;
            TextToSpeech tts = mTextToSpeechReference.get();
            if (tts != null) {
                retAnswer = setLanguage(tts);
                // Registers the raw beep resource so that speaking the text "beep_sound" plays it.
                tts.addSpeech("beep_sound", "com.mivatec", R.raw.beep);
            }

            return retAnswer;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            ServiceTextToSpeech serviceTextToSpeech = mServiceTextToSpeechReference.get();
            mTextToSpeechInitializing = false;
            if (serviceTextToSpeech != null)
                serviceTextToSpeech.setInitAnswer(integer);
        }
    }

    private void init() {
        // While a task is pending or running, another onInit starts nothing, and that task keeps
        // the engine it was given.
        if (mInitAsyncTask == null) {
            mInitAsyncTask = new InitAsyncTask(mTextToSpeech, Api14ServiceTextToSpeech.this);
            mInitAsyncTask.executeOnExecutor(ServiceExecutor.getInstance(), new String[]{null, null});
        }
        else /*
              * AsyncTask can only be executed once, for multiple runs a new object is needed
              */
        if (mInitAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            mInitAsyncTask = new InitAsyncTask(mTextToSpeech, Api14ServiceTextToSpeech.this);
            mInitAsyncTask.executeOnExecutor(ServiceExecutor.getInstance(), new String[]{null, null});
        }
    }
	
    @Override
    public synchronized void onUtteranceCompleted(String arg0) { // an utterance has finished playing
        if (mUtterancesPlaying > 0)
            mUtterancesPlaying--; // decrement the total utterances queued.

        // Null after shutdown, which has already abandoned focus.
        if (mAudioManager == null)
            return;

        if (mUtterancesPlaying < 1) {
            mUtterancesPlaying = 0;
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Posts to mHandler, so the runnable runs later on the constructing thread rather than the
     * caller's.
     */
    private void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }
}

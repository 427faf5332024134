/*
 * Wraps the platform TextToSpeech engine behind a start/stop lifecycle and a background
 * HandlerThread. The constructor begins engine initialization. Because the engine may call onInit
 * before start(), that status is parked in mPendingInitStatus and replayed once start() has
 * created the handler. The init result and language changes are handled on that thread, and the
 * Callback then learns whether speech is ready. speak and onUtteranceCompleted share a counter of
 * pending utterances: audio focus is requested when the first is queued and abandoned when the
 * last completes. shutdown releases the engine.
 */
package com.mivatec.services;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;

import com.mivatec.R;

import java.util.HashMap;
import java.util.Locale;

public class ServiceTextToSpeechOld implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener {

    private final String TAG = ServiceTextToSpeechOld.class.getSimpleName();
    private TextToSpeech mTextToSpeech;
    private final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Lets the anonymous Runnable in onInit register this object as the listener, since `this`
     * inside it would be the Runnable.
     */
    private ServiceTextToSpeechOld mServiceTextToSpeech = this;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private boolean mTextToSpeechReady;
    private HashMap<String, String> mTTSParams;
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Counts speak calls not yet reported complete. It is changed only inside the synchronized
     * speak and onUtteranceCompleted methods.
     */
    private int mUtterancesPlaying = 0;
    private boolean mStarted;
    private Callback mCallback;
    /**
     * Non-null only while an init status that arrived before start() is waiting to be handled.
     */
    private Integer mPendingInitStatus;

    public static interface Callback {
        public void onTTSStatus(boolean ok);
    }

    public ServiceTextToSpeechOld(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        // onInit may arrive before start(); its status is then kept and handled when start()
        // runs.
        mTextToSpeech = new TextToSpeech(context, this);

        mTTSParams = new HashMap();
        // Every utterance plays on the music stream and carries the same utterance id "ID", so the
        // counter relies on one completion callback per speak call.
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(STREAM_TYPE));
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
    }

    public boolean isTextToSpeechReady() {
        return (mTextToSpeechReady);
    }

    protected void setTextToSpeechReady(boolean ok) {
        mTextToSpeechReady = ok;
    }

    /**
     * Calling start() twice has no further effect after the first call.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandlerThread = new HandlerThread("TTSServiceThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The pending status is replayed only now, because mHandler exists at this point and
        // runInHandlerThread would have dropped the work before it did.
        if (mPendingInitStatus != null) {
            int status = mPendingInitStatus;
            mPendingInitStatus = null;
            onInit(status);
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mHandlerThread != null) {
            // Quitting the looper discards queued work. Clearing mHandler makes later
            // runInHandlerThread posts no-ops.
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
        mHandler = null;
    }

    /**
     * Returns without speaking until initialization has succeeded with a supported language.
     */
    public synchronized void speak(String text, int speachMode, HashMap<String, String> params) {
        if (mTextToSpeech == null) {
            return;
        }
        if (!mTextToSpeechReady) {
            return;
        }
        mTextToSpeech.speak(text, speachMode, mTTSParams);
        // Focus is requested only on the move from 0 to 1 pending utterance; three quick speak
        // calls request it once.
        if (mUtterancesPlaying < 1) {
            mAudioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(this, STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        mUtterancesPlaying++;
    }

    public void shutdown() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (!mStarted) {
            return;
        }
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (mTextToSpeech != null) {
                    setLanguage();
                }
            }
        });
    }

    /**
     * German maps to Locale.GERMANY and English with country GB maps to Locale.UK; any other
     * default locale falls back to Locale.US. Returns true only for one of the three "available"
     * result codes.
     */
    private boolean setLanguage() {
        String langAVR = Locale.getDefault().getLanguage();
        int lang;
        if (langAVR.equalsIgnoreCase("de")) {
            lang = mTextToSpeech.setLanguage(Locale.GERMANY);
        } else if (langAVR.equalsIgnoreCase("en") && Locale.getDefault().getCountry().equalsIgnoreCase("GB")) {
            lang = mTextToSpeech.setLanguage(Locale.UK);
        } else {
            lang = mTextToSpeech.setLanguage(Locale.US);
        }
        return ((lang != TextToSpeech.LANG_MISSING_DATA) && (lang != TextToSpeech.LANG_NOT_SUPPORTED) && ((lang == TextToSpeech.LANG_COUNTRY_AVAILABLE) || (lang == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) || (lang == TextToSpeech.LANG_AVAILABLE)));
    }

    protected void runInHandlerThread(Runnable runnable) {
        // Runnables posted before start() or after stop() are dropped without running.
        if (mHandler == null) {
            return;
        }
        mHandler.post(runnable);
    }

    @Override
    public void onInit(final int status) {
        if (mTextToSpeech == null) {
            return;
        }
        if (!mStarted) {
            mPendingInitStatus = status;
            return;
        }
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (status == TextToSpeech.SUCCESS) {
                    boolean ok = setLanguage();

                    setTextToSpeechReady(ok);
                    mTextToSpeech.setOnUtteranceCompletedListener(mServiceTextToSpeech);

                } else {
                    setTextToSpeechReady(false);
                }
                if (mCallback != null) {
                    mCallback.onTTSStatus(isTextToSpeechReady());
                }
            }
        });
        // Maps the text "beep_sound" to the beep raw resource, so speaking that text plays the
        // sound.
        mTextToSpeech.addSpeech("beep_sound", "com.mivatec", R.raw.beep);
    }

    @Override
    public synchronized void onUtteranceCompleted(String utteranceID) {
        mUtterancesPlaying--;
        // If speak never ran, no focus was requested, so there is nothing to abandon.
        if (mAudioManager == null) {
            return;
        }
        // When the count falls below 1 it is reset to 0 and focus is released. For example, a
        // count of 1 drops to 0 and focus is abandoned.
        if (mUtterancesPlaying < 1) {
            mUtterancesPlaying = 0;
            mAudioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

}

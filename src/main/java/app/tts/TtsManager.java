/*
 * Wraps one Android TextToSpeech engine kept in static fields, so posted speech tasks and the
 * setup task can reach whichever engine is current. The constructor picks an engine: the saved
 * preference, otherwise a Pico engine on non-English systems, otherwise the default. The engine's
 * onInit starts a VoiceSetupTask that sets the language from the system locale and registers beep
 * sounds. Its result comes back through onEngineStatus, which sets ready and tells the service.
 * Speech is queued on the handler only while ready is set, busy blocks restart() until setup ends
 * or init fails, and release() shuts everything down.
 */
package app.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.mivatec.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.workout2.SerialExecutor2;

@SuppressLint("NewApi")
public final class TtsManager extends UtteranceProgressListener implements TtsListener, TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Status from the setup task when the engine was collected or setting the language threw;
     * onEngineStatus matches none of its cases, so ready keeps its previous value.
     */
    public static final int OPTIMUM_TTS_ENGINE_ERROR = -10;
    /** The recording service's speech engine, shared while the service runs. */
    public static TtsManager instance;
    static final String UTTERANCE_ID = "UTTERANCE_ID";
    public final TtsCallback service;
    public final Context context;
    /**
     * Set once setup reports an available language; every speak path checks it and drops requests
     * until then.
     */
    public static volatile boolean ready;
    /**
     * Set while an engine is being created, until its setup task finishes or init fails; restart()
     * does nothing while it is set.
     */
    public static volatile boolean busy;
    /**
     * When set, onStart requests transient audio focus that lets other audio duck, and onDone or
     * onError give it back.
     */
    public static volatile boolean focusOnStart;
    public static volatile String engineName;
    /**
     * Default bundle read by SpeakTask: music stream, full volume, centred pan.
     */
    public static Bundle params;
    /**
     * Static so the nested runnables read whichever engine is current; restart() and setEngineName
     * replace it, and release() nulls it.
     */
    public static TextToSpeech engine;
    public static AudioManager audioManager;
    public VoiceSetupTask setupTask;
    /**
     * Bound to the looper of the thread that runs the constructor, so every speak and restart task
     * runs there in posting order.
     */
    public Handler handler;

    /**
     * Changes the engine language only when the engine's current language code lacks the
     * three-letter code for the system language. It returns setLanguage's result, or SUCCESS when
     * nothing changes. Example: system "it" with engine language "ita" returns SUCCESS, while
     * engine language "eng" leads to setLanguage(Locale.ITALY). A system language outside the
     * listed ones falls back to US English unless the engine already holds "eng".
     */
    public static int setDefaultLanguage(TextToSpeech tts) {
        String systemLocaleISO2Letter = Locale.getDefault().getLanguage();
        Locale engineLocale = tts.getLanguage();
        String engineLocaleIS03Letter = engineLocale != null ? engineLocale.getLanguage() : "";
        if (systemLocaleISO2Letter.equalsIgnoreCase("de")) {
            if (!engineLocaleIS03Letter.contains("deu") && !engineLocaleIS03Letter.contains("ger"))
                return tts.setLanguage(Locale.GERMANY);
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("nl")) {
            if (!engineLocaleIS03Letter.contains("nld")) return tts.setLanguage(new Locale("nl"));
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("es")) {
            if (!engineLocaleIS03Letter.contains("spa")) return tts.setLanguage(new Locale("es"));
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("it")) {
            if (!engineLocaleIS03Letter.contains("ita")) return tts.setLanguage(Locale.ITALY);
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("pt")) {
            if (!engineLocaleIS03Letter.contains("por")) return tts.setLanguage(new Locale("pt"));
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("fr")) {
            if (!engineLocaleIS03Letter.contains("fra")) return tts.setLanguage(Locale.FRANCE);
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("ru")) {
            if (!engineLocaleIS03Letter.contains("rus")) return tts.setLanguage(new Locale("ru"));
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("cs")) {
            if (!engineLocaleIS03Letter.contains("ces")) return tts.setLanguage(new Locale("cs"));
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("zh")) {
            if (!engineLocaleIS03Letter.contains("zho")) return tts.setLanguage(Locale.CHINESE);
        } else if (systemLocaleISO2Letter.equalsIgnoreCase("pl")) {
            if (!engineLocaleIS03Letter.contains("pol")) return tts.setLanguage(new Locale("pl"));
        } else if (!engineLocaleIS03Letter.contains("eng")) return tts.setLanguage(Locale.US);
        // SUCCESS has the same value, 0, as LANG_AVAILABLE, so onEngineStatus treats an unchanged
        // language as available.
        return TextToSpeech.SUCCESS;
    }

    public TtsManager(Context context, TtsCallback service) {
        this.context = context;
        this.service = service;
        // A new engine is starting: speaking stays off until setup reports a status, and restart()
        // stays blocked until onInit or the setup task clears busy.
        ready = false;
        busy = true;
        // An empty default means no engine was saved, which leads into the automatic choice below.
        engineName = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preferences_tts_engine_key), "");
        if (engineName.isEmpty()) {
            // Without a saved engine, prefer an installed Pico engine unless the system language is English
            engineName = null;
            if (!Locale.getDefault().getLanguage().equals(Locale.US.getLanguage())) {
                Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (services != null)
                    for (ResolveInfo info : services)
                        if (info != null && info.serviceInfo != null && info.serviceInfo.packageName != null) {
                            String packageName = info.serviceInfo.packageName;
                            // The first installed speech service whose package name contains
                            // "pico" is taken.
                            if (packageName.contains("pico")) {
                                engineName = packageName;
                                break;
                            }
                        }
            }
            // A null name lets TextToSpeech use the system default engine.
            if (engineName == null) engine = new TextToSpeech(context, this);
            else engine = new TextToSpeech(context, this, engineName);
        }
        // With a saved name, an engine is created here only if the static field is still null.
        if (engine == null) engine = new TextToSpeech(context, this, engineName);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
        params = new Bundle();
        // Speech goes to the music stream, matching the stream used for audio focus in onStart.
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_PAN, 0);
    }

    @Override
    public void speakWithVolume(String text, int queueMode, float volume) {
        if (engine == null) return;
        if (!ready) return;
        if (text.isEmpty()) return;
        // The speech runs later on the handler thread, with its own bundle carrying the given
        // volume.
        handler.post(new TtsManager.VolumeSpeakTask(volume, text, queueMode));
    }

    @Override
    public void restart() {
        // Acts only when no engine is being created, an engine exists and it is not ready: after
        // setup reported a missing or unsupported language, after an init error, or after reset().
        if (busy) return;
        if (engine == null) return;
        if (ready) return;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null engine means release() ran after this task was posted.
                    if (engine == null) return;
                    engine.stop();
                    engine.shutdown();
                    ready = false;
                    busy = true;
                    // The new engine calls onInit, which starts a fresh setup task; busy stays set
                    // until that task finishes.
                    engine = new TextToSpeech(context, TtsManager.this, engineName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.post(task);
    }

    @Override
    public void speakWithMode(String text, int queueMode) {
        if (engine == null) return;
        if (!ready) return;
        if (text == null) return;
        if (text.isEmpty()) return;

        // Posting keeps all speak calls on the handler thread, in the order they were requested.
        handler.post(new SpeakTask(text, queueMode));
    }

    @Override
    public void onEngineStatus(int status) {
        // Missing or unsupported language turns speaking off; any available level turns it on;
        // other codes, such as the setup error status, leave ready as it was.
        switch (status) {
            case TextToSpeech.LANG_MISSING_DATA:
            case TextToSpeech.LANG_NOT_SUPPORTED:
                ready = false;
                break;
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
            case TextToSpeech.LANG_AVAILABLE:
                ready = true;
                break;
        }

        // Set on every status, so utterance callbacks reach this object from whichever engine is
        // current after a restart.
        if (engine != null) engine.setOnUtteranceProgressListener(this);

        // A failure inside the service is logged and does not stop the status handling.
        if (service != null) {
            try {
                // The service maps the engine state to its TTS status (1 ready and enabled, 0
                // ready but disabled, 2 not ready) and broadcasts it.
                service.onRequestTextToSpeechStatus();
            } catch (Exception e) {
                Log.e("DataCollectorService", e.toString());
            }
        }
    }

    @Override
    public void setEngineName(String engineName) {
        // Only a non-empty name that differs from the current one replaces the engine, which sends
        // it back through onInit and setup. The stored name is overwritten in every case, empty
        // included, and later restarts use it.
        if (!engineName.isEmpty() && !engineName.equals(TtsManager.engineName)) {
            engine.stop();
            engine.shutdown();
            ready = false;
            busy = true;
            engine = new TextToSpeech(context, this, engineName);
        }
        TtsManager.engineName = engineName;
    }

    @Override
    public void reset() {
        // Clearing ready first gets restart() past its ready check, so even a working engine is
        // recreated unless busy is set or the engine was released.
        ready = false;
        restart();
    }

    @Override
    public void setFocusOnStart(boolean isFocusOnStart) {
        focusOnStart = isFocusOnStart;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public void release() {
        // Nulling the engine makes posted tasks return early and makes later speak and restart
        // calls return at their engine checks; nulling audioManager turns onDone and onError into
        // no-ops.
        ready = false;
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
        engine = null;
        if (audioManager != null) audioManager.abandonAudioFocus(this);
        audioManager = null;
        handler = null;
    }

    @Override
    public void onDone(String utteranceId) {
        if (audioManager == null) return;
        // Gives back the focus that onStart may have taken once an utterance finishes; onError
        // does the same for failed ones.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onError(String utteranceId) {
        if (audioManager == null) return;
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onInit(int status) {
        // On ERROR no setup runs, so busy is cleared here to let restart() try again.
        if (status == TextToSpeech.ERROR) {
            busy = false;
            return;
        }
        // A setup task starts only when none exists or the previous one has finished, so an init
        // that arrives while a task is pending or running starts nothing.
        if (setupTask == null) {
            setupTask = new VoiceSetupTask(engine, this);
            // The shared executor is created on first use; the two null arguments are not read by
            // doInBackground.
            if (SerialExecutor2.instance == null) SerialExecutor2.instance = new SerialExecutor2();
            setupTask.executeOnExecutor(SerialExecutor2.instance, new String[]{null, null});
        } else if (setupTask.getStatus() == AsyncTask.Status.FINISHED) {
            setupTask = new VoiceSetupTask(engine, this);
            if (SerialExecutor2.instance == null) SerialExecutor2.instance = new SerialExecutor2();
            setupTask.executeOnExecutor(SerialExecutor2.instance, new String[]{null, null});
        }
    }

    @Override
    public void onStart(String utteranceId) {
        // Transient focus with ducking lets other audio keep playing at lower volume while speech
        // plays.
        if (focusOnStart)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /**
     * Holds the engine and listener through weak references so the pending task does not keep them
     * alive; a collected engine yields the error status.
     */
    public static final class VoiceSetupTask extends AsyncTask {
        public final WeakReference<TextToSpeech> engineRef;
        public final WeakReference<TtsListener> listenerRef;

        public VoiceSetupTask(TextToSpeech engine, TtsListener listener) {
            engineRef = new WeakReference<>(engine);
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onPostExecute(Object o) {
            // doInBackground always returns an Integer, either the language result or the error
            // status.
            Integer status = ((Integer) o);
            TtsListener listener = listenerRef.get();
            // Runs on the main thread and clears busy even when the listener has been collected,
            // so restart() is unblocked either way.
            busy = false;
            if (listener != null) listener.onEngineStatus(status);
        }

        @Override
        public Object doInBackground(Object[] params) {
            int result;
            TextToSpeech engine = engineRef.get();
            if (engine == null) return TtsManager.OPTIMUM_TTS_ENGINE_ERROR;
            try {
                // The language result alone decides the reported status; a throw here reports the
                // error status and skips sound registration.
                result = setDefaultLanguage(engine);
            } catch (Exception e) {
                return TtsManager.OPTIMUM_TTS_ENGINE_ERROR;
            }
            try {
                // Maps each name to a bundled raw sound, so speaking that name plays the sound;
                // failures here are ignored and the language result is still returned.
                engine.addSpeech("beep_sound", "com.mivatec", R.raw.beep);
                engine.addSpeech("medium_beep_sound", "com.mivatec", R.raw.medium_beep);
                engine.addSpeech("medium_long_beep_sound", "com.mivatec", R.raw.medium_long_beep);
                engine.addSpeech("low_beep_sound", "com.mivatec", R.raw.beep2);
                engine.addSpeech("low_long_beep_sound", "com.mivatec", R.raw.low_long_beep);
            } catch (Exception e) {
            }
            return result;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Builds a fresh bundle for each call instead of changing the shared params, so the given
     * volume applies to this utterance only, while stream and pan match the defaults.
     */
    private static final class VolumeSpeakTask implements Runnable {

        private final float volume;
        private final String text;
        private final int queueMode;

        public VolumeSpeakTask(float volume, String text, int queueMode) {
            this.volume = volume;
            this.text = text;
            this.queueMode = queueMode;
        }

        @Override
        public void run() {
            try {
                if (engine == null) return;

                Bundle volumeParams = new Bundle();
                volumeParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                volumeParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
                volumeParams.putFloat(TextToSpeech.Engine.KEY_PARAM_PAN, 0);

                engine.speak(text, queueMode, volumeParams, UTTERANCE_ID);
            } catch (Exception e) {
            }
        }
    }
}

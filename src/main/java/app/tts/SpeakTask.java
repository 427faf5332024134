/*
 * Runnable that speaks its text on the shared TtsManager engine with the shared parameter bundle
 * and utterance id, returning quietly when the engine is null and dropping any exception thrown
 * while speaking.
 */
package app.tts;

import android.speech.tts.TextToSpeech;

public final class SpeakTask implements Runnable {

    public final String text;
    public final int queueMode;

    public SpeakTask(String text, int queueMode) {
        this.text = text;
        this.queueMode = queueMode;
    }

    public final void run() {
        try {
            TextToSpeech engine = TtsManager.engine;
            if (engine == null) return;
            engine.speak(text, queueMode, TtsManager.params, TtsManager.UTTERANCE_ID);
        } catch (Exception e) {
        }
    }
}

package app.tts;

/**
 * The service that owns the speech engine; TtsManager tells it when the engine's state changed,
 * and the service broadcasts its TTS status.
 */
public interface TtsCallback {
    void onRequestTextToSpeechStatus();
}

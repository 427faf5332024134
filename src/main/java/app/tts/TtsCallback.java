package app.tts;

/**
 * The service that owns the speech engine; TtsManager keeps it while speaking for it.
 */
public interface TtsCallback {
}

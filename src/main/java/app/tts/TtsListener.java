/*
 * Contract for driving a speech engine: picking it, speaking text, receiving its language status,
 * restarting it and asking whether it can speak.
 */
package app.tts;

public interface TtsListener {

    void setFocusOnStart(boolean isFocusOnStart);

    void setEngineName(String engineName);

    void speakWithVolume(String text, int queueMode, float volume);

    void speakWithMode(String text, int queueMode);

    void onEngineStatus(int status);

    void reset();

    void restart();

    boolean isReady();
}

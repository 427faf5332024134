package com.mivatec.services.tts;

import android.content.res.Configuration;

import java.util.HashMap;

/**
 * Common contract for the version-specific text-to-speech services, which are created through
 * ServiceTextToSpeechFactory.
 */
public interface ServiceTextToSpeech {

	/**
	 * Passes the result of the TextToSpeech initialization
	 * to the ServiceTextToSpeech
	 */
	public void setInitAnswer(final int resultCode);

	/**
	 * Checks if TextToSpeech is ready
	 */
	public boolean isTextToSpeechReady();
	
	/**
	 * shutdown
	 */
	public void shutdown();

	/**
	 * runs TextToSpeech speak if ready
	 * @param text
	 * @param queue
	 * @param params
	 */
	public void speak(String text, int queue, HashMap<String, String> params);

	/**
	 * set audio ducking
	 * @param isOn
	 */
	public void setAudiDucking(boolean isOn);

	/**
	 * reInitTextToSpeech
	 */
	public void reInitTextToSpeech();

	/**
	 * on config change
	 * @param newConfig
	 */
	public void onConfigurationChanged(Configuration newConfig);

	/**
	 * if ttsEngine changes in settings
	 * @param engine
	 */
	public void onTtsEngineChanged(String engine);
}

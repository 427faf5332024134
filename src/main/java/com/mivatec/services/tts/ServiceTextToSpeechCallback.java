/*
 * Receives the ready flag each time an engine init attempt ends.
 */
package com.mivatec.services.tts;

public interface ServiceTextToSpeechCallback {
	public void onTTSStatus(boolean isTextToSpeechReady);
}

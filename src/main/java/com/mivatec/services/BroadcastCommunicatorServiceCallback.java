/*
 * Declares requests that ask the recording side for its current state: recording, countdown,
 * sensors, locations, GPS, text-to-speech, goal, auto-pause, saving, weather and connectivity. It
 * also declares commands that drive recording: starting with a countdown and sport type, pausing,
 * resuming, stopping, changing the countdown, locking keys and controlling text-to-speech.
 */
package com.mivatec.services;

public interface BroadcastCommunicatorServiceCallback {

	public void requestRecordingState();

	public void requestCountdown();

	public void requestSensorState();

	public void requestIsSelfStarted();

	public void requestLastKnownLocation();

	public void requestLocation();

	public void requestGpsStatus();

	public void requestTextToSpeechStatus();

	public void requestGoalUpdate();

	public void requestRequestAutoPauseState();

	public void requestIsWorkoutSaving();

	public void sendReInitTextToSpeech();

	public void sendSetTextToSpeech(boolean enabled);

	public void sendSetCountdown(int countdownTime);

	public void sendAddCountdown(int countdownTime);

	public void sendStartRecording(int countdownTime, long sportTypeId);

	public void sendPauseRecording();

	public void sendResumeRecording();

	public void sendStopRecording();

	public void sendRecordingKeysLocked(boolean locked);

	public void sendTestTextToSpeech();

	public void requestWeather();

	public void requestWeatherState();

	public void requestInternetConnection();

}

/*
 * Receives state from the recording side: recording state, countdown, goal progress with extras,
 * last known and current location, text-to-speech and GPS status, compass bearing, sensor state
 * and data sets, weather, workout and goal ids, saving and auto-pause state. Several of these
 * answer requests in BroadcastCommunicatorServiceCallback and
 * BroadcastCommunicatorApplicationCallback; for example, requestGpsStatus is answered by
 * onGpsStatus, and requestWorkoutId by onWorkoutId.
 */
package com.mivatec.services;

import android.location.Location;
import android.os.Bundle;

import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;

public interface BroadcastCommunicatorUiCallback {

	public void onRecordingState(RecordingState recordingState);

	public void onCountdown(int countdownTime);

	public void onGoalUpdate(long workoutId, int goalDisplay, Bundle extras);

	public void onLastKnownLocation(Location location);

	public void onLocation(Location location);

	public void onTextToSpeechStatus(TTSStatus ttsStatus);

	public void onGpsStatus(int gpsStatus, int gpsSource, boolean gpsFix, int gpsWildPointFilterQuality, int satelitesInView, int satService);

	public void onCompassBearing(double compassBearing);

	public void onSensorState(int sensorState);

	public void onSensorDataSet(int sensorId, int sensorType);

	public void onIsSelfStarted(boolean isSelfStarted);

	public void onWeather(Weather weather);

	public void onServiceWeatherState(WeatherServiceState weatherServiceState);

	public void onWorkoutId(long workoutId);

	public void onGoalId(long goalId);

	public void onIsWorkoutSaving(long workoutId, boolean workoutSaving);

	public void onAutopauseState(int autopauseState);

}

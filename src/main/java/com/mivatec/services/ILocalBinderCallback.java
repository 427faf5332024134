/*
 * Lists the events a local service pushes to its registered clients: sensor state and data, GPS
 * status and location, weather, text-to-speech status, countdown, recording state, workout id and
 * saving state, connectivity, goal changes, compass bearing, sport and type.
 */
package com.mivatec.services;

import android.location.Location;
import android.os.Bundle;

import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;

public interface ILocalBinderCallback {

	public void onSensorState(int state);

	public void onSensorDataSet(int heartrate, int batteryState);

	public void onMatGpsStatusChanged(int sensorState, int connectTry, boolean enabled, int sattelites, int locationAccuracy, int locationProvider);

	public void onLocationChanged(Location location);

	public void onWeather(Weather weather);

	public void onServiceWeatherState(WeatherServiceState weatherState);

	public void onTextToSpeechStatus(TTSStatus weatherState);

	public void onLastKnownLocation(Location location);

	public void onCountdown(int seconds);

	public void onRecordingState(RecordingState recordingState);

	public void onWorkoutId(long workoutNr);

	public void onWorkoutSavingChanged(boolean workoutSaving);

	public void onInternetConnectionChanged(boolean internetConnection);

	/**
	 * A goal change arrives as an id, an integer reason code and a Bundle of extra values.
	 */
	public void onGoalChanged(long goalId, int reason, Bundle bundle);

	public void onCompassBearing(float bearing);
	
	public void onType(int type);
	
	public void onSport(int sport);

	public void onNewBinding();

}

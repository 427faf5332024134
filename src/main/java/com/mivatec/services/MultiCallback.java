/*
 * Fans each service event out to every callback registered under a tag, so several clients can
 * listen through one ILocalBinderCallback. Callbacks live in a ConcurrentHashMap keyed by tag, so
 * registering under an existing tag replaces the earlier callback. Each event method walks the
 * map's entries and forwards the same arguments. Map iteration is weakly consistent: registering
 * or removing during a dispatch does not throw, and delivery order follows the map, not the order
 * of registration.
 */
package com.mivatec.services;

import android.location.Location;
import android.os.Bundle;

import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiCallback implements ILocalBinderCallback {

	/**
	 * A ConcurrentHashMap rejects null keys and values, so a null tag or callback makes put throw
	 * NullPointerException.
	 */
	private Map<String, ILocalBinderCallback> mMemory = new ConcurrentHashMap<String, ILocalBinderCallback>();

	public void setCallback(ILocalBinderCallback iLocalBinderCallback, String tag) {
		mMemory.put(tag, iLocalBinderCallback);
	}

	/**
	 * Removes by tag alone; the callback argument is not consulted, so whichever callback is
	 * stored under that tag goes.
	 */
	public void unsetCallback(ILocalBinderCallback iLocalBinderCallback, String tag) {
		mMemory.remove(tag);
	}

	@Override
	public void onWeather(Weather weather) {
		// An exception thrown by one callback propagates out of the loop, and the entries after it
		// do not receive the event.
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;
			callbackEntryMap.getValue().onWeather(weather);
		}
	}

	@Override
	public void onServiceWeatherState(WeatherServiceState weatherState) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onServiceWeatherState(weatherState);
		}
	}

	@Override
	public void onSensorState(int state) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onSensorState(state);
		}
	}

	@Override
	public void onSensorDataSet(int state, int hr) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onSensorDataSet(state, hr);
		}
	}

	@Override
	public void onCompassBearing(float bearing) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onCompassBearing(bearing);
		}
	}

	@Override
	public void onType(int type) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onType(type);
		}
	}
	
	@Override
	public void onSport(int sport) {
		for (Map.Entry<String, ILocalBinderCallback> callbackEntryMap : mMemory.entrySet()) {
			callbackEntryMap.getValue().onSport(sport);
		}
	}

	@Override
	public void onWorkoutId(long workoutNr) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onWorkoutId(workoutNr);
		}
	}

	@Override
	public void onMatGpsStatusChanged(int sensorState, int connectTry, boolean enabled, int sattelites, int locationAccuracy, int locationProvider) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onMatGpsStatusChanged(sensorState, connectTry, enabled, sattelites, locationAccuracy, locationProvider);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onLocationChanged(location);
		}
	}

	@Override
	public void onTextToSpeechStatus(TTSStatus textToSpeechStatus) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onTextToSpeechStatus(textToSpeechStatus);
		}
	}

	@Override
	public void onLastKnownLocation(Location location) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onLastKnownLocation(location);
		}
	}

	@Override
	public void onGoalChanged(long goalId, int reason, Bundle extras) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onGoalChanged(goalId, reason, extras);
		}
	}

	@Override
	public void onInternetConnectionChanged(boolean internetConnection) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onInternetConnectionChanged(internetConnection);
		}
	}

	@Override
	public void onWorkoutSavingChanged(boolean workoutSaving) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onWorkoutSavingChanged(workoutSaving);
		}
	}

	@Override
	public void onCountdown(int seconds) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onCountdown(seconds);
		}
	}

	@Override
	public void onRecordingState(RecordingState recordingState) {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
			if(callbackEntryMap.getValue() == null) return;			
			callbackEntryMap.getValue().onRecordingState(recordingState);
		}
	}

	@Override
	public void onNewBinding() {
		for(Map.Entry<String, ILocalBinderCallback> callbackEntryMap: mMemory.entrySet()) {
		if(callbackEntryMap.getValue() == null) return;			
		callbackEntryMap.getValue().onNewBinding();
		}
	}
	

	/**
	 * Returns this instance, so a caller can pass the whole multiplexer wherever a single
	 * ILocalBinderCallback is expected.
	 */
	public ILocalBinderCallback getCallback() {
		return this;
	}

}

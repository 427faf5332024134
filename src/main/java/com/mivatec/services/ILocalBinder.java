/*
 * Declares what a bound local service offers its clients: starting, pausing and stopping a
 * recording with a countdown, and reading GPS, sensor, weather, compass and connectivity state. It
 * also covers text-to-speech control and workout properties. Clients register for pushed updates
 * through setCallback and unsetCallback, which take a tag alongside the callback.
 */
package com.mivatec.services;

import android.location.Location;

import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.utils.Sport;

public interface ILocalBinder {

	// recording interface

	public void startRecording(int sport, Sport.Type type, long nr);

	public void stopRecording();

	public void pauseRecording();

	public void resumeRecording();

	public int getCountdown();

	public void setCountdown(int countdown);

	public void addCountdown(int addSeconds);

	public RecordingState getRecordingState();

	public boolean isWorkoutSaving();

	// GPS interface

	public void getMatGpsStatus();

	public Location getLastKnownLocation();

	public Location getLocation();

	// workout props

	public int getSport();

	public void setSport(int sport);

	public int getType();

	public void setType(int type);

	public long getWorkoutId();

	// sensor interface

	public int getSensorBatteryStatus();

	public int getSensorHeartrate();

	public int getSensorState();

	// weather interface

	public Weather getWeather();

	public WeatherServiceState getServiceWeatherState();

	public boolean isSelfStarted();

	// compass interface

	public float getCompassBearing();

	public void enableCompass(boolean enabled);

	// internet connection information

	public boolean getInternetConnection();

	// callback interface

	public void setCallback(ILocalBinderCallback iLocalBinderCallback, String tag);

	public void unsetCallback(ILocalBinderCallback iLocalBinderCallback, String tag);
	
	@Deprecated
	public ILocalBinderCallback getCallback();

	// text to speech control

	public void testVoiceOutputPreferences();

	public void setTextToSpeech(boolean textToSpeechOn);

	public void reInitTextToSpeech();

	public TTSStatus getTextToSpeechStatus();

	@Deprecated
	public boolean getManual();

	@Deprecated
	public int getHeartrate();

	@Deprecated
	public int getHeartrateMax();

	@Deprecated
	public int getHeartrateMin();

}

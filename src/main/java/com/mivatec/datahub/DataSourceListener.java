/*
 * Declares notifications about location providers, GPS status, recording state, table updates,
 * compass, weather, sensors, speech status, preferences, countdown, connectivity, goals and
 * workout saving. Most take the new value as their argument. The three table-update methods and
 * notifyWorkoutListChanged carry no row data, so a receiver must query for the changes itself.
 */
package com.mivatec.datahub;

import android.location.Location;

import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.goals.Goal;

public interface DataSourceListener {
    void notifyLocationProviderEnabled(boolean enabled);
    /**
     * Kept separate from enabled: a provider can be enabled yet report that it is not available.
     */
    void notifyLocationProviderAvailable(boolean available);
    void notifyLocationChanged(Location location);
    void notifyLastKnownLocationChanged(Location location);
    void notifyMatGpsStatusChanged(MatGpsStatus gpsStatus);
    /**
     * Passes only an id, so the receiver has to look up the changed list itself.
     */
    void notifyWorkoutListChanged(long id);
    void notifyRecordingStateChanged(RecordingState state);
    void notifyDatapointTableUpdated();
    void notifyWaypointTableUpdated();
    void notifyWorkoutTableUpdated();
    void notifyCompassChanged(float bearing);
    void notifyWeatherChanged(Weather weather);
    void notifySensorStateChanged(int sensorState);
    /**
     * The device type and the value are bare ints, matched by the caller's own numbering.
     */
    void notifySensorDataSetChanged(int devType, int val);
    void notifyServiceWeatherStateChanged(WeatherServiceState state);
    void notifyTextToSpeechStatusChanged(TTSStatus status);
    /**
     * Only the preference key is passed; the receiver reads the new value itself.
     */
    void notifyPreferenceChanged(String key);
    void notifyRecordingWorkoutChanged(MatDbWorkout workout);
    void notifyCountdownChanged(int countdown);
    void notifyInternetConnectionChanged(boolean connectivity);
    void notifyGoalChanged(Goal goal);
    void notifyIsWorkoutSavingChanged(boolean isWorkoutSaving);
}

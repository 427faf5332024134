/*
 * Declares a broad set of callbacks for live app state. It covers location, compass, sensors, GPS
 * status, weather, connectivity, speech and recording state, workout selection and updates, goals,
 * and display units and gender. Items such as markers, waypoints and datapoints each have a
 * per-item callback, a clear callback and a done callback with no payload. An implementer must
 * provide every method, even ones it ignores.
 */
package com.mivatec.datahub;

import android.location.Location;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.TTSStatus;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.goals.Goal;

import java.util.ArrayList;

public interface DataListener {
    void onLocationChanged(Location location);

    void onTextToSpeechStatus(TTSStatus text);
    void onRecordingType(boolean type);
    void onRecordingStateChanged(RecordingState state);
    void onCompassBearing(float bearing);
    void onSensorState(int sensorState);
    /**
     * Both the sensor and its value are plain ints, so the caller's numbering decides which sensor
     * is meant.
     */
    void onSensorDataSet(int sensorId, int value);
    void onInternetConnection(boolean connectivity);
    void onMatGpsStatusChanged(MatGpsStatus gpsStatus);
    void onServiceWeatherState(WeatherServiceState state);
    void onSport(int sportId);
    void onMarker(MatDbMarker marker);
    /**
     * Carries no data; the markers themselves arrive one by one through onMarker.
     */
    void onMarkerDone();

    void onCountdown(int countdown);
    void onWeather(Weather weather);
    void onWaypoint(MatDbWaypoint waypoint);
    /**
     * Unlike waypoints and datapoints, lap times arrive as a whole list in one call rather than
     * item by item.
     */
    void onLapTimeItemListChanged(ArrayList<MatDbLapTimeItem> items);
    void onNewWaypoint(MatDbWaypoint waypoint);
    /**
     * Receives the two waypoints on either side of the split together, in one call.
     */
    void onSegmentSplit(MatDbWaypoint wpA, MatDbWaypoint wpB);
    void onSampledInWaypoint(MatDbWaypoint waypoint);
    void onSampledOutWaypoint(MatDbWaypoint waypoint);
    void onClearWaypoints();
    void onNewWaypointsDone();

    void onDatapoint(MatDbDatapoint datapoint);
    void onClearDatapoints();
    /**
     * Pairs with onClearDatapoints and onDatapoint, but the interface itself does not enforce any
     * call order.
     */
    void onNewDatapointsDone();

    void onUnitTemperatureChanged(UnitTemperature unit);
    void onUnitLengthChanged(UnitLength unit);
    void onUnitEnergyChanged(UnitEnergy unit);
    void onGenderChanged(Gender gender);

    void onLastKnownLocationChanged(Location lastKnownLocation);

    void onSelectedWorkoutChanged(MatDbWorkout workout);
    void onRecordingWorkout(MatDbWorkout workout);
    void onWorkoutUpdated(MatDbWorkout workout);

    /**
     * Takes no argument, so an implementer has to reload the list itself.
     */
    void onWorkoutListChanged();

    void onGoalChanged(Goal goal);

    void onIsWorkoutSaving(boolean isSaving);

    void onClearMarker();
}

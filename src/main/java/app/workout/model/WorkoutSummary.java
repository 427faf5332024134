package app.workout.model;

import android.graphics.Bitmap;

/**
 * The header of one workout: the values of one row of the provider's workout table (see
 * MatDbProviderUtils.workoutValues and readWorkout), plus the thumbnail drawn from its route.
 * Distances are meters, times milliseconds, speeds meters per second.
 */
public class WorkoutSummary {
    public long id = -1;
    public int gps;
    public int hr;
    public int segments;
    public boolean hasWebAltitude;
    public Bitmap thumb;
    public String fileName;
    public int status;
    public String title;
    public String note;
    public int type;
    public int sport;
    public int weather;
    public boolean hasTemperature;
    public double temperature;
    public double wind;
    public double windDirection;
    public int humidity;
    public int rating;
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public double startLat;
    public double startLon;
    public double endLat;
    public double endLon;
    public double totDist;
    public double totDistFlat;
    public double distFlat;
    public double distClimbing;
    public double distDescent;
    public double distSegments;
    public long startTime;
    public long endTime;
    public long overallDuration;
    public long durationClimbing;
    public long durationDescent;
    public long durationFlat;
    public long segmentsDuration;
    public double minEle;
    public double maxEle;
    public double totEleClimbing;
    public double totEleDescent;
    public double startEle;
    public double endEle;
    public double meanEle;
    public double maxV;
    public double evrV;
    public double meanVClimbing;
    public double meanVDescent;
    public int fitness;
    public int minHr;
    public int maxHr;
    public double evrHr;
    public boolean hasEnergy;
    public int energy;
    public int steps;
    public int elevationStatus;
    public long workoutVersion;
    public boolean deleted;
    public String uuid;
    public int appVersionCode;
    public boolean hasHrTimeoutDetection;
    public boolean inSync;
    public long aktSegmentStartTime;
    public long lastSegmentDuration;
    public int tzo;
    public int gpsRateDisplayOn;
    public int gpsRateDisplayOff;
    public boolean hasTzo;
    public boolean hasAutoPause;
    public String goalUuid;
    public String goalData;
    public int goalType;
    public int eleThreshold;
    public double eleThresholdLastTaken;
    public double eleThresholdClimbing;
    public double eleThresholdDescent;

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public long getId() {
        return id;
    }

    // read by the GPX/TCX exports
    public long getStartTime() {
        return startTime;
    }

    /** moving time: the sum of the recorded segments' durations */
    public long getDuration() {
        return segmentsDuration;
    }

    public double getDistance() {
        return distSegments;
    }

    /** number of GPS points; per-point distances exist only when there are points */
    public int getDistanceType() {
        return gps;
    }

    public int getPointCount() {
        return gps;
    }

    public int getTrackPointCount() {
        return gps;
    }

    public double getMaxSpeed() {
        return maxV;
    }

    public double getAvgSpeed() {
        return evrV;
    }

    public int getEnergy() {
        return energy;
    }

    public double getAvgHeartRate() {
        return evrHr;
    }

    public double getMeanHeartRate() {
        return evrHr;
    }

    public int getMinHeartRate() {
        return minHr;
    }

    public int getMaxHeartRate() {
        return maxHr;
    }

    public double getMinLatitude() {
        return minLat;
    }

    public double getMinLongitude() {
        return minLon;
    }

    public double getMaxLatitude() {
        return maxLat;
    }

    public double getMaxLongitude() {
        return maxLon;
    }

    public int getSport() {
        return sport;
    }

    public int getFitness() {
        return fitness;
    }

    public int getWeather() {
        return weather;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getName() {
        return title;
    }

    public String getDescription() {
        return note;
    }
}

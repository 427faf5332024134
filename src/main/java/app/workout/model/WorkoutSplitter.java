/*
 * Turns a stream of workout samples, each carrying a cumulative distance, into evenly spaced split
 * points. Each update compares the sample with the previous one. Whenever the distance added
 * within one segment passes another stepSize, it places a point inside that sample step and
 * reports it to listener. Mode 0 reports each point as a Lap with duration, climb and descent;
 * mode 1 reports a WorkoutMarker. The first update only seeds state, and a sample that starts a
 * new segment adds no distance.
 */
package app.workout.model;

import app.broadcast.SharedHelpers;

public final class WorkoutSplitter {
    public final int mode; // 0 = laps, 1 = split markers
    /**
     * Distance between split points, in the units of the incoming distance values; set by the
     * constructor and by setUnit.
     */
    public double stepSize;

    public double speed;
    public double pace;
    public double altitude;
    public double costPerMeter;
    public long workoutId;
    public double distance;
    public long time;
    public int segment;
    public double prevSpeed;
    public double prevPace;
    public double prevAltitude;
    public double prevDistance;
    public long prevTime;
    public int prevSegment;

    public double stepPosition;
    public long interpolatedTime;
    public double interpolatedSpeed;
    public double interpolatedPace;
    public double interpolatedAltitude;
    public double stepsDone;
    public long timeAccum;
    /**
     * Starts at the first sample's time and grows only by time differences within a segment, so
     * the gap between one segment's last sample and the next segment's first sample is left out.
     */
    public long elapsedTime;
    public double distanceAccum;
    public long lastMarkerTime;
    public double distanceDelta;
    public long timeDelta;
    public boolean first = true;
    public double accumulatedCost;
    public double climbSum;
    public double descentSum;
    public double smoothedAltitude;

    public SplitListener listener;
    /**
     * smoothedAltitude takes a new altitude only when it differs by more than this; at the default
     * 0, any change is taken.
     */
    public double jitterThreshold = 0;

    /**
     * Modes other than 0 and 1 keep stepSize 1000.
     */
    public WorkoutSplitter(int mode) {
        stepSize = 1000;
        this.mode = mode;
        if (mode == 0) {
            stepSize = 500;
        } else if (mode == 1) {
            stepSize = 1000;
        }
    }

    /**
     * Unit 0 gives the constructor's sizes. Any other unit selects 804.672 for laps or 1609.344
     * for markers, the first being half the second. Modes other than 0 and 1 are left unchanged.
     */
    public final void setUnit(int unit) {
        if (mode == 0) {
            if (unit == 0) {
                stepSize = 500;
            } else {
                stepSize = 804.672;
            }
        } else if (mode == 1) {
            if (unit == 0) {
                stepSize = 1000;
            } else {
                stepSize = 1609.344;
            }
        }
    }

    /**
     * distance and time are cumulative; a drop in distance within a segment makes distanceDelta
     * negative and lowers distanceAccum.
     */
    public final void update(double speed, double pace, double altitude,
                             double costPerMeter, double distance, long time, int segment,
                             long workoutId, boolean flush) {
        this.speed = speed;
        this.pace = pace;
        this.altitude = altitude;
        this.costPerMeter = costPerMeter;
        this.workoutId = workoutId;
        this.distance = distance;
        this.time = time;
        this.segment = segment;

        // The first sample has nothing to difference against, so it only sets the interpolation
        // anchors and start times; distanceAccum stays where reset() or the initial value left it.
        if (first) {
            smoothedAltitude = altitude;
            interpolatedSpeed = speed;
            interpolatedPace = pace;
            interpolatedAltitude = altitude;
            stepPosition = 0;
            interpolatedTime = time;
            elapsedTime = time;
            first = false;
            accumulatedCost = 0.0D;
            timeDelta = 0;
            lastMarkerTime = time;
            climbSum = 0.0D;
            descentSum = 0.0D;
        } else {
            if (Math.abs(smoothedAltitude - altitude) > jitterThreshold) {
                smoothedAltitude = this.altitude;
            }

            // Only a sample in the same segment as the previous one adds distance and time. The
            // first sample of a new segment just becomes the baseline through the prev fields at
            // the end.
            if (this.segment == prevSegment) {
                distanceDelta = this.distance - prevDistance;
                distanceAccum += distanceDelta;
                timeDelta = this.time - prevTime;
                long startElapsedTime = elapsedTime;
                elapsedTime += timeDelta;
                long _prevElapsedTime = elapsedTime - timeDelta;
                double heightDelta = smoothedAltitude - prevAltitude;
                // Runs once for each stepSize boundary strictly passed: accumulated 1000 with
                // stepSize 1000 waits for the next sample. With stepSize 1000 and distanceAccum
                // 950 before a sample adding 100, distanceAccum becomes 1050, stepPosition 1000,
                // and f = (100 − 1050 + 1000) / 100 = 0.5, so the point lies halfway through this
                // sample. A jump of several steps emits several points in one call.
                for (; stepPosition + stepSize < distanceAccum; ) {
                    stepPosition += stepSize;
                    // fraction of the last distance step at which the split point lies
                    double f = (distanceDelta - distanceAccum + stepPosition)
                            / distanceDelta;
                    // A fraction above 1 still advances stepPosition but emits nothing for that
                    // step.
                    if (f > 1.0) {
                        continue;
                    }
                    // Speed, pace and smoothed altitude at the split point come from the current
                    // and previous values and f via SharedHelpers.scaleOffset.
                    interpolatedSpeed = SharedHelpers.scaleOffset(this.speed, prevSpeed, f, prevSpeed);
                    interpolatedPace = SharedHelpers.scaleOffset(this.pace, prevPace, f, prevPace);
                    interpolatedAltitude = SharedHelpers.scaleOffset(smoothedAltitude, prevAltitude, f, prevAltitude);
                    // Time on the elapsedTime scale: the step's start plus f of the sample's time
                    // difference; for example, start 600000, difference 20000 and f 0.5 give
                    // 610000.
                    interpolatedTime = startElapsedTime + (long) (f * (this.time - prevTime));
                    // Totals the distance of all points emitted so far; mode 1 reports it as the
                    // marker's distance, and the flush lap subtracts it.
                    stepsDone = stepsDone + stepSize;
                    timeAccum += interpolatedTime - lastMarkerTime;
                    timeDelta = timeAccum - _prevElapsedTime;
                    accumulatedCost += (interpolatedTime - _prevElapsedTime)
                            * costPerMeter;
                    // the rounded value is not used
                    Math.round(accumulatedCost * 100 / (interpolatedTime - lastMarkerTime));
                    _prevElapsedTime = timeAccum;
                    if (mode == 1) {
                        WorkoutMarker m = new WorkoutMarker();
                        m.workoutId = this.workoutId;
                        m.distance = stepsDone;
                        m.lat = interpolatedSpeed;
                        m.lon = interpolatedPace;
                        m.altitude = interpolatedAltitude;
                        m.segment = this.segment;
                        // Computed like interpolatedTime but from prevTime, so it keeps the gaps
                        // between segments.
                        m.durationWithPause = prevTime + (long) (f * (this.time - prevTime));
                        if (listener != null) {
                            listener.onMarker(m);
                        }
                    }
                    if (mode == 0) {
                        Lap lap = new Lap();
                        lap.distance = stepSize;
                        // Time since the previous split point, or since the first sample for the
                        // first lap, since lastMarkerTime is seeded on the same scale.
                        lap.duration = interpolatedTime - lastMarkerTime;
                        // The end time of the current sample, not of the split point.
                        lap.time = elapsedTime;
                        // Measured from the previous sample, or from the previous split point of
                        // this step, to the split point. Subtracting it from heightDelta below
                        // leaves only the remainder for the next lap.
                        double altDelta = interpolatedAltitude
                                - smoothedAltitude + heightDelta;
                        if (altDelta > 0) {
                            climbSum += altDelta;
                        } else {
                            descentSum += altDelta;
                        }

                        lap.climbing = climbSum;
                        lap.descent = Math
                                .abs(descentSum);
                        if (listener != null) {
                            listener.onLap(lap);
                        }

                        heightDelta -= altDelta;
                        // The sums restart so the next lap counts only height changes after this
                        // split point.
                        climbSum = 0.0D;
                        descentSum = 0.0D;
                    }

                    lastMarkerTime = interpolatedTime;
                    accumulatedCost = 0.0D;
                    timeDelta = (elapsedTime - timeAccum);
                }

                accumulatedCost += timeDelta * costPerMeter;

                {
                    // Whatever height change is left after the loop's laps belongs to the lap
                    // still in progress.
                    double v = heightDelta;
                    if (v > 0) {
                        climbSum += v;
                    } else {
                        descentSum += v;
                    }
                }

                // flush reports the unfinished lap: the distance beyond the last full step and the
                // time since the last split point. It changes no state and acts only on a
                // same-segment sample, so a flush on the first sample or at a segment change emits
                // nothing.
                if (flush && mode == 0) {
                    Lap lap = new Lap();
                    lap.distance = (distanceAccum - stepsDone);
                    lap.duration = (elapsedTime - lastMarkerTime);
                    lap.time = elapsedTime;
                    lap.climbing = climbSum;
                    lap.descent = Math.abs(descentSum);
                    if (listener != null) {
                        listener.onLap(lap);
                    }
                }
            } else {
                lastMarkerTime = interpolatedTime;
                // Restarts altitude smoothing at the new segment's altitude, so no climb or
                // descent is counted across the break.
                smoothedAltitude = this.altitude;
            }
        }

        // Saved in every branch, including the first sample; prevAltitude takes the smoothed
        // value, so heightDelta measures smoothed changes.
        prevSpeed = this.speed;
        prevPace = this.pace;
        prevAltitude = smoothedAltitude;
        prevDistance = this.distance;
        prevTime = this.time;
        prevSegment = this.segment;
    }

    /**
     * Without this between workouts, the next workout's first sample could be differenced against
     * the last sample of the previous one.
     */
    public final void reset() {
        prevSpeed = 0;
        prevPace = 0.0;
        prevAltitude = 0;
        prevDistance = 0;
        prevTime = 0;
        prevSegment = 0;
        speed = 0;
        pace = 0;
        altitude = 0;
        costPerMeter = 0;
        workoutId = 0;
        distance = 0;
        time = 0;
        segment = 0;
        interpolatedSpeed = 0.0;
        interpolatedPace = 0.0;
        interpolatedAltitude = 0.0;
        stepPosition = 0.0;
        interpolatedTime = 0;
        lastMarkerTime = 0;
        first = true;
        distanceAccum = 0.0;
        elapsedTime = 0;
        stepsDone = 0.0;
        timeAccum = 0;
        distanceDelta = 0.0;
        timeDelta = 0;
        accumulatedCost = 0.0;
        climbSum = 0.0;
        descentSum = 0.0;
        smoothedAltitude = 0;
    }

    /**
     * Called synchronously from update, inside the split loop, so points arrive in the order they
     * are found; onMarker fires only in mode 1 and onLap only in mode 0.
     */
    public interface SplitListener {
        void onMarker(WorkoutMarker wayPoint);

        void onLap(Lap lap);
    }
}

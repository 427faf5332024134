/*
 * Turns a stream of fixes into copies that carry a smoothed speed. addLocation derives a raw speed
 * from distance and time to the previous fix and replaces it with the median raw speed of the last
 * five seconds. It then appends the result to a timed window that averageSpeed averages. Input
 * fixes are copied, not changed, and previousLocation links consecutive calls, so fixes should
 * arrive in time order.
 */
package app.filter;

import app.workout.model.TrackPoint;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public final class SpeedSmoother {

    private static final long FIVE_SECONDS = 5000;

    public static final class TimedLocationQueue {
        public final LinkedList<Location> locations = new LinkedList<Location>();
        public final long windowMillis;

        public TimedLocationQueue(long windowMillis) {
            this.windowMillis = windowMillis;
        }
    }

    public static final class LocationSpeedComparator implements Comparator {
        public int compare(Object a, Object b) {
            Location locA = (Location) a;
            Location locB = (Location) b;
            return Float.compare(locA.getSpeed(), locB.getSpeed());
        }
    }

    public final TimedLocationQueue window;
    /**
     * Copies are made before smoothing, so each keeps its raw speed; the median is taken over
     * these, not over smoothed values.
     */
    public final ArrayList recentLocations = new ArrayList();
    public Location outputLocation;
    public double distanceMeters;
    public Location previousLocation;
    public Location currentLocation;

    public SpeedSmoother() {
        this.window = new TimedLocationQueue(2000L);
    }

    public SpeedSmoother(int windowSeconds) {
        this.window = new TimedLocationQueue(windowSeconds * 1000L);
    }

    public void addLocation(Location location) {
        // A null fix only clears the output; previousLocation and both windows are kept.
        if (location == null) {
            outputLocation = null;
            return;
        }

        currentLocation = new Location(location);

        float rawSpeed = 0.0f;
        if (previousLocation != null) {
            distanceMeters = TrackPoint.distanceBetweenLocations(currentLocation, previousLocation);
            long timeDelta = currentLocation.getTime() - previousLocation.getTime();
            double timeSec = timeDelta / 1000.0;

            // Gaps of half a second or less keep speed 0, so tiny intervals cannot inflate it, and
            // results under 0.5 also snap to 0; e.g. distance 12 over 4 s gives 3.
            if (timeSec > 0.5) {
                rawSpeed = (float) (distanceMeters / timeSec);
                if (rawSpeed < 0.5f) rawSpeed = 0.0f;
            }
        } else {
            distanceMeters = 0.0;
        }

        currentLocation.setSpeed(rawSpeed);

        // Add to five-second smoothing window
        recentLocations.add(new Location(currentLocation));
        // Entries older than five seconds before this fix are dropped; one exactly five seconds
        // old stays.
        long cutoff = currentLocation.getTime() - FIVE_SECONDS;
        while (!recentLocations.isEmpty() &&
                ((Location) recentLocations.get(0)).getTime() < cutoff) {
            recentLocations.remove(0);
        }

        float smoothedSpeed = 0.0f;
        int size = recentLocations.size();

        if (size != 0) {
            if (size == 1) {
                smoothedSpeed = ((Location) recentLocations.get(0)).getSpeed();
            } else {
                ArrayList sortedSpeeds = new ArrayList();
                int idx = size - 1;
                long latestTime = ((Location) recentLocations.get(idx)).getTime();
                for (; idx >= 0; idx--) {
                    Location loc = (Location) recentLocations.get(idx);
                    if (latestTime - loc.getTime() > FIVE_SECONDS) break;
                    sortedSpeeds.add(loc);
                }

                Collections.sort(sortedSpeeds, new LocationSpeedComparator());

                // Odd counts take the middle entry, e.g. 5 speeds use index (5 + 1) / 2 − 1 = 2;
                // even counts average the two middle ones, e.g. 1, 2, 3, 4 gives (2 + 3) / 2 =
                // 2.5.
                if (sortedSpeeds.size() % 2 == 1) {
                    int medianIdx = (sortedSpeeds.size() + 1) / 2 - 1;
                    smoothedSpeed = ((Location) sortedSpeeds.get(medianIdx)).getSpeed();
                } else {
                    int lowerIdx = sortedSpeeds.size() / 2 - 1;
                    int upperIdx = sortedSpeeds.size() / 2;
                    float lower = ((Location) sortedSpeeds.get(lowerIdx)).getSpeed();
                    float upper = ((Location) sortedSpeeds.get(upperIdx)).getSpeed();
                    smoothedSpeed = (float) (((double) lower + upper) / 2.0);
                }
            }
        }

        // This one object becomes the output, enters the window and becomes previousLocation, so
        // all three hold the smoothed speed.
        currentLocation.setSpeed(smoothedSpeed);
        outputLocation = currentLocation;

        LinkedList<Location> queue = window.locations;
        queue.add(outputLocation);

        long queueTime = outputLocation.getTime();
        // With 2000 ms, an entry 2001 ms older than the newest is dropped; one exactly 2000 ms
        // older stays.
        while (!queue.isEmpty() && queue.get(0).getTime() < queueTime - window.windowMillis) {
            queue.remove(0);
        }

        previousLocation = currentLocation;
    }

    /**
     * Mean speed over window entries that report a speed; returns 0 when none do, since sum is
     * still 0.
     */
    public float averageSpeed() {
        LinkedList<Location> queue = window.locations;
        float sum = 0.0f;
        float count = 0.0f;

        for (Location loc : queue) {
            if (loc.hasSpeed()) {
                sum += loc.getSpeed();
                count++;
            }
        }

        return count > 0.0f ? sum / count : sum;
    }
}

package androidx.activity;

import android.app.Activity;
import android.content.Context;

import app.workout3.Goal;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;
import ble.BleHeartRateProvider;
import ble.BleScanner;
import ble.BluetoothWearLinkConnection;

import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.goalview.GoalView;

import enums.EnumCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/** Static helpers of the app shared by several screens and services. */
public final class c0_2 {

    /** Throws IllegalStateException when the condition does not hold. */
    public static void d(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * The set of elevation tiles whose download failed, as TileDownloader saved it in dem/hgtfailures;
     * null when nothing was saved yet.
     */
    public static Object H(Context context) throws IOException {
        File file = new File(context.getDir("dem", 0), "hgtfailures");
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * The heart-rate sensor provider for a provider name as stored with the device: "AndroidBLE"
     * for Bluetooth LE belts, "PolarWearLink" for classic Polar belts; null for any other name.
     */
    public static BleScanner I(String providerName) {
        if ("AndroidBLE".equals(providerName)) {
            return new BleHeartRateProvider();
        }
        if ("PolarWearLink".equals(providerName)) {
            return new BluetoothWearLinkConnection();
        }
        return null;
    }

    /**
     * The licence check behind premium features, the back-end account and crash uploads: it passes
     * only while Play billing holds a purchase that b0_2.K verified against the key the server
     * supplies. Billing can't connect here (no Play store), so no purchase is ever held and the
     * check never passes.
     */
    public static boolean L(Context context) {
        return false;
    }

    /**
     * Called by the main screen's onCreate once its toolbar and cloud sync are set up. Nothing in
     * the callers says what else it does, so it does nothing more.
     */
    public static void M(Activity activity) {
    }

    /** The energy of a workout for the user's weight in kg (see CalorieCalculator). */
    public static double F(app.workout.model.WorkoutSummary summary, double weight) {
        return CalorieCalculator.calculate(summary, weight);
    }

    /**
     * Fills a goal view: an interval workout as its row of intervals (time intervals by their
     * length in ms, distance intervals by the time they take at the middle of their speed band),
     * with interval number active (1-based, 0 for none) marked; any other goal as a bar of its
     * progress toward the goal value.
     */
    public static void k0(Context context, GoalView view, Goal goal, int active) {
        if (context == null || view == null || goal == null) {
            return;
        }
        if (goal instanceof IntervalWorkout) {
            view.intervals.clear();
            for (WorkoutInterval interval : ((IntervalWorkout) goal).intervals) {
                long duration = (long) interval.size;
                if (EnumCodes.ordinal(interval.intervalType) == 1) {
                    double min = interval.minSpeed;
                    double max = interval.maxSpeed;
                    if (interval.indication != 2) {
                        Sport sport = Sports.getSport(context, interval.sport);
                        min = interval.speed == 3 ? sport.getSpeedSteadyFast() : interval.speed == 2 ? sport.getSpeedSlowSteady() : sport.getSpeedTooSlow();
                        max = interval.speed == 3 ? sport.getSpeedTooFast() : interval.speed == 2 ? sport.getSpeedSteadyFast() : sport.getSpeedSlowSteady();
                    }
                    duration = (long) (interval.size * 1000d / (min + (max - min) / 2d));
                }
                // kinds of the goal view: 0 own speed, 1 slow, 2 moderate, 3 fast, 4 warm-up or
                // cool-down, 5 to 9 heart-rate zones 1 to 5
                int kind;
                if (interval.special == 2 || interval.special == 3) {
                    kind = 4;
                } else if (interval.goalType == 2) {
                    kind = 4 + interval.hrZone;
                } else {
                    kind = interval.indication == 2 ? 0 : interval.speed;
                }
                view.intervals.add(new GoalView.IntervalEntry(kind, duration));
            }
            view.setType(0);
            view.setActiveIntervalNumber(active);
        } else if (goal instanceof GoalTrigger) {
            GoalTrigger trigger = (GoalTrigger) goal;
            view.setType(1);
            view.setGoalValue(trigger.goalValue > 0 ? Math.min(1d, trigger.actual / trigger.goalValue) : 0d);
        }
        view.invalidate();
    }

    /** The total length of an interval workout: its time, its distance, or both joined by " + ". */
    public static String K(Context context, IntervalWorkout workout) {
        long totalDuration = 0;
        double totalDistance = 0d;
        for (WorkoutInterval interval : workout.intervals) {
            if (EnumCodes.ordinal(interval.intervalType) == 1) {
                totalDistance += interval.size;
            } else {
                totalDuration += (long) interval.size;
            }
        }
        WorkoutFormater formatter = new WorkoutFormater(context);
        if (totalDuration != 0 && totalDistance != 0) {
            return formatter.formatDuration(totalDuration) + " + " + formatter.formatDistance(totalDistance, true);
        }
        return totalDistance != 0 ? formatter.formatDistance(totalDistance, true) : formatter.formatDuration(totalDuration);
    }
}

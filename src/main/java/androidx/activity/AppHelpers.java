package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import app.billing.BillingManager;
import app.workout2.UnitFormatter;
import app.workout3.Goal;
import app.workout3.GoalTrigger;
import app.workout3.IntervalWorkout;
import app.workout3.WorkoutInterval;
import ble.BleHeartRateProvider;
import ble.BleScanner;
import ble.BluetoothWearLinkConnection;

import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.goalview.GoalView;

import enums.EnumCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/** Static helpers of the app shared by several screens and services. */
public final class AppHelpers {

    /** Throws IllegalStateException when the condition does not hold. */
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * The set of elevation tiles whose download failed, as TileDownloader saved it in dem/hgtfailures;
     * null when nothing was saved yet.
     */
    public static Object readFailedTiles(Context context) throws IOException {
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
    public static BleScanner createHeartRateProvider(String providerName) {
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
     * only while Play billing holds a purchase that MiscHelpers.K verified against the key the server
     * supplies: BillingManager keeps a purchase in its list only after that check.
     */
    public static boolean L(Context context) {
        BillingManager billing = BillingManager.instance;
        return billing != null && billing.isProductPurchased("premium_monthly");
    }

    /**
     * Called by the main screen's onCreate once its toolbar and cloud sync are set up. Nothing in
     * the callers says what else it does, so it does nothing more.
     */
    public static void M(Activity activity) {
    }

    /** The energy of a workout for the user's weight in kg (see CalorieCalculator). */
    public static double calculateEnergy(app.workout.model.WorkoutSummary summary, double weight) {
        return CalorieCalculator.calculate(summary, weight);
    }
    /**
     * Title line of a trigger goal: its kind and target, e.g. "Distance goal: 10.00 km". The target
     * is kept in ms, m, J or m by goal type 1 to 4.
     */
    public static void setGoalTitle(Context context, UnitFormatter formatter, TextView titleView, GoalTrigger goal) {
        String target;
        switch (EnumCodes.ordinal(goal.goalType)) {
            case 1:
                target = UnitFormatter.formatHms((long) goal.goalValue);
                break;
            case 2:
                target = formatter.formatDistancePrecise(goal.goalValue, true);
                break;
            case 3:
                target = formatter.formatEnergy(goal.goalValue / 1000.0d, true);
                break;
            case 4:
                target = formatter.formatElevation(goal.goalValue, true, false);
                break;
            default:
                target = "";
        }
        titleView.setText(goal.getTitle() + ": " + target);
    }

    /**
     * Fills a goal view: a trigger goal as its progress bar (type 1, share reached 0..1), an
     * interval workout as its row of intervals (type 0) sized by each interval's length, with
     * interval number stage (1-based, 0 for none) marked. Bar kinds: 0 warm-up/cool-down, 1 to 4
     * the speed zone, 5 to 9 the heart rate zone (5 maximum, 6 very light ... 9 hard).
     */
    public static void fillGoalView(Context context, GoalView view, Goal goal, int stage) {
        view.intervals.clear();
        if (goal instanceof GoalTrigger) {
            GoalTrigger trigger = (GoalTrigger) goal;
            view.type = 1;
            double share = trigger.goalValue > 0 ? trigger.actual / trigger.goalValue : 0;
            view.goalValue = (float) Math.max(0, Math.min(1, share));
        } else if (goal instanceof IntervalWorkout) {
            view.type = 0;
            for (WorkoutInterval interval : ((IntervalWorkout) goal).intervals) {
                int kind;
                if (interval.getSpecial() != 0) {
                    kind = 0;
                } else if (interval.goalType == 2) {
                    kind = interval.hrZone >= 5 ? 5 : 5 + Math.max(1, interval.hrZone);
                } else {
                    kind = EnumCodes.ordinal(interval.speed) + 1;
                }
                view.intervals.add(new GoalView.IntervalEntry(kind, Math.max(1L, (long) interval.size)));
            }
            view.activeIntervalNumber = stage;
        }
        view.invalidate();
    }

    /** The total length of an interval workout: its time, its distance, or both joined by " + ". */
    public static String formatWorkoutLength(Context context, IntervalWorkout workout) {
        long totalDuration = 0;
        double totalDistance = 0d;
        for (WorkoutInterval interval : workout.intervals) {
            if (interval.intervalType == 1) {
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

    /**
     * A Withings getmeas answer: its status as timestamp (0 is success) and one segment per measure
     * group (grpid as start, date in seconds as end, category as count, each measure as a point of
     * value, type and unit exponent).
     */
    public static track.model.TimedTrack readWithingsMeasures(android.util.JsonReader reader) throws IOException {
        long status = -1;
        java.util.ArrayList<track.model.Segment> segments = new java.util.ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("status".equals(name)) {
                status = reader.nextLong();
            } else if ("body".equals(name) && reader.peek() == android.util.JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!"measuregrps".equals(reader.nextName())) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        long grpid = 0, date = 0;
                        int category = 0;
                        java.util.ArrayList<track.model.Point2> points = new java.util.ArrayList<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String field = reader.nextName();
                            if ("grpid".equals(field)) grpid = reader.nextLong();
                            else if ("date".equals(field)) date = reader.nextLong();
                            else if ("category".equals(field)) category = reader.nextInt();
                            else if ("measures".equals(field)) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    int value = 0, type = 0, unit = 0;
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String key = reader.nextName();
                                        if ("value".equals(key)) value = reader.nextInt();
                                        else if ("type".equals(key)) type = reader.nextInt();
                                        else if ("unit".equals(key)) unit = reader.nextInt();
                                        else reader.skipValue();
                                    }
                                    reader.endObject();
                                    points.add(new track.model.Point2(value, type, unit));
                                }
                                reader.endArray();
                            } else reader.skipValue();
                        }
                        reader.endObject();
                        segments.add(new track.model.Segment(grpid, date, category, points));
                    }
                    reader.endArray();
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new track.model.TimedTrack(status, new track.model.Track(segments));
    }
}

/*
 * Renders one configurable workout statistic into a label TextView and a value TextView. Callers
 * bind the two views, choose a stat type, and push live data through setters for heart rate,
 * sensor state, location, GPS status and workout summary. Each setter stores its value and calls
 * updateDisplay, which switches on the stat type to rebuild both texts from whatever is stored.
 * The items array offers the fourteen stat types for selection. Values read from the workout
 * summary need a non-null summary with a non-negative id, and most also need the sport found by
 * sourceId to have category 0.
 */
package app.workout.metrics;

import com.mivatec.R;

import app.dialog.SelectableItem;

import app.prefs2.TimeSource;

import app.workout.model.WorkoutSummary;

import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.widget.TextView;

public final class StatsRowBinder {

    public final Context context;
    /**
     * Chooses between two formats for time (type 1) and distance (type 4); other stat types ignore
     * it.
     */
    public final boolean imperial;
    public final UnitFormatter formatter;
    /**
     * One entry per stat type; the final constructor argument of each is a stat type handled in
     * updateDisplay, from 1 to 14.
     */
    public final SelectableItem[] items;
    /**
     * Selected stat, 1 to 14; any other value makes updateDisplay leave both views as they are.
     */
    public int statType;
    public TextView valueView;
    public TextView labelView;

    public int heartRate;
    public int gpsStatus;
    /**
     * Null, or a summary with a negative id, counts as no workout for every stat that reads it.
     */
    public WorkoutSummary workout;
    public Location location;
    /**
     * Only state 0 lets live speed and pace use the location's speed.
     */
    public int recordingState;
    public int hrState;

    public int satellitesUsed;
    public int satellitesInView;
    /**
     * Looked up through SportTypes.getById; most workout and location values show only when that
     * sport's category is 0.
     */
    public int sourceId;

    public StatsRowBinder(FragmentActivity activity, boolean isImperial) {
        this.context = activity;
        this.imperial = isImperial;
        this.formatter = new UnitFormatter(activity);
        this.items = new SelectableItem[]{
                new SelectableItem(false, activity.getResources().getString(R.string.time_goal_start), R.drawable.stopwatch, 1),
                new SelectableItem(false, activity.getResources().getString(R.string.speed_goal_start), R.drawable.ic_speedometer2, 2),
                new SelectableItem(false, activity.getResources().getString(R.string.average_speed), 2131231208, 13),
                new SelectableItem(false, activity.getResources().getString(R.string.pace), R.drawable.ic_pace, 7),
                new SelectableItem(false, activity.getResources().getString(R.string.average_pace), 2131231186, 14),
                new SelectableItem(false, activity.getResources().getString(R.string.date_caps), R.drawable.ic_date, 12),
                new SelectableItem(false, activity.getResources().getString(R.string.heart_rate), R.drawable.calories2, 3),
                new SelectableItem(false, activity.getResources().getString(R.string.distance), R.drawable.pin_black2, 4),
                new SelectableItem(false, activity.getResources().getString(R.string.elevation_change), R.drawable.altitude, 5),
                new SelectableItem(false, activity.getResources().getString(R.string.energy), R.drawable.fork_knife, 9),
                new SelectableItem(false, activity.getResources().getString(R.string.ascend), R.drawable.ic_ascend2, 10),
                new SelectableItem(false, activity.getResources().getString(R.string.descend), R.drawable.ic_descend2, 11),
                new SelectableItem(false, activity.getResources().getString(R.string.lap), R.drawable.ic_laps, 6),
                new SelectableItem(false, activity.getResources().getString(2131952050), R.drawable.ic_calendar2, 8)
        };
    }

    /**
     * Ignored until bindViews has supplied both views, so a type chosen before binding is lost;
     * once bound it stores the type and redraws.
     */
    public final void setStatType(int type) {
        if (valueView != null && labelView != null) {
            statType = type;
            updateDisplay();
        }
    }

    /**
     * Stores without redrawing, so call updateIfBound afterwards; a non-numeric string throws
     * NumberFormatException and leaves statType unchanged.
     */
    public final void setStatTypeFromString(String type) {
        statType = Integer.parseInt(type);
    }

    /**
     * Decimal form of statType, for example 7 becomes "7", which setStatTypeFromString reads back.
     */
    public final String getStatTypeString() {
        StringBuilder bld = new StringBuilder();
        bld.append(statType);
        return bld.toString();
    }

    /**
     * Does nothing until both views are bound; updateDisplay repeats the same check itself.
     */
    public final void updateIfBound() {
        if (valueView != null && labelView != null) {
            updateDisplay();
        }
    }

    public final void updateDisplay() {

        // Every setter calls this, possibly before bindViews, so unbound views are a normal case
        // rather than an error.
        if (valueView == null || labelView == null) {
            return;
        }

        int stat = statType;
        boolean istr = imperial;
        Context ctx = context;
        UnitFormatter format = formatter;

        switch (stat) {
            case 1:
                // With the imperial flag the duration goes through formatMinSec and the fallback
                // is default_time2; otherwise formatHms and default_time are used. A null summary
                // or negative id selects the fallback.
                if (istr) {
                    String timeStr = ctx.getResources().getString(R.string.time_goal_start);
                    labelView.setText(timeStr);
                    if (workout != null && workout.id >= 0) {
                        valueView.setText(UnitFormatter.formatMinSec(workout.segmentsDuration));
                        return;
                    } else {
                        valueView.setText(ctx.getResources().getString(R.string.default_time2));
                        return;
                    }
                }
                String timeStr = ctx.getResources().getString(R.string.time_goal_start);
                labelView.setText(timeStr);
                if (workout != null && workout.id >= 0) {
                    valueView.setText(UnitFormatter.formatHms(workout.segmentsDuration));
                    return;
                } else {
                    valueView.setText(ctx.getResources().getString(R.string.default_time));
                    return;
                }
            case 2:
                String speedStr = ctx.getResources().getString(2131952226) + " (" + format.getSpeedUnit() + ")";
                labelView.setText(speedStr);
                if (hasGpsFix(gpsStatus)) {
                    // Live speed shows only for a location in recording state 0 from a category-0 source.
                    // Otherwise it shows zero rather than dashes.
                    if (location == null || recordingState != 0 || SportTypes.getById(sourceId).category != 0) {
                        valueView.setText(format.formatSpeed(0.0d, false));
                        return;
                    } else {
                        valueView.setText(format.formatSpeed(location.getSpeed(), false));
                        return;
                    }
                }
                // Without a GPS fix (status outside 2 to 4) dashes show.
                valueView.setText("---");
                return;
            // Average pace converts the workout's evrV speed to pace; dashes show for no summary,
            // a negative id or a sport outside category 0.
            case 14:
                String avgPaceStr = ctx.getResources().getString(R.string.average_pace) + " (" + format.getPaceUnit() + ")";
                labelView.setText(avgPaceStr);
                if (workout == null || SportTypes.getById(sourceId).category != 0) {
                    valueView.setText("---");
                    return;
                } else if (workout.id < 0) {
                    valueView.setText("---");
                    return;
                } else {
                    valueView.setText(format.formatSpeedAsPace(workout.evrV, false));
                    return;
                }
            // Same checks as average pace, with evrV shown as a speed.
            case 13:
                String avgSpeedStr = ctx.getResources().getString(R.string.average_speed) + " (" + format.getSpeedUnit() + ")";
                labelView.setText(avgSpeedStr);
                if (workout == null || SportTypes.getById(sourceId).category != 0) {
                    valueView.setText("---");
                    return;
                } else if (workout.id < 0) {
                    valueView.setText("---");
                    return;
                } else {
                    valueView.setText(format.formatSpeed(workout.evrV, false));
                    return;
                }
            case 7:
                String paceStr = ctx.getResources().getString(R.string.pace) + " (" + format.getPaceUnit() + ")";
                labelView.setText(paceStr);
                if (hasGpsFix(gpsStatus)) {
                    // Without a usable location, or outside state 0 and category 0, a zero pace
                    // shows, unlike the dashes used without a fix.
                    if (location == null || recordingState != 0 || SportTypes.getById(sourceId).category != 0) {
                        valueView.setText(format.formatPace(0.0d, false));
                        return;
                    }
                    float pace;
                    // Speeds at or below 0.2777777777 give pace 0 instead of a very large 1/speed;
                    // for example a speed of 2.5 metres per second gives 1 / 2.5 = 0.4 seconds per
                    // metre before formatPace formats it.
                    if (location.getSpeed() > 0.2777777777) {
                        pace = 1.0f/location.getSpeed();
                    } else {
                        pace = 0;
                    }
                    valueView.setText(format.formatPace(pace, false));
                    return;
                }
                valueView.setText("---");
                return;
            case 3:
                String heartRateStr =
                        ctx.getResources().getString(R.string.heart_rate) + " (" + ctx.getResources().getString(R.string.bpm) + ")";
                labelView.setText(heartRateStr);
                // A reading of 0 counts as no reading. A value shows only in heart rate sensor
                // states 2 and 4.
                if (heartRate == 0 || (hrState != 2 && hrState != 4)) {
                    valueView.setText(ctx.getResources().getString(R.string.default_heart_rate2));
                    return;
                } else {
                    StringBuilder bld = new StringBuilder();
                    bld.append(heartRate);
                    valueView.setText(bld.toString());
                    return;
                }
            case 4:
                // With the imperial flag set, distance uses formatDistance; otherwise it uses
                // formatDistancePrecise. Either way, missing or empty data shows zero.
                if (istr) {
                    String distanceStr = ctx.getResources().getString(R.string.distance) + " (" + format.getDistanceUnit() + ")";
                    labelView.setText(distanceStr);
                    if (workout == null || SportTypes.getById(sourceId).category != 0 || workout.id < 0) {
                        valueView.setText(format.formatDistance(0.0d));
                        return;
                    } else {
                        valueView.setText(format.formatDistance(workout.distSegments));
                        return;
                    }
                }
                String distanceStr = ctx.getResources().getString(R.string.distance) + " (" + format.getDistanceUnit() + ")";
                labelView.setText(distanceStr);
                if (workout == null || SportTypes.getById(sourceId).category != 0 || workout.id < 0) {
                    valueView.setText(format.formatDistancePrecise(0.0d, false));
                    return;
                } else {
                    valueView.setText(format.formatDistancePrecise(workout.distSegments, false));
                    return;
                }
            case 5:
                String elevationStr =
                        ctx.getResources().getString(R.string.elevation_change) + " (" + format.getElevationUnit() + ")";
                labelView.setText(elevationStr);
                // Dashes show without a GPS fix, a location or a category-0 sport; otherwise a
                // "dem" double in the location extras is preferred over the raw GPS altitude.
                if (!hasGpsFix(gpsStatus) || location == null || SportTypes.getById(sourceId).category != 0) {
                    valueView.setText("---");
                    return;
                } else if (location.getExtras() == null || !location.getExtras().containsKey("dem")) {
                    valueView.setText(format.formatElevation(location.getAltitude(), false, false));
                    return;
                } else {
                    valueView.setText(format.formatElevation(location.getExtras().getDouble("dem"), false, false));
                    return;
                }
            case 10:
                String ascentStr = ctx.getResources().getString(R.string.ascend) + " (" + format.getElevationUnit() + ")";
                labelView.setText(ascentStr);
                // Ascent shows the workout's totEleClimbing, and zero when no valid category-0
                // workout is present.
                if (workout == null || SportTypes.getById(sourceId).category != 0 || workout.id < 0) {
                    valueView.setText(format.formatElevation(0.0d, false, false));
                    return;
                } else {
                    valueView.setText(format.formatElevation(workout.totEleClimbing, false, false));
                    return;
                }
            case 11:
                String descentStr = ctx.getResources().getString(R.string.descend) + " (" + format.getElevationUnit() + ")";
                labelView.setText(descentStr);
                // Descent mirrors ascent, using totEleDescent.
                if (workout == null || SportTypes.getById(sourceId).category != 0 || workout.id < 0) {
                    valueView.setText(format.formatElevation(0.0d, false, false));
                    return;
                } else {
                    valueView.setText(format.formatElevation(workout.totEleDescent, false, false));
                    return;
                }
            case 6:
                String lapStr =
                        ctx.getResources().getString(R.string.lap) + " (" + ctx.getResources().getString(R.string.laps_short) + ")";
                labelView.setText(lapStr);
                // Shows used/in-view satellites, for example 3/5. Neither count is range-checked.
                StringBuilder bld = new StringBuilder();
                bld.append(satellitesUsed);
                bld.append("/");
                bld.append(satellitesInView);
                valueView.setText(bld.toString());
                return;
            case 12:
                String title = ctx.getResources().getString(R.string.date_caps);
                labelView.setText(title);
                // Shows the current time from TimeSource, not any workout time; FORMAT_SHOW_TIME
                // formats it with the time of day.
                String date = DateUtils.formatDateTime(ctx, TimeSource.getInstance2().now(), DateUtils.FORMAT_SHOW_TIME);
                valueView.setText(date);
                return;
            case 9:
                String eString = ctx.getResources().getString(R.string.energy) + " (" + format.getEnergyUnit() + ")";
                labelView.setText(eString);
                // Without a valid category-0 workout the label is replaced by the bare energy unit
                // and the value is zero.
                if (workout == null || SportTypes.getById(sourceId).category != 0 || workout.id < 0) {
                    labelView.setText(format.getEnergyUnit());
                    valueView.setText(format.formatEnergy(0.0d, false));
                    return;
                } else if (workout.energy >= 0) {
                    valueView.setText(format.formatEnergy(workout.energy, false));
                    return;
                } else {
                    valueView.setText("---");
                    return;
                }
            case 8:
                String wString = ctx.getResources().getString(2131952050);
                labelView.setText(wString);
                // Shows the workout's segment count; unlike most cases the sport category is not
                // checked, and a missing summary or negative id shows "0".
                if (workout == null || workout.id < 0) {
                    valueView.setText("0");
                    return;
                } else {
                    StringBuilder countBld = new StringBuilder();
                    countBld.append(workout.segments);
                    valueView.setText(countBld.toString());
                    return;
                }
            default:
        }
    }

    /**
     * Each of these setters stores its value and redraws at once, whichever stat is selected.
     */
    public final void setHeartRate(int val) {
        heartRate = val;
        updateDisplay();
    }

    public final void setHrState(int val) {
        hrState = val;
        updateDisplay();
    }

    public final void setLocation(Location val) {
        location = val;
        updateDisplay();
    }

    /**
     * Binding redraws immediately, so the views show the current stat as soon as they are
     * attached.
     */
    public final void bindViews(TextView valV, TextView labV) {
        valueView = valV;
        labelView = labV;
        updateDisplay();
    }

    /**
     * The arguments are GPS status, satellites used and satellites in view, in that order.
     */
    public final void setGpsStatus(int v, int t, int l) {
        // The stored status feeds hasGpsFix for speed, pace and elevation; the two counts feed the
        // used/in-view text.
        gpsStatus = v;
        satellitesUsed = t;
        satellitesInView = l;
        updateDisplay();
    }

    public final void setWorkout(WorkoutSummary val) {
        workout = val;
        updateDisplay();
    }

    /**
     * GPS statuses 2, 3 and 4 (poor, moderate and good fix) count. Live speed, pace and elevation
     * show a value only for these.
     */
    public static boolean hasGpsFix(int gpsStatus) {
        boolean distance;
        // Status 0, 1, 5 and every other value outside 2 to 4 count as no fix.
        switch (gpsStatus) {
            case 2:
            case 3:
            case 4:
                distance = true;
                break;
            default:
                distance = false;
        }
        return distance;
    }
}

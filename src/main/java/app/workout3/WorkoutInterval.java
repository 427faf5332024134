/*
 * Describes one step of an interval workout, with either a speed target or a heart-rate target,
 * and turns it into display text, spoken prompts and JSON. The static helpers speedBounds,
 * formatPace, buildSpeedAnnouncement and buildTtsAnnouncement read the live thresholds from a
 * WorkoutState, locking on it where a field has no synchronized getter, and they read the
 * length-unit preference on every call. checkAlert compares the speed or heart rate measured since
 * its last check with the target and moves its own warning markers forward. toIntervalJson or
 * toConfigJson writes the plan form, which the JSON constructor reads back, while stateToJson and
 * restoreState carry the progress fields across a restart.
 */
package app.workout3;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.StringConcat;

import com.jalsarix.global.R;

import app.workout.model.UserSettings;

import app.sensor.model.HeartRateZones;

import app.speech.SpeechFormatter;

import app.util.StringUtils2;

import enums.EnumCodes;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorkoutInterval {
    public final Context context;
    public boolean loaded;
    /**
     * goalType 1 targets speed and 2 targets heart rate. indication 2 uses the explicit
     * minSpeed/maxSpeed range, and any other value uses the band named by speed; checkAlert and
     * the announcement builders branch on these codes.
     */
    public int intervalType, speed, indication, special, trackIndex, splitIndex, goalType;
    public double size, maxSpeed, minSpeed;
    public double actualTempSize;
    /**
     * Both times use the same milliseconds as WorkoutState.getSegmentsDuration, from which
     * checkAlert subtracts them.
     */
    public double startTime, lastSpeedWarningTime;
    /**
     * Distances use the units of WorkoutState.getDistance; lastSpeedWarningDistance is the
     * distance at the last completed alert window.
     */
    public double startSize, startDistance, lastSpeedWarningDistance;
    public String label, intervalMessage, intervalSubMessage;
    public boolean isPaceType;
    public int announce, sport;
    public boolean stopWorkout, unusedFlag;
    public double unusedC, unusedD, unusedE, unusedF;
    public int hrZone, minHr, maxHr;
    // Run state of one pass of IntervalWorkout.update: what to signal and speak, and the overshoot
    // the next interval takes over.
    public String pendingSpeech = "";
    public int pendingState = -1, pendingIcon = -1;
    public boolean started, completed;
    public double segmentStartTime, segmentStartDistance, lastTime, lastDistance;
    public double overdistance, overdistanceDuration;

    /**
     * The defaults give a speed goal in band 1 with band-based indication, heart-rate zone 2, and
     * no track or split position (-1). The JSON constructor starts from these same values.
     */
    public WorkoutInterval(Context context) {
        trackIndex = -1;
        splitIndex = -1;
        announce = 0;
        indication = 1;
        stopWorkout = false;
        hrZone = 2;
        speed = 1;
        special = 1;
        intervalType = 2;
        goalType = 1;
        this.context = context;
    }

    // speed codes: 1 slow, 2 moderate, 3 fast
    public static double[] speedBounds(int speed, WorkoutState state) {
        double min, max;
        switch (speed) {
            case 1:
                // speedTooSlow has no synchronized getter, so it is read under the state's own
                // monitor, which is the same lock its getters take.
                synchronized (state) {
                    min = state.speedTooSlow;
                }
                max = state.getSpeedSlowSteady();
                break;
            case 2:
                min = state.getSpeedSlowSteady();
                max = state.getSpeedSteadyFast();
                break;
            case 3:
                min = state.getSpeedSteadyFast();
                max = state.getSpeedTooFast();
                break;
            default:
                min = 0;
                max = 0;
                break;
        }
        return new double[]{min, max};
    }

    /**
     * Speeds are in metres per second, as the 3.6 and 2.23693629 factors below show. The pace
     * becomes seconds per metre, then seconds per km or per mile. Example: 2.5 m/s gives 0.4 s/m,
     * then 400 s/km, shown as "06:40" plus the km unit. In miles, 400 / 0.621371 ≈ 643.7 s, shown
     * as "10:43".
     */
    public static String formatPace(double speed, Context context) {
        double pace, hourpace, minpace, secpace;
        String unit;

        // At or below 0.2777… m/s (1 km/h) the pace is set to 0 and shows as "00:00". This also
        // keeps 1 / speed from dividing by zero.
        pace = speed > 0.2777777777 ? 1 / speed : 0;

        // The preference is stored as a string: "0" means km and "1" means miles. Any other number
        // yields an empty unit and zero pace, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_unit_length_key", "0"))) {
            case 0: //km
                unit = StringUtils2.appendString(context.getResources(), R.string.wf_unit_min_per_km, new StringBuilder(" "));
                pace *= 1000;
                break;
            case 1: //mi
                unit = StringUtils2.appendString(context.getResources(), R.string.wf_unit_min_per_mi, new StringBuilder(" "));
                pace = pace * 1000 / 0.621371;
                break;
            default:
                unit = "";
                pace = 0;
                break;
        }


        // The casts drop fractions so each part is whole. The hour part is nonzero only above 3600
        // s, which only the mile branch can reach: near 1 km/h the pace is about 3600 / 0.621371 ≈
        // 5794 s, shown as "01:36:34".
        hourpace = (int) (pace / 3600);
        minpace = (int) ((pace % 3600) / 60);
        secpace = (int) (pace % 3600 % 60);

        String time;
        if (hourpace == 0)
            time = String.format("%02d:%02d", (int) minpace, (long) secpace);
        else
            time = String.format("%02d:%02d:%02d", (int) hourpace, (int) minpace, (long) secpace);

        return StringConcat.concat(time, unit);
    }

    /**
     * Builds the on-screen target text. For a speed goal whose indication is not 2, the state's
     * band for speed and its pace flag replace the minSpeed, maxSpeed and isPacetype arguments;
     * with indication 2 the arguments stand. A heart-rate goal shows the bpm range of hrZone from
     * the user's HeartRateZones. Any other goal type, or an unknown zone, returns "".
     */
    public static String buildSpeedAnnouncement(WorkoutState state, int goalType, int speed, int hrZone, double minSpeed, double maxSpeed, boolean isPacetype, int indication, Context context) {
        String message = "";
        if (goalType == 1) {
            if (indication != 2) {
                double[] bounds = speedBounds(speed, state);
                minSpeed = bounds[0];
                maxSpeed = bounds[1];
                synchronized (state) {
                    isPacetype = state.isPacetype;
                }
            }
            // Unit "0" gives km/h and any other number gives mph. %.0f rounds, so 2.5 m/s reads "9
            // km/h" and 2.5 × 2.23693629 ≈ 5.59 reads "6 mph". Pace mode skips this choice because
            // formatPace reads the unit itself.
            if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_unit_length_key", "0")) == 0) {
                message = isPacetype ? String.format("%s - %s", formatPace(minSpeed, context), formatPace(maxSpeed, context)) : String.format(Locale.getDefault(), "%.0f km/h - %.0f km/h", minSpeed * 3.6, maxSpeed * 3.6);
            } else {
                message = isPacetype ? String.format("%s - %s", formatPace(minSpeed, context), formatPace(maxSpeed, context)) : String.format(Locale.getDefault(), "%.0f mph - %.0f mph", minSpeed * 2.23693629, maxSpeed * 2.23693629);
            }
        } else if (goalType == 2) {
            UserSettings profile = UserSettings.getInstance(context);
            // Zone 1 runs from 0 to lightZoneLowBound and zone 5 from maxZoneLowBound to maxHr.
            // Zones 2 to 4 run from their own lower bound to the next zone's lower bound.
            HeartRateZones zones = new HeartRateZones(profile.getMaxHeartRate(), profile.getHeartRateZones());
            // heart rate zone codes: 1 very light, 2 light, 3 moderate, 4 hard, 5 maximum
            switch (hrZone) {
                case 1:
                    message = StringUtils2.appendString(context.getResources(), R.string.bpm, new StringBuilder().append(StringUtils2.appendString(context.getResources(), R.string.Heartrate, new StringBuilder())).append(": 0 - ").append(zones.lightZoneLowBound).append(" "));
                    break;
                case 2:
                    message = StringUtils2.appendString(context.getResources(), R.string.bpm, new StringBuilder().append(StringUtils2.appendString(context.getResources(), R.string.Heartrate, new StringBuilder())).append(": ").append(zones.lightZoneLowBound).append(" - ").append(zones.modZoneLowBound).append(" "));
                    break;
                case 3:
                    message = StringUtils2.appendString(context.getResources(), R.string.bpm, new StringBuilder().append(StringUtils2.appendString(context.getResources(), R.string.Heartrate, new StringBuilder())).append(": ").append(zones.modZoneLowBound).append(" - ").append(zones.hardZoneLowBound).append(" "));
                    break;
                case 4:
                    message = StringUtils2.appendString(context.getResources(), R.string.bpm, new StringBuilder().append(StringUtils2.appendString(context.getResources(), R.string.Heartrate, new StringBuilder())).append(": ").append(zones.hardZoneLowBound).append(" - ").append(zones.maxZoneLowBound).append(" "));
                    break;
                case 5:
                    message = StringUtils2.appendString(context.getResources(), R.string.bpm, new StringBuilder().append(StringUtils2.appendString(context.getResources(), R.string.Heartrate, new StringBuilder())).append(": ").append(zones.maxZoneLowBound).append(" - ").append(zones.maxHr).append(" "));
                    break;
                default:
                    break;
            }
        }
        return message;
    }

    /**
     * Builds the spoken target. A speed goal with indication 2 speaks the explicit range through
     * SpeechFormatter, as pace or speed according to isPacetype; any other indication speaks only
     * the band name. A heart-rate goal speaks the zone name and then appends ", minHr to maxHr",
     * so an unknown zone yields text that starts with the comma.
     */
    public static String buildTtsAnnouncement(int goalType, int speed, int hrZone, double minSpeed, double maxSpeed, int minHr, int maxHr, boolean isPacetype, int indication, Context context) {
        String message = "";

        if (goalType == 1) {
            if (indication == 2) {

                SpeechFormatter formatter = SpeechFormatter.getInstance(context);
                if (isPacetype) {
                    StringBuilder builder = new StringBuilder();
                    StringConcat.appendString(context.getResources(), R.string.tts_pace, builder, " ");
                    builder.append(formatter.describePaceFromSpeed(minSpeed, false));
                    builder.append(" ");
                    StringConcat.appendString(context.getResources(), R.string.tts_to, builder, " ");
                    message = builder.append(formatter.describePaceFromSpeed(maxSpeed, true)).toString();
                } else {
                    StringBuilder builder = new StringBuilder();
                    StringConcat.appendString(context.getResources(), R.string.tts_speed, builder, " ");
                    builder.append(formatter.describeSpeed(minSpeed, false));
                    builder.append(" ");
                    StringConcat.appendString(context.getResources(), R.string.tts_to, builder, " ");
                    message = builder.append(formatter.describeSpeed(maxSpeed, false)).toString();
                }
            } else {
                switch (speed) {
                    case 1:
                        message = StringUtils2.appendString(context.getResources(), R.string.tts_speed_slow, new StringBuilder());
                        break;
                    case 2:
                        message = StringUtils2.appendString(context.getResources(), R.string.tts_speed_moderate, new StringBuilder());
                        break;
                    case 3:
                        message = StringUtils2.appendString(context.getResources(), R.string.tts_speed_fast, new StringBuilder());
                        break;
                    default:
                        break;
                }
            }
        } else if (goalType == 2) {
            switch (hrZone) {
                case 1:
                    message = StringUtils2.appendString(context.getResources(), R.string.tts_Heartrate_verylight, new StringBuilder());
                    break;
                case 2:
                    message = StringUtils2.appendString(context.getResources(), R.string.tts_Heartrate_light, new StringBuilder());
                    break;
                case 3:
                    message = StringUtils2.appendString(context.getResources(), R.string.tts_Heartrate_moderate, new StringBuilder());
                    break;
                case 4:
                    message = StringUtils2.appendString(context.getResources(), R.string.tts_Heartrate_hard, new StringBuilder());
                    break;
                case 5:
                    message = StringUtils2.appendString(context.getResources(), R.string.tts_Heartrate_maximum, new StringBuilder());
                    break;
                default:
                    break;
            }
            message += ", " + minHr + " " + context.getResources().getString(R.string.tts_to) + " " + maxHr;
        }

        return message;
    }

    /**
     * Returns a prompt to speak, or "". Nothing is checked until more than 15000 ms of segment
     * time have passed since lastSpeedWarningTime, so at most one prompt comes per window.
     */
    public final String checkAlert(int speedZone, WorkoutState state) {
        String message = "";
        // timePassed is in seconds and serves only as a guard: while segment time still equals
        // startTime, no check runs.
        double timePassed = (state.getSegmentsDuration() - startTime) / 1000;
        double speedValue = state.getDistance();

        if (timePassed != 0) {
            double elapsedTimeSinceLastCheck = state.getSegmentsDuration() - lastSpeedWarningTime;
            if (elapsedTimeSinceLastCheck > (10 * 1000) + (5 * 1000)) {

                // Average speed over the window is the distance gained times 1000, divided by the
                // elapsed milliseconds, giving distance per second. Example: 60 units over 20000
                // ms gives 60 × 1000 / 20000 = 3.0.
                speedValue = (state.getDistance() - lastSpeedWarningDistance) * 1000.0f / elapsedTimeSinceLastCheck;

                if (goalType == 1) {
                    boolean warningSpeedOn;
                    synchronized (state) {
                        warningSpeedOn = state.speedWarningOn;
                    }
                    if (warningSpeedOn) {
                        // With indication 2, the interval's own minSpeed and maxSpeed bound the
                        // target. Otherwise the band named by the speedZone argument does, looked
                        // up from the state on each comparison.
                        if (indication == 2) {
                            if (speedValue < minSpeed) {
                                message = context.getResources().getString(R.string.tts_speedup);
                                // A nonzero announce clears the speed prompt, but the window
                                // markers below still advance.
                                if (announce != 0) {
                                    message = "";
                                }
                            } else if (speedValue > maxSpeed) {
                                message = context.getResources().getString(R.string.tts_slowdown);
                                if (announce != 0) {
                                    message = "";
                                }
                            }
                        } else {
                            if (speedValue < speedBounds(speedZone, state)[0]) {
                                message = context.getResources().getString(R.string.tts_speedup);
                                if (announce != 0) {
                                    message = "";
                                }
                            } else if (speedValue > speedBounds(speedZone, state)[1]) {
                                message = context.getResources().getString(R.string.tts_slowdown);
                                if (announce != 0) {
                                    message = "";
                                }
                            }
                        }
                    }
                } else if (goalType == 2) {
                    boolean warningHOn;
                    warningHOn = state.hasHeartRateWarning();
                    if (warningHOn) {
                        // Without a heart-rate signal, the no-signal prompt is returned instead of
                        // a comparison. The reading is cast to int, so 139.8 bpm is compared as
                        // 139.
                        if (state.hasHeartRate()) {
                            int iHR = (int) state.getHr();
                            String s = "";
                            if (iHR < minHr) {
                                s = context.getResources().getString(R.string.Heartrate) + " " + iHR + ", ";
                                message = StringUtils2.appendString(context.getResources(), R.string.tts_below_target, new StringBuilder().append(s));
                            } else if (iHR > maxHr) {
                                s = context.getResources().getString(R.string.Heartrate) + " " + iHR + ", ";
                                message = StringUtils2.appendString(context.getResources(), R.string.tts_above_target, new StringBuilder().append(s));
                            }
                        } else {
                            message = StringUtils2.appendString(context.getResources(), R.string.tts_no_heartrate_signal, new StringBuilder());
                        }
                    }
                }
                // The window restarts here even when no prompt was produced, so the next check
                // measures only the distance covered from now on.
                lastSpeedWarningTime = state.getSegmentsDuration();
                lastSpeedWarningDistance = state.getDistance();
            }
        }

        return message;
    }

    @Override
    public final WorkoutInterval clone() {
        WorkoutInterval wi = new WorkoutInterval(context);

        wi.speed = speed;
        wi.intervalType = intervalType;
        wi.size = size;
        wi.startSize = startSize;
        wi.loaded = loaded;
        wi.startTime = startTime;
        wi.startDistance = startDistance;
        wi.lastSpeedWarningTime = lastSpeedWarningTime;
        wi.lastSpeedWarningDistance = lastSpeedWarningDistance;
        wi.label = label;
        wi.trackIndex = trackIndex;
        wi.splitIndex = splitIndex;
        wi.indication = indication;
        wi.maxSpeed = maxSpeed;
        wi.minSpeed = minSpeed;
        wi.isPaceType = isPaceType;
        wi.announce = announce;
        wi.stopWorkout = stopWorkout;
        wi.hrZone = hrZone;
        wi.minHr = minHr;
        wi.maxHr = maxHr;
        wi.goalType = goalType;

        return wi;
    }

    /**
     * Writes the full plan form that the JSON constructor reads. Coded fields go through
     * EnumCodes.ordinal and special goes through getSpecial. The heart-rate keys and
     * intervalgoaltype are written only for goal type 2; without them the reader uses index 0 of
     * the goal-type and zone tables, minHr 0 and maxHr 250. A JSONException is printed and the
     * object built so far is returned.
     */
    public final JSONObject toIntervalJson() {
        JSONObject training = new JSONObject();
        try {
            training.put("intervaltype", EnumCodes.ordinal(intervalType));
            training.put("intervalsize", size);
            training.put("intervalindication", EnumCodes.ordinal(indication));
            training.put("intervalspeed", EnumCodes.ordinal(speed));
            training.put("intervalminspeed", minSpeed);
            training.put("intervalmaxspeed", maxSpeed);
            training.put("intervalispacetype", isPaceType);
            training.put("intervalspecial", getSpecial());
            training.put("intervalannounce", announce);
            training.put("intervalstop", stopWorkout);
            training.put("intervalsport", sport);
            if (goalType == 2) {
                training.put("intervalhrzone", EnumCodes.ordinal(hrZone));
                training.put("intervalminhr", minHr);
                training.put("intervalmaxhr", maxHr);
                training.put("intervalgoaltype", EnumCodes.ordinal(goalType));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return training;
    }

    /**
     * special 0 is written as 0 directly. Other codes go through EnumCodes.ordinal, giving the
     * index that the JSON constructor maps back through EnumCodes.values(3).
     */
    public final int getSpecial() {
        if (special != 0) {
            return EnumCodes.ordinal(special);
        } else
            return 0;
    }

    /**
     * Rebuilds a plan interval from the toIntervalJson or toConfigJson form. intervaltype,
     * intervalsize, intervalindication, intervalspeed, intervalminspeed, intervalmaxspeed and
     * intervalispacetype are required. If one is missing, the JSONException is printed and every
     * field read after it keeps its default.
     */
    public WorkoutInterval(Context context, JSONObject training) {
        trackIndex = -1;
        splitIndex = -1;
        announce = 0;
        indication = 1;
        stopWorkout = false;
        hrZone = 2;
        speed = 1;
        special = 1;
        intervalType = 2;
        goalType = 1;

        this.context = context;
        try {
            // Stored indices map back to codes: intervaltype 0 becomes 1 and anything else 2;
            // indication 0 becomes 1 and anything else 2; speed 2 becomes 3, 1 becomes 2, and
            // anything else 1.
            if (training.getInt("intervaltype") == 0) {
                intervalType = 1;
            } else {
                intervalType = 2;
            }
            size = training.getDouble("intervalsize");
            if (training.getInt("intervalindication") == 0) {
                indication = 1;
            } else {
                indication = 2;
            }
            if (training.getInt("intervalspeed") == 2) {
                speed = 3;
            } else if (training.getInt("intervalspeed") == 1) {
                speed = 2;
            } else {
                speed = 1;
            }
            // An absent or out-of-range special index falls back to code 1 instead of failing.
            int tmp = training.optInt("intervalspecial", -1);
            if (tmp >= 0 && tmp < EnumCodes.values(3).length) {
                special = EnumCodes.values(3)[tmp];
            } else {
                special = 1;
            }
            minSpeed = training.getDouble("intervalminspeed");
            maxSpeed = training.getDouble("intervalmaxspeed");
            isPaceType = training.getBoolean("intervalispacetype");

            announce = training.optInt("intervalannounce", 0);
            stopWorkout = training.optBoolean("intervalstop", false);
            sport = training.optInt("intervalsport", -1);

            tmp = training.optInt("intervalhrzone", 0);
            hrZone = EnumCodes.values(5)[tmp];
            minHr = training.optInt("intervalminhr", 0);
            // Without heart-rate keys, the range defaults to 0 through 250.
            maxHr = training.optInt("intervalmaxhr", 250);

            tmp = training.optInt("intervalgoaltype", 0);
            goalType = EnumCodes.values(2)[tmp];

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the progress of a running interval under the m-prefixed keys that restoreState reads.
     * Of the plan fields, only announce and stopWorkout are included here.
     */
    public final JSONObject stateToJson() {
        JSONObject training = new JSONObject();
        try {
            training.put("mStartTime", startTime);
            training.put("mStartSize", startSize);
            training.put("mActualTempSize", actualTempSize);
            training.put("mStartDistance", startDistance);
            training.put("mLastSpeedWarningTime", lastSpeedWarningTime);
            training.put("mLastSpeedWarningDistance", lastSpeedWarningDistance);
            training.put("mTrainingIntervalMessage", intervalMessage);
            training.put("mTrainingIntervalSubMessage", intervalSubMessage);
            training.put("mTrainingPlanAnnounce", announce);
            training.put("mStopWorkout", stopWorkout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return training;
    }

    /**
     * Writes the same plan keys as toIntervalJson except special, announce, stop and sport. When
     * reading this form, the JSON constructor leaves special 1, announce 0, stopWorkout false and
     * sport -1.
     */
    public final JSONObject toConfigJson() {
        JSONObject training = new JSONObject();
        try {
            training.put("intervaltype", EnumCodes.ordinal(intervalType));
            training.put("intervalsize", size);
            training.put("intervalindication", EnumCodes.ordinal(indication));
            training.put("intervalspeed", EnumCodes.ordinal(speed));
            training.put("intervalminspeed", minSpeed);
            training.put("intervalmaxspeed", maxSpeed);
            training.put("intervalispacetype", isPaceType);
            if (goalType == 2) {
                training.put("intervalhrzone", EnumCodes.ordinal(hrZone));
                training.put("intervalminhr", minHr);
                training.put("intervalmaxhr", maxHr);
                training.put("intervalgoaltype", EnumCodes.ordinal(goalType));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return training;
    }

    /**
     * Marks the interval loaded even for a null object, in which case every other field keeps its
     * value. mStartTime, mStartSize, mActualTempSize and mStartDistance are required; if one is
     * missing, the fields after it stay unchanged. Missing optional keys read as 0, empty strings
     * or false.
     */
    public final void restoreState(JSONObject training) {
        loaded = true;
        if (training != null) {
            try {
                startTime = training.getLong("mStartTime");
                startSize = training.getDouble("mStartSize");
                actualTempSize = training.getDouble("mActualTempSize");
                startDistance = training.getDouble("mStartDistance");
                lastSpeedWarningTime = training.optLong("mLastSpeedWarningTime");
                lastSpeedWarningDistance = training.optLong("mLastSpeedWarningDistance");
                intervalMessage = training.optString("mTrainingIntervalMessage");
                intervalSubMessage = training.optString("mTrainingIntervalSubMessage");
                announce = training.optInt("mTrainingPlanAnnounce", 0);
                stopWorkout = training.optBoolean("mStopWorkout", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

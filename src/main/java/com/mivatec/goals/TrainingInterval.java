/*
 * Tracks one training interval measured by elapsed time or by distance, announcing its start and
 * target through a GoalCallback and reporting when it is done. The JSON constructor and
 * getJsonObject handle the interval's configuration, while getSetup and setup carry its
 * in-progress baselines so a running interval can be rebuilt. Each trigger call lazily records
 * baselines on first use, then computes completion and, through checkSpeed, may issue speed-up or
 * slow-down prompts. Target speed comes either from the stored min/max (ABSOLUTE) or from the
 * Trigger's speed-zone thresholds picked by Speed (RELATIVE), and speedMessage formats that range
 * as speed or pace in metric or imperial units.
 */
package com.mivatec.goals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;
import com.mivatec.tts.TTSFormater;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingInterval {

    private final static String TAG = "com.mivatec.goals.TrainingInterval";
    private final static boolean DEBUG = false;
    /**
     * Minimum gap, in segment-duration milliseconds, between two speed checks; it also sets the
     * window over which the checked speed is averaged.
     */
    private final static double DEBOUNCESPEEDWARNING = 15000.0; // ms

    /* size of the interval can be a distance or time */
    private double mSize;
    /* type of the interval */
    private Type mType = Type.TIME;
    public enum Type {
        DISTANCE, TIME
    }
    /* type of the indication - relative or absolute */
    private Indication mIndication = Indication.RELATIVE;
    public enum Indication {
        RELATIVE, ABSOLUTE
    }
    /* speed of training interval */
    private Speed mSpeed = Speed.SLOW;
    public enum Speed {
        SLOW, STEADY, FAST
    }
    /* minimum and maximum speed of training interval */
    private double mSpeedMin;
    /**
     * Used only for ABSOLUTE indication; RELATIVE intervals take their limits from the Trigger
     * through getSpeedLimit.
     */
    private double mSpeedMax;
    /* speed in pace or speed */
    private boolean mIsPacetype;

    /* variables for setup */
    private double mTempSize;
    /**
     * False until the first trigger call or a setup call; while false, the next trigger records
     * fresh baselines and announces the interval.
     */
    private boolean mIsInit;
    /**
     * Segment duration and distance at interval start; checkSpeed measures the average speed since
     * start from these.
     */
    private double mTempTime;
    private double mTempDistance;
    /**
     * Average speed since interval start, distance per second, set by checkSpeed and 0 while no
     * time has passed.
     */
    private double mAvrSpeed;
    /**
     * Fraction of the interval done; below 1 while running and set to exactly 1.0 once finished.
     */
    private double mCompletion;
    /**
     * Duration and distance at the last speed check, so each check measures speed over its own
     * window only.
     */
    private double mLastSpeedWarningTime;
    private double mLastSpeedWarningDistance;
    private boolean mIsFinished;
    private String mTTS;
    private String mTrainingIntervalMessage;
    private String mTrainingIntervalSubMessage;
    private GoalCallback mGoalCallback;

    /* tts */
    private Context mContext;

    public TrainingInterval(Context context) {
        mContext = context;
    }

    /**
     * Rebuilds the configuration from the keys written by getJsonObject. If a key is missing, the
     * JSONException stops parsing there: fields read before it keep their new values and the rest
     * keep their defaults.
     */
    public TrainingInterval(Context context, JSONObject json) {
        mContext = context;
        try {
            // Enums are stored by ordinal, so reordering their constants would change what saved
            // values mean; any unrecognised number falls to TIME here, to ABSOLUTE for indication
            // and to SLOW for speed.
            if (json.getInt("intervaltype") == Type.DISTANCE.ordinal()) {
                mType = Type.DISTANCE;
            } else {
                mType = Type.TIME;
            }
            mSize = json.getDouble("intervalsize");

            if (json.getInt("intervalindication") == Indication.RELATIVE.ordinal()) {
                mIndication = Indication.RELATIVE;
            } else {
                mIndication = Indication.ABSOLUTE;
            }

            int tmp;
            tmp = json.getInt("intervalspeed");
            if (tmp == Speed.FAST.ordinal()) {
                mSpeed = Speed.FAST;
            } else if (tmp == Speed.STEADY.ordinal()) {
                mSpeed = Speed.STEADY;
            } else {
                mSpeed = Speed.SLOW;
            }

            mSpeedMin = json.getDouble("intervalminspeed");
            mSpeedMax = json.getDouble("intervalmaxspeed");
            mIsPacetype = json.getBoolean("intervalispacetype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(GoalCallback gc) {
        mGoalCallback = gc;
    }

    /**
     * Captures the runtime baselines so they can be passed to onSetup and later given back to
     * setup; average speed, completion and the finished flag are not included and are recomputed
     * by the next trigger.
     */
    private JSONObject getSetup() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("mTempTime", mTempTime);
            ret.put("mTempSize", mTempSize);
            ret.put("mTempDistance", mTempDistance);
            ret.put("mLastSpeedWarningTime", mLastSpeedWarningTime);
            ret.put("mLastSpeedWarningDistance", mLastSpeedWarningDistance);
            ret.put("mTrainingIntervalMessage", mTrainingIntervalMessage);
            ret.put("mTrainingIntervalSubMessage", mTrainingIntervalSubMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Restores state from a getSetup object. mIsInit is set before parsing, so the next trigger
     * skips its start-up announcements even if a key fails to parse.
     */
    public void setup(JSONObject json) {

        mIsInit = true;

        try {
            // Durations are read back with getLong, so any fractional part is dropped.
            mTempTime = json.getLong("mTempTime");
            mTempSize = json.getDouble("mTempSize");
            mTempDistance = json.getDouble("mTempDistance");
            mLastSpeedWarningTime = json.getLong("mLastSpeedWarningTime");
            mLastSpeedWarningDistance = json.getLong("mLastSpeedWarningDistance");
            mTrainingIntervalMessage = json.getString("mTrainingIntervalMessage");
            mTrainingIntervalSubMessage = json.getString("mTrainingIntervalSubMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJsonObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("intervaltype", mType.ordinal());
            ret.put("intervalsize", mSize);
            ret.put("intervalindication", mIndication.ordinal());
            ret.put("intervalspeed", mSpeed.ordinal());
            ret.put("intervalminspeed", mSpeedMin);
            ret.put("intervalmaxspeed", mSpeedMax);
            ret.put("intervalispacetype", mIsPacetype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Clears all progress so the next trigger call starts the interval again from the trigger's
     * current duration and distance; the configuration is left as is.
     */
    public void reset() {
        mTTS = null;
        mIsInit = false;
        mTempTime = 0;
        mTempSize = 0;
        mTempDistance = 0;
        mAvrSpeed = 0;
        mCompletion = 0;
        mLastSpeedWarningTime = 0;
        mLastSpeedWarningDistance = 0;
        mIsFinished = false;
        mTrainingIntervalMessage = null;
        mTrainingIntervalSubMessage= null;
    }

    /**
     * Copies both the configuration and the progress baselines, but not the messages, finished
     * flag or callback, so the copy stays silent until setCallback is called.
     */
    @Override
    public TrainingInterval clone() {
        TrainingInterval ret = new TrainingInterval(mContext);
        ret.setSpeed(mSpeed);
        ret.setType(mType);
        ret.setSize(mSize);
        ret.mTempSize = mTempSize;
        ret.mIsInit = mIsInit;
        ret.mTempTime = mTempTime;
        ret.mTempDistance = mTempDistance;
        ret.mAvrSpeed = mAvrSpeed;
        ret.mCompletion = mCompletion;
        ret.mLastSpeedWarningTime = mLastSpeedWarningTime;
        ret.mLastSpeedWarningDistance = mLastSpeedWarningDistance;
        ret.mTTS = mTTS;
        ret.setIndication(mIndication);
        ret.setSpeedMax(mSpeedMax);
        ret.setSpeedMin(mSpeedMin);
        ret.setIsPacetype(mIsPacetype);
        return ret;
    }


    @Override
    public String toString() {
        return "mSize=" +  mSize + " \nmIsPacetype=" + mIsPacetype;
    }

    public double getSize() {
        return mSize;
    }

    public void setSize(double size) {
        mSize = size;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public boolean getIsPacetype() {
        return mIsPacetype;
    }

    public void setIsPacetype(boolean isPacetype) {
        mIsPacetype = isPacetype;
    }

    public Speed getSpeed() {
        return mSpeed;
    }

    public void setSpeed(Speed speed) {
        mSpeed = speed;
    }

    public void setSpeedMax(double value) {
        mSpeedMax = value;
    }

    public void setSpeedMin(double value) {
        mSpeedMin = value;
    }

    public double getSpeedMax() {
        return mSpeedMax;
    }

    public double getSpeedMin() {
        return mSpeedMin;
    }

    public void setIndication(Indication indication) {
        mIndication = indication;
    }

    public Indication getIndication() {
        return mIndication;
    }

    public String getMessage() {
        return mTrainingIntervalMessage;
    }

    public String getSubmessage() {
        return mTrainingIntervalSubMessage;
    }

    /**
     * Returns true only for DISTANCE; TIME and any other value give false.
     */
    public boolean isDistanceBased() {
        boolean ret = false;
        switch (mType) {
            case DISTANCE:
                ret = true;
                break;
            case TIME:
                break;
        }

        return ret;
    }

    /**
     * Called repeatedly with the current Trigger; returns true once the distance or time covered
     * since the first call reaches mSize.
     */
    public boolean trigger(Trigger trigger, String goalName) {

        /* init if not already done */
        if (!mIsInit) {

			/* setup values */
            mTempDistance = trigger.getDistsegments();
            // Both speed-warning baselines start at the interval start, so the first speed check
            // comes only after DEBOUNCESPEEDWARNING has passed.
            mTempTime = trigger.getSegmentsDuration();
            mLastSpeedWarningTime = trigger.getSegmentsDuration();
            mLastSpeedWarningDistance = trigger.getDistsegments();
            mAvrSpeed = 0;

            // mTempSize becomes the starting point for the chosen measure; completion is always
            // measured as progress beyond it.
            switch (mType) {
                case TIME:
                    mTempSize = trigger.getSegmentsDuration();
                    // Announcements are sent as three separate onTTS calls in order: start plus
                    // goal name, target length, then target speed. Without a callback, nothing is
                    // spoken and both messages stay null.
                    if (mGoalCallback != null) {
                        mTTS = mContext.getResources().getString(R.string.tts_start_interval) + " " + goalName;
                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        // mSize is cast to long and passed to durationTTS, so a TIME interval
                        // keeps its size in the same units as getSegmentsDuration.
                        mTTS = TTSFormater.getInstance(mContext).durationTTS((long)mSize);
                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        mTTS = speedTTS(mSpeed, mSpeedMin, mSpeedMax, mIsPacetype, mIndication, mContext);

                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        mTrainingIntervalMessage = mContext.getResources().getString(R.string.Interval) + " " + goalName;
                        mTrainingIntervalSubMessage = speedMessage(trigger, mSpeed, mSpeedMin, mSpeedMax, mIsPacetype, mIndication, mContext);
                    }
                    break;
                case DISTANCE:
                    mTempSize = trigger.getDistsegments();
                    if (mGoalCallback != null) {
                        mTTS = mContext.getResources().getString(R.string.tts_start_interval) + " " + goalName;
                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        // Target distance is spoken with the second argument 2 passed to
                        // distanceTTS.
                        mTTS = TTSFormater.getInstance(mContext).distanceTTS(mSize, 2);
                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        mTTS = speedTTS(mSpeed, mSpeedMin, mSpeedMax, mIsPacetype, mIndication, mContext);
                        if (mGoalCallback != null) {
                            mGoalCallback.onTTS(mTTS);
                        }
                        mTrainingIntervalMessage = mContext.getResources().getString(R.string.Interval) + " " + goalName;
                        mTrainingIntervalSubMessage = speedMessage(trigger, mSpeed, mSpeedMin, mSpeedMax, mIsPacetype, mIndication, mContext);
                    }
                    break;
            }

            mCompletion = 0;
            mIsInit =  true;
            mIsFinished = false;
            if (mGoalCallback != null) {
                // The baselines are handed out as a JSON string at this point so the caller can
                // store them and later restore them with setup.
                mGoalCallback.onSetup(getSetup().toString());
            }
        }

        switch (mType) {
            case TIME:
                // Example: baseline 120000, size 60000. At duration 150000 the difference is
                // 30000, so completion is 0.5. At 180000 the difference equals the size, so the
                // interval finishes. A size of 0 finishes on the first call, which also avoids
                // dividing by zero below.
                if (trigger.getSegmentsDuration() - mTempSize >= mSize) {
                    mCompletion = 1.0;
                    mIsFinished = true;
                } else {
                    // Speed is checked only while the interval is still running, never on the call
                    // that finishes it.
                    checkSpeed(mSpeed, trigger);
                    mCompletion = (trigger.getSegmentsDuration() - mTempSize) / mSize;
                }
                break;
            case DISTANCE:
                if (trigger.getDistsegments() - mTempSize >= mSize) {
                    mCompletion = 1.0;
                    mIsFinished = true;
                } else {
                    checkSpeed(mSpeed, trigger);
                    mCompletion = (trigger.getDistsegments() - mTempSize) / mSize;
                }
                break;
        }

        return mIsFinished;
    }

    /**
     * Maps a speed zone to its [lower, upper] band from the trigger's thresholds, each zone
     * starting where the previous one ends; index 0 is the lower bound and index 1 the upper.
     */
    private static double[] getSpeedLimit(Speed type, Trigger trigger) {
        double speedMin = 0.0;
        double speedMax = 0.0;
        switch (type) {
            case SLOW:
                speedMin = trigger.getSpeedTooSlow();
                speedMax = trigger.getSpeedSlowSteady();
                break;
            case STEADY:
                speedMin = trigger.getSpeedSlowSteady();
                speedMax = trigger.getSpeedSteadyFast();
                break;
            case FAST:
                speedMin = trigger.getSpeedSteadyFast();
                speedMax = trigger.getSpeedTooFast();
                break;
        }

        return new double[]{ speedMin, speedMax};
    }

    /**
     * ts is converted from milliseconds to seconds, so mAvrSpeed is distance per second since the
     * interval began.
     */
    private void checkSpeed(Speed type, Trigger trigger) {
        double ts = (trigger.getSegmentsDuration() - mTempTime) / 1000.0;
        double ds = trigger.getDistsegments() - mTempDistance;
        double currentSpeed;

        if (ts != 0) {
            currentSpeed = ds / ts;
            mAvrSpeed = currentSpeed;

            double deltats = trigger.getSegmentsDuration() - mLastSpeedWarningTime;
            // Checks run at most once per debounce window. Example: 60 distance units over 20000
            // ms gives v = 1000 * 60 / 20000 = 3.0 per second, which is then compared with the
            // bounds.
            if (deltats > DEBOUNCESPEEDWARNING) {
                double v = 1000.0 * (trigger.getDistsegments() - mLastSpeedWarningDistance) / deltats;

                // A speed equal to either bound gives no prompt; only speeds strictly below the
                // lower bound or strictly above the upper bound trigger a warning.
                if (trigger.getSpeedWarningOn()) {
                    if (mIndication == Indication.ABSOLUTE) {
                        if (v < mSpeedMin) {
                            String s = mContext.getResources().getString(R.string.tts_speedup);
                            if (mGoalCallback != null) {
                                mGoalCallback.onTTS(s);
                            }
                        } else if (v > mSpeedMax) {
                            String s = mContext.getResources().getString(R.string.tts_slowdown);
                            if (mGoalCallback != null) {
                                mGoalCallback.onTTS(s);
                            }
                        }
                    } else {
                        // RELATIVE mode compares against the trigger's band for this interval's
                        // zone and ignores mSpeedMin and mSpeedMax.
                        if (v < getSpeedLimit(type, trigger)[0]) {
                            String s = mContext.getResources().getString(R.string.tts_speedup);
                            if (mGoalCallback != null) {
                                mGoalCallback.onTTS(s);
                            }
                        } else if (v > getSpeedLimit(type, trigger)[1]) {
                            String s = mContext.getResources().getString(R.string.tts_slowdown);
                            if (mGoalCallback != null) {
                                mGoalCallback.onTTS(s);
                            }
                        }
                    }
                }
                // The checkpoint moves after every window, whether or not warnings are on or a
                // prompt was spoken, so the next window starts fresh.
                mLastSpeedWarningTime = trigger.getSegmentsDuration();
                mLastSpeedWarningDistance = trigger.getDistsegments();
            }
        } else {
            mAvrSpeed = 0;
        }
    }

    /**
     * Builds the spoken target. ABSOLUTE speaks the min-to-max range as pace or speed, while
     * RELATIVE speaks only the zone word; an unmatched zone yields an empty string.
     */
    private static String speedTTS(Speed type, double speedMin, double speedMax, boolean isPacetype, Indication ind, Context context) {
        String speedTTS = "";
        if (ind == Indication.ABSOLUTE) {
            if (isPacetype) {
                speedTTS = context.getResources().getString(R.string.tts_pace) + " ";
                speedTTS += TTSFormater.getInstance(context).paceTTSfromSpeed(speedMin) + " ";
                speedTTS += context.getResources().getString(R.string.tts_to) + " ";
                // Only the upper pace is given the extra true argument to paceTTSfromSpeed; the
                // lower one uses the single-argument form.
                speedTTS += TTSFormater.getInstance(context).paceTTSfromSpeed(speedMax, true);
            } else {
                speedTTS = context.getResources().getString(R.string.tts_speed) + " ";
                speedTTS += TTSFormater.getInstance(context).speedTTS(speedMin, false) + " ";
                speedTTS += context.getResources().getString(R.string.tts_to) + " ";
                speedTTS += TTSFormater.getInstance(context).speedTTS(speedMax, false);
            }
        } else {
            switch (type) {
                case SLOW:
                    speedTTS += context.getResources().getString(R.string.tts_speed_slow);
                    break;
                case STEADY:
                    speedTTS += context.getResources().getString(R.string.tts_speed_moderate);
                    break;
                case FAST:
                    speedTTS += context.getResources().getString(R.string.tts_speed_fast);
                    break;
                default:
                    break;
            }
        }

        return speedTTS;
    }

    /**
     * Builds the on-screen target range. For RELATIVE indication the given min, max and pace flag
     * are replaced by the trigger's zone band and its pace setting.
     */
    private static String speedMessage(Trigger trigger,Speed type, double speedMin, double speedMax, boolean isPacetype, Indication ind, Context context) {

        String message = "";
        if (ind != Indication.ABSOLUTE) {
            speedMin = getSpeedLimit(type, trigger)[0];
            speedMax = getSpeedLimit(type, trigger)[1];
            isPacetype = trigger.getIsPacetype();
        }

        // The unit preference is parsed with Integer.parseInt, so a non-numeric stored value
        // throws NumberFormatException, which is not caught here.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        /* 0 = metric, anything else = imperial */
        switch (Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key",
                "0"))) {
            default:
                if (isPacetype) {
                    message = String
                            .format("%s: %s - %s", context.getResources().getString(R.string.Pace),
                                    paceFromSpeedMessage(speedMin, true, context), paceFromSpeedMessage(
                                            speedMax, true, context));
                } else {
                    // Speeds are in metres per second: times 3.6 gives km/h and times 0.621371
                    // gives mph, and %.0f rounds. Example: 2.5 gives 9.0 km/h, or 5.59 mph shown
                    // as 6.
                    message = String
                            .format("%.0f %s <= %s < %.0f %s", speedMin * 3.6 * 0.621371, context.getResources()
                                            .getString(R.string.wf_unit_mph), context.getResources()
                                            .getString(R.string.Speed), speedMax * 3.6 * 0.621371,
                                    context.getResources().getString(R.string.wf_unit_mph));
                }
                break;
            case 0:
                if (isPacetype) {
                    message = String
                            .format("%s: %s - %s", context.getResources().getString(R.string.Pace),
                                    paceFromSpeedMessage(speedMin, true, context), paceFromSpeedMessage(
                                            speedMax, true, context));
                } else {
                    message = String
                            .format("%.0f %s <= %s < %.0f %s", speedMin * 3.6, context.getResources()
                                            .getString(R.string.wf_unit_km_per_h), context.getResources()
                                            .getString(R.string.Speed), speedMax * 3.6,
                                    context.getResources().getString(R.string.wf_unit_km_per_h));
                }
                break;
        }

        return message;
    }

    /**
     * Pace is the inverse of speed in seconds per metre. At 1 km/h or slower the pace stays 0 and
     * prints as 00:00. Example: 2.5 m/s gives 0.4 s/m.
     */
    private static String paceFromSpeedMessage(double speed, boolean units, Context context) {
        double speedMin = speed;
        double pace = 0; /* s/m */
        if (speedMin > 0.2777777777 /* 1 km/h */)
            pace = 1.0 / speedMin; /* s/m */
        return paceMessage(pace, units, context);
    }

    private static String paceMessage(double pace, boolean units, Context context) {
        String unit = "";
        double milli = 0.0;
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the values 1 and 0 are handled. Any other value leaves milli at 0 and the unit
        // empty, so the result is 00:00 with no unit, unlike speedMessage, which treats every
        // non-zero value as imperial.
        switch (Integer.parseInt(mSharedPreferences.getString("settings_app_unit_length_key",
                "0"))) {
            case 1:
                milli = pace * 1000.0 / 0.621371; /* s/mi */
                unit = " " + context.getResources().getString(R.string.wf_unit_min_per_mi);
                break;
            // This case has no break and falls into the empty default, which has no effect.
            case 0:
                milli = pace * 1000; /* s/km */
                unit = " " + context.getResources().getString(R.string.wf_unit_min_per_km);
            default:
                break;
        }

        // Splits seconds per km or mile into hours, minutes and seconds, truncating. Example: 0.4
        // s/m gives 400 s/km, so 0 hours, 6 minutes and 40 seconds, shown as 06:40; in imperial it
        // gives 643.7 s/mi, shown as 10:43.
        int hour = (int) (milli / 3600);
        int min = (int) ((milli % 3600) / 60);
        long sec = (int) (((milli % 3600) % 60) / 1);
        String message;
        // The hour field is shown only when the pace is an hour or longer per unit distance.
        if (hour == 0) {
            message = String.format("%02d:%02d", min, sec);
        } else {
            message = String.format("%02d:%02d:%02d", hour, min, sec);
        }

        if (units) {
            return message + unit;
        } else {
            return message;
        }
    }
}

/*
 * Tracks progress toward one workout goal (duration, distance, energy or elevation) and turns it
 * into spoken text and one-shot signals. Each update call clears the outputs, reads the current
 * measure from the WorkoutState, and sets a message for the goal announcement, a 10% progress step
 * or goal completion. Callers then poll the getters, which hand over each pending value once and
 * then clear it. reset must run before the first update for the goal to be announced, because
 * isFirstTrigger starts false. getStatus and restoreState save and restore progress, while the
 * JSON constructor and the JSON writers handle the goal definition.
 */
package app.workout3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.fragment.app.StringConcat;

import com.jalsarix.global.R;

import org.json.JSONException;
import org.json.JSONObject;

import enums.EnumCodes;

import app.locale.LanguageLocale;
import app.util.StringUtils2;
import app.speech.SpeechFormatter;

public final class GoalTrigger extends Goal {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    public String message;
    /**
     * Pending signal values, where -1 means nothing pending; update resets both to -1 and never
     * assigns any other value.
     */
    public int pendingDuration = -1;
    public int pendingDistance = -1;
    public boolean goalReached;

    /**
     * Internal type code that EnumCodes.ordinal maps to the 1–4 cases used throughout; the JSON
     * constructor stores a value shifted from the JSON code.
     */
    public int goalType = 2;
    public double goalValue;
    public double actual;
    public boolean isFirstTrigger = false;
    public boolean notFinished = true;
    /**
     * Highest 10% step already announced, used so each step is spoken only once.
     */
    public int lastPercent;
    public final SpeechFormatter formatter;
    public final Context context;
    // </editor-fold>

    public GoalTrigger(Context context) {

        super();
        this.context = context;
        this.formatter = SpeechFormatter.getInstance(context);

    }

    @Override
    public final int getVibrationSignal() {
        // Read-and-clear: a second call without an update in between returns -1.
        int answer = this.pendingDistance;
        this.pendingDistance = -1;
        return answer;
    }
    @Override
    public final String getTitle() {
        switch (EnumCodes.ordinal(this.goalType)) {
            case 1:
             return this.context.getString(R.string.Duration_Goal);
            case 2:
                return this.context.getString(R.string.Distance_Goal);
            case 3:
                return this.context.getString(R.string.Energy_Goal);
            case 4:
                return this.context.getString(R.string.Elevation_Goal);
        }
        // Fallback for type codes outside the four handled cases.
        return "Unkonwn";
    }

    @Override
    public final String getStatus() {
        // Serialises only progress fields; goalValue, goalType and lastPercent are not included,
        // so the goal definition must come from the constructor.
        JSONObject jsonGoal = new JSONObject();
        try {
            jsonGoal.put("type", "v8.b");
            jsonGoal.put("id", this.id);
            jsonGoal.put("mActual", this.actual);
            jsonGoal.put("mIsFirstTrigger", this.isFirstTrigger);
            jsonGoal.put("mIsNotFinishedTrigger", this.notFinished);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonGoal.toString();
    }
    @Override
    public final boolean isDone() {
        // Read-and-clear, so completion is reported to the first caller only.
        boolean answer = this.goalReached;
        this.goalReached = false;

        return answer;
    }

    @Override
    public final String getNote() {
        // Read-and-clear: after one call the message is an empty string until update sets it
        // again.
        String answer = this.message;
        this.message = "";
        return answer;
    }

    @Override
    public final int getBeepSignal() {
        int answer = this.pendingDuration;
        pendingDuration = -1;
        return answer;
    }

    @Override
    public final void setHeartRateZones(int[] indexes) {
        /*
         * Not use in goal trigger
         * */
    }

    @Override
    public final void reset() {
        this.message = "";
        this.pendingDuration = -1;
        this.pendingDistance = -1;
        this.goalReached = false;
        this.actual = 0;
        // Arms the goal announcement for the next update call.
        this.isFirstTrigger = true;
        this.notFinished = true;
        this.lastPercent = 0;
    }

    @Override
    public final void restoreState(String json) {
        // Null or empty input leaves the current state unchanged.
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            // Keys match those written by getStatus; if a key is missing, the fields read before
            // it stay updated and the rest keep their values.
            JSONObject jsonDataSpeedPacer = new JSONObject(json);
            this.actual = jsonDataSpeedPacer.getDouble("mActual");
            this.isFirstTrigger = jsonDataSpeedPacer.getBoolean("mIsFirstTrigger");
            this.notFinished = jsonDataSpeedPacer.getBoolean("mIsNotFinishedTrigger");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void update(WorkoutState state) {
        // Outputs are cleared first, so a message or signal not collected before the next update
        // is lost.
        this.message = "";
        this.pendingDuration = -1;
        this.pendingDistance = -1;
        this.goalReached = false;
        String msg = "";

        // The first update only builds the announcement and zeroes actual, so the progress check
        // below gets 0 and stays silent, and the announcement is not overwritten.
        if (this.isFirstTrigger) {
            switch (EnumCodes.ordinal(this.goalType)) {
                case 1: // Duration
                    msg = this.context.getString(R.string.tts_goal) + " " + this.formatter.describeDuration((long)this.goalValue) + " ";
                    break;
                case 2: // Distance
                    msg = StringUtils2.concat(new StringBuilder().append(this.context.getString(R.string.tts_goal)).append(" "),
                            this.formatter.describeDistance(this.goalValue, 2), " ");
                    break;
                case 3: { // Energy
                    // A negative energy value from the state is treated as the sport not tracking
                    // energy, so that text is spoken instead of a target.
                    if (state.getEnergy() >= 0.0D) {
                        msg = this.context.getString(R.string.tts_goal) + " " + this.formatter.describeEnergy((int) this.goalValue) + " ";
                    } else {
                        msg = this.context.getString(R.string.tts_sport_has_no_energy);
                    }
                    break;
                }
                case 4: { // Elevation
                    StringBuilder goalText = new StringBuilder().append(this.context.getString(R.string.tts_goal)).append(" ");
                    String language = LanguageLocale.getLanguage();
                    Resources resources = (Resources) this.formatter.resources;
                    SharedPreferences preferences = (SharedPreferences) this.formatter.preferences;
                    StringBuilder climbing = new StringBuilder(" ");
                    StringConcat.appendString(resources, R.string.tts_climbing, climbing, ": ");
                    // A stored unit index of 0 means metric; any other index gives feet, e.g. a
                    // goalValue of 152.4 m is spoken as round(500.0) = 500 feet.
                    boolean metric = Integer.parseInt(preferences.getString("settings_app_unit_length_key", "0")) == 0;
                    int value = metric ? (int) Math.round(this.goalValue) : (int) Math.round(this.goalValue * 3.28084);
                    // 1 = singular, 2 = few (ru/cs/pl), anything else = plural
                    int form;
                    if (language.contentEquals("ru")) {
                        form = SpeechFormatter.pluralIndexRu(value, false);
                    } else if (language.contentEquals("cs")) {
                        form = SpeechFormatter.pluralIndexCs(value);
                    } else if (language.contentEquals("pl")) {
                        form = SpeechFormatter.pluralIndexPl(value, false);
                    } else {
                        // For other languages, 1 picks the singular word and 0 falls through to
                        // the plural one.
                        form = value == 1 ? 1 : 0;
                    }
                    int unitId;
                    if (metric) {
                        unitId = form == 1 ? R.string.tts_meter : form == 2 ? R.string.tts_meters_ru : R.string.tts_meters;
                    } else {
                        unitId = form == 1 ? R.string.tts_foot : form == 2 ? R.string.tts_feet_ru : R.string.tts_feet;
                    }
                    climbing.append(String.format(LanguageLocale.getLocale(), "%d %s", Integer.valueOf(value),
                            resources.getString(unitId)));
                    msg = StringUtils2.concat(goalText, climbing.toString(), " ");
                    break;
                }
                default:
                    break;
            }
            this.actual = 0.0D;
            this.isFirstTrigger = false;
            this.message = msg;
        } else {
            switch (EnumCodes.ordinal(this.goalType)) {
                case 1: // Duration
                    // Later updates copy the live measure for the goal type into actual.
                    this.actual = state.getSegmentsDuration();
                    break;
                case 2: // Distance
                    this.actual = state.getDistance();
                    break;
                case 3: // Energy
                    this.actual = state.getEnergy();
                    break;
                case 4: // Elevation
                    // Elevation is read as a field under the state's lock.
                    synchronized (state) {
                        this.actual = state.teleclimbing;
                    }
                    break;
            }
        }

        // Completion requires strictly more than the goal, so exactly 100% still gets a progress
        // message below, and only the first pass over 100% sets the reached message and
        // goalReached.
        double percentage = this.actual / this.goalValue;
        if (percentage > 1) {
            if (this.notFinished) {
                this.message = this.context.getResources().getString(R.string.tts_goal_reached);
                this.notFinished = false;
                this.goalReached = true;
            }
            return;
        }
        // Rounds down to a 10% step, e.g. 0.347 gives 34.7 / 10 = 3 and so 30; if lastPercent is
        // 20, the message says 34% and lastPercent becomes 30.
        double percentageMarge = 10 * ((int) (percentage * 100 / 10));
        if (percentageMarge > this.lastPercent) {
            this.lastPercent = (int) percentageMarge;
            int percent = (int) (100 * percentage);
            String language = LanguageLocale.getLanguage();
            Resources resources = (Resources) this.formatter.resources;
            StringBuilder progress = new StringBuilder(" ");
            // For these three languages the reached word comes before the percentage; for the
            // others it comes after.
            if (language.contentEquals("ru") || language.contentEquals("cs") || language.contentEquals("pl")) {
                StringConcat.appendString(resources, R.string.tts_goal, progress, ": ");
                msg = progress.append(resources.getString(R.string.tts_reached)).append(" ").append(percent).append("% ")
                        .toString();
            } else {
                progress.append(resources.getString(R.string.tts_goal)).append(": ").append(percent).append("% ");
                msg = StringUtils2.appendString(resources, R.string.tts_reached, progress);
            }
            this.message = msg;
        }
    }

    /**
     * The type is written through EnumCodes.ordinal, so it may differ from the stored field value.
     */
    public final JSONObject toGoalJson() {
        JSONObject goal = new JSONObject();
        try {
            goal.put("parametergoaltype", EnumCodes.ordinal(this.goalType));
            goal.put("parameter", this.goalValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return goal;
    }

    public final String getRemainingText() {
        String rText = "";
        double rValue = 0;
        switch (EnumCodes.ordinal(this.goalType)) {
            case 1: // Duration
                // Duration values are in milliseconds. The remainder is clamped at zero and
                // rounded to whole seconds, e.g. 3,725,400 ms becomes 3,725,000, which formats as
                // 01:02:05.
                rValue = this.goalValue - this.actual;
                rValue = rValue < 0.0D ? 0.0D : rValue;
                rValue = Math.round(rValue / 1000.0D) * 1000.0D;
                double rHour = rValue / 3600000.0D;
                double rMin = rValue % 3600000.0D / 60000.0D;
                double rSec = rValue % 60000.0D;
                rText = String.format("%02d:%02d:%02d %s", (int) rHour, (int) rMin, (int) Math.round(rSec / 1000.0D), this.context.getResources().getString(R.string.remaining));
                break;
            case 2: // Distance
                // Distance is in metres and is shown as km, or as miles using 0.621371192 miles
                // per km, with two decimals.
                rValue = this.goalValue - this.actual;
                rValue = rValue < 0.0D ? 0.0D : rValue;

                int metricIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("settings_app_unit_length_key", "0"));
                if (metricIndex == 0) {
                    rText = rText + String.format("%.2f %s %s", rValue / 1000.0D, this.context.getResources().getString(R.string.km), this.context.getResources().getString(R.string.remaining));
                } else {
                    rText = rText + String.format("%.2f %s %s", rValue * 0.621371192 / 1000.0D, this.context.getResources().getString(R.string.mi), this.context.getResources().getString(R.string.remaining));
                }
                break;
            case 3: // Energy
                // Energy is divided by 1000 for kJ, so the values are in joules; kcal also divides
                // by 4.1868.
                rValue = this.goalValue - this.actual;
                rValue = rValue < 0.0D ? 0.0D : rValue;

                int unitIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("settings_app_unit_energy_key", "0"));
                if (unitIndex == 0) {
                    rText = rText + String.format("%.0f %s %s", rValue / 1000.0D, this.context.getResources().getString(R.string.kJ), this.context.getResources().getString(R.string.remaining));
                } else {
                    rText = rText + String.format("%.0f %s %s", rValue / 4.1868D / 1000.0D, this.context.getResources().getString(R.string.kcal), this.context.getResources().getString(R.string.remaining));
                }

                break;
            case 4: // Elevation
                // Elevation is in metres, or in feet using a factor of 3.28084, shown as whole
                // numbers.
                rValue = this.goalValue - this.actual;
                rValue = rValue < 0.0D ? 0.0D : rValue;

                int metricUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("settings_app_unit_length_key", "0"));
                if (metricUnit == 0) {
                    rText = rText + String.format("%.0f %s %s", rValue, this.context.getResources().getString(R.string.m), this.context.getResources().getString(R.string.remaining));
                } else {
                    rText = rText + String.format("%.0f %s %s", rValue * 3.28084D, this.context.getResources().getString(R.string.feet), this.context.getResources().getString(R.string.remaining));
                }

                break;
        }

        return rText;
    }

    public final String toEncodedJson() {

        // Builds the same JSON as toGoalJson and passes its string form to Goal.encode.
        JSONObject goal = new JSONObject();
        try {
            goal.put("parametergoaltype", EnumCodes.ordinal(this.goalType));
            goal.put("parameter", this.goalValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Goal.encode(goal.toString());
    }

    public GoalTrigger(Context context, JSONObject jsonGoal) {

        super();
        this.context = context;
        // Keeps the raw input JSON alongside the parsed goalValue and goalType.
        this.json = jsonGoal.toString();
        try {
            this.goalValue = jsonGoal.getDouble("parameter");
            int goalType = jsonGoal.getInt("parametergoaltype");
            // JSON codes 1–4 are each stored plus one, and any other code falls back to 2, the
            // same value as the field default. If a JSONException is thrown, the goal value and
            // type keep their defaults.
            if (goalType == 1) {
                this.goalType = 2;
            } else if (goalType == 4) {
                this.goalType = 5;
            } else if (goalType == 3) {
                this.goalType = 4;
            } else if (goalType == 2) {
                this.goalType = 3;
            } else {
                this.goalType = 2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The formatter is fetched last, so it is set even when parsing fails.
        this.formatter = SpeechFormatter.getInstance(context);
    }
}

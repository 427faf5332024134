/*
 * Runs an interval workout from an ordered list of WorkoutInterval objects, built either empty or
 * from a JSON definition, and steps through that list as update receives WorkoutState samples.
 * Each update starts the current interval if it has not started, composing its spoken text, icon
 * and state codes and display messages, then checks whether its time or distance target is met; on
 * completion the overshoot is carried into the next interval within the same call. Results are
 * handed out through getters that clear the value they return, so each signal is consumed once per
 * update. reset clears run state, getStatus and restoreState save and reload the position, and
 * toJsonObject and toEncodedString serialize the definition.
 */
package app.workout3;

import android.content.Context;

import app.util.StringUtils2;

import app.speech.SpeechFormatter;

import com.jalsarix.global.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import enums.EnumCodes;

public final class IntervalWorkout extends Goal {
    public final Context context;
    public String title;
    /**
     * Read from the "monitoring" key with a default of 0; both serializers write the key only when
     * this is 1, so an absent key reads back as 0.
     */
    public int monitoringMode = 0;
    /**
     * addInterval stops at 100 entries, but the JSON constructor adds every element of the array
     * without that limit.
     */
    public final ArrayList<WorkoutInterval> intervals = new ArrayList<>();
    /**
     * -1 before the first update, the position of the running interval during a run, and equal to
     * intervals.size() after the last interval completes; getProgressText, getStatusText and
     * getSessionValues branch on these three ranges.
     */
    public int intervalIndex = -1;
    /**
     * Along with pendingState and pendingIcon, filled from the current interval at the end of each
     * update pass; "" and -1 mean nothing is pending, and the matching getter clears the value on
     * read.
     */
    public String pendingSpeech;
    public int pendingState = -1;
    public int pendingIcon = -1;
    /**
     * Set only after the last interval completes inside update; isDone returns it once and clears
     * it.
     */
    public boolean finished;

    public IntervalWorkout(Context context) {
        this.context = context;
        // Type 9 is also what the JSON constructor assigns when the stored type is 8, the code
        // both serializers write.
        type = 9;
        this.title = context.getString(R.string.Mivatec_Training);
    }

    /**
     * Any missing required key or parse error jumps to the catch below, so the object can be left
     * partly filled: fields read before the failure keep their values and intervals parsed before
     * a bad element stay in the list.
     */
    public IntervalWorkout(Context context, JSONObject jsonObject) {
        this.context = context;
        // The raw input text is kept in json as given.
        json = jsonObject.toString();
        try {
            // getInt throws when "type" is absent, which skips every later read; stored 8 maps to
            // 9, stored 10 maps to 11, and any other value maps to 1.
            int jsonType = jsonObject.getInt("type");
            if (jsonType == 8) {
                type = 9;
            } else if (jsonType == 10) {
                type = 11;
            } else {
                type = 1;
            }
            // Without a "title" key the title stays null, unlike the Context-only constructor,
            // which loads it from resources.
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
            if (jsonObject.has("sportnumber")) {
                sportNumber = jsonObject.getInt("sportnumber");
            }
            if (jsonObject.has("premium")) {
                premium = jsonObject.getBoolean("premium");
            }
            if (jsonObject.has("sku")) {
                jsonObject.getString("sku");
            }
            monitoringMode = jsonObject.optInt("monitoring", 0);
            // getJSONArray throws when "intervalarray" is missing, leaving the list empty after
            // the catch.
            JSONArray jsonIntervals = jsonObject.getJSONArray("intervalarray");
            for (int i = 0, size = jsonIntervals.length(); i < size; i++) {
                JSONObject interval = jsonIntervals.getJSONObject(i);
                // Each element is parsed by WorkoutInterval's own JSON constructor with the same
                // Context.
                intervals.add(new WorkoutInterval(context, interval));
            }
        } catch (Exception e) {
            // The exception is printed and swallowed; callers receive the object in whatever state
            // parsing reached.
            e.printStackTrace();
        }
    }

    @Override
    public final String getTitle() {
        return title;
    }

    public final void addInterval(WorkoutInterval interval) {
        // An interval offered after the 100th is dropped without any signal to the caller.
        if (intervals.size() < 100)
            intervals.add(interval);
    }

    public final WorkoutInterval getInterval(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException from the list.
        return intervals.get(index);
    }

    @Override
    public final void reset() {
        // Returns everything to the state before the first update. Index -1 makes the next
        // update start interval 0.
        pendingIcon = -1;
        pendingState = -1;
        // Set to "" rather than null, so getNote after reset returns an empty string.
        pendingSpeech = "";
        finished = false;
        intervalIndex = -1;
        if (intervals != null && intervals.size() > 0) {
            for (WorkoutInterval interval : intervals) {
                interval.pendingSpeech = "";
                interval.pendingState = -1;
                interval.pendingIcon = -1;
                // Clearing started makes the next update announce each interval again and take
                // fresh start values.
                interval.started = false;
                interval.startDistance = 0.0;
                interval.startSize = 0.0;
                interval.startTime = 0.0;
                // segmentStartDistance and segmentStartTime are reset alongside the start values
                // that update assigns together with them.
                interval.segmentStartDistance = 0.0;
                interval.segmentStartTime = 0.0;
                interval.completed = false;
                interval.intervalMessage = null;
                interval.intervalSubMessage = null;
            }
        }
    }

    @Override
    public final void update(WorkoutState state) {
        // Outputs left unread from the previous call are discarded here, so a caller must read the
        // getters after each update.
        pendingIcon = -1;
        pendingState = -1;
        pendingSpeech = "";
        finished = false;
        // Only the first call moves the index from -1 to 0; later calls keep the index left by the
        // previous call.
        if (intervalIndex < 0)
            intervalIndex++;
        // Once the index reaches the list size the block is skipped, so later calls leave every
        // output cleared and finished false.
        if (intervals != null && intervals.size() > 0 && intervalIndex >= 0 && intervalIndex < intervals.size()) {
            // startTime and startDistance carry the overshoot of an interval completed in this
            // call into the next; both are 0 on the first pass.
            double startTime = 0;
            double startDistance = 0;
            // One call can complete several intervals in a row when a single sample jumps past
            // more than one target.
            do {
                WorkoutInterval interval = intervals.get(intervalIndex);
                // Intervals are announced and displayed with a 1-based number, so index 0 is
                // spoken as 1.
                int value = intervalIndex + 1;
                String formattedVal = String.valueOf(value);
                interval.pendingSpeech = "";
                interval.pendingState = -1;
                interval.pendingIcon = -1;
                if (!interval.started) {
                    // first call for this interval: take over the overshoot of the previous one
                    interval.startTime = state.getSegmentsDuration() - startTime;
                    // Distance uses the same shift: the previous interval's overdistance is
                    // subtracted from the current distance.
                    interval.segmentStartDistance = interval.startDistance = state.getDistance() - startDistance;
                    interval.segmentStartTime = interval.startTime;
                    // The editor sets intervalType 2 for a time interval and 1 for a distance one.
                    int durationKind = interval.intervalType == 2 ? 0 : 1;
                    int sport = interval.sport;
                    int segmentType = interval.special;
                    Context intervalContext = interval.context;
                    if (durationKind == 0) {
                        // time based interval
                        interval.actualTempSize = interval.startSize = interval.startTime;
                        // Special 0 announces a numbered interval with its duration and goal.
                        // Other kinds announce warmup, cool down or a plain speed segment.
                        if (interval.getSpecial() == 0) {
                            // With indication 1 the speed picks the icon and state: 3 gives (0,3),
                            // 2 gives (1,2), 1 gives (3,1), and any other speed leaves both at -1;
                            // without indication 1 they are icon 0 and state 4.
                            if (interval.indication == 1) {
                                int speed = interval.speed;
                                if (speed == 3) {
                                    interval.pendingIcon = 0;
                                    interval.pendingState = 3;
                                } else if (speed == 2) {
                                    interval.pendingIcon = 1;
                                    interval.pendingState = 2;
                                } else if (speed == 1) {
                                    interval.pendingIcon = 3;
                                    interval.pendingState = 1;
                                }
                            } else {
                                interval.pendingIcon = 0;
                                interval.pendingState = 4;
                            }
                            // The spoken text is built as start phrase plus number, " . ", the
                            // described duration, ". ", then the goal announcement from
                            // buildTtsAnnouncement.
                            interval.pendingSpeech = intervalContext.getResources().getString(R.string.tts_start_interval) + " " + formattedVal;
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, " . ");
                            // The size is cast to long before being described, so any fractional
                            // part is cut off.
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeDuration((long) interval.size);
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, ". ");
                            interval.pendingSpeech = interval.pendingSpeech + WorkoutInterval.buildTtsAnnouncement(interval.goalType, interval.speed, interval.hrZone, interval.minSpeed, interval.maxSpeed, interval.minHr, interval.maxHr, interval.isPaceType, interval.indication, interval.context);
                            interval.intervalMessage = intervalContext.getResources().getString(R.string.Interval) + " " + formattedVal;
                            // The sub message is built from the live state sample at the moment
                            // the interval starts.
                            interval.intervalSubMessage = WorkoutInterval.buildSpeedAnnouncement(state, interval.goalType, interval.speed, interval.hrZone, interval.minSpeed, interval.maxSpeed, interval.isPaceType, interval.indication, interval.context);
                        } else {
                            // Warmup (2) and cool down (3) replace the spoken text with their
                            // label; other special values keep the "" from the start of the pass
                            // and get an empty intervalMessage.
                            if (segmentType == 2) {
                                interval.pendingIcon = 4;
                                interval.pendingState = 0;
                                int textId = R.string.Warmup;
                                interval.pendingSpeech = intervalContext.getString(textId);
                                interval.intervalMessage = intervalContext.getResources().getString(textId);
                            } else if (segmentType == 3) {
                                interval.pendingIcon = 4;
                                interval.pendingState = 0;
                                int textId = R.string.Cool_Down;
                                interval.pendingSpeech = intervalContext.getString(textId);
                                interval.intervalMessage = intervalContext.getResources().getString(textId);
                            } else {
                                int speed = interval.speed;
                                if (speed == 3) {
                                    interval.pendingIcon = 0;
                                    interval.pendingState = 3;
                                } else if (speed == 2) {
                                    interval.pendingIcon = 1;
                                    interval.pendingState = 2;
                                } else if (speed == 1) {
                                    interval.pendingIcon = 3;
                                    interval.pendingState = 1;
                                }
                                // None of these non-zero special branches set intervalSubMessage,
                                // so it keeps its earlier value, which is null after reset.
                                interval.intervalMessage = "";
                            }
                            // The activity description and the duration are appended after the
                            // label, or after the empty text in the plain speed branch.
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeActivity(sport, EnumCodes.ordinal(interval.speed));
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, " ");
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeDuration((long) interval.size);
                        }
                    } else if (durationKind == 1) {
                        // distance based interval
                        interval.startSize = interval.startDistance;
                        // Distance intervals measure progress from startDistance, which already
                        // includes the carried overdistance.
                        interval.actualTempSize = interval.startDistance;
                        if (interval.getSpecial() == 0) {
                            if (interval.indication == 1) {
                                int speed = interval.speed;
                                if (speed == 3) {
                                    interval.pendingIcon = 0;
                                    interval.pendingState = 3;
                                } else if (speed == 2) {
                                    interval.pendingIcon = 1;
                                    interval.pendingState = 2;
                                } else if (speed == 1) {
                                    interval.pendingIcon = 3;
                                    interval.pendingState = 1;
                                }
                            } else {
                                interval.pendingIcon = 0;
                                interval.pendingState = 4;
                            }
                            interval.pendingSpeech = intervalContext.getResources().getString(R.string.tts_start_interval) + " " + formattedVal;
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, " . ");
                            // Same sentence structure as the time branch, with
                            // describeDistance(size, 1) in place of the duration.
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeDistance(interval.size, 1);
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, ". ");
                            interval.pendingSpeech = interval.pendingSpeech + WorkoutInterval.buildTtsAnnouncement(interval.goalType, interval.speed, interval.hrZone, interval.minSpeed, interval.maxSpeed, interval.minHr, interval.maxHr, interval.isPaceType, interval.indication, interval.context);
                            interval.intervalMessage = intervalContext.getResources().getString(R.string.Interval) + " " + formattedVal;
                            interval.intervalSubMessage = WorkoutInterval.buildSpeedAnnouncement(state, interval.goalType, interval.speed, interval.hrZone, interval.minSpeed, interval.maxSpeed, interval.isPaceType, interval.indication, interval.context);
                        } else {
                            if (segmentType == 2) {
                                interval.pendingIcon = 4;
                                interval.pendingState = 0;
                                int textId = R.string.Warmup;
                                interval.pendingSpeech = intervalContext.getString(textId);
                                interval.intervalMessage = intervalContext.getResources().getString(textId);
                            } else if (segmentType == 3) {
                                interval.pendingIcon = 4;
                                interval.pendingState = 0;
                                int textId = R.string.Cool_Down;
                                interval.pendingSpeech = intervalContext.getString(textId);
                                interval.intervalMessage = intervalContext.getResources().getString(textId);
                            } else {
                                int speed = interval.speed;
                                if (speed == 3) {
                                    interval.pendingIcon = 0;
                                    interval.pendingState = 3;
                                } else if (speed == 2) {
                                    interval.pendingIcon = 1;
                                    interval.pendingState = 2;
                                } else if (speed == 1) {
                                    interval.pendingIcon = 3;
                                    interval.pendingState = 1;
                                }
                                interval.intervalMessage = "";
                            }
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeActivity(sport, EnumCodes.ordinal(interval.speed));
                            interval.pendingSpeech = StringUtils2.concat(new StringBuilder(), interval.pendingSpeech, " ");
                            interval.pendingSpeech = interval.pendingSpeech + SpeechFormatter.getInstance(intervalContext).describeDistance(interval.size, 1);
                        }
                    }
                    // The announcement is composed only once per run, because started stays true
                    // until reset.
                    interval.started = true;
                    interval.completed = false;
                }
                // The progress check runs on every pass, including the pass that has just started
                // the interval.
                int progressKind = interval.intervalType == 2 ? 0 : 1;
                if (progressKind == 0) {
                    double time = state.getSegmentsDuration();
                    interval.actualTempSize = time;
                    // Elapsed time is time minus startSize. Example: startSize 122, size 60 and
                    // time 185 give 63 >= 60, so the interval completes with an overTime of 185 -
                    // 122 - 60 = 3.
                    if (time - interval.startSize >= interval.size) {
                        double timeDelta = time - interval.lastTime;
                        double distanceDelta = state.getDistance() - interval.lastDistance;
                        double overTime = interval.overdistanceDuration = interval.actualTempSize - interval.startSize - interval.size;
                        // timeDelta is 0 when this interval started in the same update call,
                        // because the previous pass just set lastTime to the current duration. The
                        // overshoot then gets no distance.
                        if (timeDelta > 0.0) {
                            // The overshoot distance scales the distance covered since the last
                            // sample by the overshoot fraction: overTime 3, timeDelta 5 and
                            // distanceDelta 20 give 3 / 5 * 20 = 12.
                            interval.overdistance = overTime / timeDelta * distanceDelta;
                        } else {
                            interval.overdistance = 0.0;
                        }
                        interval.completed = true;
                    } else {
                        // While the target is not reached, the text from checkAlert is appended to
                        // any announcement made in this pass.
                        interval.pendingSpeech = interval.pendingSpeech + interval.checkAlert(interval.speed, state);
                    }
                } else if (progressKind == 1) {
                    // actualTempSize is set to the current distance inside the condition before
                    // the elapsed distance is compared with size.
                    if ((interval.actualTempSize = state.getDistance()) - interval.startSize >= interval.size) {
                        double timeDelta = state.getSegmentsDuration() - interval.lastTime;
                        double current = interval.actualTempSize;
                        double distanceDelta = current - interval.lastDistance;
                        // Distance past the target is converted to time using the pace since the
                        // last sample. Example: distance 1010, startSize 0, size 1000,
                        // lastDistance 990 and timeDelta 4 give overdistance 10 and
                        // overdistanceDuration 10 / 20 * 4 = 2.
                        interval.overdistanceDuration = (interval.overdistance = current - interval.startSize - interval.size) / distanceDelta * timeDelta;
                        interval.completed = true;
                    } else {
                        interval.pendingSpeech = interval.pendingSpeech + interval.checkAlert(interval.speed, state);
                    }
                }
                // Recorded after the check, so the next sample's deltas cover exactly one step; an
                // interval started later in this loop records the same values.
                interval.lastTime = state.getSegmentsDuration();
                interval.lastDistance = state.getDistance();
                // The interval's pending outputs move to the workout and are cleared on the
                // interval; each pass overwrites the workout's values, so when several intervals
                // finish in one call only the last pass's speech, icon and state remain.
                boolean pending = interval.completed;
                int pendingIcon = interval.pendingIcon;
                interval.pendingIcon = -1;
                this.pendingIcon = pendingIcon;
                int pendingState = interval.pendingState;
                interval.pendingState = -1;
                this.pendingState = pendingState;
                String speech = interval.pendingSpeech;
                interval.pendingSpeech = "";
                this.pendingSpeech = speech;
                // The loop stops at the first interval still running, leaving intervalIndex on it
                // for the next call.
                if (!pending) {
                    return;
                }
                // The overshoot of the completed interval becomes the start shift applied when the
                // next one starts.
                startDistance = interval.overdistance;
                startTime = interval.overdistanceDuration;
                intervalIndex++;
            } while (intervalIndex < intervals.size());
            // Reached only after the last interval completes, with intervalIndex now equal to the
            // list size.
            finished = true;
            StringBuilder builder = new StringBuilder().append(pendingSpeech);
            // The note becomes the result of appendString on the completed-training resource and a
            // builder that holds the final pass's speech.
            pendingSpeech = StringUtils2.appendString(context.getResources(), R.string.tts_training_completed, builder);
        }
    }

    @Override
    public final int getBeepSignal() {
        // Returns -1 when nothing is pending; a second call before the next update also returns
        // -1.
        int value = pendingIcon;
        pendingIcon = -1;
        return value;
    }

    @Override
    public final int getVibrationSignal() {
        // Hands out pendingState as the vibration signal and clears it, with -1 meaning none.
        int value = pendingState;
        pendingState = -1;
        return value;
    }

    @Override
    public final String getNote() {
        // Returns "" when no text is pending, and always "" on a repeat call before the next
        // update.
        String value = pendingSpeech;
        pendingSpeech = "";
        return value;
    }

    @Override
    public final boolean isDone() {
        // true only on the first call after the update that completed the last interval.
        boolean value = finished;
        finished = false;
        return value;
    }

    @Override
    public final void restoreState(String savedJson) {
        // A null or empty string leaves the current state unchanged.
        if (savedJson != null && !savedJson.isEmpty()) {
            try {
                JSONObject state = new JSONObject(savedJson);
                // Keys must match those written by getStatus. An index outside the list is kept as
                // is, but no interval state is restored; an index at or past the end makes update
                // do nothing.
                intervalIndex = state.getInt("intervallnumber");
                if (intervalIndex >= 0 && intervalIndex < intervals.size()) {
                    // optJSONObject yields null when the key is missing or is not an object, and
                    // that null is passed on to the interval's restoreState.
                    JSONObject intervalState = state.optJSONObject("intervallsetup");
                    WorkoutInterval interval = intervals.get(intervalIndex);
                    interval.restoreState(intervalState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setHeartRateZones(int[] values) {
        // For goal type 2, zone ordinal k takes the bounds values[k-1]..values[k], with zone 0
        // starting at 0. Example: values {100,120,140,160,180} and zone 2 give 120..140. Zone 4
        // reads values[4], so five entries are needed; ordinals outside 0..4 leave the bounds
        // unchanged.
        if (intervals != null && intervals.size() > 0) {
            for (WorkoutInterval interval : intervals) {
                if (interval.goalType == 1) {
                    if (interval.indication == 1)
                        EnumCodes.ordinal(interval.speed);
                } else if (interval.goalType == 2) {
                    switch (EnumCodes.ordinal(interval.hrZone)) {
                        case 0:
                            interval.minHr = 0;
                            interval.maxHr = values[0];
                            break;
                        case 1:
                            interval.minHr = values[0];
                            interval.maxHr = values[1];
                            break;
                        case 2:
                            interval.minHr = values[1];
                            interval.maxHr = values[2];
                            break;
                        case 3:
                            interval.minHr = values[2];
                            interval.maxHr = values[3];
                            break;
                        case 4:
                            interval.minHr = values[3];
                            interval.maxHr = values[4];
                            break;
                    }
                }
            }
        }
        // The stored definition is rebuilt from toJsonObject so that json reflects the new bounds.
        json = toJsonObject().toString();
    }

    public final int[] getSessionValues() {
        // Holds sport, speed ordinal, index and count. Example: index 2 of 5 gives {sport,
        // ordinal, 2, 5}; before the start or after the finish the first two stay -1.
        int[] sessionValues = new int[]{-1, -1, -1, -1};
        if (intervals != null) {
            if (intervals.size() > 0 && intervalIndex < intervals.size() && intervalIndex >= 0) {
                sessionValues[0] = intervals.get(intervalIndex).sport;
                sessionValues[1] = EnumCodes.ordinal(intervals.get(intervalIndex).speed);
            }
            sessionValues[2] = intervalIndex;
            sessionValues[3] = intervals.size();
        }
        return sessionValues;
    }

    public final String getProgressText() {
        // An empty list yields ""; example: index 2 of 5 gives "3/5", and after the finish (index
        // 5) it gives "0/5".
        String progress = "";
        if (intervals != null && intervals.size() > 0 && intervalIndex < intervals.size() && intervalIndex >= 0) {
            // gelaufene Intervalle / alle Intervalle
            progress = "" + (intervalIndex + 1) + "/" + intervals.size();
        } else if (intervals != null && intervals.size() > 0 && (intervalIndex >= intervals.size() || intervalIndex < 0)) {
            // nicht gelaufen / alle Intervalle
            progress = "0/" + intervals.size();
        }
        return progress;
    }

    public final String getStatusText() {
        String status = "";

        if (intervals != null && intervals.size() > 0 && intervalIndex < intervals.size() && intervalIndex >= 0) {
            // Returned as is. update fills it only for special 0 and reset sets it to null,
            // so it can be null here.
            status = intervals.get(intervalIndex).intervalSubMessage;
        } else {
            // Before the first update the index is -1, so the ready text shows; at or past the end
            // the finished text shows, and an empty list at index 0 returns "".
            if (intervalIndex < 0) {
                status = context.getString(R.string.Ready_to_start_workout);
            } else if (intervals != null && intervalIndex >= intervals.size()) {
                status = context.getString(R.string.Training_finshed);
            }
        }

        return status;
    }

    public final JSONObject toJsonObject() {
        // Writes version 2 and type 8, which the JSON constructor maps back to type 9, whatever
        // this object's current type is.
        JSONObject goalJson = new JSONObject();
        JSONArray intervalsJson = new JSONArray();
        try {
            goalJson.put("version", 2);
            goalJson.put("type", 8);
            goalJson.put("title", title);
            goalJson.put("sportnumber", sportNumber);
        } catch (JSONException e) {
            e.printStackTrace();
            // If a header field fails, the object is returned without intervals.
            return goalJson;
        }
        try {
            if (intervals != null && intervals.size() > 0) {
                for (WorkoutInterval interval : intervals) {
                    // Each interval contributes the output of its own toIntervalJson.
                    intervalsJson.put(interval.toIntervalJson());
                }
            }
            goalJson.put("intervalarray", intervalsJson);
            if (monitoringMode == 1)
                goalJson.put("monitoring", monitoringMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return goalJson;
    }

    @Override
    public final String getStatus() {
        // Builds the save record that restoreState reads back, holding the current index and the
        // running interval's state.
        WorkoutInterval interval = null;
        JSONObject stateJson = null;
        try {
            // The interval state is captured only when the index points inside the list, that is,
            // while a run is in progress.
            if (intervalIndex >= 0 && intervalIndex < intervals.size())
                interval = intervals.get(intervalIndex);
            if (interval != null)
                stateJson = interval.stateToJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        try {
            result.put("type", "v8.c");
            result.put("id", id);
            result.put("intervallnumber", intervalIndex);
            // org.json's put with a null value leaves the key out, so a record taken before the
            // start or after the finish has no "intervallsetup".
            result.put("intervallsetup", stateJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public final String toEncodedString() {
        // Produces the same structure as toJsonObject without the version field, serializes each
        // interval with toConfigJson, and passes the text through Goal.encode.
        JSONObject goalJson = new JSONObject();
        JSONArray intervalsJson = new JSONArray();
        try {
            goalJson.put("type", 8);
            goalJson.put("title", title);
            goalJson.put("sportnumber", sportNumber);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a header failure the encoded text holds only the fields written so far.
            return Goal.encode(goalJson.toString());
        }
        try {
            if (intervals != null && intervals.size() > 0) {
                for (WorkoutInterval interval : intervals) {
                    intervalsJson.put(interval.toConfigJson());
                }
            }
            goalJson.put("intervalarray", intervalsJson);
            // Like toJsonObject, the monitoring mode is written only when it is 1.
            if (monitoringMode == 1)
                goalJson.put("monitoring", monitoringMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Goal.encode(goalJson.toString());
    }
}

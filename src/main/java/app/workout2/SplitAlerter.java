/*
 * Turns a running workout's progress into spoken and audible cues. checkSplits reads the
 * TrackRecorder session, detects when a new time or distance split is crossed, interpolates when
 * and where the crossing happened, and speaks a summary built by buildAnnouncement, plus
 * heart-rate zone messages at most once per minAnnounceIntervalMs. checkPauseState speaks once
 * when the moving or stopped state has held for more than 15 seconds. All output goes through the
 * listener, which must be a DataCollectorService. setTimeIndex and updateDistanceSplit set the
 * split intervals, and resetSplits must clear the bookkeeping before a new recording is checked.
 */
package app.workout2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.os.VibrationEffect;
import androidx.fragment.app.StringConcat;
import app.broadcast.SharedHelpers;
import app.sensor.model.TrackingState;
import app.speech.SpeechFormatter;
import app.workout.model.TrackRecorder;
import com.jalsarix.global.R;
import com.mivatec.services.DataCollectorService;
import app.locale.LanguageLocale;
import app.util.StringUtils2;

public final class SplitAlerter {
    public interface Listener {
    }

    public boolean active;
    public boolean announceCadence;
    public boolean announceDistance;
    public boolean announceEnabled;
    public boolean announceHeartRate;
    public boolean announceOnRun;
    public boolean announceTime;
    public double averageSpeed;
    public boolean beepEnabled;
    public boolean beepOnPause;
    public boolean beepOnResume;
    public boolean beepOnSplit;
    public float beepVolume;
    public int cadence;
    public final Context context;
    public double distance;
    public int distanceIndex;
    public boolean enabled;
    public int heartRate;
    public boolean heartRateAlerts;
    public int heartRateZone;
    /**
     * The last movement message spoken, 1 or 2; it starts at 1, so the moving message is held back
     * until a stopped message has been spoken.
     */
    public int lastMessage;
    /**
     * The movement value from the previous checkPauseState call; it starts at 0, which matches
     * neither value, so the first call always records a change.
     */
    public int lastState;
    public final Listener listener;
    public int maxHeartRate;
    public boolean metric;
    /**
     * The shortest gap between two heart-rate zone checks, in the same milliseconds as the session
     * duration.
     */
    public long minAnnounceIntervalMs = 15000L;
    public int minHeartRate;
    public boolean notifyOnReset;
    public int paceMode;
    public int phase;
    public int speedMode;
    /**
     * In meters; 0 turns distance splits off.
     */
    public double splitDistance;
    /**
     * In milliseconds; 0 turns time splits off.
     */
    public long splitTimeMs;
    public long stateChangeTime;
    public int timeIndex;
    public long timestamp;
    public int unit;
    public boolean vibrateEnabled;
    public boolean vibrateOnPause;
    public boolean vibrateOnResume;
    public boolean zoneAlerts;
    /**
     * The distance and time of the previous checkSplits call, used as the start point when
     * interpolating a split crossing.
     */
    public double lastDistance = 0.0d;
    public long lastTimestamp = 0;
    public long lastTimeSplitMs = 0;
    public double lastTimeSplitDistance = 0.0d;
    public long lastDistanceSplitMs = 0;
    public double lastDistanceSplitDistance = 0.0d;
    public int lastTimeSplit = 0;
    public int lastDistanceSplit = 0;
    public long lastZoneCheckTime = 0;

    public SplitAlerter(Context context, Listener listener) {
        this.phase = 0;
        this.beepEnabled = true;
        this.vibrateOnPause = true;
        this.vibrateEnabled = true;
        this.announceOnRun = true;
        this.beepOnResume = false;
        this.announceEnabled = true;
        this.beepVolume = 1.0f;
        this.unit = 0;
        this.lastMessage = 1;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Moving requires a non-null state whose gpsStatus is not 0, 1 or 2, is not 3 together with
     * gpsState 5, and whose speed is above zero; everything else, including a null state, counts
     * as stopped.
     */
    public final void checkPauseState(long time, TrackingState trainingState) {
        if (this.active && this.enabled) {
            int state;
            int movement;
            // 1 = moving, 2 = not moving
            if (trainingState != null && (state = trainingState.gpsStatus) != 0 && state != 1 && state != 2
                    && (state != 3 || trainingState.gpsState != 5) && trainingState.speed > 0.0) {
                movement = 1;
            } else {
                movement = 2;
            }
            int previousState = this.lastState;
            if (previousState == movement) {
                long changeTime = this.stateChangeTime;
                // Example: a stop first seen at 100000 ms is announced on the first call after
                // 115000 ms, unless a stop message was the last one spoken. A change recorded at
                // time 0 never qualifies, because changeTime must be above 0.
                if (changeTime > 0 && time - changeTime > 15000) {
                    Context context = this.context;
                    Listener listener = this.listener;
                    if (previousState == 2 && this.lastMessage != 2) {
                        // Which stop message is spoken depends on whether GPS is reported as
                        // disabled; a null state takes the second message.
                        if (trainingState != null && !trainingState.gpsEnabled) {
                            ((DataCollectorService) listener).speakText(1, context.getString(2131952017));
                        } else {
                            ((DataCollectorService) listener).speakText(1, context.getString(2131952016));
                        }
                        this.lastMessage = 2;
                    } else if (previousState == 1 && this.lastMessage != 1) {
                        ((DataCollectorService) listener).speakText(1, context.getString(2131952782));
                        this.lastMessage = 1;
                    }
                    // Clearing the change time means the message is spoken once per change, not on
                    // every later call.
                    this.stateChangeTime = 0;
                }
            } else {
                // Any call whose movement differs from lastState restarts the 15-second wait from
                // this time.
                this.stateChangeTime = time;
                this.lastState = movement;
            }
        }
    }

    public final void checkSplits(TrackRecorder trackRecorder) {
        if (trackRecorder != null && trackRecorder.getSession() != null) {
            // Session distance in meters and elapsed time in milliseconds are copied into fields,
            // so the fields hold the last sample checked.
            this.distance = trackRecorder.getSession().totDist;
            this.timestamp = trackRecorder.getSession().segmentsDuration;
            // The recording keeps no cadence.
            this.cadence = 0;
            this.averageSpeed = trackRecorder.getSession().evrV;
            double speed = trackRecorder.currentSpeed;
            double currentDistance = this.distance;
            long time = this.timestamp;
            int currentCadence = this.cadence;
            int currentHeartRate = this.heartRate;
            double avgSpeed = this.averageSpeed;
            // pace is only given above 1 km/h
            double pace = speed > 0.2777777777 ? 1.0d / speed : 0.0d;
            double averagePace = avgSpeed > 0.2777777777 ? 1.0d / avgSpeed : 0.0d;
            long timeInterval = this.splitTimeMs;
            int timeSplit;
            boolean timeSplitReached;
            double splitPace;
            double splitPosition;
            long splitTime;
            double splitSpeed;
            // time / timeInterval is long division, so floor changes nothing. Example: with a
            // 300000 ms interval, 610000 ms gives split 2, and with lastTimeSplit at 1 a time
            // split is reached.
            if (timeInterval != 0L && (timeSplit = (int) Math.floor(time / timeInterval)) != this.lastTimeSplit) {
                long interval = this.splitTimeMs;
                long prevTime = this.lastTimestamp;
                double prevDistance = this.lastDistance;
                // distance at the moment the split time was reached
                splitPosition = SharedHelpers.scaleOffset(currentDistance, prevDistance,
                        ((double) timeSplit * interval - prevTime) / (time - prevTime), prevDistance);
                splitTime = timeSplit * interval;
                double deltaDistance = splitPosition - this.lastTimeSplitDistance;
                long deltaTime = splitTime - this.lastTimeSplitMs;
                if (deltaTime > 0L) {
                    // Meters per millisecond times 1000 gives meters per second. Example: 1200 m
                    // over 300000 ms gives 4.0 m/s, and splitPace below gives 300000 / 1200000 =
                    // 0.25 seconds per meter.
                    splitSpeed = deltaDistance * 1000.0d / deltaTime;
                } else {
                    splitSpeed = 0.0d;
                }
                splitPace = deltaDistance > 0.0d ? deltaTime / (deltaDistance * 1000.0d) : 0.0d;
                this.lastTimeSplitMs = splitTime;
                this.lastTimeSplitDistance = splitPosition;
                this.lastTimeSplit = timeSplit;
                timeSplitReached = true;
            } else {
                timeSplitReached = false;
                splitPosition = 0.0d;
                splitSpeed = 0.0d;
                splitPace = 0.0d;
                splitTime = 0L;
            }
            double distanceInterval = this.splitDistance;
            int distanceSplit;
            boolean distanceSplitReached;
            // A distance split found on the same call overwrites the time-split values, so only
            // one announcement is made, using the distance figures.
            if (distanceInterval != 0.0d
                    && (distanceSplit = (int) Math.floor(currentDistance / distanceInterval)) != this.lastDistanceSplit) {
                splitPosition = distanceSplit * this.splitDistance;
                double prevDistance = this.lastDistance;
                long prevTime = this.lastTimestamp;
                // time at which the split distance was reached
                splitTime = prevTime + (long) ((splitPosition - prevDistance) / (currentDistance - prevDistance)
                        * (time - prevTime));
                double deltaDistance = splitPosition - this.lastDistanceSplitDistance;
                long deltaTime = splitTime - this.lastDistanceSplitMs;
                if (deltaTime > 0L) {
                    splitSpeed = deltaDistance * 1000.0d / deltaTime;
                    splitPace = 0.0d;
                } else {
                    splitPace = 0.0d;
                    splitSpeed = 0.0d;
                }
                if (deltaDistance > 0.0d) {
                    splitPace = deltaTime / (deltaDistance * 1000.0d);
                }
                this.lastDistanceSplitMs = splitTime;
                this.lastDistanceSplitDistance = splitPosition;
                // If one call jumps past several splits, only one announcement is made, and the
                // index jumps straight to the new value.
                this.lastDistanceSplit = distanceSplit;
                distanceSplitReached = true;
            } else {
                distanceSplitReached = false;
            }
            boolean zoneCheckDue;
            // A zone check is due at most once per minAnnounceIntervalMs, or at time 0. In zones 2
            // and 4 a heart rate inside minHeartRate to maxHeartRate stays quiet and does not
            // restart the interval; every other case does.
            if (this.heartRateAlerts && this.zoneAlerts
                    && (time - this.lastZoneCheckTime >= this.minAnnounceIntervalMs || time == 0L)) {
                int zone;
                if (currentHeartRate >= this.minHeartRate && currentHeartRate <= this.maxHeartRate
                        && ((zone = this.heartRateZone) == 2 || zone == 4)) {
                    zoneCheckDue = false;
                } else {
                    this.lastZoneCheckTime = time;
                    zoneCheckDue = true;
                }
            } else {
                zoneCheckDue = false;
            }
            Listener listener = this.listener;
            if (timeSplitReached || distanceSplitReached) {
                // Speaks only when a split was reached and either the run phase allows
                // announcements or phase 1 has beepOnResume set.
                if ((this.active && listener != null && this.phase == 0 && this.announceOnRun)
                        || (this.phase == 1 && this.beepOnResume)) {
                    if (this.beepOnSplit) {
                        DataCollectorService dataCollectorService = (DataCollectorService) listener;
                        dataCollectorService.speakText(1, "");
                        dataCollectorService.playSound("beep_sound", 1, this.beepVolume);
                    }
                    boolean isMetric = this.metric;
                    boolean heartRateInfo;
                    if (this.zoneAlerts) {
                        int zone = this.heartRateZone;
                        // Heart rate is added to the summary only when zone alerts are on and the
                        // zone is 2 or 4.
                        heartRateInfo = zone == 2 || zone == 4;
                    } else {
                        heartRateInfo = false;
                    }
                    String string = buildAnnouncement(splitTime, splitPosition, splitPace, splitSpeed, pace, speed,
                            averagePace, avgSpeed, currentCadence, currentHeartRate, isMetric, heartRateInfo);
                    ((DataCollectorService) listener).speakText(1, string);
                }
            }
            if (zoneCheckDue && this.active && listener != null) {
                Context context = this.context;
                if (this.heartRateAlerts) {
                    int zone = this.heartRateZone;
                    if (zone == 2 || zone == 4) {
                        if (currentHeartRate < this.minHeartRate) {
                            // heart rate below the zone
                            ((DataCollectorService) listener).speakText(1, context.getResources().getString(2131952304));
                        } else if (currentHeartRate > this.maxHeartRate) {
                            // heart rate above the zone
                            ((DataCollectorService) listener).speakText(1, context.getResources().getString(2131952303));
                        }
                    }
                }
                // Zones 1 and 3 speak their message on every due check, whatever the heart rate.
                if (this.heartRateAlerts) {
                    int zone = this.heartRateZone;
                    if (zone == 3 || zone == 1) {
                        ((DataCollectorService) listener).speakText(1, context.getResources().getString(2131952305));
                    }
                }
            }
            // Saved on every call, after all checks, so the next call interpolates from this
            // sample.
            this.lastDistance = currentDistance;
            this.lastTimestamp = time;
        }
    }

    /**
     * Joins the enabled parts with commas in a fixed order: distance, time, pace, speed, cadence,
     * then heart rate closed by a period. Distance, pace, speed and cadence are added only when
     * isMetric is true; time is added either way.
     */
    public final String buildAnnouncement(long splitTime, double splitPosition, double splitPace, double splitSpeed,
            double pace, double speed, double averagePace, double avgSpeed, int currentCadence, int currentHeartRate,
            boolean isMetric, boolean heartRateInfo) {
        StringBuilder builder = new StringBuilder();
        Context context = this.context;
        if (this.announceDistance && isMetric) {
            builder.append(SpeechFormatter.getInstance(context).describeDistance(splitPosition, 1));
            builder.append(",");
        }
        if (this.announceTime) {
            builder.append(SpeechFormatter.getInstance(context).describeDuration(splitTime));
            builder.append(",");
        }
        if (isMetric) {
            // speedMode picks which pace is spoken and paceMode picks which speed: 1 current, 2
            // last split, 3 average; any other value adds nothing.
            int speedMode = this.speedMode;
            if (speedMode == 1) {
                builder.append(SpeechFormatter.getInstance(context).describePace(pace));
                builder.append(",");
            } else if (speedMode == 2) {
                builder.append(SpeechFormatter.getInstance(context).describePace(splitPace));
                builder.append(",");
            } else if (speedMode == 3) {
                builder.append(SpeechFormatter.getInstance(context).describePace(averagePace));
                builder.append(",");
            }
            int paceMode = this.paceMode;
            if (paceMode == 1) {
                builder.append(SpeechFormatter.getInstance(context).describeSpeed(speed, true));
                builder.append(",");
            } else if (paceMode == 2) {
                builder.append(SpeechFormatter.getInstance(context).describeSpeed(splitSpeed, true));
                builder.append(",");
            } else if (paceMode == 3) {
                builder.append(SpeechFormatter.getInstance(context).describeSpeed(avgSpeed, true));
                builder.append(",");
            }
        }
        if (this.announceCadence && isMetric) {
            builder.append(SpeechFormatter.getInstance(context).describeEnergy(currentCadence));
            builder.append(",");
        }
        if (this.announceHeartRate && heartRateInfo) {
            SpeechFormatter formatter = SpeechFormatter.getInstance(context);
            String language = LanguageLocale.getLanguage();
            Object resourceHolder = formatter.resources;
            String text;
            // Russian, Czech and Polish get only the label and the number; Dutch and every other
            // language also get the beats-per-minute text.
            if (language.contentEquals("ru")) {
                text = " " + ((Resources) resourceHolder).getString(R.string.tts_heartrate) + " " + currentHeartRate;
            } else if (language.contentEquals("cs")) {
                text = " " + ((Resources) resourceHolder).getString(R.string.tts_heartrate) + " " + currentHeartRate;
            } else if (language.contentEquals("pl")) {
                text = " " + ((Resources) resourceHolder).getString(R.string.tts_heartrate) + " " + currentHeartRate;
            } else if (language.contentEquals("nl")) {
                StringBuilder heartRateBuilder = new StringBuilder(" ");
                Resources resources = (Resources) resourceHolder;
                StringConcat.appendString(resources, R.string.tts_heartrate, heartRateBuilder, " ");
                // In Dutch a heart rate of 112 is written as 100 12 instead of the plain number.
                if (currentHeartRate == 112) {
                    heartRateBuilder.append("100 12");
                } else {
                    heartRateBuilder.append(currentHeartRate);
                }
                StringBuilder withSpace = heartRateBuilder.append(" ");
                text = StringUtils2.appendString(resources, R.string.tts_beats_per_minute, withSpace);
            } else {
                StringBuilder heartRateBuilder = new StringBuilder(" ");
                Resources resources = (Resources) resourceHolder;
                StringBuilder withValue = heartRateBuilder.append(resources.getString(R.string.tts_heartrate))
                        .append(" ").append(currentHeartRate).append(" ");
                text = StringUtils2.appendString(resources, R.string.tts_beats_per_minute, withValue);
            }
            builder.append(text);
            builder.append(".");
        }
        builder.trimToSize();
        return builder.toString();
    }

    /**
     * Example: an entry of 5 gives 5000 m with unit 0 and 8046.72 m with any other unit. An index
     * outside the array sets 0, which turns distance splits off.
     */
    public final void updateDistanceSplit() {
        String[] stringArray = this.context.getResources().getStringArray(2130903072);
        int i = this.distanceIndex;
        double d = 0.0d;
        if (i < 0 || i >= stringArray.length) {
            this.splitDistance = d;
            return;
        }
        double parseDouble = Double.parseDouble(stringArray[i]);
        if (this.unit == 0) {
            d = 1000.0d;
        } else {
            d = 1609.344d;
        }
        this.splitDistance = parseDouble * d;
    }

    /**
     * Entries are minutes; for example, 5 gives 300000 ms. An out-of-range index sets 0, which
     * turns time splits off.
     */
    public final void setTimeIndex(int index) {
        this.timeIndex = index;
        String[] stringArray = this.context.getResources().getStringArray(2130903073);
        int timeIndex = this.timeIndex;
        if (timeIndex < 0 || timeIndex >= stringArray.length) {
            this.splitTimeMs = 0;
        } else {
            this.splitTimeMs = Long.parseLong(stringArray[timeIndex]) * 60000;
        }
    }

    /**
     * The switch-on or switch-off message is spoken only when notify is set. The status reported
     * is 1 when speech is ready and active, 0 when ready and inactive, and 2 when speech is
     * missing or not ready. Any exception while reporting is logged, not thrown.
     */
    public final void setActive(boolean active, boolean notify) {
        this.active = active;
        Listener listener = this.listener;
        if (listener != null && notify) {
            int status = 1;
            Context context = this.context;
            if (active) {
                ((DataCollectorService) listener).speakText(1, context.getResources().getString(2131952307));
            } else {
                ((DataCollectorService) listener).speakText(0, context.getResources().getString(2131952306));
            }
            DataCollectorService dataCollectorService = (DataCollectorService) listener;
            try {
                // 0 = off, 1 = on, 2 = location not ready
                if (dataCollectorService.textToSpeech != null && dataCollectorService.textToSpeech.isReady()) {
                    if (!active) {
                        status = 0;
                    }
                } else {
                    status = 2;
                }
                dataCollectorService.eventReceiver.sendTextToSpeechStatus(status);
            } catch (Exception e) {
                Log.e("DataCollectorService", e.toString());
            }
        }
    }

    /**
     * metric is taken from the session's sport, true only for category 0, and left unchanged when
     * there is no session. All split and zone bookkeeping returns to zero so the next checkSplits
     * counts splits from the start; without this, a new recording would be compared against the
     * old split indexes.
     */
    public final void resetSplits(TrackRecorder trackRecorder, boolean silent) {
        if (trackRecorder != null && trackRecorder.getSession() != null) {
            this.metric = SportTypes.getById(trackRecorder.getSession().sport).category == 0;
        }
        this.heartRate = 0;
        this.heartRateZone = 0;
        // The reset message is skipped when silent is set or outside phase 0.
        if (this.notifyOnReset && this.active && this.listener != null && this.phase == 0 && !silent) {
            ((DataCollectorService) this.listener).speakText(0, this.context.getResources().getString(2131952302));
        }
        this.lastDistance = 0.0d;
        this.lastTimestamp = 0;
        this.lastDistanceSplit = 0;
        this.lastTimeSplit = 0;
        this.lastZoneCheckTime = 0;
        this.lastTimeSplitMs = 0;
        this.lastTimeSplitDistance = 0.0d;
        this.lastDistanceSplitMs = 0;
        this.lastDistanceSplitDistance = 0.0d;
    }

    /**
     * Sounds 0 to 4 map to five beep files. Any other value plays nothing, and nothing plays when
     * the alerter is inactive or beepEnabled is false.
     */
    public final void playBeep(int sound) {
        if (this.active) {
            Listener listener = this.listener;
            if (listener != null && this.beepEnabled) {
                switch (sound) {
                    case 0:
                        ((DataCollectorService) listener).playSound("beep_sound", 0, this.beepVolume);
                        break;
                    case 1:
                        ((DataCollectorService) listener).playSound("medium_beep_sound", 0, this.beepVolume);
                        break;
                    case 2:
                        ((DataCollectorService) listener).playSound("medium_long_beep_sound", 0, this.beepVolume);
                        break;
                    case 3:
                        ((DataCollectorService) listener).playSound("low_beep_sound", 0, this.beepVolume);
                        break;
                    case 4:
                        ((DataCollectorService) listener).playSound("low_long_beep_sound", 0, this.beepVolume);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Patterns alternate wait and vibrate times in milliseconds, starting with a zero wait.
     * Example: kind 3 vibrates 120, pauses 100, vibrates 120, pauses 120 and vibrates 150. Kinds 2
     * and 4 give the same pattern, and other kinds do nothing. Unlike playBeep, this does not
     * check active.
     */
    public final void vibratePattern(int kind) {
        if (this.vibrateEnabled) {
            Vibrator vibrator = (Vibrator) this.context.getSystemService("vibrator");
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] longPulse = {0L, 500L};
                long[] shortPulse = {0L, 300L};
                long[] doublePulse = {0L, 150L, 100L, 150L};
                long[] triplePulse = {0L, 120L, 100L, 120L, 120L, 150L};
                long[] secondDoublePulse = {0L, 150L, 100L, 150L};
                long[] pattern;
                switch (kind) {
                    case 0:
                        pattern = longPulse;
                        break;
                    case 1:
                        pattern = shortPulse;
                        break;
                    case 2:
                        pattern = doublePulse;
                        break;
                    case 3:
                        pattern = triplePulse;
                        break;
                    case 4:
                        pattern = secondDoublePulse;
                        break;
                    default:
                        pattern = null;
                        break;
                }
                if (pattern != null) {
                    // A repeat index of -1 plays the pattern once; VibrationEffect is used from
                    // API 26, and the older long[] call below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }
                }
            }
        }
    }
}

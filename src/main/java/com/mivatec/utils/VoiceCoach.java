/*
 * Turns workout progress, GPS status and heart-rate readings into spoken coaching text, which it
 * hands to a VoiceOutputCallback as text plus a queue mode. Setters hold the user's preferences,
 * and the announcement intervals are turned from resource arrays into meters and milliseconds
 * whenever the unit or an index changes. startWorkout resets the interval state. After that, each
 * onWorkout update runs calculateInterval, which finds crossed time or distance boundaries,
 * interpolates the interval figures and checks the heart-rate zone, using the heart rate and
 * sensor state that onSensorDataSet and onSensorState supply. onMatGpsStatus debounces GPS quality
 * changes on its own path, and stopWorkout speaks a summary built from the workout totals.
 */
package com.mivatec.utils;

import android.content.Context;

import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.utils.MatGpsStateEnum;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.MatGpsViewStatus;
import com.mivatec.R;
import com.mivatec.tts.TTSFormater;

/**
 * VoiceCoach use MatWorkout, MatGpsStatus and SensorData
 * to calculate VoiceCoach Interaction. Sends output to VoiceTTS by Interface
 */
public class VoiceCoach {
	private final static String TAG = VoiceCoach.class.getCanonicalName();
	private final static boolean DEBUG = false;

	public final static long WARNINGCYCLE = 15000L;

	private enum Unit { METRIC, IMPERIAL }
	private enum Energy { JOULE, CALORIES }

	public interface VoiceOutputCallback {
		public void onVoiceOutput(String textToSpeak, int queueMode);
		public void onVoiceOutputOn(boolean on);
	}

	private Context mContext;
	private VoiceOutputCallback mVoiceOutputCallback;

	private long mLastTriggerTime;
	private boolean mIsOutdoor;
	private int mPrevHeartrate;
	private int mHeartrate;
	private int mSensorState;

	private Unit mLengthUnit = Unit.METRIC;
	private Energy mEnergyUnit = Energy.JOULE;
	private int mDurationIndex;
	private int mDistanceIndex;
	private int mPaceMode;
	private int mSpeedMode;
	private int mUpperHeartratezone;
	private int mLowerHeartratezone;
	private boolean mIsGoalOn;
	private boolean mIsWorkoutStartOn;
	private boolean mIsCurrentHeartrateOn;
	private boolean mIsDistanceOn;
	private boolean mIsTimeOn;
	private boolean mIsWorkoutSummaryOn;
	private boolean mIsAutoPauseOn;
	private boolean mIsEnergyOn;
	private boolean mIsBeepOn;
	private boolean mIsMonitorHeartratezoneOn;
	private boolean mIsBluetoothSensorActivated;
	/**
	 * Minimum gap in workout duration, in ms, between heart-rate zone checks that lead to an
	 * alert.
	 */
	private long mHeartreatzoneRepeattime = 15000L;
	private boolean mIsVoiceOutputOn;
	private boolean mIsGpsWarningOn;

	/**
	 * Last GPS state that was announced (1 usable fix, 2 no usable fix). Because it starts at 1, a
	 * good signal is not announced until a loss has been spoken first.
	 */
	private int mGpsWarningLastspokenState = 1;
	private static final long GPSWARNING_HYSTERESIS_DURATION = 15000L; // 15 seconds until a new GPS status is regarded as stable and gets spoken
	private long mLastGpsStatusChangedTimestamp;
	/**
	 * Current classified GPS state. Its start value 0 matches neither class, so the first status
	 * received always starts the hysteresis timer.
	 */
	private int mGpsStatus = 0;

	/**
	 * Workout Information
	 */
	private double mDistsegments;
	/**
	 * Distance and duration of the previous onWorkout sample. They are the lower point used to
	 * interpolate where an interval boundary was crossed.
	 */
	private double mPrevDist;
	private long mSegmentsDuration; // current duration in ms
	private long mPrevTime;
	private int mEnergy; // current joules
	private double mStvfSpeed; // current speed in m/s
	private double mAvrSpeed; // average speed in m/s (Evrv)

	private double mDistanceIntervalValue; // distance in meters to calculate the interval
	private long mTimeIntervalValue; // duration in ms to calculate the interval

	/**
	 * End time and interpolated distance of the last time-interval boundary, so each time
	 * announcement covers only the span since then.
	 */
	private long mPrevTimeIntervalTime;
	private double mPrevTimeIntervalDistance;

	/**
	 * End time and distance of the last distance-interval boundary, which play the same role for
	 * distance announcements.
	 */
	private long mPrevDistIntervalTime;
	private double mPrevDistIntervalDistance;

	/**
	 * Workout duration at the last heart-rate zone trigger. It is compared against
	 * mHeartreatzoneRepeattime to space out alerts.
	 */
	private long mLastHrZoneTriggerTime;

	/**
	 * Number of whole intervals counted at the last announcement. An announcement fires when the
	 * newly computed count differs from it.
	 */
	private int mPrevTimeIntervalCounter;
	private int mPrevDistIntervalCounter;

	public VoiceCoach(Context context, VoiceOutputCallback callback) {
		mContext = context;
		mVoiceOutputCallback = callback;
		mPrevTimeIntervalTime = 0;
		mPrevTimeIntervalDistance = 0d;
		mPrevDistIntervalTime = 0;
		mPrevDistIntervalDistance = 0d;
		mLastHrZoneTriggerTime = 0;
	}

	/**
	 * Values other than 0 or 1 leave the unit unchanged. The distance interval is recomputed
	 * either way, because its length in meters depends on the unit.
	 */
	public void setUnit(int unit) {
		if (unit == 0) {
			mLengthUnit = Unit.METRIC;
		} else if (unit == 1) {
			mLengthUnit = Unit.IMPERIAL;
		}

		setDistanceIndex();
	}

	public void setEnergy(int energy) {
		if (energy == 0) {
			mEnergyUnit = Energy.JOULE;
		} else if (energy == 1) {
			mEnergyUnit = Energy.CALORIES;
		}
	}

	/**
	 * The index points into announce_time_values. An index outside the array sets the interval to
	 * 0, which turns time announcements off.
	 */
	public void setDurationIndex(int index) {
		mDurationIndex = index;
		setDurationIndex();
	}

	public void setDistanceIndex(int index) {
		mDistanceIndex = index;
		setDistanceIndex();
	}

	public void setGpsWarningOn(boolean isOn) {
		mIsGpsWarningOn = isOn;
	}

	public void setBeepOn(boolean isOn) {
		mIsBeepOn = isOn;
	}

	public void setDistanceOn(boolean isOn) {
		mIsDistanceOn = isOn;
	}

	public void setDurationOn(boolean isOn) {
		mIsTimeOn = isOn;
	}

	/**
	 * The modes are read in prepareIntervalOutputString. A string that fails to parse keeps the
	 * previous mode.
	 */
	public void setPaceMode(String paceMode) {
		try {
			mPaceMode = Integer.parseInt(paceMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSpeedMode(String speedMode) {
		try {
			mSpeedMode = Integer.parseInt(speedMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setEnergyOn(boolean isOn) {
		mIsEnergyOn = isOn;
	}

	public void setHeartrateOn(boolean isOn) {
		mIsCurrentHeartrateOn = isOn;
	}

	public void setWorkoutStartOn(boolean isOn) {
		mIsWorkoutStartOn = isOn;
	}

	public void setWorkoutSummaryOn(boolean isOn) {
		mIsWorkoutSummaryOn = isOn;
	}

	public void setBluetoothSensorActivated(boolean isActivated) {
		mIsBluetoothSensorActivated = isActivated;
	}

	public void setMonitorHeartrateOn(boolean isOn) {
		mIsMonitorHeartratezoneOn = isOn;
	}

	public void setHeartreatzoneRepeattime(long repeattime) {
		mHeartreatzoneRepeattime = repeattime;
	}

	public void setUpperHeartratezone(int heartratesone) {
		mUpperHeartratezone = heartratesone;
	}

	public void setLowerHeartratezone(int heartratesone) {
		mLowerHeartratezone = heartratesone;
	}

	public void setGoalOn(boolean isOn) {
		mIsGoalOn = isOn;
	}

	/**
	 * The spoken confirmation and onVoiceOutputOn are sent only for user actions, so the setting
	 * can be restored without any speech. The "on" message goes out with mode 1 and the "off"
	 * message with mode 0, and both are sent whatever the new state is.
	 */
	public void setVoiceoutputOn(boolean isOn, boolean isUserAction) {
		mIsVoiceOutputOn = isOn;
		if (mVoiceOutputCallback != null && isUserAction) {
			if(mIsVoiceOutputOn) {
				mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_voice_output_on), 1);
			} else {
				mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_voice_output_off), 0);
			}

			mVoiceOutputCallback.onVoiceOutputOn(mIsVoiceOutputOn);
		}
	}

	public boolean isVoiceoutputOn() {
		return mIsVoiceOutputOn;
	}

	public void setAutopauseOn(boolean isOn) {
		mIsAutoPauseOn = isOn;
	}

	// Send directly comes from Interface
	public void speak(String text, int queueMode) {
		if (mIsVoiceOutputOn && mVoiceOutputCallback != null) {
			mVoiceOutputCallback.onVoiceOutput(text, queueMode);
		}
	}

	/**
	 * mIsOutdoor is updated only when a header is present; otherwise the value from the previous
	 * workout stays. Heart rate, sensor state, the previous sample and all interval state are
	 * reset, so the first update measures from zero.
	 */
	public void startWorkout(MatDbWorkout workout) {
		if (workout != null && workout.getMatDbWorkoutHeader() != null) {
			mIsOutdoor = Sports.getSportParameter(workout.getMatDbWorkoutHeader().getSport()).type == Sport.Type.OUTDOOR;
		}
		mHeartrate = 0;
		mSensorState = 0;

		if(mIsWorkoutStartOn && mIsVoiceOutputOn) {
			if(mVoiceOutputCallback != null) {
				mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_Workout_started), 0);
			}
		}
		mPrevDist = 0;
		mPrevTime = 0;
		mPrevHeartrate = 0;
		mLastTriggerTime = 0;
		mLastHrZoneTriggerTime = 0;

		mPrevTimeIntervalCounter = 0;
		mPrevDistIntervalCounter = 0;

		mPrevTimeIntervalTime = 0;
		mPrevTimeIntervalDistance = 0d;
		mPrevDistIntervalTime = 0;
		mPrevDistIntervalDistance = 0d;
	}

	/**
	 * Speaks totals read from the header rather than the last onWorkout values. Distance and
	 * energy are included only for outdoor sports, and each part is followed by a comma.
	 */
	public void stopWorkout(MatDbWorkout workout) {
		if(mIsWorkoutSummaryOn && mIsVoiceOutputOn && mVoiceOutputCallback != null && workout!=null && workout.getMatDbWorkoutHeader() != null) {
			StringBuilder speakStringBuilder = new StringBuilder();
			speakStringBuilder.append(mContext.getResources().getString(R.string.TTS_Workout_finished));
			speakStringBuilder.append(": ");

			if(mIsDistanceOn && mIsOutdoor) {
				speakStringBuilder.append(TTSFormater.getInstance(this.mContext).distanceTTS(workout.getMatDbWorkoutHeader().getDistsegments(), 1));
				speakStringBuilder.append(",");
			}
			if(mIsTimeOn) {
				speakStringBuilder.append(TTSFormater.getInstance(this.mContext).durationTTS(workout.getMatDbWorkoutHeader().getSegmentsDuration()));
				speakStringBuilder.append(",");
			}
			if (mIsEnergyOn && mIsOutdoor) {
				speakStringBuilder.append(TTSFormater.getInstance(this.mContext).energyTTS(workout.getMatDbWorkoutHeader().getEnergy()));
				speakStringBuilder.append(",");
			}

			mVoiceOutputCallback.onVoiceOutput(speakStringBuilder.toString(), 0);
		}
	}

	public void autoPauseWorkout() {
		if(mIsVoiceOutputOn && mVoiceOutputCallback != null && mIsAutoPauseOn) {
			mVoiceOutputCallback.onVoiceOutput(mContext.getString(R.string.pause_detected), 1);
		}
	}

	public void autoResumeWorkout() {
		if(mIsVoiceOutputOn && mVoiceOutputCallback != null && mIsAutoPauseOn) {
			mVoiceOutputCallback.onVoiceOutput(mContext.getString(R.string.resumed), 1);
		}
	}

	/**
	 * A change is spoken only after it has held for more than GPSWARNING_HYSTERESIS_DURATION. For
	 * example, a loss first seen at 100000 ms and still present at 115001 ms is spoken then, while
	 * a recovery at 110000 ms would restart the timer from 110000 ms.
	 */
	public void onMatGpsStatus(long timestamp, MatGpsStatus status) {
		if(mIsVoiceOutputOn && mIsGpsWarningOn) {
			// Toggle between '1' and '2' dependent on whether GPS is on for polling, off, etc. or
			// whether inaccurate GPS locations arrive
			int gpsStatus = 2;
			// A null status counts as 2. So do the off, on-without-fix and bad-fix states, a fix
			// marked inaccurate, and a disabled GPS provider.
			if (status != null
					&& status.getGpsState() != MatGpsStateEnum.GPSOFF
					&& status.getGpsState() != MatGpsStateEnum.GPSON
					&& status.getGpsState() != MatGpsStateEnum.GPSBADFIX
					&& !(status.getGpsState() == MatGpsStateEnum.GPSFIX && status.getMatGpsViewStatus() == MatGpsViewStatus.INACCURATE)
					&& status.isGpsProviderEnabled()) {

				gpsStatus = 1;
			}

			// We check the first condition. If the current GPS status is different than the previous one,
			// we store the timestamp of the current entry and set mGpsStatus to the newly received
			// state. Additionally, the first check fails.
			if (mGpsStatus != gpsStatus) {
				mLastGpsStatusChangedTimestamp = timestamp;
				mGpsStatus = gpsStatus;
			}

			// If we didn't change mGpsStatus in the previous step and if it hasn't been modified recently,
			// both conditions succeed and mGpsStatus is spoken if it differs from what was spoken
			// before the last time.
			if (mGpsStatus == gpsStatus && mLastGpsStatusChangedTimestamp > 0 && timestamp - mLastGpsStatusChangedTimestamp > GPSWARNING_HYSTERESIS_DURATION) {
				if (mGpsStatus == 2 && mGpsWarningLastspokenState != 2) {
					// check if internet connection is on
					if(status != null && !status.isInternetconnectionOn()) {
						mVoiceOutputCallback.onVoiceOutput(mContext.getString(R.string.No_GPS_position_received_Missing_Internet_Connection), 1);
					} else {
						mVoiceOutputCallback.onVoiceOutput(mContext.getString(R.string.No_GPS_position_received), 1);
					}
					mGpsWarningLastspokenState = 2;
				} else if (mGpsStatus == 1 && mGpsWarningLastspokenState != 1) {
					mVoiceOutputCallback.onVoiceOutput(mContext.getString(R.string.receiving_GPS_position), 1);
					mGpsWarningLastspokenState = 1;
				}

				// Clearing the timestamp stops further checks until the next change, because the >
				// 0 test then fails.
				mLastGpsStatusChangedTimestamp = 0;
			}
		}
	}

	/**
	 * Caches the header totals and runs interval detection with the latest heart rate from
	 * onSensorDataSet. A missing header skips the update, so mPrevDist and mPrevTime stay at the
	 * last sample.
	 */
	public void onWorkout(MatDbWorkout workout) {
		if(workout!=null && workout.getMatDbWorkoutHeader()!=null) {
			mDistsegments = workout.getMatDbWorkoutHeader().getDistsegments();
			mSegmentsDuration = workout.getMatDbWorkoutHeader().getSegmentsDuration();
			mEnergy = workout.getMatDbWorkoutHeader().getEnergy();
			mStvfSpeed = workout.getMatDbWorkoutHeader().getStvfSpeed();
			mAvrSpeed = workout.getMatDbWorkoutHeader().getEvrv();

			calculateInterval(mDistsegments, mSegmentsDuration, mEnergy, mHeartrate, mStvfSpeed, mAvrSpeed);
		}
	}

	/**
	 * Zero or negative readings are ignored, so the last valid heart rate is kept until
	 * startWorkout resets it to 0.
	 */
	public void onSensorDataSet(int heartrate) {
		if (heartrate > 0) {
			mHeartrate = heartrate;
		}
	}

	/**
	 * calculateInterval treats states 2 and 4 as delivering data, and states 1 and 3 as having no
	 * signal.
	 */
	public void onSensorState(int state) {
		mSensorState = state;
	}

	/**
	 * Speaks a sample announcement using the current toggles and modes, with outdoor and heart
	 * rate both forced true. In the sample, 1610 m is about one mile, 3233000 ms is 53 min 53 s,
	 * and 0.473 s/m is the reciprocal of 2.114164905 m/s.
	 */
	public void testVoiceOutputPreferences(){
		if (mVoiceOutputCallback != null) {
			// An empty text with mode 0 goes out first, as it does before the beep in
			// calculateInterval.
			mVoiceOutputCallback.onVoiceOutput("", 0);

			if (mIsBeepOn) {
				mVoiceOutputCallback.onVoiceOutput("beep_sound", 1);
			}

			long duration = 3233000L;
			double distance = 1000.0;
			if(mLengthUnit == Unit.IMPERIAL) {
				distance = 1610.0;
			}

			double pace = 0.473d;
			double speed = 2.114164905d;
			double intervalPace = 0.473d;
			double intervalSpeed = 2.114164905d;
			double avrPace = 0.473d;
			double avrSpeed = 2.114164905d;
			int energy = 10000;
			int heartrate = 90;

			String output = prepareIntervalOutputString(duration, distance, pace, speed, intervalPace, intervalSpeed, avrPace, avrSpeed, energy, heartrate, true, true);
			mVoiceOutputCallback.onVoiceOutput(output, 1);
		}
	}

	/**
	 * @param workoutDuration - workout duration in ms
	 */
	private void calculateInterval(double workoutDist, long workoutDuration, int workoutEnergy, int workoutHeartrate, double stvfSpeed, double averageSpeed) {
		boolean isTimeInterval = false;
		boolean isDistInterval = false;
		boolean isHrZoneTrigger = false;

		long intervalDuration = 0;
		double intervalDist = 0;
		double intervalPace = 0;
		double intervalSpeed = 0;
		int intervalEnergy = workoutEnergy;
		// Pace in s/m is derived only above 0.2777777777 m/s, which is 1 km/h. Slower or zero
		// speeds give a pace of 0 instead of a huge or infinite value.
		double averagePace = averageSpeed > 0.2777777777 ? 1 / averageSpeed : 0;
		double stvfPace = stvfSpeed > 0.2777777777 ? 1 / stvfSpeed : 0;

		int prevCounter;
		double pace;
		double speed;
		long deltaMs;
		double deltaDist;

		// An interval value of zero means time announcements are off.
		if (mTimeIntervalValue != 0) {
			// Check if we are in another duration intervall (get lap counter:
			// want to identify lap += 1!
			prevCounter = (int) Math.floor(workoutDuration / mTimeIntervalValue);

			if (prevCounter != mPrevTimeIntervalCounter) {
				// Calculation of distance/speed/pace for last duration interval
				intervalDist = ((prevCounter * mTimeIntervalValue) - mPrevTime) / (double) (workoutDuration - mPrevTime) * (workoutDist - mPrevDist) + mPrevDist;
				intervalDuration = prevCounter * mTimeIntervalValue;

				// Speed in m/s and pace in s/m over the span since the last time boundary. For
				// example, 1000 m in 300000 ms gives 3.333 m/s and 0.3 s/m. A zero span gives 0
				// instead of dividing by zero.
				deltaDist = intervalDist - mPrevTimeIntervalDistance;
				deltaMs = intervalDuration - mPrevTimeIntervalTime;

				if (deltaMs > 0)
					speed = deltaDist * 1000 / deltaMs;
				else
					speed = 0;

				if (deltaDist > 0)
					pace = deltaMs / (deltaDist * 1000);
				else
					pace = 0;

				mPrevTimeIntervalTime = intervalDuration;
				mPrevTimeIntervalDistance = intervalDist;
				mPrevTimeIntervalCounter = prevCounter;
				intervalSpeed = speed;
				intervalPace = pace;
				isTimeInterval = true;
			}
		}

		// Check if we are in another distance interval (get lap counter: want to identify lap += 1!)
		if (mDistanceIntervalValue != 0) {
			// Whole distance intervals covered: for example, 1010 m with 1000 m intervals gives 1.
			prevCounter = (int) Math.floor((workoutDist / mDistanceIntervalValue));

			if (prevCounter != mPrevDistIntervalCounter) {
				// Interpolates the time at the boundary. With the previous sample at 298000 ms /
				// 990 m, the current at 302000 ms / 1010 m and the boundary at 1000 m, this gives
				// 298000 + 10/20 × 4000 = 300000 ms.
				intervalDuration = mPrevTime + (long) (((prevCounter * mDistanceIntervalValue) - mPrevDist) / (workoutDist - mPrevDist) * (workoutDuration - mPrevTime));
				intervalDist = (prevCounter * mDistanceIntervalValue);

				deltaDist = intervalDist - mPrevDistIntervalDistance;
				deltaMs = intervalDuration - mPrevDistIntervalTime;

				if (deltaMs > 0)
					speed = deltaDist * 1000 / deltaMs;
				else
					speed = 0;

				if (deltaDist > 0)
					pace = deltaMs / (deltaDist * 1000);
				else
					pace = 0;

				mPrevDistIntervalTime = intervalDuration;
				mPrevDistIntervalDistance = intervalDist;
				mPrevDistIntervalCounter = prevCounter;

				// When both kinds of boundary are crossed in one update, the distance figures
				// overwrite the time figures and only one announcement is made.
				intervalSpeed = speed;
				intervalPace = pace;
				isDistInterval = true;
			}
		}

		// Check for sensor state and heartrate
		if (mIsMonitorHeartratezoneOn && mIsBluetoothSensorActivated && ((workoutDuration - mLastHrZoneTriggerTime) >= (mHeartreatzoneRepeattime) || workoutDuration == 0)) {
			// no trigger while the heartrate is within the zone and the sensor delivers data
			if (!(workoutHeartrate >= mLowerHeartratezone && workoutHeartrate <= mUpperHeartratezone && (mSensorState == 2 || mSensorState == 4))) {
				// Triggers when the rate is outside the zone, or when the sensor is not in state 2
				// or 4.
				isHrZoneTrigger = true;
				mLastHrZoneTriggerTime = workoutDuration;
			}
		}

		// Prepare output string
		if ((isTimeInterval || isDistInterval) && mIsVoiceOutputOn) {
			if (mVoiceOutputCallback != null) {

				if (mIsBeepOn) {
					mVoiceOutputCallback.onVoiceOutput("", 0);
					mVoiceOutputCallback.onVoiceOutput("beep_sound", 1);
				}

				// The energy passed here is the workout total, not a per-interval amount. Heart
				// rate is included only when the sensor is activated and delivering data.
				String output = prepareIntervalOutputString(intervalDuration, intervalDist, intervalPace, intervalSpeed, averagePace, averageSpeed, stvfPace, stvfSpeed, intervalEnergy, workoutHeartrate, mIsOutdoor, mIsBluetoothSensorActivated && (mSensorState == 2 || mSensorState == 4));

				mVoiceOutputCallback.onVoiceOutput(output, 1);
			}
		}

		// Send HR zone alarm
		if (isHrZoneTrigger && mIsVoiceOutputOn && mVoiceOutputCallback != null) {
			// A low or high alert needs data (state 2 or 4), and states 1 and 3 get the no-signal
			// message. Any other sensor state triggers but speaks nothing.
			if (mIsMonitorHeartratezoneOn && (mSensorState == 2 || mSensorState == 4)) {
				if (workoutHeartrate < mLowerHeartratezone) {
					mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_heartrate_low), 1);
				} else if (workoutHeartrate > mUpperHeartratezone) {
					mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_heartrate_high), 1);
				}
			}

			if (mIsMonitorHeartratezoneOn && (mSensorState == 3 || mSensorState == 1)) {
				mVoiceOutputCallback.onVoiceOutput(mContext.getResources().getString(R.string.TTS_no_heartrate_signal), 1);
			}
		}

		// Saved after all checks so that the next update interpolates between this sample and the
		// one after it.
		mPrevDist = workoutDist;
		mPrevTime = workoutDuration;
		mPrevHeartrate = workoutHeartrate;
	}

	/**
	 * Builds a comma-separated phrase from the enabled parts. Distance, pace, speed and energy
	 * appear only when isOutdoor is true, and heart rate ends with a period. If nothing is enabled
	 * the result is an empty string, which calculateInterval still sends.
	 */
	private String prepareIntervalOutputString(long duration, double distance, double intervalPace, double intervalSpeed, double averagePace, double averageSpeed, double stvfPace, double stvfSpeed, int energy, int heartrate, boolean isOutdoor, boolean useHeartrate) {
		StringBuilder speakCommandBuilder = new StringBuilder();
		if(mIsDistanceOn && isOutdoor) {
			speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).distanceTTS(distance, 1));
			speakCommandBuilder.append(",");
		}
		if(mIsTimeOn) {
			speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).durationTTS(duration));
			speakCommandBuilder.append(",");
		}
		if(isOutdoor) {
			// Any other value, including the default 0, adds no pace; the same holds for speed
			// mode below.
			if (mPaceMode == 1) {	// 1: average pace, 2: interval pace, 3: stvf pace
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).paceTTS(averagePace));
				speakCommandBuilder.append(",");
			} else if (mPaceMode == 2) {
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).paceTTS(intervalPace));
				speakCommandBuilder.append(",");
			} else if (mPaceMode == 3) {
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).paceTTS(stvfPace));
				speakCommandBuilder.append(",");
			}

			if (mSpeedMode == 1) {	// 1: average speed, 2: interval speed, 3: stvf speed
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).speedTTS(averageSpeed, true));
				speakCommandBuilder.append(",");
			} else if (mSpeedMode == 2) {
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).speedTTS(intervalSpeed, true));
				speakCommandBuilder.append(",");
			} else if (mSpeedMode == 3) {
				speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).speedTTS(stvfSpeed, true));
				speakCommandBuilder.append(",");
			}
		}
		if(mIsEnergyOn && isOutdoor) {
			speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).energyTTS(energy));
			speakCommandBuilder.append(",");
		}
		if(mIsCurrentHeartrateOn && useHeartrate) {
			speakCommandBuilder.append(TTSFormater.getInstance(this.mContext).heartrateTTS(heartrate));
			speakCommandBuilder.append(".");
		}
		speakCommandBuilder.trimToSize();
		return speakCommandBuilder.toString();
	}

	/**
	 * Resource values are in kilometers or miles: for example, an entry of 5 becomes 5000 m in
	 * metric or 8046.72 m in imperial. An index outside the array sets 0, which turns distance
	 * announcements off.
	 */
	private void setDistanceIndex() {
		String[] values = mContext.getResources().getStringArray(R.array.announce_distance_values);
		if(mDistanceIndex >= 0 && mDistanceIndex < values.length) {
			if(mLengthUnit == Unit.METRIC) {
				mDistanceIntervalValue = Double.parseDouble(values[mDistanceIndex]) * 1000; // m
			} else {
				mDistanceIntervalValue = Double.parseDouble(values[mDistanceIndex]) * 1609.344; // mile
			}
		} else {
			mDistanceIntervalValue = 0;
		}
	}

	/**
	 * Entries are in minutes: for example, 5 gives 300000 ms. Each entry must parse as a long, or
	 * Long.parseLong throws NumberFormatException.
	 */
	private void setDurationIndex() {
		String[] values = mContext.getResources().getStringArray(R.array.announce_time_values);
		if(mDurationIndex >= 0 && mDurationIndex < values.length) {
			mTimeIntervalValue = Long.parseLong(values[mDurationIndex]) * 60 * 1000; // in ms
		} else {
			mTimeIntervalValue = 0;
		}
	}
}

/*
 * Tracks progress toward one numeric target, which is a duration, distance, climbing or energy
 * amount, and reports it through the goal callback as spoken text, a status string and change
 * events. A goal is built empty or from a JSON object, and reset prepares it for a new run. Each
 * trigger call then feeds in workout data. The first call after reset announces the target and
 * emits the setup string. Later calls read the measure that matches the goal type from the
 * Trigger, build a "remaining" message and update the progress fraction. Progress is announced at
 * every new 10% step and once more when the target is passed. getJsonObject writes the same two
 * keys the JSON constructor reads, and the static helpers format values using the unit
 * preferences.
 */
package com.mivatec.goals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;
import com.mivatec.tts.TTSFormater;

import org.json.JSONException;
import org.json.JSONObject;

public class ParameterGoal extends Goal {

	private static final String TAG = ParameterGoal.class.getCanonicalName();

	private static final boolean DEBUG = false;

	/**
	 * Width of the progress steps that are spoken; a step is announced only when progress crosses
	 * into a higher multiple of this percentage.
	 */
	private static final int TTS_PERCENTAGE_STEP = 10;

	private Context mContext;

	private ParameterGoalType mParameterGoalType = ParameterGoalType.DURATION;
	
	private double mParameter;
	
	private double mProgress;
	
	private double mActual;

	/**
	 * Highest multiple of TTS_PERCENTAGE_STEP already announced; reset sets it back to 0 so the
	 * steps are spoken again on the next run.
	 */
	private int mRoundedProgress;

	/**
	 * Starts false, so a goal only announces its target after reset has set this to true.
	 */
	private boolean mIsFirstTrigger = false;

	/**
	 * Stays true until the "goal reached" message has been spoken, so that message plays once per
	 * run.
	 */
	private boolean mIsNotFinishedTrigger = true;

	private TTSFormater mTTSFormater;

	public ParameterGoal(Context context) {
		mContext = context;
		mTTSFormater = TTSFormater.getInstance(context);
	}
	
	public ParameterGoal(Context context, JSONObject jsonObject) {
		mContext = context;
		try {
			// If either key is missing, the exception is caught and the fields keep their
			// defaults: a parameter of 0 and the DURATION type.
			mParameter = jsonObject.getDouble("parameter");
			int parameterGoalType = jsonObject.getInt("parametergoaltype");
			if (parameterGoalType == ParameterGoalType.DURATION.ordinal()) {
				mParameterGoalType = ParameterGoalType.DURATION;
			} else if (parameterGoalType == ParameterGoalType.CLIMBING.ordinal()) {
				mParameterGoalType = ParameterGoalType.CLIMBING;
			} else if (parameterGoalType == ParameterGoalType.ENERGY.ordinal()) {
				mParameterGoalType = ParameterGoalType.ENERGY;
			} else if (parameterGoalType == ParameterGoalType.DISTANCE.ordinal()) {
				mParameterGoalType = ParameterGoalType.DISTANCE;
			} else {
				// Unknown ordinals fall back to DURATION; this includes NONE, whose ordinal is 0.
				mParameterGoalType = ParameterGoalType.DURATION;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTTSFormater = TTSFormater.getInstance(context);
	}

	@Override
	public String getSetup() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Only the type tag and id are written, so the setup carries no progress values.
			jsonObject.put("type", TAG);
			jsonObject.put("id", super.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public void setup(String setupString) {
		if (setupString == null || setupString.isEmpty()) return;
		try {
			JSONObject jsonObject = new JSONObject(setupString);
			
			// Clearing the flag means a goal restored from a setup string skips the opening target
			// announcement.
			mIsFirstTrigger = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public double getParameter() {
		return mParameter;
	}

	public void setParameter(double parameter) {
		mParameter = parameter;
	}

	public	double getProgress() {
		return mProgress;
	}

	@Override
	public boolean isDistanceBased() {
		boolean isDistanceBased;
		// CLIMBING, ENERGY and DISTANCE report true; DURATION and NONE report false.
		switch (mParameterGoalType) {
		case CLIMBING:
		case ENERGY:
		case DISTANCE:
			isDistanceBased = true;
			break;
		default:
			isDistanceBased = false;
			break;
		}
		return isDistanceBased;
	}

	public	String getGoalTitle(Context context) {
		// The stored context is the one trigger later uses for its resource strings.
		mContext = context;

		String goalTitle;

		switch (mParameterGoalType) {
		case DISTANCE:
			goalTitle = mContext.getString(R.string.Distance_Goal);
			break;

		case CLIMBING:
			goalTitle = mContext.getString(R.string.Elevation_Goal);
			break;

		case DURATION:
			goalTitle = mContext.getString(R.string.Duration_Goal);
			break;

		case ENERGY:
			goalTitle = mContext.getString(R.string.Energy_Goal);
			break;

		default:
			goalTitle = "Unkonwn";
			break;
		}

		return goalTitle;
	}

	@Override
	public void reset(Context context) {
		mContext = context;
		if (mSubGoals != null) {
			for (SubGoal subGoal: mSubGoals) {
				subGoal.reset();
			}
		}
		// The goal must be reset before its first trigger, because only reset arms the
		// announcement branch below.
		mGoalMessage = context.getResources().getString(R.string.Ready_to_start_workout);
		mGoalStatus = "0%";
		mIsFirstTrigger = true;
		mRoundedProgress = 0;
		mIsNotFinishedTrigger = true;
	}

	@Override
	public void trigger(Trigger trigger) {
		/*
		 * On first trigger the TTS GoalMessage will be prepare for
		 * announcing the intention of the goal.
		 */
		if (mIsFirstTrigger) {

			String ttsMessage = "";

			switch (mParameterGoalType) {
			case DISTANCE:
				ttsMessage = mContext.getString(R.string.tts_goal_distance) + " "
						+ distanceTTS(mContext, mParameter) + " ";
				break;
			case CLIMBING:
				ttsMessage = mContext.getString(R.string.tts_goal_climbing) + " "
						+ climbingTTS(mContext, mParameter) + " ";
				break;
			case DURATION:
				ttsMessage = mContext.getString(R.string.tts_goal_duration) + " "
						+ durationTTS(mContext, mParameter) + " ";
				break;
			case ENERGY:
				// A negative energy value in the trigger selects the "sport has no energy" message
				// in place of the target announcement.
				if (trigger.getEnergy() >= 0) {
					ttsMessage = mContext.getString(R.string.tts_goal_energy) + " "
							+ energyTTS(mContext, mParameter) + " ";
				} else {
					ttsMessage = mContext.getString(R.string.tts_sport_has_no_energy);
				}
				break;

			default:
				break;
			}

			mActual = 0; // Make sure a restart reset the actual value!

			mIsFirstTrigger = false;

			mGoalMessage = ""; // Prepare for the in goal message handling

			if (mGoalCallback != null) {
				mGoalCallback.onTTS(ttsMessage);
				// Both calls happen only when a callback is set, so a goal without a callback
				// never emits its setup string.
				mGoalCallback.onSetup(getSetup());
			}

		} else {

			String goalMessage = "";

			switch (mParameterGoalType) {
			case DISTANCE:
				// Each goal type reads a different trigger value, and that value is compared with
				// mParameter in the same unit the helpers expect: meters, meters of climb,
				// milliseconds or joules.
				mActual = trigger.getDistsegments();
				goalMessage = distanceRestMessage(mContext, mActual, mParameter);
				break;
			case CLIMBING:
				mActual = trigger.getToteleclimbing();
				goalMessage = climbingRestMessage(mContext, mActual, mParameter);
				break;
			case DURATION:
				mActual = trigger.getSegmentsDuration();
				goalMessage = durationRestMessage(mContext, mActual, mParameter);
				break;
			case ENERGY:
				mActual = trigger.getEnergy();
				goalMessage = energyRestMessage(mContext, mActual, mParameter);
				break;
			default:
				// Unknown case.
				// Do nothing.
				break;
			}
			mGoalMessage = goalMessage;
		}

		// On the first trigger mActual was just set to 0, so progress starts at 0 for that call.
		mProgress = mActual / mParameter;

		// Only strictly exceeding the target counts here; a progress of exactly 1.0 takes the else
		// branch and is announced as the 100% step.
		if (mProgress > 1.0) {
			mProgress = 1.0;
			if (mIsNotFinishedTrigger) {
				if (mGoalCallback != null) {
					mGoalCallback.onTTS(mContext.getResources().getString(R.string.tts_goal_reached));
				}
				mIsNotFinishedTrigger = false;
			}
		} else {
			// The fraction is truncated down to a step. For example, with progress 0.37 the step
			// is (int)(37 / 10) * 10 = 30; if 20 was the last step, 30 is stored and 37 is spoken.
			// The exact percentage is what gets announced, not the rounded step.
			if ((int)(100 * mProgress / TTS_PERCENTAGE_STEP) * TTS_PERCENTAGE_STEP > mRoundedProgress) {
				mRoundedProgress = (int)(100 * mProgress / TTS_PERCENTAGE_STEP) * TTS_PERCENTAGE_STEP;
				int percentage = (int)(100 * mProgress);
				if (mGoalCallback != null) {
					mGoalCallback.onTTS(mTTSFormater.goalTTS(percentage));
				}
			}
		}

		// Progress is capped at 1.0 above, so the text runs up to "100%". For example, 0.456
		// formats as "46%".
		mGoalStatus = String.format("%,.0f%%", mProgress * 100);

		if (mGoalCallback != null) {
			mGoalCallback.onGoalChanged(this);
		}
	}

	public JSONObject getJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			// The enum ordinal is stored, so the enum's order decides how saved goals are read
			// back.
			jsonObject.put("parametergoaltype", mParameterGoalType.ordinal());
			jsonObject.put("parameter", mParameter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String getSyncUuid() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("parametergoaltype", mParameterGoalType.ordinal());
			jsonObject.put("parameter", mParameter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the type and parameter are hashed, so two goals with the same target yield the same
		// sync id whatever their id.
		return super.MD5(jsonObject.toString());
	}

	public void setParameterGoalType(ParameterGoalType parameterGoalType) {
		mParameterGoalType = parameterGoalType;
	}

	public ParameterGoalType getParameterGoalType() {
		return mParameterGoalType;
	}

	/*
	 * Describes the goal for text to speech output.
	 */
    private static String durationTTS(Context pContext, double pDurationInMs) {

    	int  hours;
    	int  minutes;
    	int  seconds;

        // Splits milliseconds into parts. For example, 3,725,000 ms gives 1 hour with 125,000
        // left, then 2 minutes with 5,000 left, then 5 seconds. Zero parts are left out, so 0 ms
        // gives an empty string.
        hours = (int)(pDurationInMs / (60 * 60 * 1000));
        pDurationInMs = pDurationInMs % (60 * 60 * 1000);
        minutes  = (int)(pDurationInMs / (60 * 1000));
        pDurationInMs = pDurationInMs % (60 * 1000);
        seconds  = (int) Math.round(pDurationInMs / (1000));

    	String time = "";

    	if (hours != 0) {
    		if (hours == 1) {
    			time += pContext.getResources().getString(R.string.tts_one_hour);
    		} else {
    			time += hours + pContext.getResources().getString(R.string.tts_hours);
    		}
    	}
    	if (minutes != 0) {
    		if (minutes == 1) {
    			time += pContext.getResources().getString(R.string.tts_one_minute);
    		} else {
    			time += minutes + pContext.getResources().getString(R.string.tts_minutes);
    		}
    	}
    	if (seconds != 0) {
    		if (seconds == 1) {
    			time += pContext.getResources().getString(R.string.tts_one_second);
    		} else {
    			time += seconds + pContext.getResources().getString(R.string.tts_seconds);
    		}
    	}
    	return time;
    }

	/*
	 * Builds the message showing the remaining time.
	 */
    private static String durationRestMessage(Context pContext, double actualTime, double overAllTime) {

    	int  hours;
    	int  minutes;
    	int  seconds;

    	// The remainder is clamped at zero, so the message never goes negative once the target is
    	// passed. For example, 3,600,000 minus 1,000,000 leaves 2,600,000 ms, shown as "00:43:20".
    	double pDurationInMs = overAllTime - actualTime;

    	if (pDurationInMs < 0 ) pDurationInMs = 0;

        hours = (int)(pDurationInMs / (60 * 60 * 1000));
        pDurationInMs = pDurationInMs % (60 * 60 * 1000);
        minutes  = (int)(pDurationInMs / (60 * 1000));
        pDurationInMs = pDurationInMs % (60 * 1000);
        seconds  = (int) Math.round(pDurationInMs / (1000));

        String ttsLine = String.format("%02d:%02d:%02d %s",hours, minutes, seconds, pContext.getResources().getString(R.string.remaining) );

        return ttsLine;
    }

	/*
	 * Describes the goal for text to speech output.
	 */
	private static String distanceTTS(Context pContext, double targetDistance) {
		// The unit preference is stored as a string and parsed as an int; "0" (the default)
		// selects metric, and any other number selects imperial.
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_length_key", "0"));
		String message = "";
		if (unit == 0) {
			// The target is in meters and is divided by 1000 for kilometers. For example, 5000
			// speaks as "5.00" kilometers, or "3.11" miles through the 0.621371192 factor.
			message += String.format("%.2f %s", targetDistance / 1000,  pContext.getResources().getString(R.string.tts_kilometer));
		} else {
			message += String.format("%.2f %s", (targetDistance * 0.621371192) / 1000,
					pContext.getResources().getString(R.string.tts_miles));
		}
		return message;
	}

	/*
	 * Builds the message showing the remaining distance.
	 */
	private static String distanceRestMessage(Context pContext, double actualDistance, double overAllDistance) {
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_length_key", "0"));
		// Uses the same meter input and unit choice as distanceTTS, but the remainder is clamped
		// at zero and the short unit labels are used.
		double restDistance = overAllDistance - actualDistance;
		if (restDistance < 0 ) restDistance = 0;
		String message = "";
		if (unit == 0) {
			message += String.format("%.2f %s %s", (restDistance / 1000), pContext.getResources().getString(R.string.km), pContext.getResources().getString(R.string.remaining));
		} else {
			message += String.format("%.2f %s %s", (restDistance * 0.621371192) / 1000,
					pContext.getResources().getString(R.string.mi), pContext.getResources().getString(R.string.remaining));
		}
		return message;
	}

	/*
	 * Describes the goal for text to speech output.
	 */
	private static String energyTTS(Context pContext, double targetEnergy) {
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_energy_key", "0"));
		String message = "";
		if (unit == 0) {
			// Energy is in joules, so dividing by 1000 gives kilojoules, and dividing also by
			// 4.1868 gives kilocalories. For example, 500,000 gives "500.00" kJ or "119.42" kcal.
			message += String.format("%.2f %s", targetEnergy / 1000, pContext.getResources().getString(R.string.tts_kilojoule));
		} else {
			message += String.format("%.2f %s", targetEnergy / 4.1868 / 1000,
					pContext.getResources().getString(R.string.tts_kilocalories));
		}
		return message;
	}

	/*
	 * Builds the message showing the remaining energy.
	 */
	private static String energyRestMessage(Context pContext, double actualEnergy, double overAllEnergy) {
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_energy_key", "0"));
		double restEnergy = overAllEnergy - actualEnergy;
		if (restEnergy < 0 ) restEnergy = 0;
		String message = "";
		if (unit == 0) {
			// The remaining energy is shown in whole units, unlike the two decimals used in the
			// spoken target.
			message += String.format("%.0f %s %s", restEnergy / 1000, pContext.getResources().getString(R.string.kJ), pContext.getResources().getString(R.string.remaining));
		} else {
			message += String.format("%.0f %s %s", restEnergy / 4.1868 / 1000,
					pContext.getResources().getString(R.string.kcal), pContext.getResources().getString(R.string.remaining));
		}
		return message;
	}

	/*
	 * Describes the goal for text to speech output.
	 */
	private static String climbingTTS(Context pContext, double targetClimbing) {
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_length_key", "0"));
		String message = "";
		if (unit == 0) {
			message += String.format("%.0f %s", targetClimbing,  pContext.getResources().getString(R.string.tts_meter));
		} else {
			// Climbing is in meters and 3.28084 converts it to feet. For example, 250 m speaks as
			// "820" feet.
			message += String.format("%.0f %s", targetClimbing * 3.28084, pContext.getResources().getString(R.string.tts_feet));
		}
		return message;
	}

	/*
	 * Builds the message showing the remaining climbing.
	 */
	private static String climbingRestMessage(Context pContext, double actualClimbing, double overAllClimbing) {
		int unit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(pContext).getString("settings_app_unit_length_key", "0"));
		double restClimbing = overAllClimbing - actualClimbing;
		// The remaining climb is clamped at zero and rounded to whole meters or feet.
		if (restClimbing < 0 ) restClimbing = 0;
		String message = "";
		if (unit == 0) {
			message += String.format("%.0f %s %s", restClimbing, pContext.getResources().getString(R.string.m), pContext.getResources().getString(R.string.remaining));
		} else {
			message += String.format("%.0f %s %s", restClimbing * 3.28084,
					pContext.getResources().getString(R.string.feet), pContext.getResources().getString(R.string.remaining));
		}
		return message;
	}

	@Override
	public String toString() {
		return null;
	}
	/**
	 * Ordinals are persisted under "parametergoaltype", so inserting or reordering constants
	 * changes how stored goals are decoded.
	 */
	public enum ParameterGoalType {
		NONE,
		DURATION,
		DISTANCE,
		ENERGY,
		CLIMBING
	}
}

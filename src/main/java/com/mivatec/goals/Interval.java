/*
 * Describes one interval with a type and size, and a target speed given either as a relative band
 * (slow, steady, fast) resolved through Trigger thresholds or as an absolute min/max range.
 * makeSpeedGoalConstraint turns that target into a minimum-speed constraint on the attached
 * SubGoal. speedTTS and paceMessage build spoken and displayed text from string resources, a
 * TTSFormater and the unit preference. The goal, the successor and the checked flag are transient
 * and are lost on serialization.
 */
package com.mivatec.goals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalsarix.global.R;
import com.jalsarix.global.types.UnitType;
import com.mivatec.tts.TTSFormater;

import java.io.Serializable;

@Deprecated
public class Interval implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final transient String TAG = "Interval";

	public enum Type {
		DISTANCE, TIME, WARMUP, COOLDOWN
	};

	public enum Speed {
		SLOW, STEADY, FAST
	};
	
	public enum Indication {
		RELATIVE, ABSOLUTE
	};	
	
	private static final double DEBOUNCESPEEDWARNING = 15000;
	
	private double mLastSpeedWarningDistance;
	private double mLastSpeedWarningTime;	
	
	private Speed mSpeed;
	private Type mType;
	private String mName;
	private double mSize;

	private boolean mIsPacetype;
	private Indication mIndication = Indication.RELATIVE;	
	private double mSpeedMax;
	private double mSpeedMin;	
	
	private int mSubGoalIndex;
	private SubGoal mSubGoal;
	private transient Goal mGoal;
	private transient Interval mSuccessorInterval;

	private int mIntervalCount;
	private transient boolean mIsChecked;

	private double mTempSize;
	private boolean mIsInit;
	private double mTempTime;
	private double mTempDistance;
	private double mAvrSpeed;
	private double mCompletion;
	
	private String mTTS;

	/**
	 * New intervals default to a SLOW, TIME interval with RELATIVE indication.
	 */
	public Interval() {
		mSpeed = Speed.SLOW;
		mType = Type.TIME;
	}
	
	public boolean getIsPacetype() {
		return mIsPacetype;
	}

	public void setIsPacetype(boolean isPacetype) {
		this.mIsPacetype = isPacetype;
	}
	
	public Speed getSpeed() {
		return mSpeed;
	}

	public void setSpeed(Speed speed) {
		this.mSpeed = speed;
	}

	public double getSize() {
		return mSize;
	}

	public void setSize(double len) {
		this.mSize = len;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		this.mType = type;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setSubGoalIndex(int subGoalIndex) {
		this.mSubGoalIndex = subGoalIndex;
	}

	public void setSubGoal(SubGoal subGoal) {
		this.mSubGoal = subGoal;
	}

	public void setGoal(Goal goal) {
		this.mGoal = goal;
	}

	public void setSuccessorInterval(Interval successorInterval) {
		this.mSuccessorInterval = successorInterval;
	}

	public Interval getSuccessorInterval() {
		return mSuccessorInterval;
	}

	public void setIntervalCount(int intervalCount) {
		this.mIntervalCount = intervalCount;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}
	
	public void setIndication(Indication indication) {
		this.mIndication = indication;
	}	
	
	/**
	 * Replaces a null indication with RELATIVE and stores it, so callers never get null.
	 */
	public Indication getIndication() {
		if (mIndication == null)
			mIndication = Indication.RELATIVE;
		return mIndication;
	}
	
	public void setSpeedMax(double speedMax) {
		this.mSpeedMax = speedMax;
	}

	public void setSpeedMin(double speedMin) {
		this.mSpeedMin = speedMin;
	}

	public double getSpeedMax() {
		return mSpeedMax;
	}

	public double getSpeedMin() {
		return mSpeedMin;
	}	
	
	/**
	 * Clears only the init flag; accumulated values and the sub-goal are left as they are.
	 */
	public void reset() {
		mIsInit = false;
	}

	/**
	 * Builds a new Interval field by field, copying the SubGoal through its own clone. The goal,
	 * the successor, the checked flag and the last warning distance are not copied and keep their
	 * defaults.
	 */
	@Override
	public Interval clone() {
		Interval interval = new Interval();
		interval.mSpeed = this.mSpeed;
		interval.mType = this.mType;
		interval.mName = this.mName;
		interval.mSize = this.mSize;
		interval.mSubGoalIndex = this.mSubGoalIndex;
		interval.mIntervalCount = this.mIntervalCount;

		if (this.mSubGoal != null)
			interval.mSubGoal = this.mSubGoal.clone();
		else
			interval.mSubGoal = null;
		interval.mTempSize = this.mTempSize;
		interval.mIsInit = this.mIsInit;



		interval.mTempTime = this.mTempTime;
		interval.mTempDistance = this.mTempDistance;
		interval.mAvrSpeed = this.mAvrSpeed;
		interval.mCompletion = this.mCompletion;
		interval.mLastSpeedWarningTime = this.mLastSpeedWarningTime;
		interval.mTTS = this.mTTS;
		
		interval.mIndication = this.mIndication;
		interval.mSpeedMax = this.mSpeedMax;
		interval.mSpeedMin = this.mSpeedMin;		
		interval.mIsPacetype = this.mIsPacetype;		

		return interval;
	}	
	
	/**
	 * Replaces the sub-goal's constraints with one MIN speed constraint centered on the target
	 * range, using half the range width as epsilon, so isOk passes once actual reaches the lower
	 * bound. Example: range 2.5 to 3.5 gives expected 3.0 and epsilon 0.5, passing at 2.5 or more.
	 * mSubGoal must be set before this runs.
	 */
	private void makeSpeedGoalConstraint(Trigger trigger) {
		GoalConstraint[] goalConstraints = new GoalConstraint[1];
		goalConstraints[0] = new GoalConstraint();
		goalConstraints[0].actual = 0;
		
		if (mIndication == Indication.ABSOLUTE) {
			goalConstraints[0].expected = mSpeedMin + Math.abs(mSpeedMax-mSpeedMin)/2;
			goalConstraints[0].epsilon = Math.abs(mSpeedMax-mSpeedMin)/2;
		} else {
			// Relative mode takes the band limits from the trigger's thresholds.
			double[] speedLimit = getSpeedLimit(trigger);
			goalConstraints[0].expected = speedLimit[0] + (speedLimit[1]-speedLimit[0])/2;
			goalConstraints[0].epsilon = (speedLimit[1]-speedLimit[0])/2;
		}
		
		goalConstraints[0].comparetype = GoalConstraint.Comparetype.MIN;
		goalConstraints[0].unitType = UnitType.SPEED;	
		mSubGoal.goalConstraints = goalConstraints;
	}
	
	/**
	 * Returns this interval unchanged; the trigger argument is not read.
	 */
	public Interval Trigger(Trigger trigger) {
		return this;
	}
	
	/**
	 * Absolute mode speaks the range from min to max, as pace or as speed, via TTSFormater;
	 * relative mode speaks the band word for mSpeed.
	 */
	private String speedTTS(Context context) {
		String tts = "";
		if (mIndication == Indication.ABSOLUTE) {
			TTSFormater ttsFormater = TTSFormater.getInstance(context);
			if (mIsPacetype) {
				tts = context.getResources().getString(R.string.tts_pace) + " " + ttsFormater.paceTTSfromSpeed(mSpeedMin) + " " +
			          context.getResources().getString(R.string.tts_to) + " " + ttsFormater.paceTTSfromSpeed(mSpeedMax);
			} else {
				tts = context.getResources().getString(R.string.tts_speed) + " " + ttsFormater.speedTTS(mSpeedMin, false) + " " +
				          context.getResources().getString(R.string.tts_to) + " " + ttsFormater.speedTTS(mSpeedMax, false);			
			}
		} else {
			switch (mSpeed) {
			case STEADY:
				tts += context.getResources().getString(R.string.tts_speed_moderate);
				break;
			case FAST:
				tts += context.getResources().getString(R.string.tts_speed_fast);
				break;
			case SLOW:
				tts += context.getResources().getString(R.string.tts_speed_slow);
				break;
			default:
				break;
			}				
		}
		return tts;
	}
	
	/**
	 * Maps the speed band to adjacent trigger thresholds, returned as {min, max}. SLOW spans
	 * too-slow to slow/steady, STEADY spans slow/steady to steady/fast, and FAST spans steady/fast
	 * to too-fast.
	 */
	private double[] getSpeedLimit(Trigger trigger) {
		double speedMin = 0;
		double speedMax = 0;
		
		switch (mSpeed) {
		case STEADY:
			speedMin = trigger.getSpeedSlowSteady();
			speedMax = trigger.getSpeedSteadyFast();
			break;
		case SLOW:
			speedMin = trigger.getSpeedTooSlow();
			speedMax = trigger.getSpeedSlowSteady();
			break;
		case FAST:
			speedMin = trigger.getSpeedSteadyFast();
			speedMax = trigger.getSpeedTooFast();
			break;
		default:
			break;
		}		
		return new double[] {speedMin, speedMax};
	}
	

	
	/**
	 * Inverts speed into pace; a speed at or below the threshold leaves pace 0, which formats as
	 * 00:00.
	 */
	private String paceFromSpeedMessage(double speed, boolean getUnits, Context context) {
		double pace = 0;
		if (speed > 0.2777777777)
			pace = 1 / speed;
		return paceMessage(pace, getUnits, context);
	}
	
	private static String paceMessage(double pace, boolean getUnits, Context context) {
		String bps;
		double paceSeconds = 0;
		String unit = "";
		
		// The unit preference is stored as a string, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		int unitLength = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_unit_length_key", "0"));

		// Case 0 multiplies pace by 1000 and uses the per-kilometre unit, and case 1 also divides
		// by 0.621371 and uses the per-mile unit. Any other value leaves the unit empty and
		// paceSeconds at 0.
		switch (unitLength) {
		case 0:
			unit = " " + context.getResources().getString(R.string.wf_unit_min_per_km);
			paceSeconds = pace * 1000;
			break;
		case 1:
			unit = " " + context.getResources().getString(R.string.wf_unit_min_per_mi);
			paceSeconds = pace * 1000 / 0.621371;
			break;
		default:
			break;			
		}
		
		// Splits the seconds into hours, minutes and seconds by truncation, and shows hours only
		// when they are nonzero. Example: 300 gives 05:00 and 3725 gives 01:02:05.
		int hour = (int) (paceSeconds / 3600);
		paceSeconds = paceSeconds % 3600;

		int minute = (int) (paceSeconds / 60);
		int second = (int) (paceSeconds % 60);

		if (hour == 0) {
			bps = String.format("%02d:%02d", minute, second);
		} else {
			bps = String
					.format("%02d:%02d:%02d", hour, minute, second);
		}
		if (getUnits == true)
			bps += unit;		

		return bps;
	}	

}

/*
 * Abstract base for serializable goals built from weighted sub-goals. Subclasses parse and return
 * a setup string, react to each Trigger and reset, while this class holds metadata and sync
 * fields, sums sub-goal progress and checks completion. Message, status and callback fields are
 * transient, so getGoalByteArray drops them when it serializes the whole goal. MD5 gives
 * subclasses a hex digest helper.
 */
package com.mivatec.goals;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;

public abstract class Goal implements Serializable {
	private static final String TAG = "Goal";
	private static final long serialVersionUID = 1L;

	public enum GoalType {
		NONE, PARAMETER, USER, FIXED, DURATION, DISTANCE, ENERGY, CLIMBING, TRAINING, GOAL,
	}

	// meta data
	protected String mGoalTitle;
	/**
	 * Holds -1 until setId assigns an identifier.
	 */
	protected long mId = -1;
	protected String mDescription;
	protected int mSportnumber;
	protected GoalType mGoalType = GoalType.NONE;
	protected int mUnitLength = 0;

	// database (sync) fields
	private long mVersion;
	private boolean mDeletetd;
	private String mUUID;
	private int mAppVersionCode;
	private boolean mInSync;

	// goal data
	protected SubGoal[] mSubGoals;

	public abstract String getSyncUuid();

	public abstract void setup(String setup);

	/**
	 * Transient, so these texts and the callback below are not written by getGoalByteArray and are
	 * null after deserialization.
	 */
	protected transient String mGoalMessage;
	protected transient String mGoalStatus;
	protected transient String mGoalSubMessage;

	protected transient GoalCallback mGoalCallback;

	public abstract String getSetup();

	abstract boolean isDistanceBased();

	public abstract void trigger(Trigger trigger);

	public abstract void reset(Context context);

	public void setCallback(GoalCallback goalCallback) {
		mGoalCallback = goalCallback;
	}

	public SubGoal[] getSubGoals() {
		return mSubGoals;
	}

	public void setSubGoals(SubGoal[] subGoals) {
		this.mSubGoals = subGoals;
	}

	/**
	 * Adds the weights of all sub-goals; a null or empty array gives 0.
	 */
	public double getSubGoalWeightSum() {
		double weightSum = 0;
		if (mSubGoals != null)
			for (SubGoal subGoal : mSubGoals) {
				weightSum += subGoal.weight;
			}
		return weightSum;
	}

	public abstract String toString();

	public String getGoalTitle() {
		return mGoalTitle;
	}

	public void setSportnumer(int sportnumber) {
		this.mSportnumber = sportnumber;
	}

	public int getSportnumber() {
		return mSportnumber;
	}

	public void setGoalTitle(String goalTitle) {
		this.mGoalTitle = goalTitle;
	}

	public void setGoalType(GoalType goalType) {
		this.mGoalType = goalType;
	}

	/**
	 * Returns progress as a fraction of total weight. Each finished, inactive sub-goal adds its
	 * full weight share. The first active, unfinished one adds its share scaled by actual over
	 * expected, and the loop then stops, so later sub-goals add nothing. Example: weights 1, 1, 2
	 * (sum 4), first finished, second active at 30 of 60: 0.25 + 0.25 × 0.5 = 0.375. A zero weight
	 * sum makes these double divisions yield NaN or infinity.
	 */
	public double getGoalSumValue() {
		double Weightsum = getSubGoalWeightSum();
		double goalSumValue = 0;

		if (mSubGoals != null) {
			for (SubGoal subGoal : mSubGoals) {
				if (subGoal.isFinished && !subGoal.isActive) {
					double val = subGoal.weight / Weightsum;
					goalSumValue += val;
				} else if (!subGoal.isFinished && subGoal.isActive) {
					double val = subGoal.weight / Weightsum * subGoal.actual / subGoal.expedted;
					goalSumValue += val;
					break;
				}
			}
		}
		return goalSumValue;
	}

	/**
	 * True only if every sub-goal reports reached, so an empty array gives true; the array must be
	 * non-null here.
	 */
	public boolean isGoalReached() {
		boolean isGoalReached = true;
		for (SubGoal subGoal : mSubGoals) {
			if (!subGoal.isSubgoalReached()) {
				isGoalReached = false;
				break;
			}
		}
		return isGoalReached;
	}

	public String getGoalMesage() {
		return mGoalMessage;
	}

	public void setGoalMessage(String goal_message) {
		this.mGoalMessage = goal_message;
	}

	public String getGoalSubMesage() {
		return mGoalSubMessage;
	}

	public void setGoalSubMessage(String goal_sub_message) {
		this.mGoalSubMessage = goal_sub_message;
	}

	public String getGoalStatus() {
		return mGoalStatus;
	}

	public void setGoalStatus(String goal_status) {
		this.mGoalStatus = goal_status;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public GoalType getGoalType() {
		return mGoalType;
	}

	public void setUnitLength(int unitType) {
		this.mUnitLength = unitType;
	}

	public long getVersion() {
		return mVersion;
	}

	public void setVersion(long modyDate) {
		this.mVersion = modyDate;
	}

	public boolean getDeleted() {
		return mDeletetd;
	}

	public void setDeleted(boolean deletetd) {
		this.mDeletetd = deletetd;
	}

	@Deprecated
	public String getUUID() {
		return mUUID;
	}

	@Deprecated
	public void setUUID(String guid) {
		this.mUUID = guid;
	}

	public int getAppVersionCode() {
		return mAppVersionCode;
	}

	public void setAppVersionCode(int appVersionCode) {
		this.mAppVersionCode = appVersionCode;
	}

	public boolean getInSync() {
		return mInSync;
	}

	public void setInSync(boolean inSync) {
		this.mInSync = inSync;
	}

	/**
	 * Uses Java object serialization, so every object reachable through non-transient fields, each
	 * SubGoal included, must be Serializable; otherwise the exception is logged and null is
	 * returned.
	 */
	public byte[] getGoalByteArray() {
		byte[] goalByteArray = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(this);
			oos.flush();
			oos.close();
			baos.close();

			goalByteArray = baos.toByteArray();
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}
		return goalByteArray;
	}

	/**
	 * Returns the lowercase hex MD5 digest of the argument's UTF-8 bytes, 32 characters long, or
	 * null when hashing or encoding fails.
	 */
	protected String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the last
				// two, so byte 0x0A yields 0a instead of a.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}

/*
 * Holds an ordered list of up to 100 intervals and runs them as a workout. finish must run after
 * the list is built: it creates one SubGoal per interval, gives each a title and unit, and links
 * every interval to the next one. reset then makes the first interval active and sets the status
 * to "0/N". Each trigger call forwards a measurement snapshot to the active interval; when that
 * interval hands back a different interval, the counter advances and the status text becomes
 * "k/N".
 */
package com.mivatec.goals;

import android.content.Context;

import com.jalsarix.global.R;
import com.jalsarix.global.types.UnitType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

@Deprecated
public class UserGoal extends Goal implements Serializable {

    private static final String TAG = UserGoal.class.getSimpleName();

    private static final long serialVersionUID = 1L;
    /**
     * Cap enforced only by addIntervall.
     */
    private final int MAXINTERVALS = 100;
    /**
     * Set by finish; used as N in the "k/N" status text.
     */
    private int mNrSubgolas; //cache the number from of subgoals
    private Interval mActiveInterval; //cache the current active interval
    /**
     * Transient, so after deserialization it is 0, which trigger treats as a workout that has not
     * started yet.
     */
    private transient int mCurrentIntervalNumber;
    private Interval mCoolDownInterval;
    private Interval mWarmupInterval;
    private ArrayList<Interval> mIntervalList = new ArrayList<Interval>();
    private int mRepetition;

    /**
     * Warmup and cooldown each last 300000 ms (5 minutes); they stay outside mIntervalList, so
     * finish makes no subgoal for them.
     */
    public UserGoal(){
        super();
        mGoalType = GoalType.USER;
        mWarmupInterval = new Interval();
        mWarmupInterval.setType(Interval.Type.WARMUP);
        mWarmupInterval.setSize(300000); // milisekund
        mWarmupInterval.setName("Warmup");
        mWarmupInterval.setSpeed(Interval.Speed.SLOW);
        mCoolDownInterval = new Interval();
        mCoolDownInterval.setType(Interval.Type.COOLDOWN);
        mCoolDownInterval.setSize(300000); // milisekund
        mCoolDownInterval.setName("Cooldown");
        mCoolDownInterval.setSpeed(Interval.Speed.SLOW);
    }

    @Override
    public boolean isDistanceBased() {
        return false;
    }

    /**
     * Returns false and leaves the list unchanged once it already holds 100 intervals.
     */
    public boolean addIntervall(Interval interval) {
        if (mIntervalList.size() < MAXINTERVALS) {
            mIntervalList.add(interval);
            return true;
        } else {
            return false;
        }
    }

    public Interval getIntervall(int i) {
        return mIntervalList.get(i);
    }

    public int getRepetition() {
        return mRepetition;
    }

    public int getNumberIntervals() {
        return mIntervalList.size();
    }

    public void removeInterval(int i) {
        mIntervalList.remove(i);
    }

    public void setInterval(int i, Interval interval) {
        mIntervalList.set(i, interval);
    }

    public void setRepetition(int repetition) {
        mRepetition = repetition;
    }

    public int getCurrentIntervalNumber(){
        return mCurrentIntervalNumber;
    }

    /**
     * Returns the live list, so changes made through it skip the 100-interval cap and are seen by
     * the next finish.
     */
    public ArrayList<Interval> getIntervalList(){
        return mIntervalList;
    }

    public void finish(final Context context) {
        mNrSubgolas = mIntervalList.size();
        mSubGoals = new SubGoal[mNrSubgolas];
        int intervalCnt = 0;
        for (Iterator<Interval> it = mIntervalList.iterator(); it.hasNext(); ) {
            // Create Interval and its subgoal
            Interval interval = it.next();
            mSubGoals[intervalCnt] = new SubGoal();
            mSubGoals[intervalCnt].actual = 0;
            mSubGoals[intervalCnt].expedted = interval.getSize();
            mSubGoals[intervalCnt].weight = 1;
            // Warmup and cooldown are measured in time like TIME intervals; any other type leaves
            // the subgoal's unitType unset.
            switch (interval.getType()){
                case DISTANCE:
                    mSubGoals[intervalCnt].unitType = UnitType.DISTANCE;
                    break;
                case TIME:
                    mSubGoals[intervalCnt].unitType = UnitType.DURATION;
                    break;
                case COOLDOWN:
                case WARMUP:
                    mSubGoals[intervalCnt].unitType = UnitType.DURATION;
                    break;
                default:
                    break;
            }
            // Unnamed intervals take the localized "Interval" word plus their 1-based position, so
            // the third unnamed one gets that word followed by " 3".
            if ((interval.getName() == null) || interval.getName().isEmpty()) {
                String s = context.getResources().getString(R.string.Interval);
                mSubGoals[intervalCnt].title = s + " " + (intervalCnt + 1);
            } else {
                mSubGoals[intervalCnt].title = interval.getName();
            }
            // Interval count and subgoal index are both 1-based, one more than the array slot.
            interval.setIntervalCount(intervalCnt + 1);
            interval.setSubGoalIndex(intervalCnt + 1);
            interval.setSubGoal(mSubGoals[intervalCnt]);
            interval.setGoal(this);

            // Each interval points to its successor so it can hand control onward when done; the
            // last one gets null.
            if (intervalCnt < (mIntervalList.size() - 1)) {
                interval.setSuccessorInterval(mIntervalList.get(intervalCnt + 1));
            } else {
                interval.setSuccessorInterval(null);
            }
            intervalCnt++;
        }
        // Create goal status text
        mGoalStatus = "0/" + mNrSubgolas;
    }

    @Override
    public void reset(final Context context) {
        // With an empty list no interval becomes active, and trigger then does nothing.
        if (mIntervalList != null && mIntervalList.size() > 0) {
            mActiveInterval = mIntervalList.get(0);
            mActiveInterval.reset();
        }
        if (mSubGoals != null) {
            for (SubGoal subgoal : mSubGoals) {
                subgoal.reset();
            }
        }
        mCurrentIntervalNumber =0;
        mGoalMessage = context.getResources().getString(R.string.Ready_to_start_workout);
        // If finish has not run, mNrSubgolas is still 0 and the status reads "0/0".
        mGoalStatus = mCurrentIntervalNumber + "/" + mNrSubgolas;
    }

    /**
     * On the first call the counter goes from 0 to 1, so with 3 intervals the status becomes "1/3"
     * before any interval has finished.
     */
    @Override
    public void trigger(Trigger trigger) {
        Interval tmpInterval;
        if(mActiveInterval != null) {
            if(mCurrentIntervalNumber == 0) {
                mCurrentIntervalNumber++;
                mGoalStatus = mCurrentIntervalNumber + "/" + mNrSubgolas;
            }
            tmpInterval = mActiveInterval.Trigger(trigger);
            // A different returned interval means the active one is done; the counter and status
            // move on, for example from "1/3" to "2/3".
            if(mActiveInterval != tmpInterval) {
                mCurrentIntervalNumber++;
                mGoalStatus = mCurrentIntervalNumber + "/" + mNrSubgolas;
                mActiveInterval = tmpInterval;
                // The new interval gets the same snapshot at once so the sample that ended the
                // previous interval also counts toward the new one.
                mActiveInterval.Trigger(trigger);
            }
        }
    }

    @Override
    public void setup(String setup) {

    }

    @Override
	public String getSetup() {
		return null;
	}

    @Override
    public String getSyncUuid() {
        return "";
    }

    @Override
    public String toString() {
        return "";
    }
}

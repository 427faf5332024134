/*
 * Carries one snapshot of workout readings (duration, distance, climbing, energy, heart rate,
 * speed, max heart rate), four speed thresholds and five on/off flags, so goal code can evaluate
 * progress from a single object. setData replaces every field under the object's lock, and the
 * synchronized getters read them back one at a time. As a Parcelable it can cross Android
 * component boundaries: writeToParcel writes the fields in a fixed order, and the private Parcel
 * constructor must read them back in exactly that order. Booleans travel as 1/0 bytes, and the
 * recording state travels as its enum ordinal, with -1 for null.
 */
package com.mivatec.goals;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalsarix.global.utils.RecordingState;

public class Trigger implements Parcelable {
    private long mSegmentsDuration;
    private double mDistsegments;
    private double mToteleclimbing;
    private double mEnergy;
    private double mHr;
    private double mSpeed;
    private int mHrMax;
    private double mSpeedTooFast;
    private double mSpeedSteadyFast;
    private double mSpeedSlowSteady;
    private double mSpeedTooSlow;
    private boolean mIsPacetype;
    private boolean mHasEnergy;
    private boolean mHasHr;
    private boolean mTTSOn;
    private boolean mSpeedWarningOn;

    private RecordingState mRecordingState;

    @Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSegmentsDuration);
        dest.writeDouble(mDistsegments);
        dest.writeDouble(mToteleclimbing);
        dest.writeDouble(mEnergy);
        dest.writeDouble(mHr);
        dest.writeDouble(mSpeed);
        dest.writeInt(mHrMax);
        dest.writeDouble(mSpeedTooFast);
        dest.writeDouble(mSpeedSteadyFast);
        dest.writeDouble(mSpeedSlowSteady);
        dest.writeDouble(mSpeedTooSlow);
        dest.writeByte((byte) (mIsPacetype ? 1 : 0));
        dest.writeByte((byte) (mHasEnergy ? 1 : 0));
        dest.writeByte((byte) (mHasHr ? 1 : 0));
        dest.writeByte((byte) (mTTSOn ? 1: 0));
        dest.writeByte((byte) (mSpeedWarningOn ? 1 : 0));
        // Ordinals start at 0, so -1 cannot collide with a real state and marks a null recording
        // state.
        dest.writeInt(mRecordingState != null ? mRecordingState.ordinal() : -1);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Trigger objects, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<Trigger> CREATOR = new Creator<Trigger>() {
        @Override
        public Trigger createFromParcel(Parcel in) {
            return new Trigger(in);
        }

        @Override
        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };

    @Override
	public int describeContents() {
        return 0;
    }

    /**
     * The reads mirror writeToParcel one for one; reading a type or order that differs from the
     * writer shifts every later field.
     */
    private Trigger(Parcel in) {
        mSegmentsDuration = in.readLong();
        mDistsegments = in.readDouble();
        mToteleclimbing = in.readDouble();
        mEnergy = in.readDouble();
        mHr = in.readDouble();
        mSpeed = in.readDouble();
        mHrMax = in.readInt();
        mSpeedTooFast = in.readDouble();
        mSpeedSteadyFast = in.readDouble();
        mSpeedSlowSteady = in.readDouble();
        mSpeedTooSlow = in.readDouble();
        // Any nonzero byte is read as true, so the 1/0 written by writeToParcel round-trips.
        mIsPacetype = in.readByte() != 0;
        mHasEnergy = in.readByte() != 0;
        mHasHr = in.readByte() != 0;
        mTTSOn = in.readByte() != 0;
        mSpeedWarningOn = in.readByte() != 0;
        // recording state ordinal is read but not restored
        in.readInt();
    }

    /**
     * Every number starts at zero and every flag at false; mRecordingState is left null until
     * setData runs.
     */
    public Trigger() {
        this.mSegmentsDuration = 0;
        this.mDistsegments = 0;
        this.mToteleclimbing = 0;
        this.mEnergy = 0;
        this.mHr = 0;
        this.mSpeed = 0;
        this.mHrMax = 0;
        this.mSpeedTooFast = 0;
        this.mSpeedSteadyFast = 0;
        this.mSpeedSlowSteady = 0;
        this.mSpeedTooSlow = 0;
        this.mIsPacetype = false;
        this.mHasEnergy = false;
        this.mHasHr = false;
        this.mTTSOn = false;
        this.mSpeedWarningOn = false;
    }

    @Override
    public String toString() {
        // The recording state is not included in this text.
        return "mSegmentsDuration=" + mSegmentsDuration +
        " mDistsegments=" + mDistsegments +
        " mToteleclimbing=" + mToteleclimbing +
        " mEnergy=" + mEnergy +
        " mHr=" + mHr +
        " mSpeed=" + mSpeed +
        " mHrMax=" + mHrMax +
        " mSpeedTooFast=" + mSpeedTooFast +
        " mSpeedSteadyFast=" + mSpeedSteadyFast +
        " mSpeedSlowSteady=" + mSpeedSlowSteady +
        " mSpeedTooSlow=" + mSpeedTooSlow +
        " mIsPacetype=" + mIsPacetype +
        " mHasEnergy=" + mHasEnergy +
        " mHasHr=" + mHasHr +
        " mTTSOn=" + mTTSOn +
        " mSpeedWarningOn=" + mSpeedWarningOn;
    }

    /**
     * Each getter takes the lock on its own, so reading several fields through separate calls can
     * mix values from two different setData calls.
     */
    public synchronized long getSegmentsDuration() {
		return mSegmentsDuration;
	}
	public synchronized double getDistsegments() {
		return mDistsegments;
	}
	public synchronized double getToteleclimbing() {
		return mToteleclimbing;
	}
	public synchronized double getEnergy() {
		return mEnergy;
	}
    public synchronized double getHr() {
		return mHr;
	}
	public synchronized double getSpeed() {
		return mSpeed;
	}
	public synchronized int getHrMax() {
		return mHrMax;
	}
	public synchronized double getSpeedTooFast() {
		return mSpeedTooFast;
	}
	public synchronized double getSpeedSteadyFast() {
		return mSpeedSteadyFast;
	}
	public synchronized double getSpeedSlowSteady() {
		return mSpeedSlowSteady;
	}
	public synchronized double getSpeedTooSlow() {
		return mSpeedTooSlow;
	}
    public synchronized boolean getIsPacetype() {
		return mIsPacetype;
	}
    public synchronized boolean getHasEnergy() {
		return mHasEnergy;
	}
    public synchronized boolean getHasHr() {
		return mHasHr;
	}
    public synchronized boolean getTTSOn() {
    	return mTTSOn;
    }
    public synchronized boolean getSpeedWarningOn() {
    	return mSpeedWarningOn;
    }
	/**
	 * Every field, including the recording state, is replaced in one locked step, so other
	 * synchronized methods never see a half-applied update.
	 */
	public synchronized void setData(
            long segmentsDuration,
            double distsegments,
            double toteleclimbing,
            double energy,
            double hr,
            double speed,
            int hrMax,
            double speedTooFast,
            double speedSteadyFast,
            double speedSlowSteady,
            double speedTooSlow,
            boolean isPacetype,
            boolean hasEnergy,
            boolean hasHr,
            boolean TTSOn,
            boolean speedWarningOn,
            RecordingState recordingState)
	{
		mSegmentsDuration = segmentsDuration;
		mDistsegments = distsegments;
		mToteleclimbing = toteleclimbing;
		mEnergy = energy;
		mHr = hr;
		mSpeed = speed;
		mHrMax = hrMax;
		mSpeedTooFast = speedTooFast;
		mSpeedSteadyFast = speedSteadyFast;
		mSpeedSlowSteady = speedSlowSteady;
		mSpeedTooSlow = speedTooSlow;
        mIsPacetype = isPacetype;
		mHasEnergy = hasEnergy;
        mHasHr = hasHr;
        mTTSOn = TTSOn;
		mSpeedWarningOn = speedWarningOn;
        mRecordingState = recordingState;
	}
}

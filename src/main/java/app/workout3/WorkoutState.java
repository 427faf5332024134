/*
 * Holds a snapshot of a running workout: elapsed segment time in milliseconds, distance, energy,
 * heart rate, the four speed thresholds that edge the slow, moderate and fast bands, and feature
 * flags. Its getters and writeToParcel are synchronized on the instance. WorkoutInterval takes the
 * same monitor with synchronized (state) when it reads fields that lack a getter. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package app.workout3;

import android.os.Parcel;
import android.os.Parcelable;

public final class WorkoutState implements Parcelable {
    /**
     * Milliseconds: WorkoutInterval.checkAlert compares differences of this value with 15000 and
     * divides them by 1000.
     */
    public long segmentsDuration;
    public double distSegments, teleclimbing, energy, hr, speed;
    public int hrMax;
    /**
     * These are the edges of the three speed bands that WorkoutInterval.speedBounds reads.
     * speedTooSlow has no getter, so callers read it under this object's lock.
     */
    public double speedTooFast, speedSteadyFast, speedSlowSteady, speedTooSlow;
    public boolean isPacetype, hasEnergy, hasHr, ttsOn, speedWarningOn, heartRateWarningOn;

    /**
     * Every value starts at zero and every flag off, so each speed band is {0, 0} until the
     * thresholds are set.
     */
    public WorkoutState() {
        segmentsDuration = 0;
        distSegments = 0;
        teleclimbing = 0;
        energy = 0;
        hr = 0;
        speed = 0;
        hrMax = 0;
        speedTooFast = speedSteadyFast = speedSlowSteady = speedTooSlow = 0;
        isPacetype = hasEnergy = hasHr = ttsOn = speedWarningOn = heartRateWarningOn = false;
    }

    /**
     * Each getter locks the instance, which is the same monitor that writeToParcel and the
     * synchronized (state) blocks in WorkoutInterval use.
     */
    public final synchronized long getSegmentsDuration() {
        return segmentsDuration;
    }

    public final synchronized double getDistance() {
        return distSegments;
    }

    public final synchronized double getEnergy() {
        return energy;
    }

    public final synchronized double getHr() {
        return hr;
    }

    public final synchronized boolean hasHeartRate() {
        return hasHr;
    }

    public final synchronized boolean hasHeartRateWarning() {
        return heartRateWarningOn;
    }

    public final synchronized double getSpeedTooFast() {
        return speedTooFast;
    }

    public final synchronized double getSpeedSteadyFast() {
        return speedSteadyFast;
    }

    public final synchronized double getSpeedSlowSteady() {
        return speedSlowSteady;
    }

    @Override
    public final String toString() {
        return "mSegmentsDuration=" + segmentsDuration +
                " mDistsegments=" + distSegments +
                " mToteleclimbing=" + teleclimbing +
                " mEnergy=" + energy +
                " mHr=" + hr +
                " mSpeed=" + speed +
                " mHrMax=" + hrMax +
                " mSpeedTooFast=" + speedTooFast +
                " mSpeedSteadyFast=" + speedSteadyFast +
                " mSpeedSlowSteady=" + speedSlowSteady +
                " mSpeedTooSlow=" + speedTooSlow +
                " mIsPacetype=" + isPacetype +
                " mHasEnergy=" + hasEnergy +
                " mHasHr=" + hasHr +
                " mTTSOn=" + ttsOn +
                " mSpeedWarningOn=" + speedWarningOn +
                " mHeartRateWarningOn=" + heartRateWarningOn;
    }

    /**
     * Must read the same types in the same order that writeToParcel writes them. Each boolean
     * travels as one byte, and any nonzero byte counts as true.
     */
    public WorkoutState(Parcel in) {
        segmentsDuration = in.readLong();
        distSegments = in.readDouble();
        teleclimbing = in.readDouble();
        energy = in.readDouble();
        hr = in.readDouble();
        speed = in.readDouble();
        hrMax = in.readInt();
        speedTooFast = in.readDouble();
        speedSteadyFast = in.readDouble();
        speedSlowSteady = in.readDouble();
        speedTooSlow = in.readDouble();
        isPacetype = in.readByte() != 0;
        hasEnergy = in.readByte() != 0;
        hasHr = in.readByte() != 0;
        ttsOn = in.readByte() != 0;
        speedWarningOn = in.readByte() != 0;
        heartRateWarningOn = in.readByte() != 0;
    }

    /**
     * This is a raw Creator, so both methods are declared to return Object; the Parcelable
     * framework calls createFromParcel to rebuild a state.
     */
    public static final Parcelable.Creator<WorkoutState> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new WorkoutState(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new WorkoutState[size];
        }
    };

    /**
     * 0 tells the Parcelable framework that the parcel carries no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(segmentsDuration);
        dest.writeDouble(distSegments);
        dest.writeDouble(teleclimbing);
        dest.writeDouble(energy);
        dest.writeDouble(hr);
        dest.writeDouble(speed);
        dest.writeInt(hrMax);
        dest.writeDouble(speedTooFast);
        dest.writeDouble(speedSteadyFast);
        dest.writeDouble(speedSlowSteady);
        dest.writeDouble(speedTooSlow);
        dest.writeByte((byte) (isPacetype ? 1 : 0));
        dest.writeByte((byte) (hasEnergy ? 1 : 0));
        dest.writeByte((byte) (hasHr ? 1 : 0));
        dest.writeByte((byte) (ttsOn ? 1 : 0));
        dest.writeByte((byte) (speedWarningOn ? 1 : 0));
        dest.writeByte((byte) (heartRateWarningOn ? 1 : 0));
    }
}

package com.mivatec.gpsfilter;

/**
 * Fixed size ring buffer of doubles; the average counts the values written so far until the
 * buffer is full, then all slots.
 */
public class DoubleBuffer {
    private final double[] mBuffer;
    private int mIndex;
    private boolean mIsFull;

    public DoubleBuffer(final int windowSize) {
        if (windowSize < 1) {
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        mBuffer = new double[windowSize];
    }

    public void setNext(double nextValue) {
        mBuffer[mIndex] = nextValue;
        mIndex++;
        if (mIndex >= mBuffer.length) {
            mIndex = 0;
            mIsFull = true;
        }
    }

    /** Empties the buffer, so the average starts again from the next value. */
    public void reset() {
        mIndex = 0;
        mIsFull = false;
    }

    public double getAverage() {
        int count = mIsFull ? mBuffer.length : mIndex;
        if (count == 0) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            sum += mBuffer[i];
        }
        return sum / count;
    }
}

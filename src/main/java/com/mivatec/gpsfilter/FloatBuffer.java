/*
 * Fixed-size ring buffer of floats that answers average, variance and shape questions about values
 * written with setNext. mIndex is the next write slot, and mIsFull turns true once the last slot
 * is written. Before that, only slots 0 to mIndex-1 count; afterwards all slots do, and the newest
 * value sits at mIndex-1. The trend checks walk from the oldest value to the newest by way of
 * getNextIndex.
 */
package com.mivatec.gpsfilter;

import java.util.Arrays;

public class FloatBuffer {

    /** Float buffer */
    private final float[] mBuffer;
    /** The index of the next value to write */
    private int mIndex;

    /** Flag shows if the buffer is full */
    private boolean mIsFull;

    public FloatBuffer(final int windowSize){
        if (windowSize < 1){
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        this.mBuffer = new float[windowSize];
        this.reset();
    }

    /**
     * Only rewinds the write position and clears the full flag; old values stay in the array but
     * are no longer counted.
     */
    public void reset(){
        mIndex = 0;
        mIsFull = false;
    }

    public void fillWithZero(){
        Arrays.fill(mBuffer, 0);
        // mIndex equal to the length means full; the next setNext wraps to slot 0 before writing.
        mIndex = mBuffer.length;
        mIsFull = true;
    }

    public void fillWithZero(final int valuesInBuffer){
        int localValuesInBuffer;
        if (valuesInBuffer < 1){
            localValuesInBuffer = 1;
        }else{
            localValuesInBuffer = valuesInBuffer;
        }
        if (localValuesInBuffer >= mBuffer.length){
            Arrays.fill(mBuffer, 0);
            mIndex = mBuffer.length;
            mIsFull = true;
        }else{
            Arrays.fill(mBuffer, 0);
            // With length 10 and valuesInBuffer 5, mIndex becomes 4, so four zeros are counted and
            // the next write lands in slot 4; a value of 1 or less leaves nothing counted.
            mIndex = localValuesInBuffer - 1;
            mIsFull = false;
        }
    }

    public boolean isFull() {
        return mIsFull ;
    }

    /**
     * Averages only the counted slots and returns 0 when none are counted.
     */
    public float getAverage(){
        int size = 0;
        if (mIsFull){
            size = mBuffer.length;
        }else{
            size = mIndex;
        }
        if (size == 0){
            return 0;
        }
        float sum = 0;
        for (int i = 0; i < size; i++) {
            sum += mBuffer[i];
        }
        return sum / (float)size;
    }

    public float[] getAverageAndVariance(){
        int size = 0;
        if (mIsFull){
            size = mBuffer.length;
        }else{
            size = mIndex;
        }
        if (size == 0){
            return new float[] {0, 0};
        }
        float sum = 0;
        float sumSquares = 0;
        for (int i = 0; i < size; i++) {
            sum += mBuffer[i];
            sumSquares += Math.pow(mBuffer[i], 2);
        }
        float avr = sum / (float)size;
        // Population variance as mean of squares minus squared mean; values 1, 2, 3 give 14/3 - 4
        // ≈ 0.667.
        float var = sumSquares / (float)size - (float)Math.pow(avr, 2);

        return new float[] {avr, var};
    }

    public void setNext(float nextValue){
        // Wrapping before the write, not after, keeps mIndex at the length after the last slot is
        // filled, so mIsFull stays true from then on.
        if (mIndex == mBuffer.length){
            mIndex = 0;
        }
        mBuffer[mIndex] = nextValue;
        mIndex += 1;
        if (mIndex == mBuffer.length){
            mIsFull = true;
        }
    }

    /**
     * True when the newest value is not below any other counted value; ties count as a maximum,
     * and an empty buffer returns true.
     */
    public boolean isMax(){
        int size;
        int lastIndex;
        if (mIsFull){
            size = mBuffer.length;
            lastIndex = (mIndex == 0) ? mBuffer.length - 1 : mIndex - 1;
        }else{
            size = mIndex;
            lastIndex = (mIndex > 0) ? (mIndex - 1) : 0;
        }
        float lastValue = mBuffer[lastIndex];
        for (int i = 0; i < size; i++) {
            if (i != lastIndex) {
                if (mBuffer[i] > lastValue) {
                    return false;
                }
            }
        }
        return true;
    }

    private int[] getLastAndMaxIndex(){
        int maxIndex;
        int lastIndex;
        if (mIsFull){
            maxIndex = mBuffer.length - 1;
            lastIndex = (mIndex == 0) ? (mBuffer.length - 1) : (mIndex - 1);
        }else{
            maxIndex = mIndex - 1;
            lastIndex = (mIndex > 0) ? (mIndex - 1) : (0);
        }
        return new int[] {lastIndex, maxIndex};
    }

    /**
     * Steps one slot forward and wraps to 0 after the last counted slot, which is the array end
     * when full and mIndex-1 otherwise.
     */
    private int getNextIndex(int index){
        int nextIndex;
        if (mIsFull){
            nextIndex = ((index < (mBuffer.length - 1) && index >= 0) ? index + 1 : 0);
        }else{
            nextIndex = ((index < (mIndex - 1) && index >= 0) ? index + 1 : 0);
        }
        return nextIndex;
    }

    /**
     * Starts at the slot after the newest, which is the oldest, and fails on any drop. Example:
     * length 3 after writing 1, 2, 3, 4 holds [4,2,3] with mIndex 1; the walk compares 2→3 and
     * 3→4, then stops at the newest and returns true.
     */
    public boolean isContIncreasing(){
        int[] lastAndMaxIndex = getLastAndMaxIndex();
        int lastIndex = lastAndMaxIndex[0];
        int maxIndex = lastAndMaxIndex[1];

        int currIndex = getNextIndex(lastIndex);
        int nextIndex = getNextIndex(currIndex);

        while (currIndex != lastIndex){
            if (mBuffer[nextIndex] < mBuffer[currIndex]){
                return false;
            }
            currIndex = getNextIndex(currIndex);
            nextIndex = getNextIndex(currIndex);
        }
        return true;
    }

    /**
     * Same walk as isContIncreasing, failing on any rise; equal neighbours pass.
     */
    public boolean isContDecreasing(){
        int[] lastAndMaxIndex = getLastAndMaxIndex();
        int lastIndex = lastAndMaxIndex[0];
        int maxIndex = lastAndMaxIndex[1];

        int currIndex = getNextIndex(lastIndex);
        int nextIndex = getNextIndex(currIndex);

        while (currIndex != lastIndex){
            if (mBuffer[nextIndex] > mBuffer[currIndex]){
                return false;
            }
            currIndex = getNextIndex(currIndex);
            nextIndex = getNextIndex(currIndex);
        }
        return true;
    }

    public boolean isMin(){
        int size;
        int lastIndex;
        if (mIsFull){
            size = mBuffer.length;
            lastIndex = (mIndex == 0) ? mBuffer.length - 1 : mIndex - 1;
        }else{
            size = mIndex;
            lastIndex = (mIndex > 0) ? (mIndex - 1) : 0;
        }
        float lastValue = mBuffer[lastIndex];
        for (int i = 0; i < size; i++) {
            if (i != lastIndex) {
                if (mBuffer[i] < lastValue) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString(){
        final StringBuffer sb = new StringBuffer();
        sb.append("Full: ");
        sb.append(mIsFull);
        sb.append("\n");
        for (int i = 0; i < mBuffer.length; i++) {
            // The marked slot is mIndex, the next write position; when mIndex equals the length,
            // no slot is marked.
            sb.append((i == mIndex ? "<<" : "["));
            sb.append(mBuffer[i]);
            sb.append((i == mIndex ? ">> " : "] "));
        }
        return sb.toString();
    }
}

/*
 * Keeps the last N inputs in a circular buffer and returns their median, sorting a copy so the
 * buffer keeps arrival order; unfilled slots stay zero and count toward early medians.
 */
package com.mivatec.gpsfilter;

import java.util.Arrays;

public class MedianFilter {
	
	int mZeiger;
	int mMitte;
	float[] mList;
	float[] mSortedList;
	
	public MedianFilter(int aNumber) {
		mList = new float[aNumber];
		mSortedList = new float[aNumber];
		mMitte = aNumber/2;
	}
	public void init() {
		for (int i=0; i<mList.length;i++)
		{
			mSortedList[i] = 0.0f;	
			mList[i] = 0.0f;	
		}
		
	}
	public float filter(float aValueIn) {
		mList[mZeiger] = aValueIn;
		
		if (mZeiger == mList.length-1) {
			mZeiger = 0;
		} else {
			mZeiger++;
		}
		for (int i=0; i<mList.length;i++)
		{
			mSortedList[i] = mList[i];	
		}
		Arrays.sort(mSortedList);
		float returnValue;
		// Odd N=5 takes sorted index 2; even N=4 averages indices 2 and 1.
		if (mSortedList.length % 2 != 0) {
		    // ungerade
			returnValue = mSortedList[mMitte];
		    }
		else
		    {
		    // gerade
			returnValue = (mSortedList[mMitte] + mSortedList[mMitte - 1])/2;
		    }
		return returnValue;
	}
}

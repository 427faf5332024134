/*
 * Zone bounds are fixed at construction as 90, 80, 70, 60 and 50 percent of the maximum heart
 * rate, each rounded. getZone picks the highest bound that the rate strictly exceeds. Example: a
 * maximum of 190 gives bounds 171, 152, 133, 114 and 95, so a rate of 171 is HARD and 172 is
 * MAXIMUM.
 */
package com.jalsarix.global.utils;

import com.jalsarix.global.types.Gender;

/**
 * Evaluates the heart rate zone for a given heart rate based on the max heart rate,
 * and provides the lower bound of each zone.
 */
public class HeartrateExerciseZones {

	public static enum Zone {
		UNDERVERYLIGHT,
		VERYLIGHT,
		LIGHT,
		MODERATE,
		HARD,
		MAXIMUM;
	}

	private int mMaxHr;

	private int mMaxZoneLowerBound;
	private int mHardZoneLowerBound;
	private int mModerateZoneLowerBound;
	private int mLightZoneLowerBound;
	private int mVeryLightZoneLowerBound;

	public HeartrateExerciseZones(int maxHr) {
		mMaxHr = maxHr;
		mMaxZoneLowerBound = (int)Math.round(mMaxHr * 0.9);
		mHardZoneLowerBound = (int)Math.round(mMaxHr * 0.8);
		mModerateZoneLowerBound = (int)Math.round(mMaxHr * 0.7);
		mLightZoneLowerBound = (int)Math.round(mMaxHr * 0.6);
		mVeryLightZoneLowerBound = (int)Math.round(mMaxHr * 0.5);
	}

	public static int getGenericMaxHr(int age, Gender gender) {
		// Female: 223 minus 0.9 times age, truncated, so age 35 gives 191. Otherwise 226 minus
		// age, so age 35 also gives 191.
		return gender == Gender.FEMALE ? (int)(223 - 0.9 * age) : 226 - age;
	}

	public int getMaxHr() {
		return mMaxHr;
	}

	public int getVeryLightZoneLowerBound() {
		return mVeryLightZoneLowerBound;
	}

	public int getLightZoneLowerBound() {
		return mLightZoneLowerBound;
	}

	public int getModerateZoneLowerBound() {
		return mModerateZoneLowerBound;
	}

	public int getHardZoneLowerBound() {
		return mHardZoneLowerBound;
	}

	public int getMaxZoneLowerBound() {
		return mMaxZoneLowerBound;
	}

	public Zone getZone(int hr) {
		return hr > mMaxZoneLowerBound ? Zone.MAXIMUM :
			hr > mHardZoneLowerBound ? Zone.HARD :
			hr > mModerateZoneLowerBound ? Zone.MODERATE :
			hr > mLightZoneLowerBound ? Zone.LIGHT:
			hr > mVeryLightZoneLowerBound ? Zone.VERYLIGHT :
			Zone.UNDERVERYLIGHT;
	}

}

/*
 * Holds map display choices: three spinner entries pairing labels with map type values 1 to 3, the
 * selected spinner position and a show-markers flag. These round-trip through a semicolon string
 * whose first field is written as "false" and ignored when read.
 */
package com.mivatec.fragments.s2tmap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.mivatec.R;
import com.mivatec.utils.SpinnerItem;

public class S2tMapAdapter {
	private final String TAG = "S2tMapAdapter";

	private SpinnerItem[] mSpinnerItems;
	private int mSelectedMapPosition;

	private boolean mShowMarkers;

	public S2tMapAdapter(Context context) {
		mSpinnerItems = new SpinnerItem[] {
				new SpinnerItem(context.getString(R.string.Map), 1),
				new SpinnerItem(context.getString(R.string.Satellite), 2),
				new SpinnerItem(context.getString(R.string.Terrain), 3) };
	}

	public void setShowMarkers(boolean show) {
		mShowMarkers = show;
	}

	public boolean getShowMarkers() {
		return mShowMarkers;
	}

	public SpinnerItem[] getSpinnerItems() {
		return mSpinnerItems;
	}

	public int getSpinnerPosition() {
		return mSelectedMapPosition;
	}

	/**
	 * Needs exactly three fields. For example, "false;2;true" selects position 1 and shows
	 * markers. Other field counts are ignored, and a non-numeric second field throws before
	 * mShowMarkers is set, so nothing changes.
	 */
	public void setPreferences(String value) {
		if (value != null && !value.equals("")) {
			String[] split = value.split(";");
			if (split.length == 3) {
				try {
					setMapType(Integer.parseInt(split[1]));
					mShowMarkers = Boolean.parseBoolean(split[2]);
				} catch (Exception e) {
					Log.d(TAG, "No preferences for dialog.");
				}
			}
		}
	}

	public String getPreferences() {
		return "false;" + getMapType() + ";" + mShowMarkers;
	}

	/**
	 * Values other than the three map types leave the selected position unchanged.
	 */
	public void setMapType(int value) {
		if (value == GoogleMap.MAP_TYPE_NORMAL
				|| value == GoogleMap.MAP_TYPE_SATELLITE
				|| value == GoogleMap.MAP_TYPE_TERRAIN) {
			switch (value) {
			case GoogleMap.MAP_TYPE_NORMAL:
				mSelectedMapPosition = 0;
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				mSelectedMapPosition = 2;
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				mSelectedMapPosition = 1;
				break;
			}
		}
	}

	public int getMapType() {
		// The position starts at 0, so without preferences this returns the value of the first
		// spinner entry.
		if (mSelectedMapPosition >= 0
				&& mSelectedMapPosition < mSpinnerItems.length) {
			return mSpinnerItems[mSelectedMapPosition].value;
		}
		return GoogleMap.MAP_TYPE_NORMAL;
	}
}

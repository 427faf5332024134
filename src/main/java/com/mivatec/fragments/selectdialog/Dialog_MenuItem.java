/*
 * Holds one selection-list entry: an icon resource id, text, a series id and a selected flag,
 * which the adapter and dialogs read and toggle directly.
 */
package com.mivatec.fragments.selectdialog;

import android.os.Parcel;

public class Dialog_MenuItem {
	public int mResId;
	public int mSeriesId;
	public String mText;
	public boolean mSelected;
	
	public Dialog_MenuItem(int resId, String text, int seriesId, boolean selected){
		mResId = resId;
		mText = text;
		mSeriesId = seriesId;
		mSelected = selected;
	}
	
	 /**
	  * Reads the fields in the same order that writeToParcel writes them, so the two methods must
	  * change together.
	  */
	 public Dialog_MenuItem (Parcel parcel){
		mResId = parcel.readInt();
		mSeriesId = parcel.readInt();
		mText = parcel.readString();
		mSelected = parcel.readByte() != 0;
	 }
	
	 public void writeToParcel (Parcel parcel, int flags)
	 {
		 parcel.writeInt(mResId);
		 parcel.writeInt(mSeriesId);
		 parcel.writeString(mText);
		 parcel.writeByte((byte) (mSelected ? 1 : 0));
	 }
	 
}

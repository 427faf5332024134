/*
 * Callback reporting the chosen sport type item and the caller's tag id.
 */
package com.mivatec.fragments.selectdialog;

public interface IOnSportTypeDialogDoneListener {
	public void onSelectSportTypeDialogDone(int item, int tagId);
}

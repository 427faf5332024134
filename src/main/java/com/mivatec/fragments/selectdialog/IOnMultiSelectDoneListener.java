/*
 * Callback delivering an int array from a multi-select dialog, plus a success flag.
 */
package com.mivatec.fragments.selectdialog;

public interface IOnMultiSelectDoneListener {
	public void onMultiSelectionDialogDone(int[] n, boolean success);
}

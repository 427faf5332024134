/*
 * Callback returning the menu item array from a sport filter dialog, with a success flag.
 */
package com.mivatec.fragments.selectdialog;

public interface IOnSportFilterDialogDoneListener {
	public void OnSelectDialogDone(Dialog_MenuItem[] dialog_MenuItemArray, boolean success);
}

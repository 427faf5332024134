/*
 * Callback reporting the chosen item, or OK/Cancel, from a select dialog.
 */
package com.mivatec.fragments.selectdialog;

public interface IOnDialogDoneListener {
    public void onSelectDialogDone(int item, int tagId);
}

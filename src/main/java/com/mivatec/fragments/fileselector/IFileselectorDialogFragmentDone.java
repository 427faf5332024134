/*
 * Callback that receives the dialog's chosen file, OK flag and request code.
 */
package com.mivatec.fragments.fileselector;

import java.io.File;

public interface IFileselectorDialogFragmentDone {
	public void onFileselectorDialogDone(File file, boolean okButtonPressed, int requestCode);
}

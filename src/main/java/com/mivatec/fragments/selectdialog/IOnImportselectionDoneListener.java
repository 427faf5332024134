/*
 * Callback reporting an import selection's item and tag id with a MatDbWorkout.
 */
package com.mivatec.fragments.selectdialog;

import com.jalsarix.db.MatDbWorkout;

public interface IOnImportselectionDoneListener {
	public void OnImportselectionDialogDone(int item, int tagId, MatDbWorkout dbWorkout);
}

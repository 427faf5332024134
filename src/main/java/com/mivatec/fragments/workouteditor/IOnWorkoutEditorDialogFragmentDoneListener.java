/*
 * Callback interface that takes a track id and a boolean modified flag.
 */
package com.mivatec.fragments.workouteditor;

public interface IOnWorkoutEditorDialogFragmentDoneListener {
   public void OnWorkoutEditorDone(long trackId, boolean mIsModified);
}

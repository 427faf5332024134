/*
 * Callback through which a feedback dialog reports the choice made and the caller's tag id.
 */
package com.mivatec.fragments.selectdialog;

import androidx.fragment.app.DialogFragment;

public interface FeedbackDialogListener {
	public void onFeedbackDialogDone(DialogFragment dialog, int result, int tagId);
}

package app.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * FeedbackDialog sends 1 for positive, 0 for neutral, 2 for negative.
 */
public interface FeedbackDialogListener
{
	// NOTE: this only gets called when something was selected, cancelled not included
	public void onFeedbackSelected(DialogFragment dialog, int result);
}

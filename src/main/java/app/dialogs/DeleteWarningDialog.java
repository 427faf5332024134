package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * A simple dialog fragment that displays a warning. It's normally
 * called when the user tries to delete something and asks the user for
 * confirmation. It only has a delete and a cancel button and the warning view.
 */
public class DeleteWarningDialog extends DialogFragment {

	public static interface DeleteWarningCallback {
		/**
		 * When the user selects the option to delete (the delete button)
		 */
		void onDeleteConfirmed();

		/**
		 * When the user cancels the delete, (the cancel button)
		 */
		void onDeleteCancelled();
	}

	public DeleteWarningCallback listener;
	public String title;

	/**
	 * Application context kept from onAttach and used in onStart to resolve the divider color.
	 */
	public Context appContext;

	/**
	 * 
	 * @param title
	 *            the dialog's title
	 * @return a new dialog with the given title
	 */
	public static DeleteWarningDialog newInstance(String title) {

		// The title travels in the arguments and onCreate reads it there, so create instances
		// through this method.
		DeleteWarningDialog f = new DeleteWarningDialog();
		Bundle args = new Bundle();

		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	/**
	 * The target fragment takes priority over the host activity. Whichever is used must implement
	 * DeleteWarningCallback, or attaching throws.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		try {
			// If fragment comes from fragment
			if (getTargetFragment() != null) {
				listener = (DeleteWarningCallback) getTargetFragment();
				// If fragment comes from activity
			} else {
				listener = (DeleteWarningCallback) activity;
			}
		} catch (ClassCastException e) {
			// the caller fragment doesn't implement the callback interface,
			// throw exception
			throw new ClassCastException(
					activity.toString() + " must implement DeleteWarningDialogListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		title = args.getString("title");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int layout = R.layout.exercise_history_warning;

		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setView(view);
		// Both buttons notify the listener when one is attached, then dismiss the dialog.
		builder.setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (listener != null) {
					listener.onDeleteConfirmed();
				}
				DeleteWarningDialog.this.dismiss();

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (listener != null) {
					listener.onDeleteCancelled();
				}
				DeleteWarningDialog.this.dismiss();

			}
		});

		// Dialog buttons exist only once the dialog is shown, so the margin is applied from an
		// OnShowListener.
		final Dialog dialog = builder.create();
		//set a margin on the negative button
		dialog.setOnShowListener(new ButtonMarginListener());
		return dialog;

	}

	@Override
	public void onStart() {
		super.onStart();
		// Here we will set the color of the divider above the title

		
		int titleDividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		// titleDivider can be null
		View titleDivider = getDialog().findViewById(titleDividerId);
		// The divider is a platform view looked up by name, and some themes don't have one.
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorDivider));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

/*
 * Shows a dialog with three clickable button groups and reports the chosen one to a listener as an
 * integer code: 1 for the positive group, 0 for neutral, 2 for negative. The listener is resolved
 * in onAttach, taking the target fragment if one is set and otherwise the host activity. onStart
 * tints the platform title divider with the accent colour once the dialog window exists.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

import androidx.core.content.ContextCompat;

public class FeedbackDialog extends DialogFragment implements View.OnClickListener
{
	// keep reference to context so a view can be colored at OnStart() time
	public Context appContext;
	
	public FeedbackDialogListener listener;
	
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		
		// The application context outlives the activity and is used only for the colour lookup in
		// onStart.
		this.appContext = activity.getApplicationContext();
		
		// Throws a ClassCastException at once when the chosen host does not implement
		// FeedbackDialogListener.
		try {
			if (getTargetFragment() != null)
				this.listener = (FeedbackDialogListener)getTargetFragment();
			else
				this.listener = (FeedbackDialogListener)activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement FeedbackDialogListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onClick(final View v)
	{
		final int id = v.getId();
		
		// Ids other than the three button groups fire no callback. The dialog is not dismissed
		// here; the listener receives this dialog and can dismiss it.
		switch (id)
		{
			case R.id.feedbackPositiveButton:
				this.listener.onFeedbackSelected(this, 1);
				break;
				
			case R.id.feedbackNeutralButton:
				this.listener.onFeedbackSelected(this, 0);
				break;
				
			case R.id.feedbackNegativeButton:
				this.listener.onFeedbackSelected(this, 2);
				break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		
		final View v = inflater.inflate(R.layout.dialog_user_feedback, null);
		
		// Each group is wired to this fragment's onClick, which picks the result code from the
		// view id, not from the variable name.
		final ViewGroup btnPositive = (ViewGroup)v.findViewById(R.id.feedbackNeutralButton);
		btnPositive.setOnClickListener(this);
		
		final ViewGroup btnNeutral = (ViewGroup)v.findViewById(R.id.feedbackPositiveButton);
		btnNeutral.setOnClickListener(this);
		
		final ViewGroup btnNegative = (ViewGroup)v.findViewById(R.id.feedbackNegativeButton);
		btnNegative.setOnClickListener(this);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dlg_title_user_feedback)).setView(v);
		
		return builder.create();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

        // Looks up the platform's title divider by name; when it does not exist, getIdentifier
        // returns 0, findViewById then yields null, and the tint is skipped.
        final int resId = getResources().getIdentifier("titleDivider", "id", "android");
        final View divider = getDialog().findViewById(resId);
        if (divider != null)
        	divider.setBackgroundColor(ContextCompat.getColor(this.appContext, R.color.theme_accent));
	}
}

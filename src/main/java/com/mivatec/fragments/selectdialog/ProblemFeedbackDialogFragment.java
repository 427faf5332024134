/*
 * Shows an explanatory feedback dialog with OK and Cancel buttons that report result codes to a
 * FeedbackDialogListener. As in ForcedFeedbackDialogFragment, onAttach takes the listener from the
 * target fragment or else from the host activity, and each button passes the tag id set through
 * setTagId. The codes 3 and 4 continue after that dialog's 0 to 2, so one listener can handle both
 * dialogs.
 */
package com.mivatec.fragments.selectdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.mivatec.R;

public class ProblemFeedbackDialogFragment extends DialogFragment {

	private int mTagId;

	private Context mContext;

	private FeedbackDialogListener mOnForcedFeddbackDialogListener;

	public void setTagId(int tagId) {
		mTagId = tagId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used only in onStart, to resolve the divider color.
		mContext = activity.getApplicationContext();

		try {
			if (getTargetFragment() != null) {
				mOnForcedFeddbackDialogListener = (FeedbackDialogListener) getTargetFragment();
			} else {
				mOnForcedFeddbackDialogListener = (FeedbackDialogListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FeedbackDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Change divider color
		int dividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		// A zero id from getIdentifier gives a null view, which the check below skips.
		View divider = getDialog().findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		@SuppressLint("InflateParams")
		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_problemfeedback, null);

		TextView explanition_textView = (TextView) contentView
				.findViewById(R.id.explanation_textView);

		// Html.fromHtml renders the markup held in the string resource, so tags in that text show
		// as formatting rather than as literal text.
		explanition_textView.setText(Html.fromHtml(getString(R.string.Feedback_explanition_text_v3)));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.Do_you_like_Mivatec))
		.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// OK reports 3; the AlertDialog closes itself after the button handler
						// runs.
						mOnForcedFeddbackDialogListener.onFeedbackDialogDone(
								ProblemFeedbackDialogFragment.this, 3, mTagId);
					}
				})
		.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Cancel reports 4, with the same tag id.
						mOnForcedFeddbackDialogListener.onFeedbackDialogDone(
								ProblemFeedbackDialogFragment.this, 4, mTagId);
					}
				}).setView(contentView);
		return builder.create();
	}
}

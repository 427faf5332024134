/*
 * Shows a three-choice feedback dialog whose rows each report a fixed result code to a
 * FeedbackDialogListener. The listener is resolved in onAttach from the target fragment if one is
 * set, otherwise from the host activity. onClick passes it the code together with the tag id given
 * through setTagId. onStart recolors the platform title divider once the dialog exists.
 */
package com.mivatec.fragments.selectdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.mivatec.R;

public class ForcedFeedbackDialogFragment extends DialogFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private final static String TAG = ForcedFeedbackDialogFragment.class.getName();

	/**
	 * Passed back unchanged with every result so the listener can tell callers apart; set it
	 * before the dialog is shown.
	 */
	private int mTagId;

	private Context mContext;

	private FeedbackDialogListener mOnForcedFeddbackDialogListener;

	public void setTagId(int tagId) {
		mTagId = tagId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();

		// Either cast fails with ClassCastException if the chosen object does not implement
		// FeedbackDialogListener, and the exception is rethrown naming the activity.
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
		// getIdentifier returns 0 when the platform has no such id, so this lookup yields null and
		// the null check skips the recoloring.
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
		View linearLayout = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_forcedfeedback, null);

		// The layout must contain all three rows, or findViewById returns null and setting the
		// click listener fails.
		ViewGroup googlePlay_tableRow = (ViewGroup) linearLayout
				.findViewById(R.id.googlePlay_tableRow);
		googlePlay_tableRow.setOnClickListener(this);

		ViewGroup problem_tableRow = (ViewGroup) linearLayout
				.findViewById(R.id.problem_tableRow);
		problem_tableRow.setOnClickListener(this);

		ViewGroup later_tableRow = (ViewGroup) linearLayout
				.findViewById(R.id.later_tableRow);
		later_tableRow.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.Do_you_like_Mivatec))
				.setView(linearLayout);
		return builder.create();

	}

	@Override
	public void onClick(View clickedView) {
		int viewId = clickedView.getId();
		// Result codes are 0 for the googlePlay row, 1 for the problem row and 2 for the later
		// row; other views are ignored. The dialog is not dismissed here, so closing it is left to
		// the listener.
		switch (viewId) {
		case R.id.googlePlay_tableRow: {
			mOnForcedFeddbackDialogListener.onFeedbackDialogDone(this, 0,
					mTagId);
			break;
		}
		case R.id.problem_tableRow: {
			mOnForcedFeddbackDialogListener.onFeedbackDialogDone(this, 1,
					mTagId);
			break;
		}
		case R.id.later_tableRow: {
			mOnForcedFeddbackDialogListener.onFeedbackDialogDone(this, 2,
					mTagId);
			break;
		}

		}
	}
}

/*
 * Shows a list of Dialog_MenuItem entries and reports the user's choice to an
 * IOnDialogDoneListener, found from the target fragment or else from the host activity. Callers
 * build it with newInstance, which stores the checkbox and OK/Cancel flags as arguments that
 * onCreate reads back, and fill the list with setDialog_MenuItemArray before showing it. Without
 * OK/Cancel, a tap reports the row position and closes the dialog; with them, taps toggle each
 * item's mSelected flag and the buttons report 1 or 0. The tag id is saved in onSaveInstanceState
 * and restored in onCreate.
 */
package com.mivatec.fragments.selectdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mivatec.R;

public class SelectDialogFragment extends DialogFragment {

	private final static String SELECTDIALOG_TARGETFRAGMENT_KEY = "SELECTDIALOG_TARGETFRAGMENT_KEY";
	private final static String SELECTDIALOG_TAGID_KEY = "SELECTDIALOG_TAGID_KEY";
	private final static String ISCHECKBOXVISIBLE_KEY = "ISCHECKBOXVISIBLE_KEY";
	public final static String WITH_OK_CANCEL_KEY = "WITH_OK_CANCEL_KEY";
	private final static boolean DEBUG = false;

	private Dialog_ArrayAdapter mDialog_ArrayAdapter;

	private ListView mDialog_ListView;
	private boolean mIsCheckBoxVisible;

	private int mTagId;

	/**
	 * Static, so one array is shared by every instance and outlives fragment recreation. The
	 * adapter and the click handler work on this same array, so toggled flags are visible to
	 * whoever passed it in.
	 */
	private static Dialog_MenuItem[] mDialog_MenuItemArray;

	private IOnDialogDoneListener mOnSelectDialogDoneListener;

	private Context mContext;

	/**
	 * When true, taps toggle selections and only the buttons report; when false, a tap reports the
	 * row at once.
	 */
	private boolean withOKandCancel = false;

	/**
	 * @param dialog_MenuItemArray
	 *            array of DialogMenuItems to fill the selection dialog
	 */
	public void setDialog_MenuItemArray(Dialog_MenuItem[] dialog_MenuItemArray) {
		mDialog_MenuItemArray = dialog_MenuItemArray;
	}

	/**
	 * @param tagId
	 *            a userdefined id to identify the calling
	 */
	public void setTagId(int tagId) {
		mTagId = tagId;
	}

	/**
	 * @param tagId
	 *            a userdefined id to identify the calling
	 * @param isCheckBoxVisible
	 *            decides whether the checkbox is visible or not
	 * @return the new instance
	 */
	public static SelectDialogFragment newInstance(int tagId,
			boolean isCheckBoxVisible) {
		SelectDialogFragment f = new SelectDialogFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		// onCreate does not read this key. mTagId is set here, by setTagId or from the saved state.
		args.putInt("num", tagId);
		f.setTagId(tagId);
		args.putBoolean(ISCHECKBOXVISIBLE_KEY, isCheckBoxVisible);
		f.setArguments(args);

		return f;
	}

	/**
	 * @param tagId
	 *            a userdefined id to identify the calling
	 * @param isCheckBoxVisible
	 *            decides whether the checkbox is visible or not
	 * @param withOkCancel
	 *            decides whether "OK" and "Cancel" buttons are shown
	 * @return the new instance
	 */
	public static SelectDialogFragment newInstance(int tagId,
			boolean isCheckBoxVisible, boolean withOkCancel) {
		SelectDialogFragment f = new SelectDialogFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", tagId);
		args.putBoolean(ISCHECKBOXVISIBLE_KEY, isCheckBoxVisible);
		args.putBoolean(WITH_OK_CANCEL_KEY, withOkCancel);
		f.setArguments(args);
		f.setTagId(tagId);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Resolving here gives the dialog its listener before onCreate; onCreate repeats the
		// lookup on a fresh start.
		try {
			if (getTargetFragment() != null) {
				mOnSelectDialogDoneListener = (IOnDialogDoneListener) getTargetFragment();
			} else {
				mOnSelectDialogDoneListener = (IOnDialogDoneListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSelectDialogDoneListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Application context
		mContext = getActivity().getApplicationContext();

		// Each flag is read only if its key is present, and a missing key keeps the field's
		// default of false.
		if (getArguments() != null) {

			if (getArguments().containsKey(ISCHECKBOXVISIBLE_KEY)) {
				mIsCheckBoxVisible = getArguments().getBoolean(
						ISCHECKBOXVISIBLE_KEY, false);
			}
			if (getArguments().containsKey(WITH_OK_CANCEL_KEY)) {
				withOKandCancel = getArguments().getBoolean(WITH_OK_CANCEL_KEY,
						false);
			}
		}

		if (savedInstanceState != null) {

			// Restores the tag id written by onSaveInstanceState, replacing whatever setTagId
			// left.
			if (savedInstanceState.containsKey(SELECTDIALOG_TAGID_KEY)) {

				mTagId = savedInstanceState.getInt(SELECTDIALOG_TAGID_KEY, -1);
			}

		} else {
			try {
				if (getTargetFragment() != null) {
					mOnSelectDialogDoneListener = (IOnDialogDoneListener) getTargetFragment();
				} else {
					mOnSelectDialogDoneListener = (IOnDialogDoneListener) getActivity();
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(getActivity().toString()
						+ " must implement OnSelectDialogDoneListener");
			}

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// Set the dialog title
		selectDialogBuilder.setTitle(R.string.Select);

		// In OK/Cancel mode the item argument means OK (1) or Cancel (0), not a row position, so
		// the listener must know which mode it opened.
		if (withOKandCancel) {
			selectDialogBuilder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mOnSelectDialogDoneListener.onSelectDialogDone(1,
									mTagId);
							dismiss();
						}
					});

			selectDialogBuilder.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mOnSelectDialogDoneListener.onSelectDialogDone(0,
									mTagId);
							dialog.dismiss();
						}
					});
		}

		@SuppressLint("InflateParams")
		View linearLayout = getActivity().getLayoutInflater().inflate(
				R.layout.history_dialog_menu, null);

		// With no array set, the dialog shows the bare layout with no adapter and no item clicks.
		if (mDialog_MenuItemArray != null) {

			mDialog_ArrayAdapter = new Dialog_ArrayAdapter(getActivity(),
					R.layout.history_dialog_menu_listitem,
					mDialog_MenuItemArray, mIsCheckBoxVisible);

			mDialog_ListView = (ListView) linearLayout
					.findViewById(R.id.history_dialog_menu_dialoglistview);
			mDialog_ListView.setAdapter(mDialog_ArrayAdapter);

			mDialog_ListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					/*
					 * All MenuItems are selectable
					 */
					if (withOKandCancel) {

						// Flips the flag in the shared array and updates the tapped row's checkbox
						// directly, so the change shows without rebinding the list.
						if (mDialog_MenuItemArray[position].mSelected) {
							mDialog_MenuItemArray[position].mSelected = false;
						} else {
							mDialog_MenuItemArray[position].mSelected = true;
						}
						CheckBox checkbox = (CheckBox) view
								.findViewById(R.id.history_dialog_menu_listitem_checkBox);
						checkbox.setChecked(mDialog_MenuItemArray[position].mSelected);

					} else {
						// Reports the tapped position, for example 2 for the third row.
						mOnSelectDialogDoneListener.onSelectDialogDone(position,
								mTagId);
						// dismissAllowingStateLoss still closes the dialog after the host's state
						// has been saved; any exception it throws is ignored.
						try {
							dismissAllowingStateLoss();
						} catch (Exception e) {
						}
					}
				}
			});
		}

		selectDialogBuilder.setView(linearLayout);
		return selectDialogBuilder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Change divider color
		int dividerId = getResources().getIdentifier("titleDivider", "id",
				"android");
		// getIdentifier gives 0 for an unknown name, which makes divider null, so the recolor is
		// skipped.
		View divider = getDialog().findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {

		// For a retained fragment, clearing the dismiss message keeps the dialog's teardown during
		// view destruction from dismissing the fragment.
		if (getDialog() != null) {
			if (getRetainInstance())
				getDialog().setDismissMessage(null);
		}
		super.onDestroyView();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the target fragment's tag, or null without a target, alongside the tag id that
		// onCreate restores.
		outState.putString(SELECTDIALOG_TARGETFRAGMENT_KEY, getTargetFragment() != null
				? getTargetFragment().getTag() : null);
		outState.putInt(SELECTDIALOG_TAGID_KEY, mTagId);

	}
}

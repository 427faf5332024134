/*
 * Lets the user browse directories and pick files, returning the choice to a
 * FilesSelectedListener. onCreateView picks the starting directory, either restored from saved
 * state or a default, and starts a ListFilesTask, whose result reaches setFiles, which builds a
 * fresh FileListAdapter. Clicking a directory or the up button starts another listing, while
 * clicking a file toggles its selection. Premium access, checked on resume and on each status
 * change, decides through applySelectionMode whether multi-selection works and whether the premium
 * button bar shows. OK hands the selected files to the callback and Cancel hands null, each then
 * dismissing the dialog.
 */
package app.filebrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mivatec.R;
import com.mivatec.activity.PremiumFeaturesActivity;

import app.storage.StoragePaths;
import app.workout2.PremiumManager;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FilePickerDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, FileListAdapter.SelectionListener, PremiumManager.StatusListener {
	public ListView listView;
	public File currentDir;
	public FileListAdapter adapter;
	/**
	 * The array currently listed; onItemClick indexes it by position, relying on the adapter
	 * having been built from this same array.
	 */
	public File[] files;
	public LinearLayout buttonBar;
	public ProgressBar progressBar;
	public ImageView selectAllView;
	/**
	 * Passed to each ListFilesTask as the suffix for ExtensionFileFilter.
	 */
	public String extensionFilter = "";
	public FilesSelectedListener callback;
	public boolean multiSelect = true;
	/**
	 * Mirrors premium full access and is copied into every new adapter by setFiles.
	 */
	public boolean selectionAllowed;

	public PremiumManager premiumManager;

	/**
	 * Stores the mode in the arguments so that it survives recreation; onCreate reads it back.
	 */
	public static FilePickerDialog newInstance(boolean multiselect) {
		FilePickerDialog selectDialog = new FilePickerDialog();
		Bundle args = new Bundle();
		args.putInt("tagId", 323);
		args.putBoolean("multiselect", multiselect);
		selectDialog.setArguments(args);
		return selectDialog;
	}

	/**
	 * Full access hides the button bar; without it the bar shows only in multi-select mode, where
	 * selection then behaves as single-row.
	 */
	public final void applySelectionMode(boolean allowed) {
		selectionAllowed = allowed;
		if (adapter != null) {
			adapter.selectionAllowed = allowed;
		}
		if (allowed) {
			buttonBar.setVisibility(View.GONE);
		} else if (multiSelect) {
			buttonBar.setVisibility(View.VISIBLE);
		} else {
			buttonBar.setVisibility(View.GONE);
		}
	}

	public final void setFiles(File[] files) {
		this.files = files;
		// A new adapter is built for each listing, so selections from the previous directory are
		// dropped.
		this.adapter = new FileListAdapter(this.getActivity(), this.files, this.multiSelect, this);
		// The new adapter's selectionAllowed is still false here, so -1 takes the clearing branch
		// and unselects every row in any mode; because this.adapter is already set, the callback
		// then hides the select-all button.
		adapter.toggleSelection(-1);
		adapter.selectionAllowed = selectionAllowed;
		this.listView.setAdapter(this.adapter);
	}

	/**
	 * Select-all shows only when something is selected and multi-selection is allowed; with
	 * nothing selected it also clears the button's selected state, so the next tap selects.
	 */
	public final void updateSelectAllButton() {
		if (adapter != null) {
			if (adapter.getSelectedFiles().length > 0) {
				if (selectionAllowed && multiSelect) {
					selectAllView.setVisibility(View.VISIBLE);
				}
			} else {
				selectAllView.setSelected(false);
				selectAllView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A target fragment, if set, takes priority over the host activity as the receiver of
			// results.
			if (getTargetFragment() != null) {
				this.callback = ((FilesSelectedListener)getTargetFragment());
			} else {
				this.callback = ((FilesSelectedListener)activity);
			}
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectDialogDoneListener");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 2132017164);

		Bundle args = getArguments();
		if (args != null) {
			args.getInt("tagId", 0);
			// When no arguments are set, the field default of true stays.
			multiSelect = args.getBoolean("multiselect", false);
		}
		premiumManager = new PremiumManager(getContext());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filepickerdialog, container, false);
		this.listView = ((ListView) view.findViewById(R.id.file_picker_list_view));
		this.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		this.progressBar = ((ProgressBar) view.findViewById(R.id.file_picker_progressbar));
		this.progressBar.setVisibility(View.INVISIBLE);

		((ImageButton) view.findViewById(R.id.button_up)).setOnClickListener(this);
        selectAllView = view.findViewById(R.id.button_select_all);
        selectAllView.setOnClickListener(this);
        selectAllView.setVisibility(View.INVISIBLE);

		buttonBar = view.findViewById(R.id.button_bar);
		buttonBar.setVisibility(View.GONE);
		((Button) view.findViewById(R.id.button_premium)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_ok)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(this);

		// If saved state, load the path from the saved state
		if (savedInstanceState != null && savedInstanceState.containsKey("mCurentDir")) {
			String sSavedCurrentDir = savedInstanceState.getString("mCurentDir");
			// A null or empty saved path falls back to the default directory, as a fresh start
			// does.
			if (sSavedCurrentDir != null && !sSavedCurrentDir.isEmpty())
				currentDir = new File(savedInstanceState.getString("mCurentDir"));
			else
				currentDir = StoragePaths.mivatecDir;
		} else
			currentDir = StoragePaths.mivatecDir;

		listView.setOnItemClickListener(this);
		// The first listing runs on the serial executor, like later listings that use execute,
		// so listings finish one at a time in order.
		new ListFilesTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
				currentDir.getAbsolutePath(), extensionFilter);

		return view;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the files array that setFiles also handed to the adapter.
		if (files[position].isDirectory()) {
			currentDir = files[position];
			// The new listing replaces the adapter when it finishes, which clears any selection.
			new ListFilesTask(this).execute(currentDir.getAbsolutePath(), extensionFilter);
		} else if (adapter != null) {
			adapter.toggleSelection(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The listener is attached only between onResume and onPause, so access is re-read here to
		// catch changes made while paused.
		premiumManager.attachListener(this);
		applySelectionMode(premiumManager.hasFullAccess());
	}

	@Override
	public final void onPause() {
		super.onPause();
		premiumManager.detachListener();
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_up:
				// getParentFile returns null at the filesystem root, and then the button does
				// nothing.
				File parentDir = currentDir.getParentFile();
				if (parentDir != null) {
					currentDir = parentDir;
					new ListFilesTask(this).execute(currentDir.getAbsolutePath(), extensionFilter);
				}
				break;

			case R.id.button_select_all:
				// Toggle the state
				if (adapter != null) {
					// The button's selected state holds the toggle; for example, a tap on an
					// unselected button marks every row selected.
					boolean newState = !selectAllView.isSelected();
					selectAllView.setSelected(newState);
					// Rows change only when multi-selection is allowed, but the button's own state
					// and icon toggle either way.
					if (adapter.multiSelect && adapter.selectionAllowed) {
						for (FileListAdapter.SelectableFile item : adapter.items) {
							item.selected = newState;
						}
						adapter.notifyDataSetChanged();
						if (adapter.listener != null) {
							((FilePickerDialog) adapter.listener).updateSelectAllButton();
						}
					}
					if (newState) {
						selectAllView.setImageResource(R.drawable.fp_icon_checkbox_checked);
					} else {
						selectAllView.setImageResource(R.drawable.fp_icon_checkbox_unchecked);
					}
				}

				break;

			case R.id.button_ok:
				// The adapter is null until the first listing finishes, so OK before then shows a
				// toast instead of returning files.
				if (adapter != null) {
					adapter.getSelectedFiles();
					File[] selectedFiles = adapter.getSelectedFiles();
					getTargetRequestCode();
					this.callback.onFilesSelected(selectedFiles, true);
					dismiss();
				} else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.fp_no_selection), Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.button_cancel:
				getTargetRequestCode();
				// Cancel reports null rather than an empty array, with okPressed false.
				this.callback.onFilesSelected(null, false);
				dismiss();
				break;

			case R.id.button_premium:
				// The premium screen opens only when a purchasable product is found; otherwise an
				// error toast is shown.
				if (premiumManager.findPremiumSku() != null) {
					Intent premium = new Intent(getContext(), PremiumFeaturesActivity.class);
					startActivity(premium);
				} else {
					Toast.makeText(getContext(), R.string.strPremiumPurchaseError, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentDir != null)
			outState.putString("mCurentDir", currentDir.getPath());
	}

	/**
	 * Lists a directory off the main thread, taking the path and optionally an extension filter as
	 * parameters.
	 */
	public static final class ListFilesTask extends AsyncTask<String, Void, File[]> {
		/**
		 * Weak reference so a pending listing does not keep a closed dialog alive. Results for a
		 * dialog that has been collected or dismissed are dropped.
		 */
		public final WeakReference<FilePickerDialog> weakActivity;

		public ListFilesTask(FilePickerDialog activity) {
			this.weakActivity = new WeakReference<>(activity);
		}

		@Override
		public final File[] doInBackground(String... params) {
			try {
				if (params.length > 0) {
					String path = params[0];
					if (params.length > 1) {
						String filter = params[1];
						return new File(path).listFiles(new ExtensionFileFilter(filter));
					} else {
						return new File(path).listFiles();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public final void onPostExecute(File[] files) {
			FilePickerDialog activity = this.weakActivity.get();
			if (activity != null && activity.isAdded()) {
				if (files != null) {
					activity.setFiles(files);
				} else {
					activity.setFiles(new File[0]);
				}
				// The spinner shown in onPreExecute is hidden only once a result is applied.
				activity.progressBar.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public final void onPreExecute() {
			FilePickerDialog activity = this.weakActivity.get();
			// Unlike onPostExecute, this checks only that the dialog still exists, not that it is
			// added.
			if (activity != null) {
				activity.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onStatusChanged() {
		applySelectionMode(premiumManager.hasFullAccess());
	}

	@Override
	public final void onTitleChanged() {

	}

	@Override
	public final void onRefresh() {

	}
}

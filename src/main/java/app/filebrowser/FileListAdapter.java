/*
 * Turns a file array into picker rows, pairing each file by index with a selection flag that
 * getView shows as checked state, background and check icon. toggleSelection rewrites the flags,
 * lets the dialog refresh its select-all button and redraws the list. getSelectedFiles returns the
 * flagged files in row order for the dialog's OK action.
 */
package app.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mivatec.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class FileListAdapter extends ArrayAdapter<File> {
	/**
	 * Parallel to files: entry i wraps files[i], so one list position indexes both.
	 */
	public final ArrayList<SelectableFile> items;
	public final int rowLayoutId;
	public final File[] files;
	public final Context context;
	public final boolean multiSelect;
	/**
	 * Set by the dialog after construction; while false, toggleSelection takes the
	 * single-selection branch even when multiSelect is true.
	 */
	public boolean selectionAllowed;
	public final SelectionListener listener;

	public static final class SelectableFile {
		public final File file;
		public boolean selected = false;

		public SelectableFile(File f) {
			file = f;
		}
	}

	public FileListAdapter(FragmentActivity context, File[] files, boolean multiSelect, SelectionListener listener) {
		super(context, R.layout.filepickerdialog_row, files);
		this.context = context;
		this.files = files;
		this.rowLayoutId = R.layout.filepickerdialog_row;
		this.items = new ArrayList<>();

		for(File f : files) {
			this.items.add(new SelectableFile(f));
		}

		this.multiSelect = multiSelect;
		this.listener = listener;
	}

	/**
	 * Copies selected files in row order into an array sized to the count; with nothing selected
	 * it returns an empty array, not null.
	 */
	public final File[] getSelectedFiles() {
		ArrayList<File> selected = new ArrayList<>();

		for (SelectableFile item : items) {
			if (item.selected) {
				selected.add(item.file);
			}
		}

		File[] array = new File[selected.size()];
		selected.toArray(array);
		return array;
	}

	// In multi-select mode only the given row toggles; otherwise it becomes the only selected row.
	public final void toggleSelection(int position) {
		if (multiSelect && selectionAllowed){
			if (position >= 0 && position < files.length) {
				items.get(position).selected = !items.get(position).selected;
			}
		}
		else {
			// Every other row is cleared, so a position of -1 or any other out-of-range value
			// clears all rows; clicking the row that is already selected deselects it.
			for (int i = 0; i < items.size(); i++) {
				SelectableFile item = items.get(i);
				if (i == position) {
					item.selected = !item.selected;
				} else {
					item.selected = false;
				}
			}
		}

        this.notifyDataSetChanged();
		// The dialog is reached by casting the listener, so it can show or hide its select-all
		// button after the change.
		if (listener != null) {
			((FilePickerDialog)listener).updateSelectAllButton();
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when convertView is null, and its child views
		// are cached in a ViewHolder stored as the tag, so reused rows skip the lookups.
		ViewHolder holder;
		ListView listView = (ListView)parent;
		if (convertView == null) {
			convertView = ((Activity)context).getLayoutInflater().inflate(rowLayoutId, parent, false);
			holder = new ViewHolder();

			LinearLayout row = (LinearLayout)convertView.findViewById(R.id.fp_list_row);
			holder.nameView = (TextView)convertView.findViewById(R.id.fp_file_name);
			holder.sizeView = (TextView)convertView.findViewById(R.id.fp_file_size);
			holder.dateView = (TextView)convertView.findViewById(R.id.fp_date_modified);
			holder.iconView = (ImageView)convertView.findViewById(R.id.fp_icon);
			holder.checkView = (ImageView)convertView.findViewById(R.id.fp_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SelectableFile item = items.get(position);
		File file = item.file;
		listView.setItemChecked(position, item.selected);

		String name = file.getName();
		holder.nameView.setText(name);
		// Integer division truncates: 1500 bytes shows as 1 KB, and anything under 1024 bytes as 0
		// KB.
		long len = file.length() / 1024;
		holder.sizeView.setText(len + " KB");
		Date date = new Date(file.lastModified());
		// The type is the text after the last dot; a name without a dot yields the whole name,
		// which matches none of the known types.
		String[] tmp = file.getName().split("\\.");
		String fileType = tmp[tmp.length - 1];
		holder.dateView.setText((new SimpleDateFormat("yyyy-MM-dd")).format(date));

		if (file.isDirectory()) {
			// Set directory icon and hide the check mark
			holder.checkView.setVisibility(View.INVISIBLE);
			holder.iconView.setImageResource(R.drawable.fp_icon_folder);
		} else {
			// Show appropriate image based on file type
			if (fileType.equalsIgnoreCase("gpx")) {
				// Every file branch sets the check visible again because a recycled view may still
				// carry the INVISIBLE state from a directory row.
				holder.checkView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.fp_icon_chart);
			} else if (fileType.equalsIgnoreCase("tcx")) {
				holder.checkView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.fp_icon_database);
			} else if (fileType.equalsIgnoreCase("csv")) {
				holder.checkView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.fp_icon_bin);
			} else {
				holder.iconView.setImageResource(R.drawable.fp_icon_doc_blank);
				holder.checkView.setVisibility(View.VISIBLE);
			}
		}

		// Both branches set background and icon explicitly so that a recycled view does not keep
		// the previous row's look.
		if (listView.isItemChecked(position)) {
			convertView.setBackgroundResource(R.drawable.fp_row_selector_selected);
			holder.checkView.setImageResource(R.drawable.fp_icon_checkbox_checked);
		} else {
			convertView.setBackgroundResource(R.drawable.fp_row_selector);
			holder.checkView.setImageResource(R.drawable.fp_icon_checkbox_unchecked);
		}

		return convertView;
	}

    public static final class ViewHolder {
        public TextView nameView;
        public TextView sizeView;
        public TextView dateView;
        public ImageView iconView;
        public ImageView checkView;
    }

	public interface SelectionListener {

	}
}

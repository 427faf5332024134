/*
 * Adapts a File array to list rows that show name, size in KB, last-modified date and a type icon,
 * and remembers one selected file for the dialog. Row views are recycled through an ItemHolder
 * kept in the view tag. The highlight comes from the ListView's checked state, not from the stored
 * selection.
 */
package com.mivatec.fragments.fileselector;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatec.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileselectorDialogFragment_ArrayAdapter extends ArrayAdapter<File> {

	private Context mContext;

	private int mLayoutResourceId;

	/**
	 * Set only through setSelectedPosition; null means nothing is chosen.
	 */
	private File mSelectedFile;

	private File[] mFileList;

	public void setSelectedPosition(int position) {
		// Any out-of-range position, including -1, clears the selection.
		if (position >= 0 && position < mFileList.length) {
			mSelectedFile = mFileList[position];
		} else {
			mSelectedFile = null;
		}
	}

	public File getSelectedFile() {
		return mSelectedFile;
	}

	/**
	 * Caches the child views of one row so a recycled row skips the findViewById lookups.
	 */
	public static class ItemHolder {
		TextView filenameTextView;
		TextView sizeTextView;
		TextView dateTextView;
		ImageView filetypeImageView;
		LinearLayout row;
	}

	public FileselectorDialogFragment_ArrayAdapter(Context context, int layoutResourceId, File[] fileList) {
		super(context, layoutResourceId, fileList);
		mContext = context;
		mFileList = fileList;
		mLayoutResourceId  = layoutResourceId;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder itemHolder;
		// The cast assumes the adapter is only attached to a ListView.
		ListView listView = (ListView)parent;

		if (row == null) {
			// The context must be an Activity for this cast to succeed.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			itemHolder = new ItemHolder();
			itemHolder.row = (LinearLayout) row.findViewById(R.id.fileselector_listitem_root);
			itemHolder.filenameTextView = (TextView) row.findViewById(R.id.fileselector_listitem_filename);
			itemHolder.sizeTextView= (TextView) row.findViewById(R.id.fileselector_listitem_size);
			itemHolder.dateTextView = (TextView) row.findViewById(R.id.fileselector_listitem_date);
			itemHolder.filetypeImageView = (ImageView) row.findViewById(R.id.fileselector_listitem_filetypeimage);
						
			row.setTag(itemHolder);
			
		} else {
			itemHolder = (ItemHolder) row.getTag();
		}

		File f = mFileList[position];

		itemHolder.filenameTextView.setText(f.getName());
		// Integer division truncates, so a 1500-byte file shows "1 KB" and anything under 1024
		// bytes shows "0 KB".
		itemHolder.sizeTextView.setText(f.length() / 1024 + " KB");
		Date lastModDate = new Date(f.lastModified());
		// The extension is the text after the last dot. "track.gpx" gives "gpx", and a name
		// without a dot gives the whole name.
		String[] filen = f.getName().split("\\.");
		String extension = filen[filen.length - 1];
		
		DateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		
		itemHolder.dateTextView.setText(formater.format(lastModDate));
		
		if(f.isDirectory()) {
			itemHolder.filetypeImageView.setImageResource(R.drawable.ic_file_folder_bl);            								
        } else if (extension.equalsIgnoreCase("gpx")) {
    		itemHolder.filetypeImageView.setImageResource(R.drawable.ic_file_gpx_bl);        			
		} else {
			itemHolder.filetypeImageView.setImageResource(R.drawable.ic_file_file_bl);        			            	
    	}		
		// Both branches set a background, so a recycled row never keeps a stale highlight.
		if (listView.isItemChecked( position ) ) {
			row.setBackgroundResource(R.drawable.listview_selector_s);
		} else {
			row.setBackgroundResource(R.drawable.listview_selector_d);
		}		
		return row;
	}
}

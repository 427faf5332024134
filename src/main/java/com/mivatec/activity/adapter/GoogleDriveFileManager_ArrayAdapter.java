/*
 * Shows a list of Drive items, each row giving the name, the size in KB, the last-modified time
 * and an icon for a file, folder or up-to-parent entry. getView reuses rows through an ItemHolder
 * stored as the view tag, and colours each row from the hosting ListView's checked state. A
 * separate selection is kept by setSelectedPosition and read back by getSelectedFile, and it is
 * not tied to the checked state used for drawing.
 */
package com.mivatec.activity.adapter;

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

import com.google.android.gms.drive.DriveId;
import com.mivatec.R;
import com.mivatec.activity.GoogleDriveFileManagerActivity.GDItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GoogleDriveFileManager_ArrayAdapter extends ArrayAdapter<GDItem>
 {
	private Context mContext;
	private int mLayoutResourceId;

	private GDItem mSelectedFile;
	private GDItem[] mFileList;

    public GoogleDriveFileManager_ArrayAdapter(Context context, int layoutResourceId, GDItem[] itemList) 
	{
		super(context, layoutResourceId, itemList);
		mContext = context;
		mFileList = itemList;
		mLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The parent must be a ListView, since its checked state picks the row background below.
		ListView lv = (ListView)parent;
		View row = convertView;

		ItemHolder holder = null;

		if(row == null)
		{
			// The context passed to the constructor must be an Activity for this cast to work.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			holder = new ItemHolder();
			holder.row = (LinearLayout)row.findViewById(R.id.fileselector_listitem_root);

			holder.filenameTextView = (TextView)row.findViewById(R.id.fileselector_listitem_filename);
			holder.sizeTextView = (TextView)row.findViewById(R.id.fileselector_listitem_size);
			holder.dateTextView = (TextView)row.findViewById(R.id.fileselector_listitem_date);
			holder.filetypeImageView = (ImageView)row.findViewById(R.id.fileselector_listitem_filetypeimage);
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
			row.setTag(holder);
		}
		else
		{
			holder = (ItemHolder)row.getTag();
		}

		GDItem gdfile = mFileList[position];

		holder.filenameTextView.setText(gdfile.getName());
		holder.sizeTextView.setText((gdfile.fileSize()/1024) + " KB");
		holder.driveId = gdfile.getDriveId();
		holder.isDirectory = gdfile.isDirectory();
		holder.isUpToParent = gdfile.isUpToParent;
		
		// Date reads lastModified as milliseconds since the epoch.
		Date d = new Date(gdfile.lastModified());
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
		holder.dateTextView.setText(dateformat.format(d));
		

		// A deletable row shows the checked-circle icon in place of its type icon; otherwise
		// up-to-parent folders get the left arrow, other folders get the folder icon and
		// everything else gets the file icon.
		if(holder.isDeletable)
			holder.filetypeImageView.setImageResource(R.drawable.ic_sel_checkedcircle_bl);
		else
		{
			if(gdfile.isDirectory())
			{
				if(gdfile.isUpToParent)
					holder.filetypeImageView.setImageResource(R.drawable.ic_sel_left_bl);
				else
					holder.filetypeImageView.setImageResource(R.drawable.ic_file_folder_bl);
			}
			else
				holder.filetypeImageView.setImageResource(R.drawable.ic_file_file_bl);
		}


		if(lv.isItemChecked(position))
		{
			row.setBackgroundResource(R.drawable.listview_selector_s);
		}
		else
		{
			row.setBackgroundResource(R.drawable.listview_selector_d);
		}

		return row;
	}
	
	public void setSelectedPosition(int pos)
	{
		// Any position outside the array, such as -1 or mFileList.length, clears the selection to
		// null.
		if(pos >= 0 && pos < mFileList.length)
			mSelectedFile = mFileList[pos];
		else
			mSelectedFile = null;
	}

	public GDItem getSelectedFile()
	{
		return mSelectedFile;
	}


	public static class ItemHolder
	{
		public boolean isDeletable;
		public LinearLayout row;
		public TextView filenameTextView;
		public ImageView filetypeImageView;
		public TextView dateTextView;
		public TextView sizeTextView;
		public DriveId driveId;
		public boolean isDirectory;
		public boolean isUpToParent;
	}
}

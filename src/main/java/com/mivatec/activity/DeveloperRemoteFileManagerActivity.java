/*
 * Lists the files in the Drive account behind the app's backup, groups them into per-folder
 * statistics, and downloads a touched file into a local developer directory. onStart and the
 * refresh menu item call refreshFiles. refreshFiles starts LoadFilesTask only when a network
 * transport is available. The task logs in, lists the files and builds a FileIndex off the main
 * thread. Its onPostExecute then installs the file list adapter, fills the folder spinner and
 * shows stats for the spinner's first entry. Choosing another spinner entry calls showFolderStats
 * against the stored index. Both background tasks hold the activity weakly and switch the progress
 * view through showLoading.
 */
package com.mivatec.activity;

import app.backup2.GoogleDriveBackup;
import base.ActionBarController;
import base.BaseActivity;
import app.drive.DriveBackupStorage;
import app.drive.DriveConnector;
import app.drive.FileErrorLogger;
import app.gallery.FileAdapter;
import app.prefs2.NetworkUtils;
import app.sync.LockFile;
import androidx.core.content.ContextCompat;
import app.workout2.InstIdManager;
import app.workout2.KeyCount;
import app.workout2.SelectableItemAdapter;
import app.workout2.UnitFormatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeveloperRemoteFileManagerActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, FileAdapter.FileAdapterListener
{
	/**
	 * Files from the latest listing, shown by fileAdapter. Each completed load replaces them, and
	 * they include names that the folder statistics skip.
	 */
	public LockFile[] files;
	public FileAdapter fileAdapter;
	public Spinner folderSpinner;
	public TextView countView ;
	public TextView sizeView ;
	public TextView newestView;
	public TextView oldestView;
	public ListView listView;
	public SelectableItemAdapter folderAdapter;
	public ProgressBar progressBar;
	public ViewGroup contentLayout;
	public TextView  noNetworkView;
	/**
	 * Index from the latest load. It is null until the first LoadFilesTask finishes, and
	 * showFolderStats does nothing while it is null.
	 */
	public FileIndex index;
	public UnitFormatter formatter;

	/**
	 * Static so the static nested tasks can build paths from it. It is set in onCreate and ends in
	 * a separator, so a remote file name is appended directly, as in developerDir + file.name.
	 */
	public static String developerDir;

	@Override
	public final void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.dialog_file_manager);

		Toolbar toolbar = findViewById(R.id.tool_bar);
		setToolbar(toolbar);

		ActionBarController actionBar = getActionBarController();
		if (actionBar != null)
			actionBar.setHomeEnabled(true);

		progressBar = findViewById(R.id.progress_spinner);
		listView = findViewById(R.id.list_view);
		noNetworkView = findViewById(R.id.no_network_text);
		contentLayout = findViewById(R.id.content_view);

		folderSpinner = findViewById(R.id.file_spinner);
		folderSpinner.setOnItemSelectedListener(this);

		// The spinner gets an empty adapter here so it has one before any data arrives.
		// LoadFilesTask replaces it with one built from the folder names.
		KeyCount[] keyCounts = new KeyCount[0];
		folderAdapter = new SelectableItemAdapter(this, R.layout.item_spinner, keyCounts,false);
		folderAdapter.setDropDownViewResource(R.layout.item_spinner_drop_down);
		folderSpinner.setAdapter(folderAdapter);
		
		// Tints the spinner's background drawable with the primary color.
		Drawable dd = folderSpinner.getBackground();
		int color = ContextCompat.getColor(this, R.color.color_primary_50);
		dd.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

		countView= findViewById(R.id.file_count);
		sizeView = findViewById(R.id.database_size);
		newestView= findViewById(R.id.newest_file);
		oldestView= findViewById(R.id.oldest_file);
		formatter = new UnitFormatter(this);

		developerDir = getFilesDir() + File.separator + "developer" + File.separator;
		File dir = new File(developerDir);

		// mkdir creates only the last level, which is enough because getFilesDir is the parent.
		if (!dir.exists())
		{
			dir.mkdir();
		}

	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Acts only when the position differs from the adapter's selected one. A callback for the
		// entry already shown, such as position 0 right after a load, therefore does not recompute
		// the same stats.
		if (folderAdapter != null && folderAdapter.selectedPosition != position)
		{
			// The entry's key is the folder name used as the key into index.folders.
			KeyCount keyCount = (KeyCount) ((Spinner) parent).getAdapter().getItem(position);
			folderAdapter.setSelectedPosition(position);
			folderAdapter.notifyDataSetChanged();
			showFolderStats(keyCount.key);
		}
	}

	/** A touched file is downloaded into developerDir. */
	@Override
	public final void onFileSelected(LockFile file)
	{
		// execute() runs tasks on AsyncTask's serial executor, so several touched files download
		// one after another rather than at the same time.
		new FileDownloadTask(this).execute(file);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_test, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_refresh)
		{
			refreshFiles();
		}
		// Returns false for every item, including refresh.
		return false;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onPause()
	{
		super.onPause();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		// Reloads the listing each time the activity becomes visible.
		refreshFiles();
	}

	@Override
	public final void onStop()
	{
		super.onStop();
	}
	/**
	 * Holds the files that share the third dot-separated segment of their name; LoadFilesTask
	 * fills it.
	 */
	public static final class FileBucket
	{
		public final ArrayList<LockFile> files = new ArrayList<>();
	}

	/**
	 * Aggregate for one folder key. For example, files of 100 and 300 bytes modified at 5 and 9
	 * give count 2, totalSize 400, newest 9 and oldest 5.
	 */
	public static final class FolderStats
	{
		public int count;
		public long totalSize;
		public long newest;
		public long oldest;
	}

	/**
	 * Result of one listing. folders is keyed by the second dot-separated name segment,
	 * byExtension by the third, and files holds every listed file.
	 */
	public static final class FileIndex
	{
		public final HashMap<String, FolderStats> folders = new HashMap<>();
		public final HashMap<String, FileBucket>  byExtension  = new HashMap<>();
		public LockFile[] files = new LockFile[0];

	}
	public static final class FileDownloadTask extends AsyncTask<LockFile, Void, Void>
	{
		public final WeakReference<DeveloperRemoteFileManagerActivity> activityRef;
		/**
		 * Stays false unless the part file is renamed into place, so onPostExecute reports both a
		 * failure and an exception.
		 */
		private boolean downloaded;

		public FileDownloadTask(DeveloperRemoteFileManagerActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void onPreExecute()
		{
			DeveloperRemoteFileManagerActivity activity = activityRef.get();
			if (activity != null)
				activity.showLoading(true);
		}

		@Override
		public final Void doInBackground(LockFile... files)
		{
			Context context = activityRef.get();
			try
			{
				String instId = InstIdManager.getInstance(context).getInstId();
				GoogleDriveBackup backup = new GoogleDriveBackup(context);
				FileErrorLogger logger;
				logger = new FileErrorLogger(context, instId, backup.userId, backup.email);
				DriveConnector connector = new DriveConnector(context, logger);

				// only the first file is downloaded
				LockFile file = files[0];
				try
				{
					// The download writes a separate file first, and an existing local copy is
					// replaced only once that download has completed.
					File downloadedFile = new File(developerDir + file.name);
					File partFile = new File(developerDir + file.name + ".part");
					// The connector reports a failed download in its result code, 1 means done.
					if (connector.downloadFile(partFile, file.id).code == 1)
					{
						// The existing copy is removed first because how File.renameTo treats an
						// existing target depends on the platform.
						if (downloadedFile.exists())
							downloadedFile.delete();
						downloaded = partFile.renameTo(downloadedFile);
					}
					// After a successful rename the part file no longer exists. After a failed
					// download this removes whatever was written.
					partFile.delete();

				}
				catch (Exception e)
				{
					// Removes a partial download when the connector or the file handling throws.
					new File(developerDir + file.name + ".part").delete();
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}
			return null;
		}


		@Override
		public final void onPostExecute(Void voi)
		{
			DeveloperRemoteFileManagerActivity activity = activityRef.get();
			if (activity != null)
			{
				activity.showLoading(false);
				if (!downloaded)
					Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static final class LoadFilesTask extends AsyncTask<String, Void, FileIndex>
	{
		public final WeakReference<DeveloperRemoteFileManagerActivity> activityRef;

		public LoadFilesTask(DeveloperRemoteFileManagerActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void onPreExecute()
		{
			DeveloperRemoteFileManagerActivity activity = activityRef.get();
			if (activity != null)
				activity.showLoading(true);
		}

		@Override
		public final FileIndex doInBackground(String... params)
		{
			// Starts empty, so a failed login or any exception still hands onPostExecute an index
			// with no files and no folders.
			FileIndex result = new FileIndex();
			Context context = activityRef.get();
			try
			{
				String instId = InstIdManager.getInstance(context).getInstId();
				GoogleDriveBackup backup = new GoogleDriveBackup(context);
				FileErrorLogger logger;
				logger = new FileErrorLogger(context, instId, backup.userId, backup.email);
				DriveConnector connector = new DriveConnector(context, logger);
				DriveBackupStorage backupStorage = new DriveBackupStorage(context, connector, logger);
				// Result code 1 is treated as a successful login; any other code ends the load
				// here.
				if (backupStorage.login().code != 1)
				{
					return result;
				}

				List<LockFile> items = (List<LockFile>) connector.listFiles().data;
				// The full list is copied before the scan, so names skipped below still appear in
				// the list view.
				result.files = new LockFile[items.size()];
				items.toArray(result.files);
				// the first failing file ends the scan
				for (LockFile file : items)
				{
					long fileSize = file.size;
					// The split is on literal dots. "a.logs.txt" gives folder "logs" and extension
					// "txt", and in "a.b.c.d" the folder is "b" and the extension "c".
					String[] parts = file.name.split("\\.");
					// Names with fewer than two dots, such as "notes.txt", get no folder entry and
					// no extension entry.
					if (parts.length < 3) {
						continue;
					}

					String folder = parts[1];

					if (result.folders.containsKey(folder))
					{
						FolderStats lp = result.folders.get(folder);
						if (lp != null)
						{
							lp.totalSize += file.size;
							lp.count += 1;
							long modified = file.modifiedTime;
							if (modified > lp.newest)
								lp.newest = modified;
							if (modified < lp.oldest)
								lp.oldest = modified;
						}
					}
					else
					{
						// The first file seen for a folder sets both newest and oldest. Later
						// comparisons therefore start from a real time rather than from zero.
						FolderStats k = new FolderStats();
						k.count=1;
						k.totalSize = file.size;
						k.newest    = file.modifiedTime;
						k.oldest    = file.modifiedTime;
						result.folders.put(folder,k);
					}


					String ext = parts[2];

					if (result.byExtension.containsKey(ext))
					{
						FileBucket lp = result.byExtension.get(ext);
						if (lp != null)
						{
							lp.files.add(file);
						}
					}
					else
					{
						FileBucket k = new FileBucket();
						k.files.add(file);
						result.byExtension.put(ext,k);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public final void onPostExecute(FileIndex result)
		{
			DeveloperRemoteFileManagerActivity activity = activityRef.get();
			if (activity != null)
			{
				// The index is stored before the spinner is filled so that showFolderStats can
				// read it.
				activity.index = result;
				if (result != null)
				{
					activity.files = result.files;
					// The activity is passed as both context and listener, so touching a row
					// reaches onFileSelected.
					FileAdapter adapter = new FileAdapter(activity, activity.files, activity, activity);
					activity.fileAdapter = adapter;

					// Leaves every row of the new adapter unselected.
					for (int i = 0; i < adapter.items.size(); i++)
					{
						FileAdapter.FileAdapterItem item = adapter.items.get(i);

						if (i == -1)
							item.selected = !item.selected;
						else
							item.selected = false;
					}
					adapter.notifyDataSetChanged();

					activity.listView.setAdapter(adapter);

					HashMap<String, FolderStats> folders = result.folders;
					int i = 0;
					// Each KeyCount carries a folder name and its position. The order follows
					// HashMap iteration, so it is unsorted and may change between loads.
					KeyCount[] keyCounts = new KeyCount[folders.size()];
					for (Map.Entry<String, FolderStats> stringPoolEntryEntry : folders.entrySet())
					{
						keyCounts[i] = new KeyCount(stringPoolEntryEntry.getKey(), i++);
					}
					activity.folderAdapter = new SelectableItemAdapter(activity, R.layout.item_spinner, keyCounts, true);
					activity.folderAdapter.setDropDownViewResource(R.layout.item_spinner_drop_down);
					activity.folderSpinner.setAdapter(activity.folderAdapter);
					// Marks position 0 and shows its stats directly. With no folders, the previous
					// stats text stays on screen.
					activity.folderAdapter.setSelectedPosition(0);
					if (keyCounts.length > 0)
					{
						activity.showFolderStats(keyCounts[0].key);
					}
				}
				else
				{
					activity.files = new LockFile[0];

				}

				activity.showLoading(false);
			}
		}
	}

	public final void refreshFiles()
	{
		// Without a transport no task starts, the no-network text is shown and the previous list
		// stays.
		if (NetworkUtils.hasAnyTransport(getApplicationContext()))
		{
			new LoadFilesTask(this).execute();
			noNetworkView.setVisibility(View.INVISIBLE);
		}
		else
		{
			noNetworkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the progress spinner with the content and the list. Both tasks call it with true
	 * before their work and with false afterwards.
	 */
	public final void showLoading(boolean show)
	{
		if (show)
		{
			progressBar.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.INVISIBLE);
			contentLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	public final void showFolderStats(String key)
	{

		if (index != null)
		{
			// An unknown key is ignored, leaving the previous values on screen.
			FolderStats stats = index.folders.get(key);
			if (stats != null)
			{
				String count = stats.count + "";
				countView.setText(count);
				// Size in units of 1024 bytes with two decimals in the device locale. 2048 bytes
				// gives "2.00 KB" and 1536 bytes gives "1.50 KB".
				String size = String.format(Locale.getDefault(), "%.2f KB", ((double) stats.totalSize / (double) 1024));
				sizeView.setText(size);
				newestView.setText(formatter.formatDateTime(1, 1,stats.newest));
				oldestView.setText(formatter.formatDateTime(1, 1,stats.oldest));
			}
		}
	}
}

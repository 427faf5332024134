/*
 * Fragment tab that lists the rows of the zalretec table that are not marked deleted, newest
 * first, through a CursorLoader and ZalretecHistoryAdapter. Its options menu starts backup export,
 * backup import and deletion. Export and import run in ZalretecCSVExportIntentService and
 * ZalretecCSVImportIntentService, pointed either at a saved folder or at a folder or document the
 * user picks, which comes back through onActivityResult. When AppPrefs.needsSetup is true, a
 * DontRemindDialog asks first and onActionSelected resumes the action. A swipe starts
 * NokiaDownloadIntentService; receivers registered in onResume and removed in onPause report its
 * result and other service messages as toasts.
 */
package app.zalretec.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.MiscHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.OnValuesChangedListener;
import app.dialogs.DontRemindDialog;
import app.filebrowser.FilePickerDialog;
import app.filebrowser.FilesSelectedListener;
import app.prefs2.TimeSource;
import app.workout.model.MatDbProviderUtils;
import app.workout2.AppPrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import tabs.NumberedTabPage;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.ZalretecCSVExportIntentService;
import com.mivatec.services.ZalretecCSVImportIntentService;
import com.mivatec.services.NokiaDownloadIntentService;
import app.backup2.NokiaCloudProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.app.ActivityCompat;

import java.io.File;

public class ZalretecBackupFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ZalretecHistoryAdapter.RowClickListener, SwipeRefreshLayout.OnRefreshListener, OnValuesChangedListener, FilesSelectedListener, NumberedTabPage, DontRemindDialog.DontRemindCallback {

	/**
	 * Action ids handed to DontRemindDialog and matched in onActionSelected; they are separate
	 * from activity request codes 11 and 12 and permission codes 2 and 3.
	 */
	private static final int ACTION_EXPORT = 18, ACTION_IMPORT = 19;

	public RecyclerView recyclerView;
	public ZalretecHistoryAdapter adapter;
	public SwipeRefreshLayout swipeRefresh;
	public TextView emptyView;
	public MatDbProviderUtils helper;
	public BroadcastReceiver syncReceiver;
	public SharedPreferences prefs;
	public BroadcastReceiver messageReceiver;
	/**
	 * Set when import permissions are granted (request 2); the next onResume clears it and opens
	 * the file picker.
	 */
	public boolean pendingImport;

	
	@Override
	public int getNum() {
        // Tab number from the fragment arguments, 0 when the key is absent; the arguments must
        // have been set.
        return getArguments().getInt("num", 0);
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.helper = new MatDbProviderUtils(getActivity().getApplicationContext());
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Loader id -1: an existing loader that is not reset is restarted so the query runs again;
	    // otherwise a new one is created from onCreateLoader.
	    Loader<Cursor> loader = getLoaderManager().getLoader(-1);
	    if (loader != null && !loader.isReset()) {
	        getLoaderManager().restartLoader(-1, null, this);
	    } else {
	        getLoaderManager().initLoader(-1, null, this);
	    }

	    // recyclerView was set in onCreateView, which runs before this callback.
	    adapter = new ZalretecHistoryAdapter(getActivity(), this);
	    recyclerView.setAdapter(adapter);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.zalretec_history_fragment, container, false);
	    recyclerView = rootView.findViewById(R.id.history_list);
	    recyclerView.setHasFixedSize(true);
	    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
	    recyclerView.setLayoutManager(mLayoutManager);

		swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(this);

		emptyView = rootView.findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);

		return rootView;
	}
	
	   
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // The selection argument carries the whole SQL statement for the raw query URI: rows with
	    // deleted=0 only, newest date first.
	    return new CursorLoader(getActivity(), MatDbProvider.RAW_QUERY_URI, null, "SELECT * from zalretec WHERE deleted=0  order by date desc", null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The swipe gesture downloads the Withings measures while a Withings login is stored;
		// messageReceiver clears the spinner.
		swipeRefresh.setEnabled(new NokiaCloudProvider(getContext()).isLoggedIn());
		emptyView.setText(R.string.zalretec_emptyview);
		
		// On failure, shows the failure text with the service message appended in parentheses when
		// it is non-empty, e.g. message "timeout" adds " (timeout)"; the spinner stops on success
		// and on failure alike.
		messageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean success = intent.getBooleanExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", false);
				String message = intent.getStringExtra("NOKIADOWNLOADINTENTSERVCIE_MESSAGE");
				
				if (!success) {
					String displayMessage = getString(R.string.failure_type);
					if (message != null && !message.isEmpty()) {
						displayMessage += " (" + message + ")";
					}
					Toast.makeText(getActivity(), displayMessage, Toast.LENGTH_SHORT).show();
				}
				swipeRefresh.setRefreshing(false);
			}
		};
		
		// Shows MSG_TEXT as a toast for message types 0 and 1; other types are ignored.
		syncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int type = intent.getIntExtra("MSG_TYPE", 0);
				if (type == 0) {
					String message = intent.getStringExtra("MSG_TEXT");
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				} else if (type == 1) {
					String message = intent.getStringExtra("MSG_TEXT");
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}

		};
		
		{
			// Both receivers are created anew on each resume and removed in onPause, so they only
			// deliver while the fragment is resumed.
			IntentFilter filter = new IntentFilter("com.mivatec.action.MESSAGE_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, filter);
		}
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("NOKIADOWNLOADINTENTSERVCIE_MESSAGE"));
		
		// Scans running services for NokiaDownloadIntentService so the spinner shows again while
		// an earlier download is still running; a null manager leaves it off.
		ActivityManager manager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		boolean serviceRunning = false;
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (NokiaDownloadIntentService.class.getName().equals(service.service.getClassName())) {
					serviceRunning = true;
					break;
				}
			}
		}
		if (serviceRunning) {
			swipeRefresh.setRefreshing(true);
		}
		
		// Cleared before showing, so one grant opens the picker only once.
		if (pendingImport) {
			pendingImport = false;
			// Removes any fragment already under DIALOG_TAG before the picker is shown under the
			// same tag; its target is this fragment, which implements FilesSelectedListener.
			FragmentManager fm = getFragmentManager();
			Fragment prev = fm.findFragmentByTag("DIALOG_TAG");
			FragmentTransaction ft = fm.beginTransaction();
			if (prev != null) {
				ft.remove(prev);
			}
			ft.commit();
			
			FilePickerDialog fragment = FilePickerDialog.newInstance(false);
			fragment.setTargetFragment(this, 1234);
			fragment.show(fm, "DIALOG_TAG");

		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Both receivers are created in onResume, so this unregistering relies on a matching
		// resume having run first.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
		syncReceiver = null;
	
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
		messageReceiver = null;
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// The spinner started by the swipe is cleared when messageReceiver gets the service's
		// result broadcast.
		getContext().startService(new Intent(getContext(), NokiaDownloadIntentService.class));
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor once the loader resets, since that cursor may no longer be
		// used.
		adapter.swapCursor(null);

	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items that other menus added before this fragment's menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.zalretec_history, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_delete:

			{
				// Confirmation dialog: OK calls helper.markBodyMeasuresDeleted, and cancel has an
				// empty listener.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.delete);
			    builder.setMessage(R.string.remove_all_bodymeasures_query_text);
			    builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int id) {
		    	    	helper.markBodyMeasuresDeleted();
		    	    }
			    });
			    builder.setNegativeButton(R.string.cancel_text, new DeleteConfirmListener());
			    
			    
			    builder.create();
			    builder.show();
			}

			break;

		case R.id.menu_import_zalretec:
			// When setup is still needed, DontRemindDialog asks first and onActionSelected
			// continues the import; otherwise the import starts at once.
			if (AppPrefs.needsSetup(getContext())) {
				showDialogFragment(ACTION_IMPORT);
			}
			else {
				startBackupImport();
			}
			
			break;
			
		case R.id.menu_export_zalretec:
			if (AppPrefs.needsSetup(getContext())) {
				showDialogFragment(ACTION_EXPORT);
			}
			else {
				startBackupExport();
			}
			
			break;

		}

		// Reports every item as handled, including ids not listed above.
		return true;
	}
	
	/**
	 * Exports into the saved backup folder when persistable access to it can be taken; otherwise
	 * asks for a folder tree under request 11, and onActivityResult saves that folder and starts
	 * the export.
	 */
	public void startBackupExport() {
		
		boolean hasUri = false;
		Uri uri = null;
		String folderUri = prefs.getString(getString(R.string.pref_backup_folder_key), null);
		if (folderUri != null) {
			uri = Uri.parse(folderUri);
			hasUri = MiscHelpers.takePersistableUriPermission(getActivity(), uri);
		}
		if (hasUri) {
			Intent intent = new Intent(getActivity(),
					ZalretecCSVExportIntentService.class).addFlags(
					Intent.FLAG_GRANT_READ_URI_PERMISSION)
					.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).setData(uri);

			getActivity().startService(intent);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// Only a starting-location hint for the folder picker.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
					Uri.parse("content://com.android.externalstorage.documents/document/primary"));
			intent.putExtra(Intent.EXTRA_TITLE, "Select Backup Folder");

			startActivityForResult(intent,
					11);
		}
	}
	
	/**
	 * Lets the user pick one text document under request 12; onActivityResult hands the chosen URI
	 * to the import service.
	 */
	public void startBackupImport() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/*");
		
		// Stays Uri.EMPTY when no folder is saved or resolving it throws; the exception is only
		// printed.
		Uri uri = Uri.EMPTY;
		
		try {			
			String folderUri = prefs.getString(getString(R.string.pref_backup_folder_key), null);
			if (folderUri != null) {
				uri = Uri.parse(folderUri);
				uri = DocumentFile.fromSingleUri(getContext(), uri).getUri();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		
		startActivityForResult(intent, 12);
		
	}

	@Override
	public void onValuesChanged(int index, int value) {
		// Index 0 opens the file picker, 1 starts an export with no target URI, and 2 asks to
		// delete; value is ignored and other indexes do nothing.
		switch (index) {
		
		case 0:  // import
			
			Uri uri = MatDbProvider.BASE_URI;
			
			FragmentManager fm = getFragmentManager();
			Fragment prev = fm.findFragmentByTag("DIALOG_TAG");
			FragmentTransaction ft = fm.beginTransaction();
			if (prev != null) {
				ft.remove(prev);
			}
			ft.commit();
			
			FilePickerDialog fragment = FilePickerDialog.newInstance(false);
			fragment.setTargetFragment(this, 1234);
			fragment.show(fm, "DIALOG_TAG");
			
			break;
		case 1: // export
			
			Uri uri2 = MatDbProvider.BASE_URI;
			Intent intent2 = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
	        getActivity().startService(intent2);
			break;
		case 2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
			builder2.setTitle(R.string.delete);
		    builder2.setMessage(R.string.remove_all_bodymeasures_query_text);
		    builder2.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	helper.markBodyMeasuresDeleted();
	    	    }
		    });
		    builder2.setNegativeButton(R.string.cancel_text, new CancelDialogListener());
		    builder2.create();
		    builder2.show();
			break;
		}
		
	}

	@Override
	public void onFilesSelected(File[] filenames, boolean confirmed) {
		// Unconfirmed selections are ignored, and only the first file's absolute path goes to the
		// import service as MSG_FILENAME.
		if (!confirmed) return;
		
		if (filenames != null && filenames.length > 0) {
			String filename = filenames[0].getAbsolutePath();
			
			Intent intent = new Intent(getActivity(), ZalretecCSVImportIntentService.class);
			intent.putExtra("MSG_FILENAME", filename);
	        getActivity().startService(intent);
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Folder chosen for export: its URI string is saved under the backup folder key so
		// startBackupExport can reuse it, then persistable access is taken and the export starts.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				
				// Persist access permissions.
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putString(getString(R.string.pref_backup_folder_key), uri.toString());
				editor.apply();

				// Keeps only the read and write grant bits of the result, which is what
				// takePersistableUriPermission accepts; e.g. a result that grants only read
				// persists read alone.
				int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getActivity().getContentResolver().takePersistableUriPermission(uri, flags);
				
				Intent intent = new Intent(getActivity(),
						ZalretecCSVExportIntentService.class).addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION)
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).setData(uri);

				getActivity().startService(intent);
			}
		}
		else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			// Document chosen for import; its URI is used for this import only and is not saved.
			if (data != null) {
				Uri uri = data.getData();
				
				Intent intent = new Intent(getActivity(),
						ZalretecCSVImportIntentService.class).addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION)
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).setData(uri);

				getActivity().startService(intent);
			}
		}
		
	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Requests 2 (import) and 3 (export). Empty result arrays leave canRequest true and show
		// the settings alert. Otherwise a denial without a rationale shows the denied alert and
		// wins over everything else, a denial with a rationale shows the settings alert, and a
		// full grant continues the action. E.g. one permission granted and one denied with a
		// rationale give the settings alert.
		if (requestCode == 2 || requestCode == 3) {
			boolean denied = false;
			boolean canRequest = true;
			if (permissions.length > 0) {
				canRequest = false;
				for (int i=0;i<permissions.length;++i) {
					String permission = permissions[i];
					int result = grantResults[i];
					if (result == PackageManager.PERMISSION_DENIED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
							// can request again
							canRequest = true;
						}
						else {
							denied = true;
						}
					}
				}
			}
			if (denied) {
				// denied without a rationale to show
				showAlert(getString(R.string.permission_denied), new PermissionDeniedListener());
			}
			else if (canRequest) {
				// denied, but the request may be repeated
				showAlert(getString(R.string.permission_settings), new PermissionSettingsListener());
			}
			else if (requestCode == 2) {
				Uri uri = MatDbProvider.BASE_URI;
				// The picker is opened by the next onResume rather than here.
				pendingImport = true;
			}
			else if (requestCode == 3) {
				Uri uri = MatDbProvider.BASE_URI;
				// In this path the export runs without a folder URI.
				Intent intent = new Intent(getActivity(), ZalretecCSVExportIntentService.class);
		        getActivity().startService(intent);
			}
		}
		
	}
	
	/**
	 * Alert with the message and a single OK button bound to listener.
	 */
	public void showAlert(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(getString(R.string.ok_text), listener);
		dialogBuilder.create().show();
	}
	
	
	/**
	 * Replaces any fragment under DIALOG_TAG with a DontRemindDialog for actionId; its target,
	 * under request 234, is this fragment, which implements DontRemindCallback.
	 */
	public void showDialogFragment(int actionId) {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragmentById = fragmentManager.findFragmentByTag("DIALOG_TAG");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentById != null) {
			ft.remove(fragmentById);
		}
		ft.commit();

        DontRemindDialog dialogFragment = DontRemindDialog.newInstance(actionId);
        dialogFragment.setTargetFragment(this, 234);
        dialogFragment.show(fragmentManager, "DIALOG_TAG");

    }

	@Override
	public void onActionSelected(int actionId, boolean confirmed, boolean checkboxChecked) {

		// Does nothing unless confirmed; an unknown action id runs no action but still saves the
		// time when the box is checked.
		if (confirmed) {
			switch (actionId) {
				case ACTION_EXPORT:
					startBackupExport();
					break;
				case ACTION_IMPORT:
					startBackupImport();
					break;
			}

			if (checkboxChecked) {
				Context context = getContext();
				// The current TimeSource time is saved through AppPrefs.saveId.
				AppPrefs.saveId(TimeSource.getInstance2().now(), context);
			}

		}

	}
	
}

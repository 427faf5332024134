/*
 * Shows a dialog for browsing directories and picking one file, with an optional name-suffix
 * filter. ListFilesAsync lists a directory off the UI thread, and its onPostExecute hands the
 * result to renewFileList, which builds a fresh adapter that also holds the selection. Tapping a
 * directory row or the up button changes mCurrentDir and starts a new listing; tapping a file row
 * only marks it selected. OK reports the selected file, and Cancel reports null, to the listener
 * resolved in onAttach, then the dialog is dismissed. The current directory is kept across
 * recreation under the saved-state key "mCurentDir".
 */
package com.mivatec.fragments.fileselector;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalsarix.global.interfaces.Global;
import com.mivatec.R;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;

public class FileselectorDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = "FileselectorDialogFragment";

	private IFileselectorDialogFragmentDone mFileselectorDialogFragmentDone;

	private ListView mListView;
	private FileselectorDialogFragment_ArrayAdapter mFileselectorDialogFragment_ArrayAdapter;
	private Button mOkButton;
	private Button mCancelButton;
	private ImageButton mUpImageButton;
	
	
    private ProgressBar mProgressBar;

	private File mCurrentDir;
	private File[] mFileList;

	/**
	 * An empty suffix makes the filter's endsWith test true for every name, so nothing is filtered
	 * out. Set it before onCreateView so it applies to the first listing.
	 */
	private String mExtensionFilterString = "";
	private int mTagId;

	public FileselectorDialogFragment() {
		super();
	}

	public void setTagId(int id) {
		mTagId = id;
	}

	public int getTagId() {
		return mTagId;
	}

	/**
	 * Only valid after onCreateView has assigned mProgressBar. INVISIBLE hides the bar but keeps
	 * its layout space.
	 */
	public void setProgressDialog(boolean show) {
		if (show) {
			mProgressBar.setVisibility(View.VISIBLE);			
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void setExtensionFilterString(String exstensionFilterString) {
		mExtensionFilterString = exstensionFilterString;
	}

	/**
	 * A new adapter replaces the old one, so any previous selection is dropped. mFileList is kept
	 * as the same array the adapter shows, so onItemClick positions index the right entry.
	 */
	public void renewFileList(File[] fileList) {
		mFileList = fileList;
		
        //Initialize adapters
        mFileselectorDialogFragment_ArrayAdapter = 
        		new FileselectorDialogFragment_ArrayAdapter(getActivity(), 
        			R.layout.fileselector_listitem, mFileList);
        // -1 is out of range, so the adapter's selected file starts as null.
        mFileselectorDialogFragment_ArrayAdapter.setSelectedPosition(-1);
        mListView.setAdapter(mFileselectorDialogFragment_ArrayAdapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A target fragment, when one is set, receives the result in place of the host activity.
		// If the receiver does not implement the interface, a ClassCastException is rethrown whose
		// message names the activity.
		try {
			if (getTargetFragment() != null) {
				mFileselectorDialogFragmentDone = (IFileselectorDialogFragmentDone) getTargetFragment();
			} else {
				mFileselectorDialogFragmentDone = (IFileselectorDialogFragmentDone) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()

					+ " must implement OnSelectDialogDoneListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Mivatec20_noActionBar);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fileselector_main, container, false);

        mListView = (ListView)view.findViewById(R.id.fileselector_listview);
        // Single-choice mode makes isItemChecked in the adapter's getView true for the tapped row,
        // which drives the row highlight.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        mProgressBar = (ProgressBar)view.findViewById(R.id.fileselector_progressBar);
		setProgressDialog( false );
        
        mUpImageButton = (ImageButton)view.findViewById(R.id.fileselector_folderup);
        mUpImageButton.setOnClickListener(this);
        
        mOkButton = (Button)view.findViewById(R.id.fileselector_okbutton);
        mOkButton.setOnClickListener(this);
        
        mCancelButton= (Button)view.findViewById(R.id.fileselector_cancelbutton);
        mCancelButton.setOnClickListener(this);

        // Restores the last directory. A missing or empty stored path falls back to
        // Global.ROOT_DIRECTORY.
        if ( savedInstanceState != null && savedInstanceState.containsKey("mCurentDir")) {
        	String string = savedInstanceState.getString("mCurentDir");
        	if ( string != null && !string.isEmpty() ) {
        		mCurrentDir = new File(savedInstanceState.getString("mCurentDir"));
        	} else {
        		mCurrentDir = Global.ROOT_DIRECTORY;         		
        	}
		} else {
			mCurrentDir = Global.ROOT_DIRECTORY;    		
		}

        mListView.setOnItemClickListener(this);
        
        // Use an AsyncTask to retrieve the files's list off the UI thread
        new ListFilesAsync(this).execute(mCurrentDir.getAbsolutePath(), mExtensionFilterString);
        
        return view;
	}
	
    /**
     * Holds the fragment only through a WeakReference, so a listing that ends after the dialog is
     * gone neither keeps it alive nor updates it. Param 0 is the directory path and the optional
     * param 1 is the suffix filter.
     */
    private static class ListFilesAsync extends AsyncTask<String, Void, File[]> {
    		
		  private final WeakReference<FileselectorDialogFragment> fragmentReference;

		    ListFilesAsync(FileselectorDialogFragment context) {
		    	fragmentReference = new WeakReference<>(context);

		    }

    	@Override
    	protected void onPreExecute() {
        	FileselectorDialogFragment f = fragmentReference.get();
			if (f != null) {
				f.setProgressDialog( true );
			}
        }
    	
		@Override
		protected File[] doInBackground(String... params) {
			File[] fileList = null;

			try {
				if(params.length > 0) {
					final String path = params[0];
					final String extension;
					// With a suffix, keeps every directory plus entries whose lowercased name ends
					// with it. For example, ".gpx" keeps "Track.GPX" but drops "notes.txt". The
					// suffix itself is not lowercased, so one containing capitals never matches a
					// file.
					if( params.length > 1) {
						extension = params[1];
						
    			        FileFilter filter = new FileFilter() {
    			        	
    		                public boolean accept(File file) {
		                		return file.getName().toLowerCase().endsWith(extension) || file.isDirectory();	
    		                }
    		                
    		            };
					    
					    // listFiles returns null when the path is not a readable directory, and
					    // that null is passed on to onPostExecute.
					    fileList = new File(path).listFiles(filter);
					} else {
						fileList = new File(path).listFiles();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return fileList;
		}

		@Override
		protected void onPostExecute(File[] fileList) {

	    	FileselectorDialogFragment f = fragmentReference.get();
			// The isAdded check skips results that arrive after the dialog was removed. A null
			// listing is shown as an empty list rather than left unchanged.
			if (f != null && f.isAdded()) {
				if( fileList != null ) {
					f.renewFileList(fileList);
				} else {
					f.renewFileList(new File[0]);
				}
				f.setProgressDialog( false );
			}
		}	
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	    // The key must match the one read in onCreateView, spelling included.
	    if( mCurrentDir != null ) {
	    outState.putString("mCurentDir", mCurrentDir.getPath());
	    }
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onClick(View view) {

		File f;
		
	    switch (view.getId()) {
		case R.id.fileselector_folderup:
			// getParentFile returns null at the filesystem root, so the up button does nothing
			// there.
			f = mCurrentDir.getParentFile();
			if( f != null ) {
				mCurrentDir = f;
				// Use an AsyncTask to retrieve the files's list off the UI thread
		        new ListFilesAsync(this).execute(mCurrentDir.getAbsolutePath(), mExtensionFilterString);
			}
			break;
		case R.id.fileselector_okbutton:
			// The adapter is null until the first listing completes, so pressing OK before then
			// shows the no-file toast.
			f = mFileselectorDialogFragment_ArrayAdapter != null
					? mFileselectorDialogFragment_ArrayAdapter.getSelectedFile() : null;
			if ( f != null ) {
				// Passes the target request code back so a caller can tell which dialog answered;
				// true marks an OK press.
				mFileselectorDialogFragmentDone.onFileselectorDialogDone(f, true, getTargetRequestCode());
				dismiss();
			} else {
    			Toast.makeText(
    					getActivity(),
    					getActivity().getResources().getString(R.string.Fileselector_Activity_ToastNoFileSelected),
    					Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.fileselector_cancelbutton:
			// Cancel always reports a null file with the flag false.
			mFileselectorDialogFragmentDone.onFileselectorDialogDone(null, false, getTargetRequestCode());
			dismiss();
			break;
		default:
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// A directory tap navigates into it. A file tap records the selection and redraws the rows
		// so the highlight follows.
		if( mFileList[ position].isDirectory() ) {
			
			mCurrentDir = mFileList[position];
			// Use an AsyncTask to retrieve the files's list off the UI thread
	        new ListFilesAsync(this).execute(mCurrentDir.getAbsolutePath(), mExtensionFilterString);

		} else {
	        mFileselectorDialogFragment_ArrayAdapter.setSelectedPosition(position);
	        mFileselectorDialogFragment_ArrayAdapter.notifyDataSetChanged();

		}
		
		
	}

}

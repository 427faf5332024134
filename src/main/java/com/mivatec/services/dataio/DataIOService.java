/*
 * Runs workout imports for bound clients: restoring a workout from Global.TEMPFILE, importing a
 * GPX file, or both chained with the temp file first. A client binds, registers a callback on
 * LocalBinder and starts an import; BackupDataRecorder, SaveWorkoutWithContentProvider and
 * GpxImport then call back into the service, which forwards status text, progress and a final
 * ReadyType. mState guards each run: a start is accepted only in WAITING and sets RUNNING, errors
 * and plain temp saves return to WAITING, and a finished GPX import waits in UNCONSUMED until
 * getGpxWorkout collects it.
 */
package com.mivatec.services.dataio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.global.interfaces.Global;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.datahub.RecordingState;
import com.mivatec.services.BackupDataRecorder;
import com.mivatec.services.dataio.IDataIOBinder.State;
import com.mivatec.services.dataio.IDataIOBinderCallback.ReadyType;
import com.mivatec.splashscreen.SplashScreen_ProgressbarDivider;
import com.mivatec.utils.GpxImport;
import com.mivatec.utils.SaveWorkoutWithContentProvider;

import java.io.File;

public class DataIOService extends Service implements 
		BackupDataRecorder.ICallback, SplashScreen_ProgressbarDivider.ICallback, GpxImport.ICallback, 
		SaveWorkoutWithContentProvider.ICallback {

	private final String TAG = "DataIOService";
	private BackupDataRecorder mBackupDataRecorder;
	/**
	 * Records what importTempAndGpx or importTemp started, so onFinishedSaveWorkout knows whether
	 * a GPX import must follow the temp save.
	 */
	private enum Action {NOTHING, TEMP, GPX, TEMPGPX};
	private Action mAction = Action.NOTHING;
	private State mState = State.WAITING;
	private MatDbWorkout mImportedGpxWorkout;
	private GpxImport mGpxImport;
	/**
	 * The service itself, needed inside LocalBinder, where this refers to the binder, as context
	 * and callback for the helpers.
	 */
	private DataIOService mDataIOService = this;
	private File mGpxFile;
	private IDataIOBinderCallback mCallback;
	/**
	 * Latest status text, kept so a client that binds mid-run can read it through getTextStatus.
	 */
	private java.lang.String mTextStatus;
	private LocalBinder mBinder = new LocalBinder();
	/**
	 * Receives the file lengths and the partial progress of both stages; it is built with this
	 * service as its callback.
	 */
	private SplashScreen_ProgressbarDivider mSplashScreen_ProgressbarDivider = new SplashScreen_ProgressbarDivider(this);
	
	public class LocalBinder extends Binder implements IDataIOBinder {
		public void setCallback(IDataIOBinderCallback callback) {
			mCallback = callback;
		}
		
		public int getProgress() {
			return mSplashScreen_ProgressbarDivider.getProgress();
		}
		
		public java.lang.String getTextStatus() {
			return mTextStatus;
		}
		
		public void importGpx(File gpxFile) {
			
			// Ignored unless WAITING, so a second start during a run, or before an UNCONSUMED
			// result is collected, does nothing.
			if (mState == State.WAITING) {
				setState(State.RUNNING);
				mSplashScreen_ProgressbarDivider.resetProgress();
				mSplashScreen_ProgressbarDivider.setLengthGpx(gpxFile.length());
				mTextStatus = getResources().getString(R.string.Reports_Activity_progressdialog_message_importing_gpx_file);
				if (mCallback != null) {
					mCallback.onTextStatus(mTextStatus);
				}
				mGpxImport = new GpxImport(mDataIOService, mDataIOService);
				mGpxImport.load(gpxFile.getAbsolutePath());
			}	
		}
		
		public void importTempAndGpx(File gpxFile) {	
			if (DataIOService.this.mState == State.WAITING) {
				DataIOService.this.setState(State.RUNNING);
				mSplashScreen_ProgressbarDivider.resetProgress();
				mAction = Action.NOTHING;
				// While recording, the temp file is left alone and only the GPX file is
				// considered.
				if (((IApplicationData) getApplication()).getDataHub().getRecordingState() == RecordingState.RECORDING) {
					// A workout is being recorded: only import an existing gpx file
					if (gpxFile.exists() == true) {
						mSplashScreen_ProgressbarDivider.setLengthGpx(gpxFile.length());
						mAction = Action.GPX;					
					}
				} else {
					// Outside recording both sources are checked: both present gives TEMPGPX, only
					// the GPX file gives GPX, neither gives NOTHING.
					if (Global.TEMPFILE.exists() == true) {
						mSplashScreen_ProgressbarDivider.setLengthTemp(Global.TEMPFILE.length());						
						mAction = Action.TEMP;
					}
					if (gpxFile.exists() == true) {
						// Kept because in the TEMPGPX case the GPX load starts later, from
						// onFinishedSaveWorkout.
						mGpxFile = gpxFile;
						mSplashScreen_ProgressbarDivider.setLengthGpx(gpxFile.length());
						if (mAction == Action.TEMP) {
							mAction = Action.TEMPGPX;
						} else {
							mAction = Action.GPX;
						}
					} else {
						mGpxFile = null;
					}
				}
					
				switch (mAction) {			
				// The temp file is read first in both cases; the GPX part of TEMPGPX starts only
				// after the restored workout is saved.
				case TEMPGPX:
				case TEMP:
					mBackupDataRecorder = new BackupDataRecorder(mDataIOService);
					mBackupDataRecorder.setCallback(mDataIOService);
					mBackupDataRecorder.readTempfile(Global.TEMPFILE);	
					mTextStatus = getResources().getString(R.string.SplashScreen_StartRestoringWorkout);
					if (mCallback != null) {
						mCallback.onTextStatus(mTextStatus);
					}
					break;
				case GPX:
					mTextStatus = getResources().getString(R.string.Reports_Activity_progressdialog_message_importing_gpx_file);
					if (mCallback != null) {
						mCallback.onTextStatus(mTextStatus);
					}
					mGpxImport = new GpxImport(mDataIOService, mDataIOService);
					mGpxImport.load(gpxFile.getAbsolutePath());					
					break;
				// Nothing to import: return to WAITING at once and report NOTHING.
				default:
					setState(State.WAITING);
					if (mCallback != null) {
						mCallback.onReady(ReadyType.NOTHING, false);
					}
				break;
				}
			}
		}
			
		public void importTemp() {
		    if (DataIOService.this.mState == State.WAITING) {
		    	DataIOService.this.setState(State.RUNNING);
			    mSplashScreen_ProgressbarDivider.resetProgress();
		    	if (Global.TEMPFILE.exists() == true) {	        	
		    		mTextStatus = getResources().getString(R.string.SplashScreen_StartRestoringWorkout);
		    		if (mCallback != null) {
		    			mCallback.onTextStatus(mTextStatus);
		    		}
		    		mBackupDataRecorder = new BackupDataRecorder(mDataIOService);
		    		mBackupDataRecorder.setCallback(mDataIOService);
		    		mBackupDataRecorder.readTempfile(Global.TEMPFILE);
		    		mSplashScreen_ProgressbarDivider.setLengthTemp(Global.TEMPFILE.length());
		    		mAction = Action.TEMP;
		    	} else {
		    		//No tempfile to read -> report ready
		    		mTextStatus = getResources().getString(R.string.SplashScreen_ReadyToStart);
		    		DataIOService.this.setState(State.WAITING);
		    		// A temp length of 1 marked as saved lets the divider count the temp stage as
		    		// complete.
		    		mSplashScreen_ProgressbarDivider.setLengthTemp(1);
		    		mSplashScreen_ProgressbarDivider.setTempSaved();
		    		if (mCallback != null) { 
		    			mCallback.onTextStatus(mTextStatus);
		    			mCallback.onReady(ReadyType.NOTHING, false);
		    		}
		    	}
		    }
		}
		
		/**
		 * Clears UNCONSUMED back to WAITING so new imports are accepted; the field is not cleared,
		 * so a later call returns the same workout, or null if no GPX import has finished yet.
		 */
		public MatDbWorkout getGpxWorkout() {
			DataIOService.this.setState(State.WAITING);
			return mImportedGpxWorkout;
		}
		
		public State getState() {
			return mState;
		}
	}
	
	public DataIOService() {
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Drops the callback so later events reach no client; a running import continues and its
	 * result stays in the service.
	 */
	public boolean onUnbind(Intent intent) {
		mCallback = null;
	    return super.onUnbind(intent);
	} 
	
	private void setState(State state) {
		mState = state;
	}

	@Override
	public void onProgress(int progress) {
		if (mCallback != null) {
			mCallback.onProgress(progress);
		}		
	}

	@Override
	public void onStatusLoadTempfile(int progress) {		
		mSplashScreen_ProgressbarDivider.setProgressTemp(progress);
	}

	/**
	 * Second temp step: the restored workout is saved through the content provider, whose outcome
	 * arrives in onFinishedSaveWorkout or onErrorSaveWorkout.
	 */
	@Override
	public void onFinshedLoadTempfile(MatDbWorkout workout) {
		mTextStatus = getResources().getString(R.string.SplashScreen_SavingRestoredWorkout);
		if (mCallback != null) {
			mCallback.onTextStatus(mTextStatus);
		}
		new SaveWorkoutWithContentProvider(this).save(workout, getContentResolver());
	}
	
	@Override
	public void onStatusSaveWorkout(int progress) {
		
	}
	/**
	 * Only TEMPGPX goes on, loading the GPX file kept in mGpxFile; any other action ends the run
	 * with TEMPSAVED.
	 */
	@Override
	public void onFinishedSaveWorkout(MatDbWorkout workout, long workout_id) {
		mSplashScreen_ProgressbarDivider.setTempSaved();
		if (mAction == Action.TEMPGPX) {
				mTextStatus = getResources().getString(R.string.Reports_Activity_progressdialog_message_importing_gpx_file);
				if (mCallback != null) {
					mCallback.onTextStatus(mTextStatus);
				}
				mGpxImport = new GpxImport(mDataIOService, mDataIOService);
				mGpxImport.load(mGpxFile.getAbsolutePath());
		} else {
			setState(State.WAITING);
			if (mCallback != null) {
				mCallback.onReady(ReadyType.TEMPSAVED, false);
			}
		}
	}	

	/**
	 * Each error handler shows a Toast, returns to WAITING and reports its own ReadyType, so the
	 * client can start another run.
	 */
	@Override
	public void onErrorSaveWorkout() {
		Toast.makeText(this, getResources().getString(R.string.Workout_could_not_be_saved), Toast.LENGTH_LONG).show();
		setState(State.WAITING);
		if (mCallback != null) {
			mCallback.onReady(ReadyType.TEMPFILESAVEERROR, false);
		}		
	}

	@Override
	public void onStatus(int progress) {
		mSplashScreen_ProgressbarDivider.setProgressGpx(progress);
	}
	
	/**
	 * Stores the workout and enters UNCONSUMED, which blocks new imports until getGpxWorkout is
	 * called.
	 */
	@Override
	public void onFinished(MatDbWorkout workout) {
		mImportedGpxWorkout = workout;
		setState(State.UNCONSUMED);
		if (mCallback != null) {
			mCallback.onReady(ReadyType.GPXUNCONSUMED, false);
		}
	}

	@Override
	public void onImportError() {
		Toast.makeText(this, getResources().getString(R.string.Not_a_valid_GPX_File), Toast.LENGTH_LONG).show();
		setState(State.WAITING);
		if (mCallback != null) {
			mCallback.onReady(ReadyType.IMPORTERROR, false);
		}		
	}

	@Override
	public void onFileError() {
		Toast.makeText(this, getResources().getString(R.string.GPX_File_does_not_exist), Toast.LENGTH_LONG).show();		
		setState(State.WAITING);
		if (mCallback != null) {
			mCallback.onReady(ReadyType.FILEERROR, false);
		}		
	}

}

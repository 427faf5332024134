package com.mivatec.services.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalsarix.db.MatDbProviderUtils;
import com.mivatec.global_utils.Swatch;
import com.mivatec.services.export.oauth2client.OAuthResult;
import com.mivatec.services.export.util.BackupZipCallback;
import com.mivatec.services.export.util.BackupZipUtilities;
import com.mivatec.services.export.util.DBHelper;
import com.mivatec.utils.InstIdService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses Google Sign-In with the file and app-folder scopes, copies a backup zip to the Drive app
 * folder and reads one back. The run blocks its thread, and the outcome goes into mResultList.
 */
public class GoogleDriveSynchronizerV2 extends DefaultSynchronizer {

	private static final boolean DEBUG_1 = false;

	private static final boolean DEBUG_2 = false;

	/**
	 * true - uses the app folder, so there is no need to check every folder name and browse the folders
	 * false - uses the normal google drive storage
	 */
	private static final boolean USE_APP_DRIVE = true;

	private static final String TAG = GoogleDriveSynchronizerV2.class.getName();

	public static final String NAME = "GoogleDrive";

	protected static final int REQUEST_CODE_SIGN_IN = 0;

	protected static final int REQUEST_CODE_OPEN_ITEM = 1;

	private static final long mId = 22;

	/* ******
	 * Auth *
	 * ******/
	private static final AuthMethod AUTHMETHOD = AuthMethod.GOOGLEPLAY;

	private ArrayList<Integer[]> mResultList = new ArrayList<Integer[]>();
	private BackupZipCallback mBackupZipCallback;

	/** Shared stop flag, checked between the sync steps **/
	private StopSync mStopSync = new StopSync();

	/**
	 * The stop flag is set by setStopSync from the controlling side and read by the sync thread
	 * between steps. Both accessors are synchronized, so a change is seen at the next check.
	 */
	private class StopSync implements BackupZipUtilities.StopSyncInterface {
		private volatile Boolean stopSync = false;

		public synchronized boolean getStop(){
			return this.stopSync;
		}

		public synchronized void setStop(boolean stopSync){
			this.stopSync = stopSync;
		}
	}

	public void setGoogleDriveSynchronizerCallback(BackupZipCallback backupZipCallback) {
		mBackupZipCallback = backupZipCallback;
	}

	public void setStopSync(boolean needStop){
		mStopSync.setStop(needStop);
	}

	private Context mContext;
	private boolean mIsConnectable;
	
	//Google Client
	private GoogleSignInClient mGoogleSignInClient;
	//Check sign in
	private Set<Scope> mRequiredScopes;
	//Last signed in google account
	private GoogleSignInAccount mGoogleSignInAccount;
	//Provides access to the drive service; handles authorization and low-level communication with Drive
	private DriveClient mDriveClient;
	// Provides access to Drive resources; wrapper around mDriveClient that adds additional support 
	//for Tasks and MetadataChangeSet, and provides easier access to the app folder and to the AppData folder.
	private DriveResourceClient mDriveResourceClient;
	private MatDbProviderUtils mMatDbProviderUtils;

	private SharedPreferences mSharedPreferences;

	private String mInstId;

	public GoogleDriveSynchronizerV2(Context context) {
		mContext = context;
		mRequiredScopes = new HashSet<>(2);

		// init must run before the signOut check below, because it sets mIsConnectable from the
		// stored config.
		String authConfig = DBHelper.getAuthConfig(mContext, getName());
		this.init(authConfig);

		//Configure sign-in to request the user's ID, email address, and basic
		//profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions signInOptions = 
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(Drive.SCOPE_FILE)
				.requestScopes(Drive.SCOPE_APPFOLDER)  
				.build();

		//Build a GoogleSignInClient with the options specified by signInOptions.
		mGoogleSignInClient = GoogleSignIn.getClient(context, signInOptions);

		// if not connectable sign out
		if(!mIsConnectable){
			// With no stored Connected=true, any earlier Google sign-in is dropped, so connect()
			// has to ask for an account again.
			mGoogleSignInClient.signOut();
		}

		mRequiredScopes.add(Drive.SCOPE_FILE);
		mRequiredScopes.add(Drive.SCOPE_APPFOLDER);

		//check if signed in 
		mGoogleSignInAccount  = GoogleSignIn.getLastSignedInAccount(mContext);
		//check the last signed in account contains the right permissions
		if(mGoogleSignInAccount != null && mGoogleSignInAccount .getGrantedScopes().containsAll(mRequiredScopes)){

			//Create your drive and resource client
			mDriveClient = Drive.getDriveClient(mContext, mGoogleSignInAccount);
			// The clients are built only here, and only if every required scope was granted.
			// Otherwise they stay null and synchronizeBlocking takes its not-configured branch.
			mDriveResourceClient = Drive.getDriveResourceClient(mContext, mGoogleSignInAccount);
		}

		mMatDbProviderUtils = new MatDbProviderUtils(context);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mInstId = InstIdService.getInstance(context).getCurrentInstId();
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getRegisterUrl() {
		return null;
	}

	@Override
	public void actionAfterLogin(Context context) {

	}

	@Override
	public void close() {

	}

	@Override
	public void init(String authConfig) {
		// A null or empty config leaves mIsConnectable unchanged. A malformed one is logged and
		// also leaves it unchanged. If the key is missing, optBoolean gives false.
		if(authConfig != null && !authConfig.isEmpty()){
			try {
				JSONObject authConfigJO = new JSONObject(authConfig);
				mIsConnectable = authConfigJO.optBoolean("Connected");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public AuthMethod getAuthMethod() {
		return AUTHMETHOD;
	}

	@Override
	public Status connect(Context context) {
		mContext = context;
		// Mark all data as not yet synchronized
		mMatDbProviderUtils.unsyncAllData();

		SharedPreferences.Editor settingsEditor = mSharedPreferences.edit();
		settingsEditor.putLong("LAST_SNC_KEY", 0);
		settingsEditor.apply();


		Status status = Status.NEED_AUTH;

		// A non-Activity context cannot start the sign-in screen, so it always gets NEED_AUTH.
		if (context instanceof Activity) {
			Activity activity = (Activity)context;

			if(mGoogleSignInAccount != null && mGoogleSignInAccount.getGrantedScopes().containsAll(mRequiredScopes)){
				status = Status.OK;
			}else{
				// Resume this activity after granting the google permissions
				status = Status.NEED_AUTH;

				//Start the sign in intent with the required consent and account selection screen
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				// Request code 552 is also used by the Google Fit resolution, so the result cannot
				// be told apart by code alone.
				activity.startActivityForResult(signInIntent, 552);
			}
		}
		return status;
	}

	public ConnectionResult connectBlocking(){
		return null;
	}


	@Override
	public void reset() {
		if(mGoogleSignInClient != null){
			mGoogleSignInClient.signOut();
		}
		mIsConnectable = false;
	}


	@Override
	public String getAuthConfig() {
		JSONObject authConfig = new JSONObject();
		try {
			authConfig.put("Connected", mIsConnectable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The output has the shape init reads, e.g. {"Connected":true}.
		return authConfig.toString();
	}

	@Override
	public boolean isConfigured() {
		return mIsConnectable;
	}

	@Override
	public Status getAuthResult(int resultCode, Intent data) {
		Status status = Status.ERROR;


		if (resultCode == Activity.RESULT_OK) {
			mIsConnectable = true;
			status = Status.OK;
		} else {
			mIsConnectable = false;
		}
		return status;
	}


	@Override
	public void onPostExecute(Context context, OAuthResult result) {

	}

	@Override
	public String getAccessToken() {
		return null;
	}

	//-------------------------------------------------------------SYNC---------------------------------------------------//

	private static final int TIMEOUT = 20000; //time for sync to timeout 20 seconds


	/**
	 * The call to requestSync is asynchronous and returns before the task has completed,
	 * so every returned Task is blocked on before continuing.
	 */
	public ArrayList<Integer[]> synchronizeBlocking(){
		// The same list instance is reset and returned on every run, so a caller still holding the
		// previous result sees it change.
		BackupZipUtilities.resetErrorResult(mResultList);

		try {
			// Without both clients and a stored Connected flag, 101 is recorded and the stored
			// auth config is deleted.
			if(mDriveClient != null && mDriveResourceClient != null && mIsConnectable) {

				//Error handling if there is no inst id
				if(mInstId == null || mInstId.isEmpty()) {
					BackupZipUtilities.setErrorResult(mContext, mResultList, 0, 101, null);
				} else {
					//Request a sync with Drive before reading and writing
					Task<Void> task1 = mDriveClient.requestSync();
					// Tasks.await throws IllegalStateException on the main thread, and the outer
					// catch then records 37/13. Each await here can block up to TIMEOUT (20 s).
					try {
						//Blocks the thread, waits until the task is complete
						Tasks.await(task1, TIMEOUT, TimeUnit.MILLISECONDS);

						//retrieve the root folder which contains all of your information
						DriveFolder driveFolder = getRootFolder();

						long currentSyncTime = Swatch.getInstance().currentTimeMillis();

						String instId = InstIdService.getInstance(mContext).getCurrentInstId();

						//Write file
						if(mStopSync.getStop() == false) {
							BackupZipUtilities.writeBackupZipV2(mContext, mDriveResourceClient, mBackupZipCallback, driveFolder, instId, currentSyncTime, mStopSync, mResultList);
						}

						if(mStopSync.getStop() == false) {
							BackupZipUtilities.readBackupZipV2(mContext, mDriveResourceClient, mBackupZipCallback, driveFolder, instId, mStopSync, mResultList);
						}

						// A finished run records 0 in slot 40, and a stopped run records 102.
						if(mStopSync.getStop() == false) {
							BackupZipUtilities.setErrorResult(mContext, mResultList, 40, 0, null);
						} else {
							BackupZipUtilities.setErrorResult(mContext, mResultList, 40, 102, null);
						}
					} catch (ExecutionException e) {
						BackupZipUtilities.setErrorResultForExecutionException(e, mContext, mResultList, 4);
					} catch (InterruptedException e) {
						BackupZipUtilities.setErrorResult(mContext, mResultList, 4, 14, null);
					} catch (TimeoutException e) {
						BackupZipUtilities.setErrorResult(mContext, mResultList, 4, 15, null);
					}
				
					//Request a sync for a second time to push the changes
					Task<Void> task2 = mDriveClient.requestSync();
					try {
						//Blocks the thread, waits until the task is complete
						Tasks.await(task2, TIMEOUT, TimeUnit.MILLISECONDS);
					} catch (ExecutionException e) {
						BackupZipUtilities.setErrorResultForExecutionException(e, mContext, mResultList, 2);
					} catch (InterruptedException e) {
						BackupZipUtilities.setErrorResult(mContext, mResultList, 2, 14, null);
					} catch (TimeoutException e) {
						BackupZipUtilities.setErrorResult(mContext, mResultList, 2, 15, null);
					}				
					
				}
			} else {
				BackupZipUtilities.setErrorResult(mContext, mResultList, 0, 101, null);
				DBHelper.delAuthConfig(mContext, getName());
			}
		} catch (Exception e) {
			BackupZipUtilities.setErrorResult(mContext, mResultList, 37, 13, null);
		}
		return mResultList;
	}

	  /**
	   * Retrieve the app folder of Drive
	   * @return DriveFolder root folder, or null on error
	   */
	  private DriveFolder getRootFolder(){
		  // Null is returned when the app folder cannot be fetched. The error recorded under slot
		  // 3 is then the only signal, and the caller passes the null on.
		  DriveFolder driveFolder = null;

		  // Retrieve drive folder
		  Task<DriveFolder> task = mDriveResourceClient.getAppFolder();
		  try {
			//Blocks the thread, waits until the task is complete
			driveFolder = Tasks.await(task, TIMEOUT, TimeUnit.MILLISECONDS);
		  } catch (ExecutionException e) {
			BackupZipUtilities.setErrorResult(mContext, mResultList, 3, 103, null);
		  } catch (InterruptedException e) {
			BackupZipUtilities.setErrorResult(mContext, mResultList, 3, 14, null);
		  } catch (TimeoutException e) {
			BackupZipUtilities.setErrorResult(mContext, mResultList, 3, 15, null);
		  } 
		  return driveFolder;
	  }

}

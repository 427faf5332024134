/*
 * Backs a developer-options screen: a developer-mode checkbox, an elevation switch, a bdros
 * switch, buttons to recalculate data, open a remote file manager and delete elevation tile files
 * from the private "dem" directory, and labels for mode status and tile count. Checkbox states
 * come from the default SharedPreferences in onCreateView and onResume and are written back when
 * the user changes them. Between onResume and onPause the fragment listens for changes to the
 * download counter keys and refreshes the download state. Turning developer mode off resets
 * several preferences and the stored developer status, clears an auth config, reruns the default
 * migration and closes the activity. The permission result for request code 1 either shows one of
 * two dialogs or enables bdros.
 */
package com.mivatec.fragments.developer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.backup2.ProviderManager;
import app.prefs2.ProviderPreferences;
import app.ui2.DialogActionListener;
import app.workout2.DeveloperStatusReceiver;
import app.workout2.PreferenceMigrator;
import app.workout2.UnitFormatter;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.DeveloperRemoteFileManagerActivity;
import com.mivatec.services.dataservice.DataWorker;

import elevation.ElevationProvider;

import java.io.File;

import org.apache.commons.io.FileUtils;

import androidx.core.app.ActivityCompat;

import developer.DeveloperDialogClickListener;
import developer.DeveloperFileFilter;

public class DeveloperFragment extends Fragment implements 
	View.OnClickListener,
	CompoundButton.OnCheckedChangeListener,
	SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final int ZERO = 0;
	public SharedPreferences prefs;
	public DeveloperStatusReceiver statusReceiver;
	public CheckBox developerModeBox;
	public CheckBox elevationBox;
	public CheckBox bdrosBox;
	public TextView statusText;
	public TextView tilesCountText;
	public RelativeLayout activeLayout;
	public RelativeLayout inactiveLayout;
	public UnitFormatter formatter;
	
	/**
	 * prefs, statusReceiver and formatter are created here because onCreateView, onResume and the
	 * listeners read them. setHasOptionsMenu lets onOptionsItemSelected receive the home item.
	 */
	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    	final Context ctx = getContext();
    	prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	
    	statusReceiver = DeveloperStatusReceiver.getInstance(ctx);
    	
    	formatter = new UnitFormatter(getContext());
    	

    }
	/**
	 * Only the bdros switch is handled, and its new checked state is stored under "bdros".
	 */
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {

		final int id = button.getId();

		switch(id)
			{
			//bdros switch
			case R.id.switch_bdros:

				if(isChecked){
					SharedPreferences.Editor editor = this.prefs.edit();
					editor.putBoolean("bdros", true);
					editor.apply();

				}else{

					SharedPreferences.Editor editor = this.prefs.edit();
					editor.putBoolean("bdros", false);
					editor.apply();
				}
				
				break;
			}
	}
	
	@Override
	public final void onClick(View view) {
		final int id = view.getId();
		switch(id)
		{
		
		// Stores the elevation switch state under the key held in a string resource, the same key
		// onResume reads back.
		case R.id.elevation_switch: {
			final boolean checked = elevationBox.isChecked();
			
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean(getResources().getString(R.string.pref_elevation_enabled), checked);
			editor.apply();
			break;
		}

		case R.id.developer_button_recalculate: {

			final Activity xactivity = getActivity();
			if(xactivity != null)
			{
				// The application context is used so the queued work does not hold the activity.
				// Nothing is queued if the fragment is detached.
				final Context context = xactivity.getApplication().getApplicationContext();
				//enqueue work for data services
				DataWorker.enqueueDataWork(context, new String[] { "raw" }, null);
				
			}
		break;
		}
		
		case R.id.developer_button_export: {
			
			final Activity activity = getActivity();
			if(activity != null)
			{
				//start file browser
				final Intent intent = new Intent(getActivity(), DeveloperRemoteFileManagerActivity.class);
				getActivity().startActivity(intent);
			}
			break;
		}

		// This case acts only when the box has just been unchecked. A fresh check only updates the
		// status text.
		case R.id.developer_checkbox_mode:

				if(!this.developerModeBox.isChecked()) {
					final Context context = getContext();
					this.statusText.setText(R.string.status_developer_mode_off);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(getString(R.string.settings_developermode_key), false);
					//deactivate bdros
					editor.putBoolean("bdros", false);
					// The device MAC address and name preferences are set to empty strings rather
					// than removed.
					editor.putString(this.getResources().getString(R.string.device_mac_address), "");
					editor.putString(this.getResources().getString(R.string.device_name), "");
					editor.apply();

					//reset developer status
					final  ProviderPreferences.ProviderEditor providerEditor = (ProviderPreferences.ProviderEditor) statusReceiver.preferences.edit();
					providerEditor.putInt("developer_status", 0);
					providerEditor.putLong("developer_expiretime", 0);
					providerEditor.applyChanges();

					//delete authConfig
					ProviderManager.clearAuthConfig(context, "Mivatec");
					//migrate defaults again
					PreferenceMigrator.migrateDefaults(context);
					//finish Activity
					final Activity xactivity = getActivity();
					if(xactivity!=null)
						xactivity.finish();
				}else {
					statusText.setText(R.string.status_developer_mode_on);
				}

			break;

			case R.id.button_tiles_delete:
				final Context ctx = getContext();
				if(ctx != null) {
					// cleanDirectory empties "dem" but keeps the directory itself. If it throws,
					// the trace is printed and the elevation provider's files are still closed
					// afterwards.
					final File dir = ctx.getDir("dem", Context.MODE_PRIVATE);
					try {
						FileUtils.cleanDirectory(dir);
						Log.v("DeveloperFragment", "Clean Elevation Files");
					}catch (Exception e) {
						e.printStackTrace();
					}
					//close elevation provider
					ElevationProvider elevationProvider = ElevationProvider.getInstance(ctx.getApplicationContext());
					elevationProvider.closeFiles();
				}

				// Recounts the tiles so the label matches what is left on disk.
				updateTileCount();
				break;
		}
		
	}
	
	/**
	 * Shows a dialog with only a positive button. Nothing is shown if the fragment is not attached
	 * to an activity.
	 */
	public final void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickHandler)
	{
		final FragmentActivity fragmentActivity = getActivity();
		if(fragmentActivity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.ok), clickHandler);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
	}
	
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

		final View view  = inflater.inflate(R.layout.developer, container, false);
		
		developerModeBox = (CheckBox) view.findViewById(R.id.developer_checkbox_mode);
		// The box uses a click listener rather than a checked-change listener, so the setChecked
		// call in onResume does not run the turn-off logic.
		developerModeBox.setOnClickListener(this);

		statusText = (TextView) view.findViewById(R.id.developer_status_mode);
		
		activeLayout = (RelativeLayout) view.findViewById(R.id.developer_active_layout);
		inactiveLayout = (RelativeLayout) view.findViewById(R.id.developer_inactive_layout);
		
		elevationBox = (CheckBox) view.findViewById(R.id.elevation_switch);
		elevationBox.setOnClickListener(this);
		
		//bdros switch
		bdrosBox = (CheckBox) view.findViewById(R.id.switch_bdros);
		//set checked based on bdros preference
		boolean bdros = prefs.getBoolean("bdros", false);
		bdrosBox.setChecked(bdros);
		// The listener is attached after setChecked, so restoring the saved state does not write
		// the preference back.
		bdrosBox.setOnCheckedChangeListener(this);
		
		Button recalculateButton = view.findViewById(R.id.developer_button_recalculate);
		recalculateButton.setOnClickListener(this);
		
		final Button exportButton = view.findViewById(R.id.developer_button_export);
		exportButton.setOnClickListener(this);

		tilesCountText = view.findViewById(R.id.text_tiles_count);

		final Button deleteTilesButton = view.findViewById(R.id.button_tiles_delete);
		deleteTilesButton.setOnClickListener(this);
		
        return view;
    }
    
    /**
     * Home closes the activity and is reported as handled. Other items return whatever the
     * superclass returned.
     */
    @Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		
		
		boolean retValue = super.onOptionsItemSelected(item);
		
		int id = item.getItemId();
		switch (id)
		{
		case android.R.id.home:
			final Activity activity = getActivity();
			if(activity != null)
				activity.finish();
			retValue = true;
			break;
		}
		
		return retValue;
	}
    
    /**
     * Resyncs the checkboxes, status text, visible layout and tile count from preferences each
     * time the fragment resumes, since they may have changed while it was away.
     */
    @Override
    public final void onResume() {
    	super.onResume();
    	
    	final String developerModeKey = getResources().getString(R.string.settings_developermode_key);
		boolean developerMode = prefs.getBoolean(developerModeKey, false);
		developerModeBox.setChecked(developerMode);

		if(developerMode) {
			statusText.setText(R.string.status_developer_mode_on);
		}else {
			statusText.setText(R.string.status_developer_mode_off);
		}

		// The result of AppHelpers.L on the activity picks which layout shows. INVISIBLE, unlike GONE,
		// keeps the hidden layout's space.
		if(AppHelpers.L(getActivity())){

			inactiveLayout.setVisibility(View.INVISIBLE);
			activeLayout.setVisibility(View.VISIBLE);
		}
		else {

			inactiveLayout.setVisibility(View.VISIBLE);
			activeLayout.setVisibility(View.INVISIBLE);
		}
		
		final String elevationKey = getResources().getString(R.string.pref_elevation_enabled);
		final boolean elevation = prefs.getBoolean(elevationKey, false);
		elevationBox.setChecked(elevation);
    	
    	this.refreshDownloadState();
    	// Registered here and unregistered in onPause, so counter changes are followed only while
    	// the fragment is resumed.
    	prefs.registerOnSharedPreferenceChangeListener(this);

		updateTileCount();
    }

	/**
	 * Builds the label from the app name, ". Tiles: " and the number of files in "dem" accepted by
	 * DeveloperFileFilter(0); for 12 such files it ends in "Tiles: 12". A null listFiles result
	 * counts as zero.
	 */
	public final void updateTileCount() {
		String tilesCount = this.getString(R.string.app_name) + ". Tiles: ";

		final Context ctx = getContext();
		final File dir = ctx.getDir("dem", Context.MODE_PRIVATE);
		File[] listFiles = dir.listFiles(new DeveloperFileFilter(0));
		final int tileCount = listFiles != null ? listFiles.length : ZERO;
		tilesCount += tileCount;
		tilesCountText.setText(tilesCount);
    }
    @Override
    public final void onPause()
    {
    	super.onPause();
    	prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Both counters read as zero when they have never been written.
     */
    public final void refreshDownloadState() {
    	//bytes read
    	final long bytesRead = prefs.getLong(getString(R.string.developer_pref_counter_bytes), ZERO);
    	final int downloadQueue = prefs.getInt(getString(R.string.developer_pref_counter_queue), ZERO);
		formatter.formatDateTime(3, 3, bytesRead);
    }
	/**
	 * Only the bytes and queue counter keys trigger a refresh. The listener is registered only on
	 * the field prefs, so the parameter refers to that same instance.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		final String bytesKey = getResources().getString(R.string.developer_pref_counter_bytes);
		final String queueKey = getResources().getString(R.string.developer_pref_counter_queue);
		
		if(key.equals(bytesKey) || key.equals(queueKey))
		{
			refreshDownloadState();
		}
		
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only request code 1 is handled; any other code is ignored.
		switch (requestCode){
            case 1:
                //handle
				boolean showRationale = true;
				boolean permanentDenied= false;
				if(permissions.length>0){
					showRationale = false;
					
					for(int index = 0; index < permissions.length; index++){
						
						String permission = permissions[index];
						int result = grantResults[index];
						if(result==PackageManager.PERMISSION_DENIED){
							
							//request denied
							//permanent?
							showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permission);
							// shouldShowRequestPermissionRationale returns false for a denied
							// permission when the system will no longer ask, and that is treated
							// as a permanent denial. Example: if the first of two permissions is
							// denied with a rationale available and the second is granted, the
							// activate dialog is shown.
							if(!showRationale)
								permanentDenied = true;
						}
					}
				}
				if(permanentDenied){
					
					showConfirmDialog(getString(R.string.bdros_permission_request_text), new DeveloperDialogClickListener());
					
				}else if(showRationale){
					showConfirmDialog(getString(R.string.bdros_activate_text), new DialogActionListener(2));
				}
				//got access
				else {

					final Context ctx = getContext();
                    Uri uri = MatDbProvider.CONTENT_URI;
					//activate bdros
					SharedPreferences.Editor editor = this.prefs.edit();
					editor.putBoolean("bdros", true);
					editor.apply();
					//show state in checkbox
					this.bdrosBox.setChecked(true);

				}

				break;

			default:
                break;
		}
	}
}

/*
 * Shows one workout's details in tabbed pages and runs edit, crop, analyze, delete and GPX/TCX
 * export actions from the options menu. The workout id and heart-rate flag come from the launching
 * Intent, are replaced by saved state when the activity is recreated, and decide which tab set the
 * pager adapter gets. An export either starts an export service at once on a folder URI stored in
 * preferences, or first opens the document-tree picker and continues in onActivityResult once a
 * folder is chosen. The loader and exporter listener fields are set in onStart/onResume and
 * cleared in onStop/onPause, so callbacks only arrive while the activity is running. A local
 * broadcast receiver, live only between onResume and onPause, turns message broadcasts into
 * toasts.
 */
package com.mivatec.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.MiscHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TabSetupTask;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.GpxExportIntentService;
import com.mivatec.services.TcxExportIntentService;
import com.mivatec.utils.LockableViewPager;

import base.BaseActivity;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackRecorder;
import app.workout.model.WorkoutSummary;

import app.ui2.DialogActionListener;
import app.ui2.WorkoutDialogClickListener;

import app.gallery.TabsPagerAdapter;

import app.workout2.AppPrefs;
import app.workout2.GpxExporter;
import app.workout2.WorkoutResultLoader;

import app.prefs2.TimeSource;

import app.dialogs.DeleteWarningDialog;
import app.dialogs.DontRemindDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

/**
 * Receives loader results, exporter progress and completion, tab selection changes, and the
 * answers from the delete-warning and reminder dialogs; each callback is final.
 */
public class WorkoutDetailsV2Activity extends BaseActivity implements WorkoutResultLoader.Listener, GpxExporter.ExportListener, TabLayout.OnTabSelectedListener, DeleteWarningDialog.DeleteWarningCallback, DontRemindDialog.DontRemindCallback {

    public static final int initialMode = 0;

    public Context appContext;
    public CoordinatorLayout coordinatorLayout;
    public TabsPagerAdapter pagerAdapter;
    public LockableViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * A value of -1 means no workout is known. Every menu action returns early while it is
     * negative, and onDeleteConfirmed skips the delete.
     */
    public long workoutId = -1;
    /**
     * Chooses the full tab set with an offscreen limit of 4, or the short set with a limit of 3.
     */
    public boolean hasHeartRate;
    /**
     * Created only in the granted branch of onRequestPermissionsResult. onDestroy dismisses it
     * there, and onFinished dismisses it when an export ends.
     */
    public ProgressDialog progressDialog;

    public WorkoutResultLoader resultLoader;

    public MatDbProviderUtils workoutStore;
    /**
     * When set and its isBackHandled returns true, onBackPressed consumes the back press instead
     * of letting the activity close.
     */
    public WorkoutDetailsV2Activity.UnsavedChangesGuard exitGuard;
    public SharedPreferences prefs;
    public BroadcastReceiver messageReceiver;
    /**
     * A new exporter is made for each loader result in onResult. onResume and onPause attach and
     * detach its listener so progress only reaches a resumed activity.
     */
    public GpxExporter gpxExporter;

    @Override
    public final void onTabSelected( TabLayout.Tab tab )
    {
        // re-apply the icon of the selected tab
        Drawable drawable = tab.getIcon();
        if ( drawable != null ) {
            tab.setIcon( drawable );
        }
    }

    @Override
    public final void onTabUnselected( TabLayout.Tab tab )
    {
        // remove the color filter from the unselected tab
        Drawable drawable = tab.getIcon();
        if ( drawable != null ) {
            // Assigning the same drawable again after clearing the filter makes the tab redraw its
            // icon without the tint.
            drawable.clearColorFilter();
            tab.setIcon( drawable );
        }
    }

    @Override
    public final void onTabReselected( TabLayout.Tab tab )
    {
    }

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        appContext = getApplicationContext();
        workoutStore = new MatDbProviderUtils( getApplicationContext() );
        prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        setContentView( R.layout.activity_workout_details_v2 );
        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }
        coordinatorLayout = ( CoordinatorLayout ) findViewById( R.id.coordinatorLayout );
        tabLayout = ( TabLayout ) findViewById( R.id.tabs );
        viewPager = ( LockableViewPager ) findViewById( R.id.pager );
        Intent intent = getIntent();
        if ( intent != null ) {
            // The -1 default keeps the no-workout value when the extra is missing.
            long id = intent.getLongExtra( "workoutid", -1 );
            workoutId = id;
            hasHeartRate = intent.getBooleanExtra( "hasheartrate", false );
        }

        // This step must follow the Intent read so that, on recreation, the values saved in
        // onSaveInstanceState take priority.
        if ( savedInstanceState != null ) {
            workoutId = savedInstanceState.getLong( "workoutid" );
            hasHeartRate = savedInstanceState.getBoolean( "hasheartrate" );
        }

        // The same swap preference goes to both adapter variants, so tab order can change for
        // either tab set.
        boolean swap = prefs.getBoolean( getString( R.string.preferences_key_swap_tabs ), false );
        if ( hasHeartRate ) {
            // With heart-rate data, the adapter gets mode 1 and the full tag list, and four pages
            // on each side of the current one are kept alive.
            pagerAdapter = new TabsPagerAdapter( getSupportFragmentManager(), workoutId, 1, TabsPagerAdapter.tabTagsFull, swap );
            viewPager.setOffscreenPageLimit( 4 );
        } else {
            pagerAdapter = new TabsPagerAdapter( getSupportFragmentManager(), workoutId, 0, TabsPagerAdapter.tabTagsShort, swap );
            viewPager.setOffscreenPageLimit( 3 );

        }

        if ( viewPager != null ) {
            viewPager.setAdapter( pagerAdapter );
            // Posting the setup task makes it run on the UI thread after onCreate returns, once
            // the tab layout is in the view hierarchy.
            tabLayout.post( new TabSetupTask( this, 1 ) );
        }
    }

    @Override public final void onDestroy()
    {
        super.onDestroy();
        pagerAdapter = null ;
        coordinatorLayout = null ;
        tabLayout = null ;
        viewPager = null ;
        // Dismissing the dialog before the activity goes away keeps its window from outliving the
        // activity.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
        progressDialog = null ;
        exitGuard = null ;
        gpxExporter = null ;
        resultLoader = null ;
    }

    @Override
    public final boolean onPrepareOptionsMenu( Menu menu )
    {
        // Clearing first means that repeated prepare calls inflate the menu once, not stack
        // duplicate items.
        menu.clear();
        getMenuInflater().inflate( R.menu.menu_workoutdetails_v7, menu );
        return super.onPrepareOptionsMenu( menu );

    }

    @Override public final boolean onOptionsItemSelected( MenuItem item )
    {
        // Super is called first. Its result is returned for unknown items and for any action
        // reached without a workout id, and handled items return true.
        boolean result = super.onOptionsItemSelected( item );
        if ( item.getItemId() == R.id.menu_edit_workout ) {
            if ( workoutId < 0 ) {
                return result;
            }
            // The editor gets the workout id, an instruction to load the selected mode, and two
            // fixed true flags.
            Intent intent = new Intent( this, WorkoutEditorActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra( "workoutid", workoutId );
            intent.putExtra( "loadselectedmode", true );
            intent.putExtra( "smashrun", true );
            intent.putExtra( "googlefit", true );
            startActivity( intent );

        } else if ( item.getItemId() == R.id.menu_export_gpx ) {
            if ( workoutId < 0 ) {
                return result;
            }
            // When AppPrefs reports that setup is needed, a reminder dialog comes first. Action
            // ids 17 (GPX) and 22 (TCX) are mapped back to the export in
            // onActionSelected.
            if ( AppPrefs.needsSetup( appContext ) ) {
                this.showExportDialog( 17 );
            } else {
                exportGpx();
            }

        } else if ( item.getItemId() == R.id.menu_export_tcx ) {
            if ( workoutId < 0 ) {
                return result;
            }
            if ( AppPrefs.needsSetup( appContext ) ) {
                this.showExportDialog( 22 );
            } else {
                exportTcx();
            }

        } else if ( item.getItemId() == R.id.menu_analyze_workout ) {
            if ( workoutId < 0 ) {
                return result;
            }
            Intent intent = new Intent( this, ShareActivityV4.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra( "workoutid", workoutId );
            startActivity( intent );


        } else if ( item.getItemId() == R.id.menu_delete_workout ) {
            if ( workoutId < 0 ) {
                return result;
            }

            // An existing "dialog" fragment is removed in the same transaction. addToBackStack
            // lets back dismiss the new dialog, and show(transaction, tag) commits the
            // transaction.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction newFragment = fragmentManager.beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag( "dialog" );
            if ( prev != null ) {
                newFragment.remove( prev );
            }
            // Create and show the dialog.
            newFragment.addToBackStack( null );
            DeleteWarningDialog dialogFragment = DeleteWarningDialog.newInstance( getResources().getString( R.string.warning_delete_workout ) );
            dialogFragment.show( newFragment, "dialog" );

        } else if ( item.getItemId() == R.id.menu_split ) {
            if ( workoutId < 0 ) {
                return result;
            }
            Intent intent = new Intent( this, CropActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra( "workoutid", workoutId );
            startActivity( intent );

        } else {
            return result;
        }
        return true;
    }

    @Override public final void onBackPressed()
    {
        boolean handled = false;
        if ( exitGuard != null ) {
            handled = exitGuard.isBackHandled();
        }
        // A handled press does nothing more. Otherwise the normal back behavior closes the
        // activity.
        if ( handled ) {

        } else {
            super.onBackPressed();
        }
    }

    @Override public final void onProgress( int progress )
    {
        // Both progress callbacks forward the value straight to the dialog, whose range is set to
        // 0..100 when it is created.
        progressDialog.setProgress( progress );
    }

    @Override public final void onProgress2( int progress )
    {
        progressDialog.setProgress( progress );
    }

    @Override public final void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override public final void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // These keys match the ones onCreate reads back from savedInstanceState.
        outState.putLong( "workoutid", workoutId );
        outState.putBoolean( "hasheartrate", hasHeartRate );
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // The tab setup is posted again on every resume, not only in onCreate.
        tabLayout.post( new TabSetupTask( this, 1 ) );
        if ( gpxExporter != null ) {
            // An export still running from before a pause gets this activity back as its listener.
            gpxExporter.listener = this;
        }
        messageReceiver = new BroadcastReceiver()
        {
            @Override public void onReceive( Context context, Intent intent )
            {
                // A missing MSG_TYPE counts as 0. Types 0 and 1 both show MSG_TEXT as a short
                // toast, and any other type is ignored.
                int type = intent.getIntExtra( "MSG_TYPE", 0 );
                if ( type == 0 ) {
                    String msgtext = intent.getStringExtra( "MSG_TEXT" );
                    Toast.makeText( getApplicationContext(), msgtext, Toast.LENGTH_SHORT ).show();
                } else if ( type == 1 ) {
                    String msgtext = intent.getStringExtra( "MSG_TEXT" );
                    Toast.makeText( getApplicationContext(), msgtext, Toast.LENGTH_SHORT ).show();

                }

            }
        };

        // Only local broadcasts with this action reach the receiver. onPause unregisters it, so it
        // is active only while resumed.
        IntentFilter filter = new IntentFilter( "com.mivatec.action.MESSAGE_PROCESSED" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( messageReceiver, filter );
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        if ( gpxExporter != null ) {
            gpxExporter.listener = null;
        }
        // Unregistering pairs with the registration in onResume, and the field is then cleared so
        // a fresh receiver is made on the next resume.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( messageReceiver );
        messageReceiver = null;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // The loader is made on the first start and reattached on later starts; onStop detaches
        // it again. The permission result handler uses it, so it must exist before a load is
        // requested.
        if ( resultLoader == null ) {
            resultLoader = new WorkoutResultLoader();
        }
        // Setting the listener on every start gives the same loader this activity as its callback
        // again after onStop cleared it.
        resultLoader.listener = this;

    }

    @Override
    public final void onStop()
    {
        super.onStop();
        tabLayout.removeOnTabSelectedListener( this );
        if ( resultLoader != null ) {
            resultLoader.listener = null;
        }

    }

    public final void exportGpx()
    {
        // With no stored folder, directoryStr is null and permissionflag stays false, so the
        // picker opens. With a stored folder, the helper's result decides between exporting now
        // and asking again.
        String directoryStr = prefs.getString( getString( R.string.preferences_key_gpx_folder ), null );
        Uri uri = null;
        boolean permissionflag = false;
        if ( directoryStr != null ) {
            uri = Uri.parse( directoryStr );
            permissionflag = MiscHelpers.takePersistableUriPermission( getApplicationContext(), uri );
        }
        if ( permissionflag ) {

            // The folder URI travels as the Intent data and the id under the "workoutId" key,
            // whose spelling differs from the "workoutid" extra used between activities.
            startService( new Intent( getApplicationContext(),
                    GpxExportIntentService.class )
                    .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
                    .addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
                    .setData( uri ).putExtra( "workoutId", workoutId ) );
        } else {
            Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
            intent.putExtra( Intent.EXTRA_TITLE, "Select Backup Folder" );
            intent.putExtra( "android.provider.extra.INITIAL_URI", Uri.parse( "content://com.android.externalstorage.documents/document/primary" ) );
            // Request code 14 is matched in onActivityResult, which saves the chosen folder and
            // then starts the GPX export.
            startActivityForResult( intent, 14 );
        }

    }


    /**
     * Any reminder dialog already shown under DIALOG_TAG is removed in a committed transaction
     * before a new one opens with actionId. The user's choice returns through onActionSelected
     * with the same id.
     */
    public final void showExportDialog( int actionId )
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag( "DIALOG_TAG" );
        FragmentTransaction newFragment = fragmentManager.beginTransaction();
        if ( prev != null ) {
            newFragment.remove( prev );
        }
        newFragment.commit();
        DontRemindDialog.newInstance( actionId ).show( fragmentManager, "DIALOG_TAG" );
    }


    /**
     * Follows exportGpx step for step, but targets the TCX service and request code 21. Both
     * formats read and write the same folder preference, so a folder picked for one is reused by
     * the other.
     */
    public final void exportTcx()
    {
        String directoryStr = prefs.getString( getString( R.string.preferences_key_gpx_folder ), null );
        Uri uri = null;
        boolean permissionflag = false;
        if ( directoryStr != null ) {
            uri = Uri.parse( directoryStr );
            permissionflag = MiscHelpers.takePersistableUriPermission( getApplicationContext(), uri );
        }
        if ( permissionflag ) {

            startService( new Intent( getApplicationContext(),
                    TcxExportIntentService.class )
                    .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
                    .addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
                    .setData( uri ).putExtra( "workoutId", workoutId ) );
        } else {
            Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
            intent.putExtra( Intent.EXTRA_TITLE, "Select Backup Folder" );
            intent.putExtra( "android.provider.extra.INITIAL_URI", Uri.parse( "content://com.android.externalstorage.documents/document/primary" ) );
            startActivityForResult( intent, 21 );
        }

    }

    @Override public final void onActionSelected( int actionId, boolean confirmed, boolean dontRemindMe )
    {
        // Nothing happens unless confirmed is set. With dontRemindMe, the current time is saved
        // through AppPrefs.
        if ( confirmed ) {
            // For example, actionId 22 with confirmed set runs exportTcx. Any id other than 17 or
            // 22 starts no export but can still save the reminder time below.
            if ( actionId == 17 ) {
                exportGpx();

            } else if ( actionId == 22 ) {
                exportTcx();
            }

            // The time is saved after the export has been started.
            if ( dontRemindMe ) {
                Context appContext = getApplicationContext();
                AppPrefs.saveId( TimeSource.getInstance2().now(), appContext );
            }
        }

    }

    @Override
    public final void onResult( WorkoutSummary workoutResult )
    {
        progressDialog.setMessage( getResources().getString( R.string.converting_workout ) );
        // The exporter gets the application context and this activity as listener. The task then
        // reports back through onProgress and finally onFinished.
        gpxExporter = new GpxExporter();
        gpxExporter.listener = this;
        gpxExporter.context = appContext.getApplicationContext();
        new GpxExporter.ExportTask( gpxExporter ).execute( workoutResult );
    }

    public final void onDialogDismiss()
    {

    }

    @Override
    public final void onDeleteConfirmed()
    {
        // The workout is loaded through workoutStore and marked deleted through a fresh
        // MatDbProviderUtils. The activity finishes whether or not an id was known.
        if ( workoutId >= 0 ) {
            MatDbProviderUtils matDbProviderUtils = workoutStore;
            TrackRecorder trackRecorder = matDbProviderUtils.loadWorkoutHolderById( workoutId );
            new MatDbProviderUtils( getApplicationContext() ).markWorkoutDeleted( trackRecorder );
        }
        finish();

    }

    @Override
    public final void onDeleteCancelled()
    {

    }

    /**
     * Lets a guard consume back presses. A true result from isBackHandled stops the activity from
     * closing.
     */
    public interface UnsavedChangesGuard
    {
        boolean isBackHandled();
    }


    @Override
    public final void onFinished( Boolean toShare )
    {
        progressDialog.dismiss();
        String message = "";
        // A true argument shows the saved-to-folder message and false shows the export error. Both
        // appear in a long snackbar on the coordinator layout.
        if ( toShare ) {
            message = getResources().getString( R.string.export_saved_gpx_folder );
        } else {

            message = getResources().getString( R.string.export_error );
        }

        Snackbar snackbar = Snackbar
                .make( coordinatorLayout, message, Snackbar.LENGTH_LONG );
        // The background and text colors are read from color resources and applied to the snackbar
        // view and its text view.
        int ACCENT = ContextCompat.getColor( this, 2131100556 );
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor( ACCENT );
        TextView textView = ( TextView ) snackbarView.findViewById( R.id.snackbar_text );
        int ACCENT2 = ContextCompat.getColor( this, 2131100573 );
        textView.setTextColor( ACCENT2 );
        snackbar.show();
    }

    @Override
    public final void onActivityResult( int requestCode, int resultCode, Intent resultData )
    {
        super.onActivityResult( requestCode, resultCode, resultData );
        // Code 14 continues a GPX export and code 21 a TCX export. Both need RESULT_OK and
        // non-null data, so a cancelled picker starts nothing.
        if ( requestCode == 14 && resultCode == RESULT_OK ) {
            if ( resultData != null ) {
                Uri treeUri = resultData.getData();
                DocumentFile root = DocumentFile.fromTreeUri( appContext, treeUri );
                DocumentFile[] files = root.listFiles();
                // Each file in the chosen folder is only written to the debug log with its name
                // and size.
                for ( DocumentFile file : files ) {
                    Log.d( "WorkoutDetailsV2Activity", "Found file " + file.getName() + " with size " + file.length() );
                }
                SharedPreferences.Editor set = prefs.edit();
                // Storing the tree URI lets later exports skip the picker when the helper in
                // exportGpx or exportTcx succeeds.
                set.putString( getString( R.string.preferences_key_gpx_folder ), treeUri.toString() );
                set.apply();
                // Only the read and write grant bits returned by the picker are kept, because
                // takePersistableUriPermission accepts just those flags.
                int takeFlags = resultData.getFlags() & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                getContentResolver().takePersistableUriPermission( treeUri, takeFlags );
                startService( new Intent( getApplicationContext(),
                        GpxExportIntentService.class )
                        .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
                        .addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
                        .setData( treeUri ).putExtra( "workoutId", workoutId ) );
            }
        } else if ( requestCode == 21 && resultCode == RESULT_OK ) {
            if ( resultData != null ) {
                Uri treeUri = resultData.getData();
                DocumentFile root = DocumentFile.fromTreeUri( appContext, treeUri );
                DocumentFile[] files = root.listFiles();
                for ( DocumentFile file : files ) {
                    Log.d( "WorkoutDetailsV2Activity", "Found file " + file.getName() + " with size " + file.length() );
                }
                SharedPreferences.Editor set = prefs.edit();
                set.putString( getString( R.string.preferences_key_gpx_folder ), treeUri.toString() );
                set.apply();
                int takeFlags = resultData.getFlags() & ( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                getContentResolver().takePersistableUriPermission( treeUri, takeFlags );
                startService( new Intent( getApplicationContext(),
                        TcxExportIntentService.class )
                        .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
                        .addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
                        .setData( treeUri ).putExtra( "workoutId", workoutId ) );
            }
        }
    }


    @Override
    public final void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // For each denied permission, deniedPermissionFound is overwritten with that permission's
        // rationale flag, so after the loop it reflects the last denied one. For example, with A
        // denied and a rationale allowed and B granted, only the plain denial dialog shows. If A
        // were denied with no rationale allowed, NeverShowPermission would be set and the
        // blocked-permission dialog shows.
        if ( requestCode == 1 ) {

            // a denied permission either may still be asked for again or is blocked for good
            boolean deniedPermissionFound;
            boolean NeverShowPermission;

            if ( permissions.length > 0 ) {
                deniedPermissionFound = false;
                NeverShowPermission = false;
                for ( int i = 0, len = permissions.length; i < len; i++ ) {
                    if ( grantResults[ i ] == PackageManager.PERMISSION_DENIED ) {
                        deniedPermissionFound = ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[ i ] );
                        if ( !deniedPermissionFound ) {
                            NeverShowPermission = true;
                        }
                    }

                }
            } else {
                // An empty permissions array, as when the request is interrupted, is treated as a
                // denial that may be asked again.
                deniedPermissionFound = true;
                NeverShowPermission = false;
            }

            if ( NeverShowPermission ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
                alertDialog.setMessage( this.getString( R.string.permission_denial_2 ) );
                DialogActionListener dialogclicklistener = new DialogActionListener( 1 );
                alertDialog.setPositiveButton( getString( R.string.ok ), dialogclicklistener );
                AlertDialog dialog = alertDialog.create();
                dialog.show();

            } else if ( deniedPermissionFound ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
                alertDialog.setMessage( this.getString( R.string.permission_denial ) );
                WorkoutDialogClickListener dialogclicklistener = new WorkoutDialogClickListener();
                alertDialog.setPositiveButton( getString( R.string.ok ), dialogclicklistener );
                AlertDialog dialog = alertDialog.create();
                dialog.show();

            } else {
                // prepare loading popup
                progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( this.getResources().getString( 2131951975 ) );
                progressDialog.setTitle( this.getResources().getString( R.string.preparing_workout_export ) );
                progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                progressDialog.setProgress( 0 );
                progressDialog.setMax( 100 );
                progressDialog.show();

                this.getApplicationContext();
                Uri uri = MatDbProvider.CONTENT_URI;
                // The loaded workout comes back through onResult, which starts the GPX conversion.
                resultLoader.load( workoutId, this, 1 );
            }
        }
    }

}

/*
 * Lets the user compose and send a share image for one workout: a map or photo page picked in a
 * pager, framed by a header with sport, title and start date and a footer of chosen workout
 * values. The workout id comes from the launching intent or from saved state, and a header loader
 * fills mHeader, which then drives loadMap, loadPhotos and updateUI. Map pages come from
 * MapTileBitmap callbacks for outdoor workouts or from a substitute bitmap for indoor ones. Photos
 * are added through a camera or gallery chooser behind runtime permissions and stored with the
 * content resolver. Sharing uses the held map bitmap directly or waits for the adapter's
 * onBitmapLoaded callback, then share() writes the image and opens a chooser.
 */
package com.mivatec.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.interfaces.Global;
import com.mivatec.IApplicationData;
import com.mivatec.R;
import com.mivatec.activity.adapter.PageContent;
import com.mivatec.activity.adapter.SharePagerAdapter2;
import com.mivatec.global_utils.Swatch;
import com.mivatec.utils.FileUtils;
import com.mivatec.utils.LayoutObserver;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.utils.maptile.MapTileBitmap;
import com.mivatec.utils.maptile.MapTileBoundingBox;
import com.mivatec.utils.sharepicture.SharePicture;
import com.mivatec.utils.shareprovider.ShareContentProvider;
import com.mivatec.views.dotindicator.DotsIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for clicks, loaders, pager changes, map tile results, adapter
 * bitmap results and permission results. The tile, adapter and page listeners are registered only
 * between onResume and onPause, so those callbacks reach it only while it is resumed.
 */
public class ShareActivity
        extends AppCompatActivity
        implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener,
        MapTileBitmap.OnTileBitmapChangedListener,
        SharePagerAdapter2.BitmapLoadedListener,
        SharePagerAdapter2.SharePagerAdapterListener,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Also used as the key when the application's data hub is started in onStart and stopped in
     * onStop, so both calls name the same client.
     */
    @SuppressWarnings("unused")
    private static final String TAG = ShareActivity.class.getCanonicalName();
    private static final boolean DEBUG = false;

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on; they must stay distinct or one
     * query's results would be routed to the other case.
     */
    private static final int LOADERID_PHOTOS = 1;
    private static final int LOADERID_HEADER = 2;

    /**
     * Pixel width of the shared image and of the map bitmap; the height used alongside it
     * everywhere in this class is the literal 608.
     */
    private static final int EDGELENGTH = 1080;

    private ImageView mHeaderImageView;
    private ImageView mBottomImageView;
    private TextView mShareTextView;
    private TextView mCancelTextView;
    private DotsIndicatorView mDotsIndicatorView;
    /**
     * These toggle buttons switch individual footer values on and off; their tint shows the
     * current state, dark for on and light for off, set in updateUI.
     */
    private ImageButton mDistanceImageButton;
    private ImageButton mDurationImageButton;
    private ImageButton mEnergyImageButton;
    private ImageButton mSpeedPaceImageButton;
    private ImageButton mTrackImageButton;

    private ViewPager mViewPager = null;
    /**
     * Holds the map page and the photo pages, and reports bitmaps, deletions and photo clicks back
     * through the listener interfaces.
     */
    private SharePagerAdapter2 mSharePagerAdapter;

    /**
     * Renders the outdoor map from tiles and reports through onTileBitmapChanged and
     * onTransparentTrack; created in onCreate and destroyed in onDestroy.
     */
    private MapTileBitmap mMapTileBitmap;

    /**
     * Track overlay delivered by onTransparentTrack; it is drawn over a photo in the shared image
     * only when mShowTrack is set.
     */
    private Bitmap mTransparentTrackBitmap;

    /**
     * Path of the image file to register: set to the capture file before the chooser opens, or to
     * the path resolved from a gallery Uri. It is saved in the instance state so a result
     * delivered to a recreated activity still finds the file.
     */
    private String mCurrentPhotoPath;

    /**
     * Padding in density-independent units, converted to pixels in onCreate. The compound multiply
     * truncates to int: at density 2.75 each entry becomes 27, from 10 * 2.75 = 27.5. The scaled
     * values are passed to initBounds for the map.
     */
    private int[] mPadding = { 10, 10, 10, 10 };

    private Paint mDarkPaint;

    private Paint mFontPaint;

    private WorkoutFormater mWorkoutFormater;

    /**
     * Created only once, on the first outdoor loadMap. Until then it is null, which also keeps
     * onTileBitmapChanged from pushing map bitmaps into the adapter.
     */
    private MapTileBoundingBox mMapTileBoundingBox;

    /**
     * Substitute picture for indoor workouts; it is rebuilt on each indoor loadMap and shared as
     * the map when mMapType is INDOOR.
     */
    private Bitmap mIndoorBitmap;

    /**
     * The Workout id
     */
    public long mWorkoutId = 1;

    /**
     * Null until the header loader delivers a row; sharing, the footer values and the header text
     * all depend on it.
     */
    private MatDbWorkoutHeader mHeader;

    /**
     * Footer switches. updateUI forces a switch off when the header's matching value is zero or
     * less, whatever the user or the saved state chose.
     */
    private boolean mIsDistanceOn = true, mIsDurationOn = true, mIsEnergyOn = true, mShowTrack;

    /**
     * The speed/pace button cycles PACE, SPEED, OFF and back to PACE. The ordinal is saved, so the
     * order of the constants must match the switch in onCreate that restores it.
     */
    private enum SpeedPace
    {
        SPEED,
        PACE,
        OFF;
    }

    /**
     * Stays UNDEFINED until loadMap sees a header; while it is undefined a map page share in
     * onClick sends nothing.
     */
    private enum MapType
    {
        UNDEFINED,
        OUTDOOR,
        INDOOR
    }

    private MapType mMapType = MapType.UNDEFINED;


    private SpeedPace mSpeedPace = SpeedPace.PACE;

    /**
     * Latest outdoor map bitmap from the tile callback, or a substitute when the tiles came back
     * empty.
     */
    private Bitmap mMapBitmap;

    /**
     * Page index used when sharing and restored after recreation. It is updated when scrolling
     * comes to rest, set to the last page before a photo is picked, and clamped after the photos
     * reload.
     */
    private int mViewPagerPosition;

    /**
     * Wires the views, restores or reads the workout id and starts the header load, then sets up
     * the pager and padding. Sizing work is deferred until the pager has been laid out, and the
     * map renderer is created at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shareactivity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        // View
        mWorkoutFormater = new WorkoutFormater(getApplicationContext());

        mHeaderImageView = (ImageView) findViewById(R.id.share_header_imageView);

        mBottomImageView = (ImageView) findViewById(R.id.share_bottom_imageView);

        mShareTextView = (TextView) findViewById(R.id.share_share_textView);
        mShareTextView.setOnClickListener(this);

        mCancelTextView = (TextView) findViewById(R.id.share_cancel_textView);
        mCancelTextView.setOnClickListener(this);

        mDotsIndicatorView = (DotsIndicatorView) findViewById(R.id.share_page_dotsIndicatorView);

        mDistanceImageButton = (ImageButton) findViewById(R.id.share_distance_imageButton);
        mDurationImageButton = (ImageButton) findViewById(R.id.share_duration_imageButton);
        mEnergyImageButton = (ImageButton) findViewById(R.id.share_energy_imageButton);
        mSpeedPaceImageButton = (ImageButton) findViewById(R.id.share_speedpace_imageButton);
        mTrackImageButton = (ImageButton) findViewById(R.id.share_track_imageButton);

        mDistanceImageButton.setOnClickListener(this);
        mDurationImageButton.setOnClickListener(this);
        mEnergyImageButton.setOnClickListener(this);
        mSpeedPaceImageButton.setOnClickListener(this);
        mTrackImageButton.setOnClickListener(this);

        // Hidden until a photo page of an outdoor workout is current; onPageScrollStateChanged and
        // updateUI decide its visibility after that.
        mTrackImageButton.setVisibility(View.GONE);

        mSharePagerAdapter = new SharePagerAdapter2(getApplicationContext());

        if (savedInstanceState != null)
        {
            mIsDistanceOn = savedInstanceState.getBoolean("mIsDistanceOn", true);
            mIsDurationOn = savedInstanceState.getBoolean("mIsDurationOn", true);
            mIsEnergyOn = savedInstanceState.getBoolean("mIsEnergyOn", true);
            mShowTrack = savedInstanceState.getBoolean("mShowTrack", true);

            // Maps the saved ordinal back by declaration order: 0 is SPEED, 1 is PACE, 2 is OFF.
            // Any other value falls back to SPEED.
            int speedPaceOrdinal = savedInstanceState.getInt("mSpeedPace", 0);

            switch (speedPaceOrdinal)
            {
                case 0:
                    mSpeedPace = SpeedPace.SPEED;
                    break;
                case 1:
                    mSpeedPace = SpeedPace.PACE;
                    break;
                case 2:
                    mSpeedPace = SpeedPace.OFF;
                    break;
                default:
                    mSpeedPace = SpeedPace.SPEED;
                    break;
            }

            // A missing key yields -1, which skips the header load; no map, photos or header text
            // are produced without it.
            mWorkoutId = savedInstanceState.getLong("mWorkoutId", -1);
            if (mWorkoutId >= 0)
            {
                loadWorkoutHeader();
            }

            // The adapter receives the whole saved bundle; onSaveInstanceState stores the
            // adapter's own state in it under "mSharePagerAdapter".
            mSharePagerAdapter.onCreate(savedInstanceState);

        }
        else
        {
            // determine workoutid
            // ----------------------------------
            Intent intent = getIntent();
            // First start. When the "workoutid" extra is absent, mWorkoutId keeps its initial
            // value 1 and no header load is started here.
            if (intent != null)
            {
                if (intent.getExtras() != null)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle.containsKey("workoutid"))
                    {
                        mWorkoutId = bundle.getLong("workoutid", -1);
                        if (mWorkoutId >= 0)
                        {
                            loadWorkoutHeader();
                        }
                    }
                }
            }
        }


        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSharePagerAdapter);
        // Keeps one page on each side of the current one created, so neighbouring map or photo
        // pages are ready when swiped to.
        mViewPager.setOffscreenPageLimit(1);

        // init a display metrics
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Scales each padding entry from density-independent units to pixels; it runs on every
        // onCreate because the array is freshly initialized with each new activity instance.
        mPadding[0] *= density;
        mPadding[1] *= density;
        mPadding[2] *= density;
        mPadding[3] *= density;


        // The photo path and pager position are restored only from saved state; on a first start
        // they keep their defaults, null and 0.
        if (savedInstanceState != null)
        {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            mViewPagerPosition = savedInstanceState.getInt("mViewPagePosition");
        }

        // Paint for borders
        mDarkPaint = new Paint();
        mDarkPaint.setColor(Color.DKGRAY);
        mDarkPaint.setStyle(Style.STROKE);
        mDarkPaint.setAntiAlias(false);

        mFontPaint = new Paint();
        mFontPaint.setColor(Color.BLACK);
        mFontPaint.setStyle(Style.FILL);
        mFontPaint.setAntiAlias(true);

        // observe if the layout is initialized --> update to new size
        new LayoutObserver(mViewPager, new LayoutObserver.OnLayout()
        {
            @Override
            public void onLayoutChanged(View view)
            {
                // init adapter
                mSharePagerAdapter.setImageViewSize(mViewPager.getWidth(), mViewPager
                        .getHeight());

                loadMap();

                updateUI();
            }
        });

        // The map is rendered at EDGELENGTH by 608, the same size later used for substitute maps
        // and for photo bitmaps requested for sharing.
        mMapTileBitmap = new MapTileBitmap(getApplicationContext());
        mMapTileBitmap.initMapSize(EDGELENGTH, 608);

    }

    /**
     * Paired with stop(TAG) in onStop, so the data hub is held only while the activity is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ((IApplicationData) getApplication()).getDataHub().start(TAG);
    }

    /**
     * Attaches every callback that touches views; onPause detaches the same set, so results
     * arriving while paused are not delivered here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        mMapTileBitmap.setCallback(this);
        mSharePagerAdapter.setBitmapLoadedListener(this);
        mSharePagerAdapter.setSharePagerAdapterListener(this);
        mViewPager.addOnPageChangeListener(this);

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mMapTileBitmap.setCallback(null);
        mSharePagerAdapter.setBitmapLoadedListener(null);
        mSharePagerAdapter.setSharePagerAdapterListener(null);
        mViewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ((IApplicationData) getApplication()).getDataHub().stop(TAG);
    }

    /**
     * Releases the adapter's pages and the map renderer and recycles the bitmaps this activity
     * created or received. The null checks and the nulling make each release happen at most once.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mSharePagerAdapter.destroy(mViewPager);


        mSharePagerAdapter.destroy(mViewPager);

        if (mMapTileBitmap != null)
        {
            mMapTileBitmap.destroy();
            mMapTileBitmap = null;
        }

        if (mMapBitmap != null)
        {
            mMapBitmap.recycle();
            mMapBitmap = null;
        }

        if (mIndoorBitmap != null)
        {
            mIndoorBitmap.recycle();
            mIndoorBitmap = null;
        }

        if (mTransparentTrackBitmap != null)
        {
            mTransparentTrackBitmap.recycle();
            mTransparentTrackBitmap = null;

        }
    }

    /**
     * Writes every key that onCreate reads back. The speed/pace mode is stored as its ordinal and
     * the page position under "mViewPagePosition".
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        savedInstanceState.putLong("mWorkoutId", mWorkoutId);
        savedInstanceState.putInt("mSpeedPace", mSpeedPace.ordinal());

        savedInstanceState.putBoolean("mIsDistanceOn", mIsDistanceOn);
        savedInstanceState.putBoolean("mIsDurationOn", mIsDurationOn);
        savedInstanceState.putBoolean("mIsEnergyOn", mIsEnergyOn);
        savedInstanceState.putBoolean("mShowTrack", mShowTrack);

        Bundle bundle = mSharePagerAdapter.getSaveInstanceState();

        savedInstanceState.putBundle("mSharePagerAdapter", bundle);

        savedInstanceState.putInt("mViewPagePosition", mViewPagerPosition);

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * onClickPhoto checks these three permissions and requests them together under PERMS_REQUEST,
     * because the chooser offers both camera capture and gallery files.
     */
    private static final String[] PERMS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private static final int PERMS_REQUEST = 1;

    /**
     * For each denied permission, a false rationale flag marks it as finally denied, and that mark
     * sticks. Otherwise requestPermissions ends as the flag of the last denied entry. Example:
     * read granted, write denied with rationale true, camera granted gives the explanation dialog.
     * An empty result array also shows the explanation, and only all-granted opens the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {

        if (requestCode == PERMS_REQUEST)
        {
            boolean isFinallyDenied = false;
            boolean requestPermissions=true;

            if (permissions.length>0)
            {
                requestPermissions = false;

                for (int index = 0; index < permissions.length; index++)
                {
                    String perm = permissions[index];

                    if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                    {
                        requestPermissions = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);

                        if (!requestPermissions)
                        {
                            isFinallyDenied = true;
                        }
                    }
                }
            }

            if (isFinallyDenied)
            {
                // User finally denied the permissions
                showMessageOk(getString(R.string.Permissions_share_finally), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });
            }
            else if (requestPermissions)
            {
                // User has not yet allows all permissions and requests explanation
                showMessageOk(getString(R.string.Permissions_share_explanation), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });
            }
            else // All permissions granted
            {
                // User adds a picture for his workout
                mViewPagerPosition = mSharePagerAdapter.getCount() - 1;
                openImageIntent();
            }
        }
    }

    /**
     * Shows a one-button dialog; the listeners passed in do nothing, so OK simply dismisses it.
     */
    private void showMessageOk(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(ShareActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), okListener)
                .create()
                .show();
    }

    /**
     * The up arrow closes the activity. The method returns false in every case, including after
     * finish().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)

        {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles only the chooser's request code with RESULT_OK. A Uri in the result is a gallery
     * pick, resolved to a file path. A result without a Uri is treated as a capture into the file
     * that openImageIntent created and stored in mCurrentPhotoPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {


        if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                Uri selectedImageUri;
                if (data == null)
                {
                    selectedImageUri = null;
                }
                else
                {
                    selectedImageUri = data.getData();
                }

                if (selectedImageUri != null)
                {
                    // The resolved path replaces the capture file path, so databaseAddPic
                    // registers the picked file; it inserts only if that path points to an
                    // existing file.
                    mCurrentPhotoPath = FileUtils.getPath(this, selectedImageUri);

                    // add to database
                    databaseAddPic();
                    // update UI
                    loadPhotos();
                }
                else
                {
                    // Capture case: the stored path is registered, the photos are reloaded and the
                    // media scanner is told about the new file.
                    if (!mCurrentPhotoPath.isEmpty())
                    {
                        // add to database
                        databaseAddPic();
                        // update UI
                        loadPhotos();

                        // tell the media scanner about the new file so that it is immediately
                        // available to the user.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        File f = new File(mCurrentPhotoPath);
                        Uri contentUri = Uri.fromFile(f);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);

                        // Cleared so that a later result without a Uri does not register the same
                        // file a second time.
                        mCurrentPhotoPath = "";
                    }

                }


            }
        }
    }

    /**
     * Ties startActivityForResult in openImageIntent to the check in onActivityResult.
     */
    private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 321;


    /**
     * Dispatches on the view id. Footer toggles flip a flag and redraw, the track toggle also
     * updates the adapter's pages, and the share text starts the share path for the current page.
     */
    @Override
    public void onClick(View view)
    {
        Snackbar snackbar;

        switch (view.getId())
        {
            case R.id.share_cancel_textView:
                finish();
                break;
            case R.id.share_distance_imageButton:
                mIsDistanceOn = !mIsDistanceOn;
                updateUI();
                break;
            case R.id.share_duration_imageButton:
                mIsDurationOn ^= true;
                updateUI();
                break;
            case R.id.share_energy_imageButton:
                mIsEnergyOn ^= true;
                updateUI();
                break;
            // Cycles PACE, then SPEED, then OFF, then back to PACE; any other value also lands on
            // PACE.
            case R.id.share_speedpace_imageButton:
                if (mSpeedPace == SpeedPace.PACE)
                {
                    mSpeedPace = SpeedPace.SPEED;
                }
                else if (mSpeedPace == SpeedPace.SPEED)
                {
                    mSpeedPace = SpeedPace.OFF;
                }
                else
                {
                    mSpeedPace = SpeedPace.PACE;
                }
                updateUI();
                break;
            // The adapter is told first so the pages show or hide the track; updateUI then retints
            // the button.
            case R.id.share_track_imageButton:
                mShowTrack ^= true;
                mSharePagerAdapter.showTrack(mViewPager, mShowTrack);

                updateUI();
                break;

            // Nothing happens without a header. A finished map page is shared at once from the
            // held outdoor or indoor bitmap, with no track overlay. A finished photo page is
            // requested asynchronously and shared in onBitmapLoaded. Unfinished or missing pages
            // only show a message.
            case R.id.share_share_textView:
            {
                if (mHeader != null)
                {
                    String headerTitle = getString(Sports.getSportParameter(mHeader.getSport()).name) + ", " + mHeader.getTitle();

                    PageContent pageContent = mSharePagerAdapter.getPageContent(mViewPagerPosition);

                    if (pageContent != null && pageContent.type == SharePagerAdapter2.Type.MAP)
                    {
                        if (pageContent.unfinished)
                        {
                            // Explains why the share is refused, using dark background and light
                            // text colours; the same styling is repeated for each message in this
                            // class.
                            snackbar = Snackbar.make(findViewById(R.id.share_activity_coordinatorLayout), R.string.Can_not_share_uncomplete_map, Snackbar.LENGTH_LONG);

                            // Changing message text color
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_gray_dark));

                            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                            textView.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_whiteshiny));

                            snackbar.show();
                        }
                        else
                        {
                            if (mMapType == MapType.OUTDOOR)
                            {
                                share(ShareActivity.this, EDGELENGTH, headerTitle,
                                        mWorkoutFormater.formatDate(mHeader.getStarttime(),
                                                3), getFooterArray(), mMapBitmap,
                                        null);
                            }
                            else if (mMapType == MapType.INDOOR)
                            {
                                share(ShareActivity.this, EDGELENGTH, headerTitle,
                                        mWorkoutFormater.formatDate(mHeader.getStarttime(),
                                                3), getFooterArray(), mIndoorBitmap, null);
                            }
                        }
                    }
                    else if (pageContent != null && pageContent.type == SharePagerAdapter2.Type.PHOTO)
                    {
                        if (pageContent.unfinished)
                        {
                            snackbar = Snackbar.make(findViewById(R.id.share_activity_coordinatorLayout), R.string.Can_not_share_broken_image, Snackbar.LENGTH_LONG);

                            // Changing message text color
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_gray_dark));

                            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                            textView.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_whiteshiny));

                            snackbar.show();
                        }
                        else
                        {
                            // If we have a photo, the Bitmap will be loaded in the callback onBitmapLoaded();
                            mSharePagerAdapter.getCurrentBitmapAsynchron(mViewPager.getCurrentItem(), EDGELENGTH, 608);
                        }
                    }
                    else
                    {
                        snackbar = Snackbar.make(findViewById(R.id.share_activity_coordinatorLayout), R.string.Can_not_share_empty_photo_or_map, Snackbar.LENGTH_LONG);

                        // Changing message text color
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_gray_dark));

                        TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                        textView.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_whiteshiny));

                        snackbar.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Index 0 of arrayOfChanges reports unfinished tiles and index 1 an empty result. An empty
     * result is replaced by a substitute bitmap with sport 0 and is always marked unfinished, so
     * its map page cannot be shared.
     */
    @Override
    public void onTileBitmapChanged(Bitmap bitmap, boolean[] arrayOfChanges)
    {
        boolean hasUnfinishedTiles = arrayOfChanges[0];
        boolean isEmpty = arrayOfChanges[1];

        if (isEmpty)
        {
            mMapBitmap = SharePicture.makeSubstBitmap(ShareActivity.this, EDGELENGTH, 608, 0);
            hasUnfinishedTiles = true;
        }
        else
        {
            mMapBitmap = bitmap;
        }

        // The page is updated only after loadMap has set the bounds.
        if (mMapTileBoundingBox != null)
        {
            mSharePagerAdapter.updateMap(mViewPager, mMapBitmap, hasUnfinishedTiles);
        }
    }

    /**
     * Keeps the overlay for later photo shares and forwards it, with the failure flag, to the
     * adapter's pages.
     */
    @Override
    public void onTransparentTrack(Bitmap bitmap, boolean failure)
    {
        mTransparentTrackBitmap = bitmap;
        mSharePagerAdapter.updateTrack(mViewPager, mTransparentTrackBitmap, failure);
    }

    /**
     * Receives the photo requested by the share click. The footer rows are built in the same order
     * as getFooterArray: duration, distance, energy, then speed or pace. With all four on and PACE
     * selected there are four rows; with energy off and OFF selected there are two. The track
     * overlay is added only when mShowTrack is set.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap)
    {
        Snackbar snackbar;

        if (mHeader != null && bitmap != null)
        {
            List<String[]> listArray = new ArrayList<>();

            // headerdata
            String headerTitle = getString(Sports.getSportParameter(mHeader.getSport()).name) + ", " + mHeader.getTitle();

            if (mIsDurationOn)
            {
                listArray.add(new String[] { mWorkoutFormater.formatDuration(mHeader.getSegmentsDuration()), getString(R.string.Duration) });
            }

            if (mIsDistanceOn)
            {
                listArray.add(new String[] { mWorkoutFormater.formatDistance(mHeader.getDistsegments(), false), mWorkoutFormater.getUnitDistance() });
            }

            if (mIsEnergyOn)
            {
                listArray.add(new String[] { mWorkoutFormater.formatEnergy(mHeader.getEnergy(), false), mWorkoutFormater.getUnitEnergy() });
            }

            switch (mSpeedPace)
            {
                case SPEED:
                    listArray.add(new String[] { mWorkoutFormater.formatSpeed(mHeader.getEvrv(), false), mWorkoutFormater.getUnitSpeed() });
                    break;
                case PACE:
                    listArray.add(new String[] { mWorkoutFormater.formatPacefromSpeed(mHeader.getEvrv(), false), mWorkoutFormater.getUnitPace() });
                    break;
                case OFF:
                    break;
                default:
                    break;
            }

            String[][] footer = listArray.toArray(new String[listArray.size()][]);


            if (mShowTrack)
            {
                share(ShareActivity.this, EDGELENGTH, headerTitle,
                        mWorkoutFormater.formatDate(mHeader.getStarttime(),
                                3), footer, bitmap, mTransparentTrackBitmap);
            }
            else
            {
                share(ShareActivity.this, EDGELENGTH, headerTitle,
                        mWorkoutFormater.formatDate(mHeader.getStarttime(),
                                3), footer, bitmap, null);
            }
        }
        else
        {
            snackbar = Snackbar.make(findViewById(R.id.share_activity_coordinatorLayout), R.string.Can_not_share_empty_photo_or_map, Snackbar.LENGTH_LONG);

            // Changing message text color
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_gray_dark));

            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_whiteshiny));

            snackbar.show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // nothing to do here
    }

    /**
     * Only moves the dot indicator; the page used for sharing is recorded once scrolling settles,
     * in onPageScrollStateChanged.
     */
    @Override
    public void onPageSelected(int position)
    {
        mDotsIndicatorView.setCurrentDot(position);
        mDotsIndicatorView.invalidate();
    }

    /**
     * The position is read only once scrolling comes to rest, so intermediate pages during a swipe
     * never become the share page. The track button follows the same rule as in updateUI: it shows
     * only on photo pages of outdoor workouts.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            mViewPagerPosition = mViewPager.getCurrentItem();

            PageContent pageContent = mSharePagerAdapter.getPageContent(mViewPagerPosition);

            if (pageContent != null)
            {
                if (pageContent.type == SharePagerAdapter2.Type.PHOTO && mMapType == MapType.OUTDOOR)
                {
                    mTrackImageButton.setVisibility(View.VISIBLE);

                    if (mShowTrack)
                    {
                        mTrackImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
                    }
                    else
                    {
                        mTrackImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
                    }
                }
                else
                {
                    mTrackImageButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Removes the photo row by its id and reloads, so the pager is rebuilt from the database.
     */
    @Override
    public void onBitmapDeleted(long deleteId, String path)
    {
        String selection = "_id" + "=?";
        String[] selectionArgs = new String[] { String.valueOf(deleteId) };
        getContentResolver().delete(MatDbProvider.PHOTOS_DIR_URI, selection,
                selectionArgs);

        // update UI
        loadPhotos();
    }

    /**
     * From API 23 all three permissions must already be granted, or they are requested and
     * onRequestPermissionsResult continues the flow. Below that, permissions come with
     * installation and the chooser opens directly. The position is set to the current last page,
     * and onLoadFinished clamps it once the photos reload.
     */
    @Override
    public void onClickPhoto()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    )
            {
                // User adds a picture for his workout
                mViewPagerPosition = mSharePagerAdapter.getCount() - 1;

                openImageIntent();
            }
            else
            {
                ActivityCompat.requestPermissions(this, PERMS, PERMS_REQUEST);
            }
        }
        else
        {
            // User adds a picture for his workout
            mViewPagerPosition = mSharePagerAdapter.getCount() - 1;

            openImageIntent();
        }
    }

    /**
     * Photos are selected by workout id and ordered by ascending _id, so pages follow insertion
     * order. The header is selected by its _id. An unknown id yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        Loader<Cursor> loader = null;
        CursorLoader cursorLoader;

        switch (loaderId)
        {
            case LOADERID_PHOTOS:
            {
                String selection = "workoutid" + "=?";
                String[] selectionArgs = new String[] {
                                                          String.valueOf(mWorkoutId) };

                cursorLoader = new CursorLoader(this,
                        MatDbProvider.PHOTOS_DIR_URI, null, selection, selectionArgs, "_id" + " ASC");
                loader = cursorLoader;
                break;
            }
            case LOADERID_HEADER:
            {
                String selection = "_id" + "=?";
                String[] selectionArgs = new String[] {
                                                          String.valueOf(mWorkoutId) };

                cursorLoader = new CursorLoader(this,
                        MatDbProvider.WORKOUTHEADER_DIR_URI, null, selection, selectionArgs, null);
                loader = cursorLoader;
                break;
            }
            default:
                break;
        }

        return loader;
    }

    /**
     * Photos: rebuilds the adapter from the cursor, then resets the dots and clamps the page
     * position. Header: builds mHeader, then loads the map and the photos and redraws. The photos
     * query is started only after the header has arrived.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId())
        {
            case LOADERID_PHOTOS:
            {
                // update UI
                mSharePagerAdapter.clearBitmaps(mViewPager);

                if (data != null && !data.isClosed())
                {
                    if (data.getCount() != 0)
                    {
                        while (data.moveToNext())
                        {

                            // The file path is read from column index 8 and the row id from index
                            // 0, so this depends on the column order of the photos table.
                            String path = data.getString(8);
                            long _id = data.getLong(0);

                            // Rows whose file no longer exists on disk are deleted instead of
                            // being added, so the pager shows only loadable photos.
                            File file = new File(path);
                            if (file.exists())
                            {
                                mSharePagerAdapter.addBitmap(path, _id);
                            }
                            else
                            {
                                String selection = "_id" + "=?";
                                String[] selectionArgs = new String[] { String.valueOf(_id) };
                                getContentResolver().delete(MatDbProvider.PHOTOS_DIR_URI, selection, selectionArgs);
                            }
                        }
                    }
                }

                // update Dot indicator
                mSharePagerAdapter.notifyDataSetChanged();
                mDotsIndicatorView.setNumberOfDots(mSharePagerAdapter.getCount());
                mDotsIndicatorView.setCurrentDot(0);
                mDotsIndicatorView.invalidate();

                // here set the current item in viewpager
                if (mViewPagerPosition > mSharePagerAdapter.getCount() - 1)
                {
                    if (mSharePagerAdapter.getCount() > 1)
                    {
                        mViewPagerPosition = mSharePagerAdapter.getCount() - 1;
                    }
                    else
                    {
                        mViewPagerPosition = 0;
                    }
                }

                if (mViewPagerPosition < 0)
                {
                    mViewPagerPosition = 0;
                }

                mViewPager.setCurrentItem(mViewPagerPosition, true);

                updateUI();

                break;
            }
            case LOADERID_HEADER:
                if (data != null && !data.isClosed())
                {
                    int count = data.getCount();

                    // A header is built only when the cursor has at least one row; otherwise
                    // mHeader keeps its previous value, possibly null, and the loads below still
                    // run.
                    if (data.moveToFirst() && count >= 1)
                    {
                        mHeader = MatDbProviderUtils.createMatDbWorkoutHeader(data);
                    }

                    loadMap();
                    loadPhotos();

                    updateUI();
                }
                break;
            default:
                break;
        }

        if (data != null && !data.isClosed())
        {
            data.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // nothing to do here?
    }

    /**
     * The first call creates the loader; later calls restart it, because initLoader on an existing
     * loader would only redeliver its last result rather than query again.
     */
    private void loadPhotos()
    {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADERID_PHOTOS);
        if (loader == null || loader.isReset())
        {
            getSupportLoaderManager().initLoader(LOADERID_PHOTOS, null, this);
        }
        else
        {
            getSupportLoaderManager().restartLoader(LOADERID_PHOTOS, null, this);
        }
    }

    /**
     * Same create-or-restart pattern as loadPhotos, so a second call re-queries the header.
     */
    private void loadWorkoutHeader()
    {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADERID_HEADER);
        if (loader == null || loader.isReset())
        {
            getSupportLoaderManager().initLoader(LOADERID_HEADER, null, this);
        }
        else
        {
            getSupportLoaderManager().restartLoader(LOADERID_HEADER, null, this);
        }
    }

    /**
     * Header type 0 means outdoor and 1 means indoor; any other type is decided by the header's
     * GPS value, where greater than zero means outdoor. Outdoor sets the bounds once, which starts
     * the tile rendering. Indoor builds a substitute picture for the sport and puts it on the map
     * page directly.
     */
    private void loadMap()
    {
        if (mHeader != null)
        {
            // check for outdoor or indoor workout
            if (mHeader.getType() == 0)
            {
                mMapType = MapType.OUTDOOR;
            }
            else if (mHeader.getType() == 1)
            {
                mMapType = MapType.INDOOR;
            }
            else // undefined workout type
            {
                // decide by the GPS data of the workout
                if (mHeader.getGps() > 0)
                {
                    mMapType = MapType.OUTDOOR;
                }
                else
                {
                    mMapType = MapType.INDOOR;
                }
            }
        }

        if (mMapType == MapType.OUTDOOR)
        {
            if (mHeader != null)
            {
                if (mMapTileBoundingBox == null)
                {
                    // The bounding box takes maxlat, minlon, minlat, maxlon in that order, and
                    // initBounds gets the pixel padding and the workout id with it.
                    mMapTileBoundingBox = new MapTileBoundingBox(
                            mHeader.getMaxlat(), mHeader.getMinlon(),
                            mHeader.getMinlat(), mHeader.getMaxlon());
                    mMapTileBitmap.initBounds(mMapTileBoundingBox, mPadding, mWorkoutId);
                }
            }
        }
        else if (mMapType == MapType.INDOOR)
        {
            mIndoorBitmap = SharePicture
                    .makeSubstBitmap(ShareActivity.this, EDGELENGTH, 608, mHeader.getSport());

            mSharePagerAdapter.updateMap(mViewPager, mIndoorBitmap, true);
        }
    }

    /**
     * Tints the toggles to match the current flags and shows or hides the track button for the
     * current page. It then hides the controls whose header value is zero or less and redraws the
     * header and footer images at the pager's width.
     */
    private void updateUI()
    {
        if (mIsDistanceOn)
        {
            mDistanceImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
        }
        else
        {
            mDistanceImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
        }

        if (mIsDurationOn)
        {
            mDurationImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
        }
        else
        {
            mDurationImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
        }

        if (mIsEnergyOn)
        {
            mEnergyImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
        }
        else
        {
            mEnergyImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
        }

        switch (mSpeedPace)
        {
            case SPEED:
                mSpeedPaceImageButton.setImageResource(R.drawable.ic_sel_speed_bl);
                mSpeedPaceImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
                break;

            case PACE:
                mSpeedPaceImageButton.setImageResource(R.drawable.ic_sel_pace_bl);
                mSpeedPaceImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
                break;

            case OFF:
                mSpeedPaceImageButton.setImageResource(R.drawable.ic_sel_speed_bl);
                mSpeedPaceImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
                break;

            default:
                break;
        }

        int position = mViewPager.getCurrentItem();

        PageContent pageContent = mSharePagerAdapter.getPageContent(position);

        if (pageContent != null)
        {
            if (pageContent.type == SharePagerAdapter2.Type.PHOTO && mMapType == MapType.OUTDOOR)
            {
                mTrackImageButton.setVisibility(View.VISIBLE);

                if (mShowTrack)
                {
                    mTrackImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_dark));
                }
                else
                {
                    mTrackImageButton.setColorFilter(ContextCompat.getColor(ShareActivity.this, R.color.mivatec20_font_gray_light));
                }

            }
            else
            {
                mTrackImageButton.setVisibility(View.GONE);
            }
        }


        // headerdata
        String headerTitle = "";
        String headerSubLine = "";

        if (mHeader != null)
        {
            // Hiding a button also clears its flag, so the footer built in getFooterArray or
            // onBitmapLoaded never lists a value the workout does not have. For example, an energy
            // of 0 removes the energy row.
            if (mHeader.getEnergy() <= 0)
            {
                mEnergyImageButton.setVisibility(View.GONE);
                mIsEnergyOn = false;
            }

            if (mHeader.getSegmentsDuration() <= 0)
            {
                mDurationImageButton.setVisibility(View.GONE);
                mIsDurationOn = false;
            }

            if (mHeader.getTotdist() <= 0)
            {
                mDistanceImageButton.setVisibility(View.GONE);
                mIsDistanceOn = false;
            }

            if (mHeader.getEvrv() <= 0)
            {
                mSpeedPace = SpeedPace.OFF;
                mSpeedPaceImageButton.setVisibility(View.GONE);
            }

            headerTitle = getString(Sports.getSportParameter(mHeader.getSport()).name) + ", " + mHeader.getTitle();
            headerSubLine = mWorkoutFormater.formatDate(mHeader.getStarttime(), 3);
        }

        mHeaderImageView.setImageBitmap(SharePicture.makeShareHeader(ShareActivity.this, mViewPager
                .getWidth(), headerTitle, headerSubLine));

        mBottomImageView.setImageBitmap(SharePicture.makeShareFooter(ShareActivity.this, mViewPager
                        .getWidth(),
                getFooterArray()));
    }

    /**
     * Creates the share image, save it and calls the share intent
     *
     * @param mapBitmap   the map picture (with photos)
     * @param trackBitmap the transparent track image
     */
    private static void share(Activity activity, int edgeLen, String header, String subtitle,
            String[][] columns, Bitmap mapBitmap, Bitmap trackBitmap)
    {
        Snackbar snackbar;
        Bitmap screenshot = null;
        if (mapBitmap == null || header == null || subtitle == null)
        {

            snackbar = Snackbar.make(activity.findViewById(R.id.share_activity_coordinatorLayout), R.string.Can_not_share_empty_photo_or_map, Snackbar.LENGTH_LONG);

            // Changing message text color
            View sbView = (snackbar).getView();
            sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.mivatec20_gray_dark));

            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.mivatec20_whiteshiny));

            snackbar.show();
            return;
        }

        if (columns == null || columns.length < 1)
        {
            snackbar = Snackbar.make(activity.findViewById(R.id.share_activity_coordinatorLayout), R.string.Add_at_least_one_workout_value, Snackbar.LENGTH_LONG);

            // Changing message text color
            View sbView = (snackbar).getView();
            sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.mivatec20_gray_dark));

            TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.mivatec20_whiteshiny));

            snackbar.show();
            return;
        }


        // create the share image
        screenshot = SharePicture.makeSharedBitmap(activity,
                edgeLen, header, subtitle,
                columns,
                mapBitmap,
                trackBitmap);


        // clean share provider file location from pictures
        File fileDir = ShareContentProvider.getFile(activity);
        // Removes the previous share image before the new one is written to the same location.
        if (fileDir.exists())
        {
            fileDir.delete();
        }

        try (OutputStream out = new FileOutputStream(ShareContentProvider.getFile(activity)))
        {
            // Written at quality 100 in the provider's compression format. The chooser below reads
            // this file through the content URI; a failed write opens no chooser.

            // Writing to the FileOutputStream
            if (!screenshot.compress(ShareContentProvider.COMPRESS_FORMAT, 100, out))
                throw new IOException("compression did not complete");
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }


        // The URI's last segment changes with the current time on each share, while the bytes
        // always go to the single file from ShareContentProvider.getFile.
        final Uri uri = Uri.parse("content://" + activity.getResources().getString(R.string.app_package)
                + File.separator + Swatch.getInstance().currentTimeMillis() + "screenshot.jpg");

        Intent sendIntent = new Intent();

        // stick the uri as hard reference to the intent
        sendIntent.setAction(Intent.ACTION_SEND);
        // Add the URI to the Intent.
        sendIntent.setData(uri);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Set the MIME type

        sendIntent.setType("image/jpeg");
        // Start the Activity
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.Share_your_Workout)));

        // The activity closes as soon as the chooser starts; only an early return above keeps it
        // open.
        activity.finish();
    }

    /**
     * Creates the capture file first, then builds one explicit capture intent per camera activity
     * with EXTRA_OUTPUT pointing at that file. A gallery chooser lists them as initial intents. If
     * creating the file throws, the error is printed and no chooser opens.
     */
    private void openImageIntent()
    {
        try
        {
            File file = createImageFile();
            mCurrentPhotoPath = file.getAbsolutePath();

            List<Intent> intentList = new ArrayList<>();
            Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(pickIntent, 0);
            for (ResolveInfo res : listCam)
            {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(pickIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                intentList.add(intent);
            }

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


            Intent chooserIntent = Intent.createChooser(galleryIntent,
                    getString(R.string.Select_source));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList
                    .toArray(new Parcelable[intentList.size()]));

            startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only an existing file at a non-empty path is inserted. The row links the file to the workout
     * with a valid flag and a timestamp from Swatch, and adds the workout's end position and
     * totals when the header is loaded.
     */
    private void databaseAddPic()
    {
        if (mCurrentPhotoPath == null)
        {
            return;
        }
        if (mCurrentPhotoPath.isEmpty())
        {
            return;
        }

        File file = new File(mCurrentPhotoPath);

        if (file.exists())
        {
            boolean validity = true;

            ContentValues values = new ContentValues();

            String fileName = file.getAbsolutePath();

            values.put("workoutid", mWorkoutId);
            values.put("filename", fileName);
            values.put("valid", validity);
            values.put("timestamp", Swatch.getInstance().syncedTimeMillis());


            if (mHeader != null)
            {
                values.put("lat", mHeader.getEndlat());
                values.put("lon", mHeader.getEndlon());
                values.put("altitude", mHeader.getEndele());
                values.put("duration", mHeader.getSegmentsDuration());
                values.put("distance", mHeader.getDistsegments());
                values.put("segment", mHeader.getSegments());
            }

            getContentResolver().insert(MatDbProvider.PHOTOS_DIR_URI, values);
        }
    }

    /**
     * The temporary file is named "JPEG_", then the local time as yyyyMMdd_HHmmss, then "_", then
     * digits that createTempFile adds to keep the name unique, then ".jpg". It is placed in
     * Global.PHOTO_DIRECTORY.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Global.PHOTO_DIRECTORY      /* directory */
        );

        // Save the path for use when the capture result arrives
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Builds the footer as {value, unit label} pairs from the enabled switches. With no header the
     * array is empty, which share() rejects with the "add at least one value" message. For
     * example, duration on, distance and energy off and PACE selected gives two rows.
     */
    private String[][] getFooterArray()
    {
        List<String[]> listArray = new ArrayList<>();

        // headerdata
        if (mHeader != null)
        {

            if (mIsDurationOn)
            {
                listArray.add(new String[]{
                        mWorkoutFormater.formatDuration(mHeader.getSegmentsDuration()),
                        getString(R.string.Duration)});
            }

            if (mIsDistanceOn)
            {
                listArray.add(new String[]{
                        mWorkoutFormater.formatDistance(mHeader.getDistsegments(), false),
                        mWorkoutFormater.getUnitDistance()
                });
            }

            if (mIsEnergyOn)
            {
                listArray.add(new String[]{
                        mWorkoutFormater.formatEnergy(mHeader.getEnergy(), false),
                        mWorkoutFormater.getUnitEnergy()});
            }

            switch (mSpeedPace)
            {
                case SPEED:
                    listArray.add(new String[]{
                            mWorkoutFormater.formatSpeed(mHeader.getEvrv(), false),
                            mWorkoutFormater.getUnitSpeed()});
                    break;

                case PACE:
                    listArray.add(new String[]{
                            mWorkoutFormater.formatPacefromSpeed(mHeader.getEvrv(), false),
                            mWorkoutFormater.getUnitPace()});
                    break;

                case OFF:
                    break;

                default:
                    break;
            }
        }

        return listArray.toArray(new String[listArray.size()][]);
    }

}

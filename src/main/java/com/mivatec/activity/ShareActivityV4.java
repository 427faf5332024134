/*
 * Builds a square share image for one workout and starts a send chooser for it. The image is drawn
 * either over a rendered map of the route or over one of the workout's photos, and toggles choose
 * which stats it shows. Two cursor loaders feed the screen: loader 2 reads the workout row, and
 * loader 1 reads that workout's photo rows. When the workout row arrives, the code picks a map
 * type, starts the route overlay task and calls setMode. Many state changes end in
 * updateToggleButtons, which repaints the previews and buttons from the shared ShareSettings.
 * shareImage composes a 1080-pixel JPEG and passes it on through a FileProvider URI.
 */
package com.mivatec.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.MiscHelpers;
import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.ConnectivityReceiver;
import com.mivatec.views.dotindicator.DotsIndicatorView;

import app.gallery.GalleryItem;
import app.gallery.ImagePagerAdapter;
import app.prefs2.NetworkUtils;
import app.prefs2.TimeSource;
import app.storage.StoragePaths;
import app.ui2.DialogClickListener;
import app.ui2.ShareDialogClickListener;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.RouteBitmapFactory;
import app.workout.model.WorkoutSummary;
import com.mivatec.utils.maptile.MapTileBoundingBox;
import app.workout2.LayoutWaiter;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import base.BaseActivity;


import map.GeoPoint;
import map.TileDownloader;
import map.TileMapView;
import map.TileStore;

import androidx.core.app.ActivityCompat;


import shareimage.ShareImageRenderer;

import androidx.core.content.ContextCompat;

import app.util.StringUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the callback for its own buttons, loaders, pager, map renderer, image loader and route
 * task. The pager listeners are attached in onResume and cleared in onPause, and the map listener
 * is attached in onStart and cleared in onStop, so those callbacks reach the activity only while
 * it is started or resumed.
 */
public class ShareActivityV4 extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener,
        TileMapView.Listener,
        ImagePagerAdapter.BitmapLoadListener,
        ImagePagerAdapter.ShareListener,
        RouteBitmapFactory.ShareCallback {

    /**
     * onRequestPermissionsResult skips any entry that does not apply at the running API level.
     * This lets the list hold both the older storage pair and READ_MEDIA_IMAGES without a denial
     * of a non-applicable entry blocking the photo picker.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA
    };
    /**
     * Left, top, right, bottom in pixels. loadMapTiles subtracts [0] and [2] from the view width
     * and [1] and [3] from the height when it fits the route. With the 1080-pixel renderer this
     * leaves 980 by 764 pixels for the route bounds.
     */
    public final int[] mapPadding = new int[]{50, 50, 50, 266};
    public UnitFormatter formatter;
    public SharedPreferences prefs;
    public RouteBitmapFactory trackLoader;
    public MapTileBoundingBox trackBounds;
    public ImagePagerAdapter pagerAdapter = null;
    public ViewPager viewPager = null;
    /**
     * isPro is refreshed in onResume from NetworkUtils.hasAnyTransport and only decides whether
     * the map message is shown. tileLoaded is set once loadMapTiles has finished its setup, so
     * later calls do not lay out the map again.
     */
    public boolean isPro, tileLoaded;
    public WorkoutSummary workout;
    public TileMapView mapRenderer;
    /**
     * overlayBitmap arrives from the route task through onRouteBitmap. Both bitmaps are recycled
     * in onDestroy, so they must not be used after that.
     */
    public Bitmap photoBitmap, overlayBitmap;
    public DotsIndicatorView dotsIndicator;
    public ImageView previewImage, previewStatsImage, placeholderImage;
    public ImageButton mapModeButton, photoModeButton, distanceButton, durationButton, energyButton, speedPaceButton;
    public ImageButton refreshButton, deletePhotoButton;
    public TextView shareText, messageText;
    public View controlsPanel;

    /**
     * Holds every per-screen choice. speedPace is 0 for a speed row, 1 for a pace row and 2 for no
     * row. mode is 0 for the map and 1 for a photo. mapType 1, 2 and 0 select which of three
     * preference keys the toggles are saved under in onStop and read back from in onLoadFinished.
     */
    public static final class ShareSettings {
        public boolean showDistance, showDuration, showEnergy;
        public int speedPace, mode, mapType, viewPagerPosition;
        public String currentPhotoPath;
        public long workoutId;

        /**
         * Starts with every stat shown, the pace row and photo mode. workoutId -1 means no
         * workout, and onCreate then starts no workout loader.
         */
        public ShareSettings() {
            showDistance = true;
            showDuration = true;
            showEnergy = true;
            speedPace = 1;
            workoutId = -1;
            mode = 1;
            mapType = 0;
        }

        /**
         * Reads only the four toggle fields; mode, mapType and the other fields are left as they
         * are. Null or empty input changes nothing. The fields are assigned one at a time, so a
         * missing key keeps only the fields after it: with no "isEnergyOn" key, distance and
         * duration take the stored values, while energy and speedPace keep their current ones.
         */
        public final void loadFromJson(String jsonString) {
            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    JSONObject o = new JSONObject(jsonString);
                    this.showDistance = o.getBoolean("isDistanceOn");
                    this.showDuration = o.getBoolean("isDurationOn");
                    this.showEnergy = o.getBoolean("isEnergyOn");
                    this.speedPace = o.getInt("speedPace");
                } catch (Exception e) {
                    // NOP
                }
            }
        }

        /**
         * Writes the same four keys that loadFromJson reads, so a saved and reloaded settings
         * object keeps its toggles.
         */
        public final String toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("isDistanceOn", this.showDistance);
                o.put("isDurationOn", this.showDuration);
                o.put("isEnergyOn", this.showEnergy);
                o.put("speedPace", this.speedPace);
            } catch (Exception e) {
                // NOP
            }
            return o.toString();
        }
    }

    /**
     * The one settings object that the click handlers, loaders, lifecycle methods and preview
     * rendering all read and write.
     */
    public final ShareSettings settings = new ShareSettings();

    /**
     * The activity result API requires registration before the activity reaches the started state,
     * which a constructor satisfies. The photo flow in this class uses startActivityForResult and
     * onActivityResult.
     */
    public ShareActivityV4() {
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });
    }

    /**
     * Needs a base bitmap and both titles, and at least one stats row; otherwise it shows a
     * snackbar and returns. bmap2 may be null, as in map mode. On success the method starts a
     * chooser and finishes the calling activity.
     */
    public static void shareImage(Activity context, String title1, String title2,
                                  String[][] stats, Bitmap bmap1, Bitmap bmap2) {
        if (bmap1 == null || title1 == null || title2 == null) {
            final Snackbar sb = Snackbar.make(context.findViewById(R.id.drawer_layout), 2131951707, Snackbar.LENGTH_LONG);
            final int co = ContextCompat.getColor(context, 2131100558);
            final View smb = sb.getView();
            smb.setBackgroundColor(co);
            ((TextView) smb.findViewById(R.id.snackbar_text)).
                    setTextColor(ContextCompat.getColor(context, 2131100479));
            sb.show();
            return;
        }
        // An empty stats array happens when the distance, duration and energy toggles are all off
        // and speedPace is 2, because buildStatsRows then adds no rows.
        if (stats == null || stats.length < 1) {
            final Snackbar sb = Snackbar.make(context.findViewById(R.id.drawer_layout), 2131951628, Snackbar.LENGTH_LONG);
            final int co = ContextCompat.getColor(context, 2131100479);
            final View smb = sb.getView();
            smb.setBackgroundColor(co);
            ((TextView) smb.findViewById(R.id.snackbar_text)).
                    setTextColor(ContextCompat.getColor(context, 2131100558));
            sb.show();
            return;
        }
        final int IMAGE_SIZE = 1080;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The output is a fixed 1080 by 1080 ARGB_8888 bitmap, about 4.67 MB (1080 × 1080 × 4
        // bytes).
        final Bitmap bmpOut = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE,
                Bitmap.Config.ARGB_8888);
        final Canvas cvsOut = new Canvas(bmpOut);
        final Rect src = new Rect();
        final RectF dst = new RectF();
        // The source rectangle is the whole of bmap1 and the destination is the whole output, so a
        // non-square source is stretched. A 4000 by 3000 photo is scaled by 0.27 across and 0.36
        // down.
        src.top = 0;
        src.left = 0;
        src.right = bmap1.getWidth();
        src.bottom = bmap1.getHeight();
        dst.top = 0;
        dst.left = 0;
        dst.right = IMAGE_SIZE;
        dst.bottom = IMAGE_SIZE;
        cvsOut.drawBitmap(bmap1, src, dst, paint);
        // The overlay is rendered at the full output size and drawn at the origin. It is recycled
        // straight away because drawBitmap has already copied its pixels into bmpOut.
        final Bitmap bmap2scaled = ShareImageRenderer.renderOverlay(context, IMAGE_SIZE, bmap2);
        cvsOut.drawBitmap(bmap2scaled, 0, 0, paint);
        bmap2scaled.recycle();
        final Bitmap bmap3 = ShareImageRenderer.renderStats(context, IMAGE_SIZE, stats, title1, title2);
        // The stats strip is drawn so that its bottom meets the bottom of the output. A strip 300
        // pixels high has its top at 780.
        cvsOut.drawBitmap(bmap3, 0, IMAGE_SIZE - bmap3.getHeight(), paint);
        bmap3.recycle();
        // The folder is in app-private files storage. mkdir returns false when the folder already
        // exists, and that result is not checked. FileProvider.getUriForFile below throws if its
        // configured paths do not cover this folder.
        final File shareFolder = new File(context.getApplicationContext().getFilesDir(), "shared_files");
        shareFolder.mkdir();
        // The file name is fixed, so each share overwrites the image written by the one before.
        final File newFile = new File(shareFolder.getPath(), "mivatec.jpg");
        // Write failures are logged, and no chooser is opened.
        try (final FileOutputStream stream = new FileOutputStream(newFile)) {
            if (!bmpOut.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("JPEG compression did not complete");
            }
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Passes a content URI with the provider's authority, not a file path, so the receiving
        // app can read a file that is private to this app.
        final Uri contentUri = FileProvider.getUriForFile(context, "com.mivatec.fileprovider", newFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        context.startActivity(Intent.createChooser(share, context.getString(2131952199)));
        // Finishes the activity that asked for the share, so leaving the chooser does not return
        // to it.
        context.finish();
    }

    /**
     * Receives the bitmap that ImagePagerAdapter.SingleImageLoader loads for a stored photo,
     * started by the share click. A null bitmap, or a workout not yet loaded, ends in the snackbar
     * below. The rows are built in the same order as buildStatsRows, so the shared image matches
     * the stats preview.
     */
    @Override
    public final void onImageLoaded(Bitmap bitmap) {
        if (this.workout != null && bitmap != null) {
            final ArrayList<String[]> statsList = new ArrayList<>();
            // The first title is the sport's name string and the workout title, joined by
            // builderOf with ", ". It is passed as shareImage's first title; the formatted start
            // time is the second.
            final StringBuilder title1 = StringUtils2.builderOf(getString(SportTypes.getById(this.workout.sport).name), ", ");
            final String title2 = title1.append(this.workout.title).toString();

            if (settings.showDuration) {
                statsList.add(new String[]{UnitFormatter.formatHms(workout.segmentsDuration), getString(2131951773)});
            }
            if (settings.showDistance) {
                statsList.add(new String[]{formatter.formatDistancePrecise(workout.distSegments, false),
                        formatter.getDistanceUnit()});
            }
            if (settings.showEnergy) {
                statsList.add(new String[]{formatter.formatEnergy(workout.energy, false),
                        formatter.getEnergyUnit()});
            }
            // speedPace 2, or any other value, adds no fourth row.
            switch (settings.speedPace) {
                case 0:
                    statsList.add(new String[]{formatter.formatSpeed(workout.evrV, false),
                            formatter.getSpeedUnit()});
                    break;
                case 1:
                    statsList.add(new String[]{formatter.formatSpeedAsPace(workout.evrV, false),
                            formatter.getPaceUnit()});
                    break;
            }
            final String[][] stats = statsList.toArray(new String[statsList.size()][]);
            // In photo mode the route overlay is drawn over the photo; in other modes no overlay
            // is passed.
            if (settings.mode == 1) {
                shareImage(this, title2, UnitFormatter.formatDate(3,
                        this.workout.startTime), stats, bitmap, this.overlayBitmap);
            } else {
                shareImage(this, title2, UnitFormatter.formatDate(3,
                        this.workout.startTime), stats, bitmap, null);
            }
        } else {
            final Snackbar sb = Snackbar.make(findViewById(R.id.drawer_layout), 2131951707, Snackbar.LENGTH_LONG);
            final int co = ContextCompat.getColor(this, 2131100479);
            final View smb = sb.getView();
            smb.setBackgroundColor(co);
            ((TextView) smb.findViewById(R.id.snackbar_text)).
                    setTextColor(ContextCompat.getColor(this, 2131100558));
            sb.show();
        }
    }

    /**
     * File.createTempFile puts a generated number between the timestamped prefix and ".jpg", so
     * two calls in the same second still give different files. If getExternalFilesDir returns
     * null, createTempFile falls back to the default temporary directory. The path is stored in
     * settings so that onActivityResult can record the photo after the camera has written it.
     */
    public final File createImageFile() throws IOException {
        final String currentPhotoPath;
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = StringUtils2.concat("JPEG_", timeStamp, "_");
        final File image = File.createTempFile(imageFileName, ".jpg",
                this.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        currentPhotoPath = image.getAbsolutePath();
        this.settings.currentPhotoPath = currentPhotoPath;
        return image;
    }

    /**
     * Does nothing without a non-empty path. The new row links the path to settings.workoutId. End
     * position, altitude, duration, distance and segment are added only once the workout row has
     * been loaded. The timestamp comes from TimeSource rather than the system clock.
     */
    public final void insertPhotoRecord() {
        if (settings.currentPhotoPath == null) return;
        if (settings.currentPhotoPath.isEmpty()) return;
        final ContentValues values = new ContentValues();
        values.put("workoutid", settings.workoutId);
        values.put("filename", settings.currentPhotoPath);
        values.put("valid", true);
        values.put("timestamp", TimeSource.getInstance2().currentAdjusted());
        if (workout != null) {
            values.put("lat", workout.endLat);
            values.put("lon", workout.endLon);
            values.put("altitude", workout.endEle);
            values.put("duration", workout.segmentsDuration);
            values.put("distance", workout.totDist);
            values.put("segment", workout.segments);
        }
        getContentResolver().insert(MatDbProvider.CONTENT_URI_PHOTOS, values);
    }

    /**
     * Keeps the dot indicator on the selected page; invalidate is called so the dot redraws at
     * once.
     */
    @Override
    public final void onPageSelected(int position) {
        this.dotsIndicator.setCurrentDot(position);
        this.dotsIndicator.invalidate();
    }

    /**
     * Feeds both the stats preview and the shared image. It gives up to four [value, unit label]
     * rows, in this order: duration, distance, energy, then speed or pace. Before the workout
     * loads it returns an empty array, which shareImage rejects.
     */
    public final String[][] buildStatsRows() {
        final ArrayList<String[]> statsList = new ArrayList<>();
        if (this.workout == null) return statsList.toArray(new String[statsList.size()][]);
        if (settings.showDuration) {
            statsList.add(new String[]{UnitFormatter.formatHms(workout.segmentsDuration), getString(2131951773)});
        }
        if (settings.showDistance) {
            statsList.add(new String[]{formatter.formatDistancePrecise(workout.distSegments, false),
                    formatter.getDistanceUnit()});
        }
        if (settings.showEnergy) {
            statsList.add(new String[]{formatter.formatEnergy(workout.energy, false),
                    formatter.getEnergyUnit()});
        }
        switch (settings.speedPace) {
            case 0:
                statsList.add(new String[]{formatter.formatSpeed(workout.evrV, false),
                        formatter.getSpeedUnit()});
                break;
            case 1:
                statsList.add(new String[]{formatter.formatSpeedAsPace(workout.evrV, false),
                        formatter.getPaceUnit()});
                break;
        }
        return statsList.toArray(new String[statsList.size()][]);
    }

    /**
     * Runs only for mapType 1, and only once per activity, because of the trackBounds and
     * tileLoaded checks. It picks the largest zoom, capped at 18, at which the route bounds fit
     * inside the padded area. Worked example: a route 0.01° wide gives X = 0.01/360 ≈ 2.78e-5, and
     * 980/256/X ≈ 137,800, whose log2 ≈ 17.07 floors to zoom 17. The vertical axis gives its own
     * value, and the smaller of the two is used.
     */
    public final void loadMapTiles() {
        if (settings.mapType == 1) {
            if (this.workout != null && this.trackBounds == null && !tileLoaded) {
                final MapTileBoundingBox bounds = new MapTileBoundingBox(this.workout.maxLat, this.workout.maxLon,
                        this.workout.minLat, this.workout.minLon);
                this.trackBounds = bounds;
                final TileMapView map = mapRenderer;
                final long workoutId = settings.workoutId;
                map.bottomInset = 216.0F;
                TileStore.pruneCache(map.context);
                final int w = map.viewWidth - mapPadding[0] - mapPadding[2];
                final int t = map.viewHeight - mapPadding[1] - mapPadding[3];
                // The vertical extent from mercatorY divided by PI plays the role that dX/360
                // plays across, and both go into the same log2 formula.
                final double Y = (MiscHelpers.mercatorY(bounds.north) - MiscHelpers.mercatorY(bounds.south)) / Math.PI;
                double dX = bounds.east - bounds.west;
                // When the route crosses ±180°, east is less than west. For example, west 179 and
                // east -179 give -358, and adding 360 gives the real width of 2°.
                if (dX < 0) /* crosses the antimeridian */ {
                    dX += 360;
                }
                final double X = dX / 360.0;
                map.zoom = Math.min(Math.min((int) Math.floor(Math.log(t / 256.0 / Y) / Math.log(2.0)),
                        (int) Math.floor(Math.log(w / 256.0 / X) / Math.log(2.0))), 18);
                GeoPoint topLeft = map.latLonToPoint(bounds.north, bounds.west, map.zoom);
                GeoPoint bottomRight = map.latLonToPoint(bounds.south, bounds.east, map.zoom);
                // Here the GeoPoint fields hold pixel coordinates: latitude is x and longitude is
                // y. dx and dy are half of the space left over, so the route is centred. dy also
                // takes off the bottom padding, so the route is centred above it. A route 700
                // pixels wide gives dx = (1080 - 700) / 2 = 190.
                double dx = (map.viewWidth - (bottomRight.latitude - topLeft.latitude)) / 2.;
                double dy = (map.viewHeight - (bottomRight.longitude - topLeft.longitude) - mapPadding[3]) / 2.; // account for padding
                map.pixelOrigin = new GeoPoint(topLeft.latitude - dx, topLeft.longitude - dy);
                // corners of the visible area in degrees
                final double scale = 1 << map.zoom;
                final double leftLon = (map.pixelOrigin.latitude / scale - map.worldOrigin.latitude) / map.scaleX;
                final double topLat = (Math.atan(Math.exp((map.pixelOrigin.longitude / scale - map.worldOrigin.longitude)
                        / -map.scaleY)) * 2.0 - 1.5707963267948966) / 0.017453292519943295;
                final double rightLon = ((map.viewWidth + map.pixelOrigin.latitude) / scale
                        - map.worldOrigin.latitude) / map.scaleX;
                final double bottomLat = (Math.atan(Math.exp(((map.viewHeight + map.pixelOrigin.longitude) / scale
                        - map.worldOrigin.longitude) / -map.scaleY)) * 2.0 - 1.5707963267948966) / 0.017453292519943295;
                // These are the usual slippy-map tile indices, kept under the field names as they
                // stand. The column from longitude, (lon + 180) / 360 · 2^zoom, goes into minTileY
                // and maxTileY; for example, lon 0 at zoom 1 gives column 1. The row from latitude
                // goes into maxTileX and minTileX, and the bottom latitude gives the larger row
                // index.
                final double tileCount = Math.pow(2.0, map.zoom);
                map.minTileY = (int) ((leftLon + 180.0) / 360.0 * tileCount);
                map.maxTileY = (int) ((rightLon + 180.0) / 360.0 * tileCount);
                final double tanBottom = Math.tan(Math.toRadians(bottomLat));
                map.maxTileX = (int) ((1.0 - Math.log(1.0 / Math.cos(Math.toRadians(bottomLat)) + tanBottom) / Math.PI)
                        * tileCount / 2.0);
                final double tanTop = Math.tan(Math.toRadians(topLat));
                map.minTileX = (int) ((1.0 - Math.log(1.0 / Math.cos(Math.toRadians(topLat)) + tanTop) / Math.PI)
                        * tileCount / 2.0);
                map.networkMonitor.listener = map;
                map.needsRedraw = true;
                // The refresh button later reuses the same tile range, in the same argument order.
                map.fillTileRange(map.minTileY, map.maxTileY, map.maxTileX, map.minTileX);
                map.validateTiles();
                map.redraw();
                // A track load starts only for a real workout id. A load that is still pending or
                // running is cancelled first, so only one runs at a time. The new task is given a
                // snapshot of zoom, world origin, scales and pixel origin, so the track is drawn
                // with the same projection as the tiles.
                if (workoutId >= 0L) {
                    if (map.loadTask != null &&
                            (map.loadTask.getStatus() == AsyncTask.Status.RUNNING ||
                                    map.loadTask.getStatus() == AsyncTask.Status.PENDING)) {
                        map.loadTask.cancel(true);
                    }
                    map.loadTask = new TileMapView.LoadTrackTask(map, map.zoom,
                            map.worldOrigin.latitude, map.worldOrigin.longitude,
                            map.scaleX, map.scaleY,
                            map.pixelOrigin.latitude,
                            map.pixelOrigin.longitude);
                    map.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{workoutId});
                }
                tileLoaded = true;
            }
        } else {
            // For map types other than 1 no tiles are loaded, and only the message text is hidden.
            messageText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates loader 1 if it does not exist or has been reset; otherwise it restarts it so the
     * photo query runs again for the current workoutId. Photo inserts and deletes call it so the
     * pager shows the change.
     */
    public final void restartPhotoLoader() {
        final Loader<Cursor> loader = getSupportLoaderManager().getLoader(1);
        if (loader == null || loader.isReset()) {
            getSupportLoaderManager().initLoader(1, null, this);
        } else {
            getSupportLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * The output file is created before any intent, so every camera intent gets the same
     * EXTRA_OUTPUT URI. Each camera activity found becomes an explicit intent and is offered
     * beside an OPEN_DOCUMENT image picker in one chooser. The result comes back to
     * onActivityResult under request code 321. If the file cannot be created, nothing is launched.
     */
    public final void launchPhotoPicker() {
        try {
            final File photoFile = createImageFile();
            String currentPhotoPath = photoFile.getAbsolutePath();
            settings.currentPhotoPath = currentPhotoPath;
            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                final Uri contentUri = FileProvider.getUriForFile(this, "com.mivatec.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                cameraIntents.add(intent);
            }
            final Intent pickerIntent = new Intent();
            pickerIntent.setType("image/*");
            pickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            // EXTRA_INITIAL_URI exists from API 26. The picker opens at the last URI the user
            // picked, which onActivityResult stores; before any pick it opens at the primary
            // storage Pictures document.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    pickerIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            Uri.parse(prefs
                                    .getString("LAST_KNOWN_PICTURE_URI_KEY",
                                            "content://com.android.externalstorage" +
                                                    ".documents/document/primary:Pictures")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final Intent chooserIntent = Intent.createChooser(pickerIntent, getString(2131952154));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, 321);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 0 lays out the map and mode 1 reloads the photos; any other value is only stored.
     * Callers follow with updateToggleButtons to repaint.
     */
    public final void setMode(int mode) {
        this.settings.mode = mode;
        if (mode == 0) {
            loadMapTiles();
        } else if (mode == 1) {
            restartPhotoLoader();
        }
    }

    /** The route overlay drawn by RouteBitmapFactory; stored before updateToggleButtons reads it. */
    @Override
    public void onRouteBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        updateToggleButtons();
    }

    /**
     * The central repaint. It sets each button from settings. Then, for a loaded workout, any stat
     * with a zero or negative value has its button hidden and its flag forced off, and the
     * previews are redrawn. Because onStop saves these flags, a forced-off stat also stays off in
     * the stored settings. The previews use viewPager.getWidth(), so this must run after layout,
     * which is why onCreate waits for it with LayoutWaiter.
     */
    public final void updateToggleButtons() {
        if (settings.showDistance) {
            distanceButton.setPressed(true);
            distanceButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
        } else {
            distanceButton.setPressed(false);
            distanceButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
        }
        if (settings.showDuration) {
            durationButton.setPressed(true);
            durationButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
        } else {
            durationButton.setPressed(false);
            durationButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
        }
        if (settings.showEnergy) {
            energyButton.setPressed(true);
            energyButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
        } else {
            energyButton.setPressed(false);
            energyButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
        }
        // The speed/pace button shows three states: pace icon pressed (1), speed icon pressed (0),
        // and speed icon unpressed and dimmed (2).
        switch (settings.speedPace) {
            case 0:
                speedPaceButton.setPressed(true);
                speedPaceButton.setImageResource(2131231207);
                speedPaceButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
                break;
            case 1:
                speedPaceButton.setPressed(true);
                speedPaceButton.setImageResource(2131231185);
                speedPaceButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
                break;
            case 2:
                speedPaceButton.setPressed(false);
                speedPaceButton.setImageResource(2131231207);
                speedPaceButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
                break;
        }

        String title1 = "";
        String title2 = "";
        if (this.workout != null) {
            // For workout types 1 and 4 both mode buttons are hidden, so the user cannot switch
            // between map and photo.
            if (this.workout.type == 1 || this.workout.type == 4) {
                mapModeButton.setVisibility(View.GONE);
                photoModeButton.setVisibility(View.GONE);
            } else {
                mapModeButton.setVisibility(View.VISIBLE);
                photoModeButton.setVisibility(View.VISIBLE);
            }
            // These checks run before the previews are drawn, so the previews never include a row
            // for a value the workout does not have.
            if (this.workout.energy <= 0) {
                energyButton.setVisibility(View.GONE);
                settings.showEnergy = false;
            }
            if (this.workout.segmentsDuration <= 0) {
                durationButton.setVisibility(View.GONE);
                settings.showDuration = false;
            }
            if (this.workout.distSegments <= 0) {
                distanceButton.setVisibility(View.GONE);
                settings.showDistance = false;
            }
            if (this.workout.evrV <= 0) {
                settings.speedPace = 2;
                speedPaceButton.setVisibility(View.GONE);
            }
            final StringBuilder s1 = StringUtils2.builderOf(getString(SportTypes.getById(this.workout.sport).name), ", ");
            title1 = s1.append(this.workout.title).toString();
            title2 = UnitFormatter.formatDate(3,
                    this.workout.startTime);
        }
        // In map mode the overlay preview has no route bitmap. In photo mode it uses
        // overlayBitmap, which can still be null until the route task calls onRouteBitmap, and
        // that call repaints.
        if (settings.mode == 0) {
            previewImage.setImageBitmap(ShareImageRenderer.renderOverlay(ShareActivityV4.this,
                    viewPager.getWidth(), null));
        } else {
            previewImage.setImageBitmap(ShareImageRenderer.renderOverlay(ShareActivityV4.this,
                    viewPager.getWidth(), overlayBitmap));
        }
        // The rows come from buildStatsRows, the same source as the shared image, so the preview
        // matches what is sent.
        previewStatsImage.setImageBitmap(ShareImageRenderer.renderStats(ShareActivityV4.this,
                viewPager.getWidth(), buildStatsRows(), title1, title2));

        // Map mode first calls loadMapTiles, then reads computeTileFlags. Both branches set the
        // same buttons and hide the pager. They differ only in the message: it is hidden when
        // flags[0] is true or isPro is true, and shown otherwise.
        if (settings.mode == 0) {
            loadMapTiles();
            final boolean[] flags = mapRenderer.computeTileFlags();
            if (flags[0]) {
                mapModeButton.setPressed(true);
                photoModeButton.setPressed(false);
                mapModeButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
                photoModeButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
                placeholderImage.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                controlsPanel.setVisibility(View.GONE);
                dotsIndicator.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
            } else {
                mapModeButton.setPressed(true);
                photoModeButton.setPressed(false);
                mapModeButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
                photoModeButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
                placeholderImage.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                controlsPanel.setVisibility(View.GONE);
                dotsIndicator.setVisibility(View.GONE);
                if (isPro) {
                    messageText.setVisibility(View.GONE);
                } else {
                    messageText.setText(2131952018);
                    messageText.setVisibility(View.VISIBLE);
                }

            }
        } else {
            mapModeButton.setPressed(false);
            photoModeButton.setPressed(true);
            mapModeButton.setColorFilter(ContextCompat.getColor(this, 2131100570));
            photoModeButton.setColorFilter(ContextCompat.getColor(this, 2131100569));
            placeholderImage.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            controlsPanel.setVisibility(View.VISIBLE);
            dotsIndicator.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
        }
        // Runs last, so the controls panel can be adjusted after the mode-wide visibility set
        // above.
        updateViewVisibility();
    }

    /**
     * Returns early while onCreate has not yet created the adapter or panel. In photo mode it
     * copies the pager's current page into viewPagerPosition, which the share click then reads.
     * Only type 1 items, the only ones the delete handler acts on, show the panel with the delete
     * button. In map mode the refresh button is shown, and the panel is visible only when flags[0]
     * is true.
     */
    public final void updateViewVisibility() {
        if (settings == null) return;
        if (pagerAdapter == null) return;
        if (controlsPanel == null) return;
        if (settings.mode == 1) {
            settings.viewPagerPosition = viewPager.getCurrentItem();
            GalleryItem item = this.pagerAdapter.getItem(settings.viewPagerPosition);
            if (item == null) return;
            if (item.type == 1) {
                controlsPanel.setVisibility(View.VISIBLE);
                deletePhotoButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                refreshButton.setImageResource(2131231194);
            } else {
                controlsPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            final boolean[] flags = mapRenderer.computeTileFlags();
            if (flags[0]) {
                controlsPanel.setVisibility(View.VISIBLE);
                deletePhotoButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setImageResource(2131231221);
            } else {
                controlsPanel.setVisibility(View.INVISIBLE);
                deletePhotoButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setImageResource(2131231221);
            }
        }
    }

    /**
     * Request 321 is the chooser from launchPhotoPicker. A result with a data URI is a picked
     * document. A result without one falls back to the file that createImageFile prepared. Both
     * paths record a photo row and reload the pager.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                final Uri pickedImageUri = (data == null ? null : data.getData());
                if (pickedImageUri != null) {
                    final Uri pickedImageUriPersistable = data.getData();
                    // The persistable grant lets the URI be read after a restart; onLoadFinished
                    // checks this grant before it shows the photo.
                    if (MiscHelpers.takePersistableUriPermission(this, pickedImageUriPersistable)) {
                        restartPhotoLoader();
                    }
                    settings.currentPhotoPath = pickedImageUri.toString();
                    insertPhotoRecord();
                    restartPhotoLoader();
                    // Remembers the picked URI as the picker's starting location next time.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("LAST_KNOWN_PICTURE_URI_KEY",
                            pickedImageUriPersistable.toString());
                    edit.apply();
                } else {
                    /* if external app was used to take the photo, then currentPhotoPath is not null */
                    if (settings.currentPhotoPath != null &&
                            !settings.currentPhotoPath.isEmpty()) {
                        insertPhotoRecord();
                        restartPhotoLoader();
                        // The media scan broadcast is sent for the new camera file. The path is
                        // then cleared so a later result without data does not insert the same
                        // photo twice.
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        final Uri contentUri = Uri.fromFile(new File(settings.currentPhotoPath));
                        mediaScanIntent.setData(contentUri);
                        this.sendBroadcast(mediaScanIntent);
                        settings.currentPhotoPath = "";
                    }
                }
            }

        } else if (requestCode == 4223 && resultCode == RESULT_OK) {
            // Request 4223 only takes the persistable grant for the returned URI and reloads the
            // photos.
            final Uri uri = data.getData();
            MiscHelpers.takePersistableUriPermission(this, uri);
            restartPhotoLoader();
        }
    }

    /**
     * Dispatches on the view id. Every toggle changes settings first and then calls
     * updateToggleButtons, which can still force a flag back off if the workout has no value for
     * it.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.actionCancel) {
            finish();
        } else if (id == photoModeButton.getId()) {
            setMode(1);
            updateToggleButtons();
        } else if (id == mapModeButton.getId()) {
            setMode(0);
            updateToggleButtons();
        } else if (id == distanceButton.getId()) {
            settings.showDistance = !settings.showDistance;
            updateToggleButtons();
        } else if (id == durationButton.getId()) {
            settings.showDuration = !settings.showDuration;
            updateToggleButtons();
        } else if (id == energyButton.getId()) {
            settings.showEnergy = !settings.showEnergy;
            updateToggleButtons();
        } else if (id == speedPaceButton.getId()) {
            // Cycles pace → speed → none → pace: 1 becomes 0, 0 becomes 2, and 2 (or any other
            // value) becomes 1.
            if (settings.speedPace == 1) {
                settings.speedPace = 0;
            } else if (settings.speedPace == 0) {
                settings.speedPace = 2;
            } else {
                settings.speedPace = 1;
            }
            updateToggleButtons();
        } else if (id == deletePhotoButton.getId()) {
            // Acts only on type 1 items. The database row is removed before the file, and the
            // photo loader is restarted so the pager drops the page.
            int pos = this.viewPager.getCurrentItem();
            final GalleryItem item = this.pagerAdapter.getItem(pos);
            if (item.type == 1) {
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{String.valueOf(item.id)};
                getContentResolver().delete(MatDbProvider.CONTENT_URI_PHOTOS, selection, selectionArgs);
                String path = item.path;
                if (path != null && !path.isEmpty()) {
                    // Only the last path segment is used, so the only file deleted is one of that
                    // name inside StoragePaths.dcimDir.
                    path = path.substring(path.lastIndexOf("/") + 1);
                    final File f = new File(StoragePaths.dcimDir, path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                restartPhotoLoader();
            }
        } else if (id == refreshButton.getId()) {
            if (settings.mode == 1) {
                int kind = this.pagerAdapter.getItem(viewPager.getCurrentItem()).type;
            } else if (settings.mode == 0) {
                // Deletes the cached tile file of every tile the renderer holds, then rebuilds the
                // same tile range and redraws. The keys are copied into an array first, so the
                // loop works on a snapshot of the map.
                if (mapRenderer != null) {
                    final String[] tileKeys = new String[mapRenderer.tiles.size()];
                    mapRenderer.tiles.keySet().toArray(tileKeys);
                    for (int i = 0; i < tileKeys.length; i++) {
                        int[] tile = mapRenderer.getTileState(tileKeys[i]);
                        if (tile != null) {
                            File f = TileStore.getTileFile(mapRenderer.context, tile[0], tile[1], tile[2]);
                            if (f != null && f.exists()) {
                                f.delete();
                            }
                        }
                    }
                    mapRenderer.fillTileRange(mapRenderer.minTileY, mapRenderer.maxTileY,
                            mapRenderer.maxTileX, mapRenderer.minTileX);
                    mapRenderer.validateTiles();
                    mapRenderer.redraw();
                    updateViewVisibility();
                }
            }
            updateToggleButtons();
        } else if (id == shareText.getId()) {
            // Does nothing until the workout has loaded. Photo mode uses the item at
            // viewPagerPosition, which updateViewVisibility keeps up to date.
            if (this.workout != null) {
                if (settings.mode == 1) {
                    final StringBuilder s1 = StringUtils2.builderOf(getString(SportTypes.getById(this.workout.sport).name), ", ");
                    String title1 = s1.append(this.workout.title).toString();
                    final GalleryItem imageItem = this.pagerAdapter.getItem(settings.viewPagerPosition);
                    // For type 0 items the in-memory photoBitmap is shared: with the route overlay
                    // for mapType 1, and with null bitmaps for mapType 2, which shareImage answers
                    // with a snackbar.
                    if (imageItem != null && imageItem.type == 0) {
                        if (settings.mapType == 1) {
                            shareImage(this, title1, UnitFormatter.formatDate(3,
                                    this.workout.startTime), buildStatsRows(), photoBitmap, overlayBitmap);
                        } else if (settings.mapType == 2) {
                            shareImage(this, title1, UnitFormatter.formatDate(3,
                                    this.workout.startTime), buildStatsRows(), null, null);
                        }
                    } else if (imageItem != null && imageItem.type == 1) {
                        // Loads the stored photo in the background. The bitmap arrives in
                        // onImageLoaded through bitmapLoadListener, which is this activity only
                        // between onResume and onPause. An empty path calls the listener with null
                        // at once, which shows the snackbar.
                        final ImagePagerAdapter adapter = this.pagerAdapter;
                        final GalleryItem currentItem = adapter.items.get(viewPager.getCurrentItem());
                        if (currentItem != null && currentItem.path != null && !currentItem.path.isEmpty()) {
                            new ImagePagerAdapter.SingleImageLoader(adapter.context, adapter.bitmapLoadListener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentItem.path});
                        } else {
                            final ImagePagerAdapter.BitmapLoadListener listener = adapter.bitmapLoadListener;
                            if (listener != null) {
                                listener.onImageLoaded(null);
                            }
                        }
                    } else {
                        final Snackbar sb = Snackbar.make(findViewById(R.id.drawer_layout), 2131951707, Snackbar.LENGTH_LONG);
                        final int co = ContextCompat.getColor(this, 2131100556);
                        final View smb = sb.getView();
                        smb.setBackgroundColor(co);
                        ((TextView) smb.findViewById(R.id.snackbar_text)).
                                setTextColor(ContextCompat.getColor(this, 2131100573));
                        sb.show();
                    }
                } else if (settings.mode == 0) {
                    // Map mode shares the map renderer's own bitmap and passes no overlay.
                    final StringBuilder s1 = StringUtils2.builderOf(getString(SportTypes.getById(this.workout.sport).name), ", ");
                    String title1 = s1.append(this.workout.title).toString();
                    shareImage(this, title1, UnitFormatter.formatDate(3,
                            this.workout.startTime), buildStatsRows(), mapRenderer.bitmap, null);
                }
            }
        }
    }


    /**
     * Saved state takes priority. On a fresh start the toggles come from the outdoor preference
     * key and the workout id from the "workoutid" extra. The workout loader starts only for an id
     * of 0 or more; otherwise workout stays null and sharing does nothing.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558690);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        formatter = new UnitFormatter(this.getApplicationContext());
        pagerAdapter = new ImagePagerAdapter(this.getApplicationContext());
        trackLoader = new RouteBitmapFactory(this);
        trackLoader.callback = this;
        photoModeButton = findViewById(R.id.iconModePhoto);
        mapModeButton = findViewById(R.id.iconModeMap);
        distanceButton = findViewById(R.id.iconDistance);
        durationButton = findViewById(R.id.iconDuration);
        energyButton = findViewById(R.id.iconEnergy);
        speedPaceButton = findViewById(R.id.iconSpeedPace);
        photoModeButton.setOnClickListener(this);
        mapModeButton.setOnClickListener(this);
        distanceButton.setOnClickListener(this);
        durationButton.setOnClickListener(this);
        energyButton.setOnClickListener(this);
        speedPaceButton.setOnClickListener(this);
        controlsPanel = findViewById(R.id.layoutPhoto);
        deletePhotoButton = findViewById(R.id.actionDelete);
        refreshButton = findViewById(R.id.iconRefresh);
        deletePhotoButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        previewImage = findViewById(R.id.sharePreviewImage);
        previewStatsImage = findViewById(R.id.sharePreviewStatsImage);
        placeholderImage = findViewById(R.id.shareImagePlaceholder);
        viewPager = findViewById(R.id.viewPagerShare);
        dotsIndicator = findViewById(R.id.dotsIndicator);
        messageText = findViewById(R.id.message);
        messageText.setVisibility(View.GONE);
        shareText = findViewById(R.id.actionShare);
        findViewById(R.id.actionCancel).setOnClickListener(this);
        shareText.setOnClickListener(this);

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            settings.showDistance = savedInstanceState.getBoolean("isDistanceOn", true);
            settings.showDuration = savedInstanceState.getBoolean("isDurationOn", true);
            settings.showEnergy = savedInstanceState.getBoolean("isEnergyOn", true);
            // These defaults differ from ShareSettings' defaults, but they apply only when a key
            // is missing, and onSaveInstanceState writes every key.
            settings.speedPace = savedInstanceState.getInt("speedPace", 0);
            settings.mode = savedInstanceState.getInt("mode", 0);
            settings.workoutId = savedInstanceState.getLong("workoutId", -1);
            settings.viewPagerPosition = savedInstanceState.getInt("viewPagerPosition", 0);
            settings.currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            settings.mapType = savedInstanceState.getInt("mapType", 0);
            final Bundle adapterState = savedInstanceState.getBundle("mSharePagerAdapter");
            // The adapter's dirty flag is restored from the nested bundle and is true when that
            // bundle or its key is missing.
            pagerAdapter.dirty = adapterState == null || adapterState.getBoolean("mShowTrack", true);
        } else {
            // This is a first guess. When the workout row arrives, onLoadFinished reloads the
            // toggles from the key that matches its map type.
            settings.loadFromJson(prefs.getString("SHAREPREFSKEY", null));
            final Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    BaseBundle extras = intent.getExtras();
                    if (extras.containsKey("workoutid")) {
                        settings.workoutId = extras.getLong("workoutid", -1);
                    }
                }
            }
        }
        if (settings.workoutId >= 0) {
            final Loader<Cursor> workoutLoader =
                    getSupportLoaderManager().getLoader(2);
            if (workoutLoader == null || workoutLoader.isReset()) {
                getSupportLoaderManager().initLoader(2, null, this);
            } else {
                getSupportLoaderManager().restartLoader(2, null, this);
            }
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        // Previews can only be drawn once the pager has a width, so the first repaint waits for
        // LayoutWaiter's callback.
        new LayoutWaiter(viewPager,
                new LayoutWaiter.ViewCallback() {
                    public final void onViewReady(View view) {
                        updateToggleButtons();
                    }
                }
        );

        // An off-screen 1080-pixel square renderer that is filled light grey before any tile
        // arrives. Its world origin of (128, 128), with 256/360 pixels per degree across and
        // 256/(2π) per radian down, describes a 256-pixel Web Mercator world at zoom 0, which
        // loadMapTiles inverts.
        mapRenderer = new TileMapView(this.getApplicationContext());
        mapRenderer.viewWidth = 1080;
        mapRenderer.viewHeight = 1080;
        mapRenderer.bitmap = Bitmap.createBitmap(mapRenderer.viewWidth, mapRenderer.viewWidth,
                Bitmap.Config.ARGB_8888);
        mapRenderer.canvas = new Canvas(mapRenderer.bitmap);
        mapRenderer.canvas.drawColor(Color.LTGRAY);
        mapRenderer.worldOrigin = new GeoPoint(128.0, 128.0);
        mapRenderer.scaleX = 256 / (double) 360;
        mapRenderer.scaleY = 256 / (2 * Math.PI);
    }

    /**
     * Loader 1 queries every column of the workout's photo rows, newest first by _id. Loader 2
     * queries the single workout row by _id. Any other id returns null.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 1:
                final String selection1 = "workoutid=?";
                final String[] selectionArgs1 = new String[]{String.valueOf(settings.workoutId)};
                loader = new CursorLoader(this, MatDbProvider.CONTENT_URI_PHOTOS,
                        null, selection1,
                        selectionArgs1, "_id DESC");
                break;
            case 2:
                final String selection2 = "_id=?";
                final String[] selectionArgs2 = new String[]{String.valueOf(settings.workoutId)};
                loader = new CursorLoader(this, MatDbProvider.CONTENT_URI_WORKOUTS,
                        null, selection2,
                        selectionArgs2, null);
                break;
        }
        return loader;
    }

    /**
     * Clears trackLoader.callback so this activity is no longer the route task's callback, then
     * empties the pager. The map renderer is torn down: its receiver is unregistered (an exception
     * there is only logged), listeners are cut, its bitmap is recycled, the track task is
     * cancelled and every reference is set to null. Finally the photo and overlay bitmaps are
     * recycled.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        trackLoader.callback = null;
        viewPager.setAdapter(null);
        pagerAdapter.items.clear();
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(null);
        pagerAdapter.items.clear();
        pagerAdapter.notifyDataSetChanged();

        if (mapRenderer != null) {
            final TileMapView map = mapRenderer;
            final ConnectivityReceiver receiver = map.networkMonitor;
            map.released = true;
            try {
                map.context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver.listener = null;
            final TileDownloader downloader = map.downloader;
            if (downloader != null) {
                downloader.listener = null;
            }
            map.downloader = null;
            if (map.bitmap != null) {
                map.bitmap.recycle();
            }
            map.bitmap = null;
            map.canvas = null;
            map.pixelOrigin = null;
            final AsyncTask task = map.loadTask;
            if (task != null) {
                task.cancel(true);
            }
            map.worldOrigin = null;
            map.track = null;
            map.outlinePaint = null;
            map.trackPaint = null;
            map.tilePaint = null;
            map.pointPaint = null;
            map.highlightPaint = null;
            final HashMap tiles = map.tiles;
            if (tiles != null) {
                tiles.clear();
            }
            map.tiles = null;
            mapRenderer = null;
        }

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    /**
     * Loader 1 rebuilds the pager list. Loader 2 fills in the workout, then picks the map type and
     * settings from it.
     */
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final Cursor cursor = (Cursor) data;
        final int id = loader.getId();
        switch (id) {
            default:
                break;
            case 1: {
                // The adapter is detached while the list is cleared. The placeholder always stays
                // at position 0, so the pager is never empty.
                viewPager.setAdapter(null);
                pagerAdapter.items.clear();
                pagerAdapter.items.add(pagerAdapter.placeholder);
                viewPager.setAdapter(pagerAdapter);
                pagerAdapter.notifyDataSetChanged();
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.getCount() != 0) {
                        // The loader owns this cursor and delivers it again when the screen
                        // starts again, so it is read from the start and not closed below.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            // Columns are read by position (8 for the path, 0 for the id) because
                            // the query uses a null projection.
                            final String path = cursor.getString(8);
                            long id1 = cursor.getLong(0);
                            if (path.startsWith("content://")) {
                                try {
                                    // Outside a binder call, Binder's calling pid and uid are this
                                    // process's own, so the check asks whether this app still
                                    // holds read access to the URI. URIs without access are
                                    // skipped but keep their rows.
                                    int perm = checkUriPermission(Uri.parse(path), Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (perm == PackageManager.PERMISSION_GRANTED) {
                                        pagerAdapter.insertItem(id1, path);
                                    }
                                } catch (Exception e) {
                                    // an unreadable URI is skipped
                                }
                            } else {
                                // A row whose file no longer exists is deleted, so stale records
                                // are removed each time the photos load.
                                final File file1 = new File(path);
                                if (file1.exists()) {
                                    pagerAdapter.insertItem(id1, path);
                                } else {
                                    getContentResolver().delete(MatDbProvider.CONTENT_URI_PHOTOS,
                                            "_id=?",
                                            new String[]{String.valueOf(id1)});
                                }
                            }
                        }
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                dotsIndicator.setNumberOfDots(pagerAdapter.getCount());
                dotsIndicator.setCurrentDot(0);
                dotsIndicator.invalidate();
                // Clamps the saved page to the new list. For example, 3 items and a saved position
                // of 5 give 2, and a single item gives 0.
                if (settings.viewPagerPosition > pagerAdapter.getCount() - 1) {
                    if (pagerAdapter.getCount() > 1) {
                        settings.viewPagerPosition = pagerAdapter.getCount() - 1;
                    } else {
                        settings.viewPagerPosition = 0;
                    }
                }
                if (settings.viewPagerPosition < 0) {
                    settings.viewPagerPosition = 0;
                }
                viewPager.setCurrentItem(settings.viewPagerPosition, false);
                updateToggleButtons();
            }
            break;
            // If the cursor is empty, workout keeps its earlier value; on a first load that is
            // null, which gives mapType 0.
            case 2: {
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
                            workout = new WorkoutSummary();
                            MatDbProviderUtils.readWorkout(workout, cursor);
                        }
                        /* choose the map type from the workout type */
                        if (workout != null) {
                            // Type 0 and GPS-bearing workouts of other types get mapType 1 and
                            // start the route overlay task. Type 1, and other types without GPS,
                            // get mapType 2.
                            if (workout.type == 0) {
                                settings.mapType = 1;
                                new RouteBitmapFactory.RouteBitmapTask(trackLoader).execute(new WorkoutSummary[]{workout});
                            } else if (workout.type == 1) {
                                settings.mapType = 2;
                            } else {
                                if (workout.gps > 0) {
                                    settings.mapType = 1;
                                    new RouteBitmapFactory.RouteBitmapTask(trackLoader).execute(new WorkoutSummary[]{workout});
                                } else {
                                    settings.mapType = 2;
                                }
                            }
                        } else {
                            settings.mapType = 0;
                        }
                        String jsonString;
                        if (settings.mapType == 1) {
                            jsonString = prefs.getString("SHAREPREFSKEY", null);
                        } else if (settings.mapType == 2) {
                            jsonString = prefs.getString("SHAREPREFS_INDOOR_KEY", null);
                        } else {
                            jsonString = prefs.getString("SHAREPREFS_UNDEFINED_KEY", null);
                        }
                        // The stored toggles for this map type replace the current ones. setMode
                        // then applies the current mode, and updateToggleButtons forces off any
                        // stat the workout lacks.
                        if (jsonString != null) {
                            settings.loadFromJson(jsonString);
                        }
                        setMode(settings.mode);
                        updateToggleButtons();
                    }
                }
            }
            break;
        }
        // Only the workout cursor is closed, once its row has been copied into workout.
        if (id != 1 && cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns false even after handling home, so the event still goes on to other handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    /**
     * Clears the pager adapter's listeners and the page listener; onResume sets them again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        pagerAdapter.bitmapLoadListener = null;
        pagerAdapter.shareListener = null;
        viewPager.setOnPageChangeListener(null);
    }

    /**
     * Launches the picker only when every permission that applies at this API level was granted.
     * The exemptions are READ_MEDIA_IMAGES below API 33, WRITE_EXTERNAL_STORAGE from API 29 and
     * READ_EXTERNAL_STORAGE from API 33. For example, on API 34 with both storage permissions
     * denied but media images and camera granted, both denials are exempt and the picker opens.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean never_ask_again = false, show_rationale;
            if (permissions.length > 0) {
                show_rationale = false;
                for (int index = 0; index < permissions.length; index++) {
                    final String perm = permissions[index];
                    final boolean exception1 = (Manifest.permission.READ_MEDIA_IMAGES.equals(perm) &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU);
                    final boolean exception2 = (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
                    final boolean exception3 = (Manifest.permission.READ_EXTERNAL_STORAGE.equals(perm) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
                    final boolean exception = exception1 || exception2 || exception3;
                    // A denied permission for which no rationale may be shown counts as a
                    // permanent refusal, and that outweighs any rationale from the other
                    // permissions. show_rationale keeps only the answer for the last denied entry.
                    if (!exception && grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        show_rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                        if (!show_rationale) {
                            never_ask_again = true;
                        }
                    }
                }
            } else {
                // An empty permissions array means the request was interrupted; it is treated as
                // needing the rationale dialog.
                show_rationale = true;
            }
            if (never_ask_again) {
                final ShareDialogClickListener clickListener = new ShareDialogClickListener();
                final String needsLocationWarning = getString(2131952084);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(needsLocationWarning);
                builder.setPositiveButton(getString(2131952052), clickListener);
                builder.create().show();
            } else if (show_rationale) {
                final DialogClickListener clickListener = new DialogClickListener(1);
                final String needsLocationWarning = getString(2131952083);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(needsLocationWarning);
                builder.setPositiveButton(getString(2131952052), clickListener);
                builder.create().show();
            } else {
                // Points the saved page at the last item before picking.
                settings.viewPagerPosition = pagerAdapter.getCount() - 1;
                launchPhotoPicker();
            }
        }
    }

    /**
     * Attaches the listeners again and re-reads isPro. The repaint and the photo reload pick up
     * anything that changed while the screen was in the background.
     */
    @Override
    public final void onResume() {
        super.onResume();
        pagerAdapter.bitmapLoadListener = ShareActivityV4.this;
        pagerAdapter.shareListener = ShareActivityV4.this;
        viewPager.setOnPageChangeListener(ShareActivityV4.this);
        this.isPro = NetworkUtils.hasAnyTransport(this);
        this.updateToggleButtons();
        restartPhotoLoader();
    }

    /**
     * Writes every key that onCreate reads back, including the adapter's dirty flag in a nested
     * bundle.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // save our own state
        outState.putBoolean("isDistanceOn", settings.showDistance);
        outState.putBoolean("isDurationOn", settings.showDuration);
        outState.putBoolean("isEnergyOn", settings.showEnergy);
        outState.putInt("speedPace", settings.speedPace);
        outState.putLong("workoutId", settings.workoutId);
        outState.putInt("mode", settings.mode);
        outState.putInt("viewPagerPosition", settings.viewPagerPosition);
        outState.putString("currentPhotoPath", settings.currentPhotoPath);
        outState.putInt("mapType", settings.mapType);
        final Bundle adapterState = new Bundle();
        adapterState.putBoolean("mShowTrack", pagerAdapter.dirty);
        outState.putBundle("mSharePagerAdapter", adapterState);
        // finally let your superclass save its own instance state
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // mapRenderer is created in onCreate, so it exists here; onStop clears the listener again.
        mapRenderer.listener = this;
    }

    @Override
    public final void onStop() {
        // Saves the four toggles under the key chosen by mapType, the same three keys
        // onLoadFinished reads back.
        super.onStop();
        SharedPreferences.Editor edit = prefs.edit();
        if (settings.mapType == 1) {
            edit.putString("SHAREPREFSKEY", settings.toJson());
        } else if (settings.mapType == 2) {
            edit.putString("SHAREPREFS_INDOOR_KEY", settings.toJson());
        } else {
            edit.putString("SHAREPREFS_UNDEFINED_KEY", settings.toJson());
        }
        edit.apply();
        mapRenderer.listener = null;
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager's idle state, so visibility is updated once a swipe has settled on
        // a page.
        if (state == 0) {
            updateViewVisibility();
        }
    }

    /**
     * No reference to a loader's cursor is kept, so there is nothing to release here.
     */
    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
    }

}

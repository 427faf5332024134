/*
 * Runs the share flow end to end under Robolectric. A run is stored through StoredRun, a details
 * or share screen is built around its id, and photo or map mode is driven through views and
 * started intents until a send intent carries a FileProvider URI. setUp and tearDown bracket every
 * test because the details screen, the tile downloader, the provider preferences and
 * FileProvider's root cache all keep static state tied to one test's application. settle pumps the
 * main looper with short sleeps so that work finishing elsewhere gets its results handled.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import app.prefs2.ProviderPreferences;
import app.workout.StoredRun;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.ShareActivityV4;
import com.mivatec.activity.WorkoutDetailsV2Activity;

import map.TileDownloader;

import app.sync.Backend;
import tileserver.TileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/** A stored run shared from its details: a photo taken on the share screen, or the map of fetched tiles under the track, composed with the stats into a JPEG sent through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageJobTest {
    /**
     * The single application that every screen, file and query in a test shares.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Must run before any details screen is built; tearDown undoes it.
        StoredRun.prepareDetailsScreen();
    }

    @After
    public void tearDown() {
        StoredRun.resetDetailsScreen();
        // the share screen's map made these on this test's application
        TileDownloader.instance = null;
        ProviderPreferences.instance = null;
        // FileProvider keeps each authority's roots, which lie in this test's application's folders
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private long storeRun() throws Exception {
        WorkoutSummary summary = new WorkoutSummary();
        summary.uuid = "share-1";
        summary.title = "Evening run";
        summary.startTime = 1777622400000L;
        summary.endTime = summary.startTime + 600000;
        summary.gps = 11;
        summary.segments = 1;
        // what the stats strip shows: duration, distance, energy and pace
        summary.segmentsDuration = 600000;
        summary.distSegments = 1000;
        // Average speed in m/s: 1000 m over 600 s, about 1.67.
        summary.evrV = 1000 / 600.0;
        summary.energy = 80;
        // The bounds span 0.009 degrees of latitude at a single longitude, roughly 1 km north to
        // south, which is what the map test's zoom 16 rests on.
        summary.minLat = 48.0;
        summary.maxLat = 48.009;
        summary.minLon = summary.maxLon = 11.0;
        // Stores the summary with a generated track and an empty list, and returns the workout id
        // that the screens are opened with.
        return StoredRun.store(context, summary, StoredRun.track(11, 60000L), new ArrayList<>());
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of idling with 20 ms sleeps, about 400 ms in all, give work on other
        // threads time to post back; a single idle would only run what is already queued.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void photoWithStatsIsSharedThroughTheFileProvider() throws Exception {
        long id = storeRun();
        Intent detailsIntent = new Intent(context, WorkoutDetailsV2Activity.class).putExtra("workoutid", id);
        WorkoutDetailsV2Activity details = Robolectric.buildActivity(WorkoutDetailsV2Activity.class, detailsIntent).setup().get();
        // The analyze menu item starts the share screen; the test only checks the started intent,
        // then builds the share activity from it.
        shadowOf(details).clickMenuItem(R.id.menu_analyze_workout);
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(ShareActivityV4.class.getName(), opened.getComponent().getClassName());

        ShareActivityV4 share = Robolectric.buildActivity(ShareActivityV4.class, opened).setup().get();
        settle();
        // The workout is loaded from the stored id; null here would mean the load did not finish
        // within settle.
        assertNotNull(share.workout);

        // the pager's last page asks for a photo; with the permissions granted its tap opens the picker
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // With no photo stored, the page tagged SPA0 is the add-photo page, and the tap goes to
        // its galleryErrorIcon.
        share.viewPager.findViewWithTag("SPA0").findViewById(R.id.galleryErrorIcon).performClick();
        Intent picker = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // the camera app writes its photo into the file the screen prepared
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // currentPhotoPath was set by the tap before the picker opened; the result handler reads
        // the 400 x 300 JPEG written here.
        try (FileOutputStream out = new FileOutputStream(share.settings.currentPhotoPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK arrives with no data intent, so the screen has to take the photo from its
        // prepared path.
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, share.pagerAdapter.getItem(share.viewPager.getCurrentItem()).type);

        share.findViewById(R.id.actionShare).performClick();
        settle();

        // Sharing wraps the send intent in a chooser, and the inner intent carries the image as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI fixes the authority, the shared_files path name and the file name, which must
        // agree with the app's provider paths.
        assertEquals("content://com.mivatec.fileprovider/shared_files/mivatec.jpg", stream.toString());
        File image = new File(context.getFilesDir(), "shared_files/mivatec.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, so outWidth is known without decoding the whole
        // image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        byte[] head = Files.readAllBytes(image.toPath());
        // A JPEG file starts with the bytes FF D8; the first two bytes are joined into one number,
        // so 0xFF and 0xD8 give 0xFFD8.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        // The composed image is 1080 wide, not the 400 of the photo it was made from.
        assertEquals(1080, bounds.outWidth);
        // the app's FileProvider (manifest and paths) resolves the stream to that file
        try (Cursor c = context.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The size the provider reports must equal the file on disk, which ties the URI to
            // that file.
            assertEquals(image.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The share screen closes itself once the chooser is started.
        assertTrue(share.isFinishing());
    }

    /** On Android 13 and later the camera and media permissions are all a photo needs: the tap opens the picker. */
    @Test
    public void photoTapOpensThePickerWithTheMediaPermission() throws Exception {
        Intent intent = new Intent(context, ShareActivityV4.class).putExtra("workoutid", storeRun());
        ShareActivityV4 share = Robolectric.buildActivity(ShareActivityV4.class, intent).setup().get();
        settle();
        // Only CAMERA and READ_MEDIA_IMAGES are granted here, without the storage permissions of
        // the first test.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        share.viewPager.findViewWithTag("SPA0").findViewById(R.id.galleryErrorIcon).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
    }

    /** Backing out of the camera opened from the add-photo page comes back to that page, not to the photo before it. */
    @Test
    public void backFromTheCameraStaysOnTheAddPhotoPage() throws Exception {
        long id = storeRun();
        // With one stored photo as the first page, the add-photo page moves to index 1 and is
        // tagged SPA1.
        File photo = new File(context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put("workoutid", id);
        row.put("filename", photo.getPath());
        // Inserted through the provider so that the share screen finds the photo by its workout
        // id.
        context.getContentResolver().insert(MatDbProvider.CONTENT_URI_PHOTOS, row);
        ActivityController<ShareActivityV4> shown = Robolectric.buildActivity(ShareActivityV4.class,
                new Intent(context, ShareActivityV4.class).putExtra("workoutid", id)).setup();
        ShareActivityV4 share = shown.get();
        settle();
        // false skips the page animation, so the page becomes current at once.
        share.viewPager.setCurrentItem(1, false);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        share.viewPager.findViewWithTag("SPA1").findViewById(R.id.galleryErrorIcon).performClick();
        // the camera comes in front and is left without a photo
        shown.pause().stop().restart().start().resume();
        settle();
        assertEquals(1, share.viewPager.getCurrentItem());
    }

    @Test
    public void mapModeFetchesTheTilesUnderTheTrackAndSharesTheMap() throws Exception {
        // The finally block calls Backend.restore and stops the server even when an assertion
        // fails, so later tests see neither.
        TileServer server = new TileServer(Backend.trust());
        try {
            // All three map URL preferences point at the local server, so any tile source the
            // renderer chooses is served from there.
            ProviderPreferences.getInstance(context).edit().putString("SHARE_MAPURL_1", server.host())
                    .putString("SHARE_MAPURL_2", server.host()).putString("SHARE_MAPURL_3", server.host()).commit();
            Intent intent = new Intent(context, ShareActivityV4.class).putExtra("workoutid", storeRun());
            ShareActivityV4 share = Robolectric.buildActivity(ShareActivityV4.class, intent).setup().get();
            settle();
            share.findViewById(R.id.iconModeMap).performClick();
            // Up to 50 settle rounds, about 20 s, while computeTileFlags()[3] is unset; the loop
            // stops as soon as it is set.
            for (int i = 0; i < 50 && !share.mapRenderer.computeTileFlags()[3]; i++) {
                settle();
            }
            // the 1 km track fits the map at zoom 16; its first and last points lie in these tiles
            assertEquals(16, share.mapRenderer.zoom);
            assertTrue(server.requests.contains("/16/34770/22781.png"));
            assertTrue(server.requests.contains("/16/34770/22778.png"));

            share.findViewById(R.id.actionShare).performClick();
            // The map image goes out through the same FileProvider file that a photo share uses.
            Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content://com.mivatec.fileprovider/shared_files/mivatec.jpg",
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        } finally {
            Backend.restore();
            server.stop();
        }
    }
}

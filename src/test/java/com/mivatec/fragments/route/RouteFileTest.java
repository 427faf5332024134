/*
 * Drives the route screen end to end: the main screen's route menu item starts the route activity,
 * and its search button sends an open-document request. The test answers that request with a
 * three-point GPX file from a temporary folder. Once the fragment's route field is set, the test
 * checks the parsed name, file name, points, distance, elevation samples and bounds. It then draws
 * the elevation plot into a bitmap, and native graphics mode makes that drawing produce real
 * pixels for the colour checks.
 */
package com.mivatec.fragments.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import app.workout.WorkoutDetailsJobTest;
import app.workout2.RouteRepository;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.RouteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

/** The route screen: a picked GPX file becomes the shown route with its elevation profile across the plot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteFileTest {
    /**
     * Gives each run a fresh directory; the file's name in it, hill.gpx, is what route.fileName
     * must report.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedFileIsPublishedWithPointsNameAndElevationProfile() throws Exception {
        File gpx = folder.newFile("hill.gpx");
        try (FileWriter writer = new FileWriter(gpx)) {
            // Points step 0.01° north, then 0.01° north and 0.01° east, so the legs are about 1112
            // m and about 1338 m (the east part shrunk by cos 48°). That makes near 2450 m in all,
            // inside the bounds asserted below. Elevations 500, 540 and 520 put the low at the
            // first point and the high at the second.
            writer.write("<?xml version=\"1.0\"?><gpx><trk><name>Hill loop</name><trkseg>"
                    + "<trkpt lat=\"48.0\" lon=\"11.0\"><ele>500</ele></trkpt>"
                    + "<trkpt lat=\"48.01\" lon=\"11.0\"><ele>540</ele></trkpt>"
                    + "<trkpt lat=\"48.02\" lon=\"11.01\"><ele>520</ele></trkpt>"
                    + "</trkseg></trk></gpx>");
        }
        // the main screen's route item opens the route screen, whose search button picks the file
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_route);
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RouteFragment screen = (RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.route_fragment);
        activity.findViewById(R.id.route_map_find_route).performClick();
        // The button must start a document picker for a result; its request intent is taken back
        // so the reply can be matched to it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        // The route is published after the result is handled, not while it is handled, so the test
        // idles the main looper until it appears, giving up after 100 rounds of 50 ms.
        for (int i = 0; i < 100 && screen.route == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RouteRepository.Route route = screen.route;
        assertNotNull(route);
        assertEquals("Hill loop", route.name);
        assertEquals("hill.gpx", route.fileName);
        assertEquals(3, route.points.size());
        assertTrue(route.distance > 2000 && route.distance < 3000);
        assertEquals(3, route.distanceElevations.size());
        assertNotNull(route.elevationProfile);
        // The middle point lies between the other two in latitude and longitude, so it must fall
        // inside the route's bounds.
        assertTrue(route.getBounds().contains(route.points.get(1)));

        // the profile's markers at its lowest and highest point: one in each half of the plot,
        // drawn as the device draws the view
        Bitmap bitmap = Bitmap.createBitmap(screen.dataPlot.getWidth(), screen.dataPlot.getHeight(), Bitmap.Config.ARGB_8888);
        screen.dataPlot.draw(new Canvas(bitmap));
        int colour = activity.getColor(R.color.chart_speed);
        assertTrue(WorkoutDetailsJobTest.shows(bitmap, 0, bitmap.getHeight() / 2, colour));
        assertTrue(WorkoutDetailsJobTest.shows(bitmap, bitmap.getHeight() / 2, bitmap.getHeight(), colour));
        // the distance labels in dark grey on the strip below the profile
        assertTrue(WorkoutDetailsJobTest.shows(bitmap, (int) screen.dataPlot._mYAxis.plotArea.top, bitmap.getHeight(), 0xFF424242));
    }
}

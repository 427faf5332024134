package com.mivatec.fragments.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.workout2.RouteRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The route screen's source: a picked GPX file becomes the published route with its elevation profile. */
@RunWith(RobolectricTestRunner.class)
public class RouteFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedFileIsPublishedWithPointsNameAndElevationProfile() throws Exception {
        File gpx = folder.newFile("hill.gpx");
        try (FileWriter writer = new FileWriter(gpx)) {
            writer.write("<?xml version=\"1.0\"?><gpx><trk><name>Hill loop</name><trkseg>"
                    + "<trkpt lat=\"48.0\" lon=\"11.0\"><ele>500</ele></trkpt>"
                    + "<trkpt lat=\"48.01\" lon=\"11.0\"><ele>540</ele></trkpt>"
                    + "<trkpt lat=\"48.02\" lon=\"11.01\"><ele>520</ele></trkpt>"
                    + "</trkseg></trk></gpx>");
        }
        Application app = ApplicationProvider.getApplicationContext();
        RouteRepository repository = new RouteRepository(app);
        RouteRepository.ParseRouteTask task = new RouteRepository.ParseRouteTask(repository);
        task.execute(Uri.fromFile(gpx));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        RouteRepository.Route route = repository.routeLiveData.getValue();
        assertNotNull(route);
        assertEquals("Hill loop", route.name);
        assertEquals("hill.gpx", route.fileName);
        assertEquals(3, route.points.size());
        assertTrue(route.distance > 2000 && route.distance < 3000);
        assertEquals(3, route.distanceElevations.size());
        assertNotNull(route.elevationProfile);
        assertTrue(route.getBounds().contains(route.points.get(1)));
    }
}

/*
 * Keeps one route in memory, saves it as JSON under the app's files directory, and hands it to
 * observers through routeLiveData. The constructor sets the shared routesDir path and then starts
 * LoadRouteTask, which reads routes/route.json on a background thread, rebuilds a Route and its
 * ElevationTrack, and sets routeLiveData on the main thread. ParseRouteTask reads a GPX document
 * from a content Uri through parseGpx and getFileName, then calls publishRoute. publishRoute sets
 * routeLiveData and starts SaveRouteTask, which rewrites route.json, or deletes it when the route
 * is null. The static routesDir and routesDirFile are shared by all three tasks, so routesDir has
 * to be set before any task runs.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Xml;

import app.elevation.ElevationTrack;
import app.workout.model.TrackPoint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class RouteRepository {

    /**
     * Holds the object made by getInstance; calling the constructor directly does not set it.
     */
    public static RouteRepository instance = null;

    /**
     * Ends with a separator, so callers append a file name such as "route.json" straight onto it.
     * Every constructor call overwrites it.
     */
    public static String routesDir;
    /**
     * Reassigned by the load and save tasks from routesDir before each use.
     */
    public static File routesDirFile;

    /**
     * The application context outlives any single screen, so the repository can hold it for the
     * life of the process.
     */
    public final Context appContext;
    /**
     * Written only with setValue, from onPostExecute or publishRoute on the main thread. A null
     * value means no route was loaded, parsed or kept.
     */
    public final androidx.lifecycle.MutableLiveData<Route> routeLiveData = new androidx.lifecycle.MutableLiveData<>();

    public RouteRepository(Context context) {
        appContext = context.getApplicationContext();

        // Must be set before the next line, because LoadRouteTask reads routesDir in its
        // background method.
        routesDir = context.getFilesDir() + File.separator + "routes" + File.separator;

        // Loading is asynchronous, so routeLiveData holds no value until the task's onPostExecute
        // runs.
        new LoadRouteTask(this).execute();
    }

    /** The one repository of the process, made on first use. */
    public static synchronized RouteRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RouteRepository(context);
        }
        return instance;
    }

    /**
     * Prefers the provider's display name for content Uris and falls back to the last path
     * segment. For example, a path "/storage/gpx/ride.gpx" with no display name gives "ride.gpx".
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row of the query is read.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached for non-content Uris and when the provider returned no row or no name.
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                // A path without any '/' is returned whole.
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Builds a Route in one forward pass over the GPX events and never returns null. trkpt and
     * rtept points are handled the same way. Distance runs across segment boundaries, because the
     * previous point is never reset. Any exception ends the pass at the outer catch, and the route
     * read so far is returned.
     */
    public static Route parseGpx(InputStream inputStream) {
        Route route = new Route();
        route.points = new ArrayList<>();
        route.distanceElevations = new ArrayList<>();
        // Empty defaults mean a document with no track or route name still gives strings for
        // toJson to write.
        route.name = "";
        route.description = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();
            // Stay null until the first point, so that point adds no distance.
            Double prevLat = null, prevLon = null;
            // Name of the element that was open when the current start tag arrived. The name, desc
            // and ele checks use it to tell which parent they sit in.
            String tag = "";
            // Tag that was current before the last start tag; restored on end tags
            String previousTag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String lat, lon;
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Do nothing
                        break;
                    case XmlPullParser.START_TAG:
                        String startTagName = parser.getName();
                        previousTag = tag;
                        if (startTagName.equalsIgnoreCase("trkseg")) {
                            // Route segment start tag
                        } else if (startTagName.equalsIgnoreCase("trkpt")) {
                            // Route point tag
                            lat = parser.getAttributeValue(null, "lat");
                            lon = parser.getAttributeValue(null, "lon");
                            // A missing or non-numeric lat or lon throws here, which stops the
                            // whole parse with only the earlier points kept.
                            double dLat = Double.parseDouble(lat);
                            double dLon = Double.parseDouble(lon);
                            if (prevLat != null && prevLon != null) {
                                // Distance is added before anything else for this point, so
                                // route.distance equals the path length up to this point when its
                                // ele child is read.
                                route.distance += TrackPoint.haversineDistance(dLat, dLon, prevLat, prevLon);
                            }
                            route.points.add(new LatLng(dLat, dLon));
                            // The bounds start inverted, at -90/90 and -180/180, so the first
                            // point sets all four limits.
                            if (dLat > route.maxLat) {
                                route.maxLat = dLat;
                            }
                            if (dLat < route.minLat) {
                                route.minLat = dLat;
                            }
                            if (dLon > route.maxLon) {
                                route.maxLon = dLon;
                            }
                            if (dLon < route.minLon) {
                                route.minLon = dLon;
                            }
                            prevLat = dLat;
                            prevLon = dLon;
                        } else if (startTagName.equalsIgnoreCase("rtept")) {
                            // Route point tag
                            lat = parser.getAttributeValue(null, "lat");
                            lon = parser.getAttributeValue(null, "lon");
                            double dLat = Double.parseDouble(lat);
                            double dLon = Double.parseDouble(lon);
                            if (prevLat != null && prevLon != null) {
                                route.distance += TrackPoint.haversineDistance(dLat, dLon, prevLat, prevLon);
                            }
                            route.points.add(new LatLng(dLat, dLon));
                            if (dLat > route.maxLat) {
                                route.maxLat = dLat;
                            }
                            if (dLat < route.minLat) {
                                route.minLat = dLat;
                            }
                            if (dLon > route.maxLon) {
                                route.maxLon = dLon;
                            }
                            if (dLon < route.minLon) {
                                route.minLon = dLon;
                            }
                            prevLat = dLat;
                            prevLon = dLon;
                        } else if (startTagName.equalsIgnoreCase("desc")) {
                            // Only a description directly inside trk or rte is taken. A desc under
                            // metadata or under a point leaves route.description unchanged.
                            if ("trk".equals(tag) || "rte".equals(tag)) {
                                // Route description
                                route.description = parser.nextText();
                            }
                        } else if (startTagName.equalsIgnoreCase("name")) {
                            // Names under metadata or wpt are ignored the same way, because tag is
                            // then something other than trk or rte.
                            if ("trk".equals(tag) || "rte".equals(tag)) {
                                // Route name
                                route.name = parser.nextText();
                            }
                        } else if (startTagName.equalsIgnoreCase("ele")) {
                            // Point elevation
                            if ("trkpt".equals(tag) || "rtept".equals(tag)) {
                                // Both values are truncated to int. For example, a distance so far
                                // of 1234.7 and an ele of 56.9 give the pair {1234, 56}.
                                int alt = (int)Double.parseDouble(parser.nextText());
                                int dist = (int)route.distance;
                                if (route.distanceElevations.size() > 0) {
                                    int[] lastDistElv = route.distanceElevations.get(route.distanceElevations.size() - 1);
                                    // Drops a pair identical to the last one stored. For example,
                                    // two points with the same truncated distance and the same
                                    // altitude are stored once.
                                    if (lastDistElv[0] != dist || lastDistElv[1] != alt) {
                                        route.distanceElevations.add(new int[]{dist, alt});
                                    }
                                } else {
                                    route.distanceElevations.add(new int[]{dist, alt});
                                }
                            }
                        } else if (startTagName.equalsIgnoreCase("trk")) {
                            // Track start tag
                        } else if (startTagName.equalsIgnoreCase("rte")) {
                            // Route start tag
                        }
                        // Set after the branches so the checks above still compare against the
                        // parent element.
                        tag = startTagName;
                        break;
                    case XmlPullParser.END_TAG:
                        String endTagName = parser.getName();
                        if (endTagName.equalsIgnoreCase("trkseg")) {
                            // Route segment end tag
                        } else if (endTagName.equalsIgnoreCase("trkpt")) {
                            // Route point end tag
                        } else if (endTagName.equalsIgnoreCase("trk")) {
                            // Track end tag
                        } else if (endTagName.equalsIgnoreCase("rte")) {
                            // Route end tag
                        }
                        // Restores the parent when an element closes. For example, after </trkpt>,
                        // tag returns to the value saved when <trkpt> opened.
                        tag = previousTag;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return route;
    }

    /**
     * Must run on the main thread, because it uses setValue. A null route clears the LiveData and
     * makes SaveRouteTask delete route.json.
     */
    public final void publishRoute(Route route) {
        routeLiveData.setValue(route);
        new SaveRouteTask(this).execute(route);
    }


    //---------------------------------------------------------------------------------------------
    // AsyncTask inner classes
    //---------------------------------------------------------------------------------------------
    public static final class LoadRouteTask extends AsyncTask<Void, Void, Route> {
        /**
         * Held weakly so a pending task does not keep the repository reachable.
         */
        public final WeakReference<RouteRepository> owner;

        public LoadRouteTask(RouteRepository routeRepository) {
            owner = new WeakReference<>(routeRepository);
        }

        @Override
        public final Route doInBackground(Void... voids) {
            // If the repository is gone, nothing is read and null is returned.
            RouteRepository routeRepository = owner.get();
            Route result = null;
            try {
                if (routeRepository != null && routeRepository.appContext != null) {
                    // mkdir makes only the last folder, which is enough here because the files
                    // directory is its parent.
                    routesDirFile = new File(routesDir);
                    if (! routesDirFile.exists()){
                        routesDirFile.mkdir();
                    }
                    // When no file exists, the result stays null and onPostExecute sets the
                    // LiveData to null.
                    File file = new File(routesDir + "route.json");
                    if (file.exists()) {
                        FileInputStream fis = null;
                        InputStreamReader isr = null;
                        BufferedReader bufferedReader = null;
                        try {
                            fis = new FileInputStream(file);
                            isr = new InputStreamReader(fis);
                            bufferedReader = new BufferedReader(isr);

                            StringBuilder sb = new StringBuilder();
                            char[] buffer = new char[1024];
                            int read;
                            // Reads the whole file into memory in 1024-char chunks, because the
                            // JSON is parsed in one piece.
                            while ((read = bufferedReader.read(buffer)) > 0) {
                                sb.append(buffer, 0, read);
                            }
                            JSONObject routeJsonObject = new JSONObject(sb.toString());
                            result = new Route(routeJsonObject);
                            // The elevation profile is not part of the JSON. It is rebuilt from
                            // the stored pairs, adding distance then elevation for each pair in
                            // order.
                            result.elevationProfile = new ElevationTrack(result.distance, 0L, 0L);
                            for (int[] distElv : result.distanceElevations) {
                                result.elevationProfile.addOriginPoint(0L, distElv[0],
                                        1, distElv[1]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closed from the outermost wrapper inward, each in its own try, so
                            // one failing close does not skip the others.
                            if (bufferedReader != null) {
                                try {
                                    bufferedReader.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isr != null) {
                                try {
                                    isr.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public final void onPostExecute(Route route) {
            super.onPostExecute(route);
            RouteRepository routeRepository = owner.get();
            if (routeRepository != null) {
                // Runs on the main thread, and posts null too, so observers learn that no route
                // was stored.
                routeRepository.routeLiveData.setValue(route);
            }
        }
    }

    public static final class ParseRouteTask extends AsyncTask<Uri, Void, Route> {
        public final WeakReference<RouteRepository> owner;

        public ParseRouteTask(RouteRepository routeRepository) {
            owner = new WeakReference<>(routeRepository);
        }

        @Override
        public final Route doInBackground(Uri... uris) {
            RouteRepository routeRepository = owner.get();
            Route result = null;
            // Only the first Uri passed to execute is read.
            if (uris[0] != null && routeRepository.appContext != null){
                Context context = routeRepository.appContext;
                // try-with-resources closes the input stream once parsing and profile building
                // finish or throw.
                try (InputStream inputStream = context.getContentResolver().openInputStream(uris[0])){
                    Uri returnUri = uris[0];
                    try (Cursor returnCursor = context.getContentResolver()
                            .query(returnUri, null, null, null, null, null)){
                        if (returnCursor != null && returnCursor.moveToFirst()) {
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            if (!returnCursor.isNull(sizeIndex)) {
                                String sSize = returnCursor.getString(sizeIndex);
                                if (sSize != null && !sSize.isEmpty()) {
                                    Long.parseLong(sSize);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // parseGpx consumes the stream and always returns a Route, possibly with no
                    // points.
                    result = parseGpx(inputStream);
                    result.fileName = getFileName(context, uris[0]);
                    // The profile is built the same way as in LoadRouteTask, so a parsed route and
                    // a reloaded one look the same to observers.
                    result.elevationProfile = new ElevationTrack(result.distance, 0L, 0L);
                    for (int[] distElv : result.distanceElevations) {
                        result.elevationProfile.addOriginPoint(0L, distElv[0],
                                1, distElv[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(Route route) {
            super.onPostExecute(route);
            RouteRepository routeRepository = owner.get();
            if (routeRepository != null) {
                // Publishes and saves in one step. A null result from a failed read therefore
                // clears the LiveData and deletes the saved file.
                routeRepository.publishRoute(route);
            }
        }
    }

    public static final class SaveRouteTask extends AsyncTask<Route, Void, Void> {
        public final WeakReference<RouteRepository> owner;

        public SaveRouteTask(RouteRepository routeRepository) {
            owner = new WeakReference<>(routeRepository);
        }

        @Override
        public final Void doInBackground(Route... routes) {
            // Reads the context straight from the repository, then uses the same routes folder as
            // the load task.
            Context context = owner.get().appContext;
            if (context != null) {
                // A null route means the stored route is to be removed instead of written.
                if (routes[0] != null) {
                    routesDirFile = new File(routesDir);
                    if (!routesDirFile.exists()) {
                        routesDirFile.mkdir();
                    }
                    String routesFilePath = routesDir + "route.json";
                    File routeFile = new File(routesFilePath);
                    FileWriter writer = null;
                    BufferedWriter bw = null;
                    try {
                        // FileWriter without append replaces any earlier content, so the file
                        // always holds exactly one route.
                        writer = new FileWriter(routeFile);
                        bw = new BufferedWriter(writer);
                        bw.write(routes[0].toJson());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the BufferedWriter first flushes its buffered text into the
                        // FileWriter before that writer is closed.
                        if (bw != null) {
                            try {
                                bw.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Delete route json file.
                    String routesFilePath = routesDir + "route.json";
                    File routeFile = new File(routesFilePath);
                    if (routeFile.exists()) {
                        // Deleting only when the file exists makes a repeated clear do nothing.
                        routeFile.delete();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Plain holder shared by the GPX parser, the JSON file format and the map bounds.
     */
    public static final class Route {
        public String name;
        public String description;

        /**
         * Sum of haversine distances between consecutive points, in the order they were read.
         */
        public double distance;
        /**
         * Pairs of {distance so far, elevation}, both truncated to int, in the order they were
         * read.
         */
        public ArrayList<int[]> distanceElevations;
        public ElevationTrack elevationProfile;

        /**
         * Inverted starting values, so any real point tightens all four limits the first time it
         * is seen.
         */
        public double maxLat = -90;
        public double minLat = 90;
        public double maxLon = -180;
        public double minLon = 180;

        public ArrayList<LatLng> points;
        public String fileName;

        public Route() {
        }

        public final LatLngBounds getBounds() {
            LatLng p1, p2;
            // A single point, or points that share one latitude or one longitude, give a box of
            // zero extent there; only bounds with no point seen get the fixed box below.
            if (maxLat >= minLat && maxLon >= minLon) {
                p1 = new LatLng(maxLat, maxLon);
                p2 = new LatLng(minLat, minLon);
            } else {
                p1 = new LatLng(180, -180);
                p2 = new LatLng(90, -90);
            }
            // Both corners are included, so the box covers every point whose coordinates were
            // folded into the four limits.
            return LatLngBounds.builder().include(p2).include(p1).build();
        }

        /**
         * Keys and array layouts here match those read by the JSON constructor below. The method
         * returns null if building the object throws.
         */
        public final String toJson() {
            String result = null;
            try {
                JSONObject object = new JSONObject();
                object.put("name", name);
                object.put("description", description);
                object.put("filename", fileName);
                object.put("distance", distance);
                JSONArray array = new JSONArray();
                for (LatLng point : points) {
                    JSONArray pointArray = new JSONArray();
                    pointArray.put(point.latitude);
                    pointArray.put(point.longitude);
                    array.put(pointArray);
                }
                object.put("latlonlist", array);
                JSONArray rectArray = new JSONArray();
                // Stored in the order minLat, maxLat, minLon, maxLon, which is the order the
                // constructor reads them back.
                rectArray.put(0, minLat);
                rectArray.put(1, maxLat);
                rectArray.put(2, minLon);
                rectArray.put(3, maxLon);
                object.put("bounds", rectArray);
                JSONArray distelevArray = new JSONArray();
                for (int[] distElev : distanceElevations) {
                    JSONArray elevArray = new JSONArray();
                    // Each pair becomes a two-element array, distance first, as the constructor
                    // expects.
                    elevArray.put(distElev[0]);
                    elevArray.put(distElev[1]);
                    distelevArray.put(elevArray);
                }
                object.put("distelelist", distelevArray);
                result = object.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * optString gives "" and optDouble gives NaN for missing keys. Missing or short bounds are
         * caught, and the inverted starting limits are kept.
         */
        public Route(JSONObject json) {
            name = json.optString("name");
            description = json.optString("description");
            fileName = json.optString("filename");
            distance = json.optDouble("distance");
            double[] latlonRect;
            try {
                JSONArray rectArray = json.getJSONArray("bounds");
                latlonRect = new double[4];
                latlonRect[0] = rectArray.getDouble(0);
                latlonRect[1] = rectArray.getDouble(1);
                latlonRect[2] = rectArray.getDouble(2);
                latlonRect[3] = rectArray.getDouble(3);
                minLat = latlonRect[0];
                maxLat = latlonRect[1];
                minLon = latlonRect[2];
                maxLon = latlonRect[3];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When latlonlist is absent, points stays null. A malformed entry is skipped on its
            // own, so the remaining points keep their order.
            JSONArray latlonArray = json.optJSONArray("latlonlist");
            if (latlonArray != null) {
                points = new ArrayList<>(latlonArray.length());
                for (int i = 0; i < latlonArray.length(); i++) {
                    try {
                        JSONArray pointArray = latlonArray.getJSONArray(i);
                        double lat = pointArray.getDouble(0);
                        double lon = pointArray.getDouble(1);
                        LatLng latLng = new LatLng(lat, lon);
                        points.add(latLng);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Read the same way as the points: an absent list leaves the field null, and a
            // malformed pair is skipped.
            JSONArray distelevArray = json.optJSONArray("distelelist");
            if (distelevArray != null) {
                distanceElevations = new ArrayList<>(distelevArray.length());
                for (int i = 0; i < distelevArray.length(); i++) {
                    try {
                        JSONArray pointArray = distelevArray.getJSONArray(i);
                        int dist = pointArray.getInt(0);
                        int elev = pointArray.getInt(1);
                        int[] distElev = {dist, elev};
                        distanceElevations.add(distElev);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

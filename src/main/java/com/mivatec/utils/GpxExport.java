/*
 * Writes one workout from the database to a GPX 1.1 file on a background task and reports progress
 * and the outcome through a callback. The public export stores the application context and starts
 * a fresh GpsExportTask, whose doInBackground runs the static export routine. That routine writes
 * the header's bounds and workout values as metadata, then walks the waypoints in order and pairs
 * each with a heart-rate datapoint close to it in time. Percentages go through the task's
 * doProgress to onStatusGpxExport, and the true or false result goes to onFinishedGpxExport. The
 * callback is looked up each time it is needed, so setCallback works before or after export.
 */
package com.mivatec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.jalsarix.global.interfaces.Global;
import com.mivatec.global_utils.TimeConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlSerializer;

public class GpxExport {
	private Context mContext = null;
	/**
	 * Half-width of the window for matching a heart-rate datapoint to a waypoint, in the same
	 * units as the waypoint's relative time and the datapoint's duration; with a waypoint at
	 * 10000, durations strictly between 9500 and 10500 match.
	 */
	private static final long TOLERANZBAND = 500;	
	private final static String VERSION = "1.1";

	private ICallbackGpxExport mCallbackHandler;
	/**
	 * Replaced on every export call; an AsyncTask instance can be executed only once, so each
	 * export needs a new task.
	 */
	private GpsExportTask mGpsImportTask;

	private int mPrevPercentage;

	public interface ICallbackGpxExport {
		void onStatusGpxExport(int percentage);
		void onFinishedGpxExport(Boolean result);
	}

	public void setCallback(ICallbackGpxExport callbackHandler) {
		mCallbackHandler = callbackHandler; 
	}	

	/**
	 * Read by the task at callback time; it can return null, and the task checks for that before
	 * each call.
	 */
	ICallbackGpxExport getCallback() {
		return mCallbackHandler;
	}	

	Context getContext() {
		return mContext;
	}	

	/**
	 * Keeps only the application context, so the background task holds no reference to a
	 * shorter-lived context such as an activity. Returns at once; the outcome arrives through
	 * onFinishedGpxExport.
	 */
	public void export(Context context, MatDbWorkoutHeader matDbWorkoutHeader) {
		mContext = context.getApplicationContext();

		mGpsImportTask = new GpsExportTask(this);
		mGpsImportTask.execute(matDbWorkoutHeader);
	}

	/**
	 * Runs on the task's worker thread. Returns false for a null header or when any exception is
	 * thrown while writing, true otherwise; an existing file with the same name is overwritten
	 * because the stream is opened without append. The stream and both iterators are closed in the
	 * finally block on every path, including the false return from the catch.
	 */
	@SuppressLint("SimpleDateFormat")
	private static boolean export(Context context, GpsExportTask exportTask, MatDbWorkoutHeader matDbWorkoutHeader) {
		IMatDbProviderUtils.MatDbWaypointIterator waypointIterator = null;
		IMatDbProviderUtils.MatDbDatapointIterator heartrateIterator = null;
		FileOutputStream fileOutputStream = null;
		
		if (matDbWorkoutHeader != null) {
			// The header's GPS point count is the denominator for progress percentages.
			int totalpoints = matDbWorkoutHeader.getGps();			
			
			// The header id is the key used to fetch this workout's waypoints and datapoints.
			long timestamp = matDbWorkoutHeader.getId();
			// The file name comes only from the workout start time, so workouts with the same
			// start time write to the same file.
			String filename = TimeConverter.formatFileDateTimeIso8601(matDbWorkoutHeader.getStarttime());
			filename = Global.GPXEXPORT_DIRECTORY_STRING + File.separator + "Workout-" + filename + ".gpx";

			try {
				fileOutputStream = new FileOutputStream(filename, false);
				XmlSerializer serializer = Xml.newSerializer();

				serializer.setOutput(fileOutputStream, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.text("\n");

				// Prefixes must be declared before the root start tag so the serializer binds them
				// on the gpx element instead of on each extension element.
				serializer.setPrefix("gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
				serializer.setPrefix("gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
				serializer.setPrefix("s2t", "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1");

				serializer.startTag("", "gpx");
				serializer.attribute("", "xmlns","http://www.topografix.com/GPX/1/1");
				serializer.attribute("", "creator","mivatec.com");
				serializer.attribute("", "version", VERSION);
				serializer.attribute("", "schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensions/v3/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtension/v1/TrackPointExtensionv1.xsd http://www.mivatec.com/xmlschemas/WorkoutExtension/v1 http://www.mivatec.com/xmlschemas/WorkoutExtension/v1/mivatec.xsd");

				// Metadaten
				serializer.text("\n");			
				serializer.text("\t");        
				serializer.startTag("", "metadata");

				serializer.text("\n");        
				serializer.text("\t\t");		
				serializer.startTag("", "bounds");
				serializer.attribute("", "minlat", matDbWorkoutHeader.getMinlat() + "");
				serializer.attribute("", "minlon", matDbWorkoutHeader.getMinlon() + "");
				serializer.attribute("", "maxlat", matDbWorkoutHeader.getMaxlat() + "");
				serializer.attribute("", "maxlon", matDbWorkoutHeader.getMaxlon() + "");	
				serializer.endTag("", "bounds");

				serializer.text("\n");        
				serializer.text("\t\t");		
				serializer.startTag("", "extensions");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");
				serializer.text("" + matDbWorkoutHeader.getSport());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");
				serializer.text("" + matDbWorkoutHeader.getFitness());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");
				serializer.text("" + matDbWorkoutHeader.getWeather());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");
				serializer.text("" + matDbWorkoutHeader.getTemperature());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");
				serializer.text("" + matDbWorkoutHeader.getEnergy());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");
				serializer.text("" + matDbWorkoutHeader.getMinhr());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");
				serializer.text("" + matDbWorkoutHeader.getMaxhr());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");

				serializer.text("\n");        
				serializer.text("\t\t\t");		
				serializer.startTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");
				serializer.text("" + matDbWorkoutHeader.getEvrhr());		        
				serializer.endTag( "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");

				serializer.text("\n");        
				serializer.text("\t\t");		
				serializer.endTag("", "extensions");

				serializer.text("\n");        
				serializer.text("\t");        
				serializer.endTag("", "metadata");			

				// Eigentliche Trackdaten
				serializer.text("\n");        
				serializer.text("\t");        
				serializer.startTag("", "trk");

				serializer.text("\n");        
				serializer.text("\t\t");        
				serializer.startTag("", "name");
				serializer.text(matDbWorkoutHeader.getTitle());        
				serializer.endTag("", "name");

				serializer.text("\n");        
				serializer.text("\t\t");        
				serializer.startTag("", "desc");
				serializer.text(matDbWorkoutHeader.getNote());        
				serializer.endTag("", "desc");



				MatDbProviderUtils dbProvider = new MatDbProviderUtils(context);				
				// The merge below only moves forward through each iterator, so a datapoint skipped
				// for one waypoint is never offered to a later one.
				waypointIterator = dbProvider.getMatDbWaypointIterator(timestamp, -1, false);
				heartrateIterator = dbProvider.getMatDbDatapointIterator(timestamp, -1, false);

				serializer.text("\n");        
				serializer.text("\t\t");        
				serializer.startTag("", "trkseg");
				serializer.text("\n");

				int currentpoint = 0;
				MatDbWaypoint previousWaypoint = null;
				// Holds a datapoint read past the current waypoint's window so the next waypoint
				// can examine it, because the iterator cannot step back.
				MatDbDatapoint pendingDatapoint = null;
				while (waypointIterator.hasNext()) {
					MatDbWaypoint matDbWaypoint = waypointIterator.next();

					// A change of segment value between consecutive waypoints closes the current
					// trkseg and opens a new one, so each run of equal segment values becomes one
					// segment.
					if (previousWaypoint != null && previousWaypoint.getSegment() != matDbWaypoint.getSegment()) {
						serializer.text("\t\t");        
						serializer.endTag("", "trkseg");

						serializer.text("\n");        
						serializer.text("\t\t");        
						serializer.startTag("", "trkseg");

					}

					serializer.text("\t\t\t");				
					serializer.startTag("", "trkpt");

					serializer.attribute("", "lat", matDbWaypoint.getLat() + "");
					serializer.attribute("", "lon", matDbWaypoint.getLon() + "");

					serializer.text("\n");					
					serializer.text("\t\t\t\t");				
					serializer.startTag("", "ele");					
					// The cast truncates toward zero, so an elevation of 123.9 is written as 123.
					serializer.text("" + (int)matDbWaypoint.getGpsaltitude());
					serializer.endTag("", "ele");					

					serializer.text("\n");					
					serializer.text("\t\t\t\t");				
					serializer.startTag("", "time");
					// Waypoint times are stored relative to the start; adding the header start
					// time gives the absolute time written.
					serializer.text(TimeConverter.formatDateTimeIso8601(matDbWaypoint.getTimeRelative() + matDbWorkoutHeader.getStarttime()));
					serializer.endTag("", "time");

					long datapoint_duration = 0; 

					// attach the heart rate of the first datapoint within the tolerance band around this waypoint
					while (datapoint_duration <= matDbWaypoint.getTimeRelative() && (pendingDatapoint != null || heartrateIterator.hasNext())) {
						MatDbDatapoint matDbDatapoint = pendingDatapoint != null ? pendingDatapoint : heartrateIterator.next();
						pendingDatapoint = null;
						datapoint_duration = matDbDatapoint.getDuration();
						int heartrate = matDbDatapoint.getHeartrate();
						// A datapoint at or beyond the window's upper edge belongs to a later
						// waypoint; it is kept, and its duration then ends the loop.
						if (datapoint_duration >= matDbWaypoint.getTimeRelative() + TOLERANZBAND) {
							pendingDatapoint = matDbDatapoint;
						}

						// Both bounds are exclusive; only the first datapoint in the window is
						// written, and it is consumed so no other waypoint can use it.
						if (datapoint_duration > matDbWaypoint.getTimeRelative() - TOLERANZBAND && datapoint_duration < matDbWaypoint.getTimeRelative() + TOLERANZBAND) {

							serializer.text("\n");        
							serializer.text("\t\t\t\t");      
							serializer.startTag("", "extensions");

							serializer.text("\n");        
							serializer.text("\t\t\t\t\t");      
							serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");

							serializer.text("\n");        
							serializer.text("\t\t\t\t\t\t");      
							serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");
							serializer.text("" + heartrate);        
							serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");

							serializer.text("\n");        
							serializer.text("\t\t\t\t\t\t");      
							serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");
							// Cadence is always written as 0.
							serializer.text("0");        
							serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");

							serializer.text("\n");        
							serializer.text("\t\t\t\t\t");      
							serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");

							serializer.text("\n");        
							serializer.text("\t\t\t\t");      
							serializer.endTag("", "extensions");

							serializer.text("\n");        

							break;
						}					
					}


					serializer.text("\t\t\t");				
					serializer.endTag("", "trkpt");

					serializer.text("\n");

					// currentpoint is read before its increment, so the first waypoint gives 0;
					// with 200 points, index 3 gives round(1.5) = 2.
					int progress = (int) Math.round (((100 * currentpoint) / (double) totalpoints));
					// Zero is not published, so nothing is reported until rounding reaches 1; the
					// same value can be published for several points in a row.
					if (progress > 0) {
						exportTask.doProgress(progress);
					}

					currentpoint++;
					previousWaypoint = matDbWaypoint;
				}

				// The last trkseg is closed after the loop; with no waypoints the file still holds
				// one empty trkseg.
				serializer.text("\t\t");        
				serializer.endTag("", "trkseg");

				serializer.text("\n");        
				serializer.text("\t");        
				serializer.endTag("", "trk");        

				serializer.text("\n");        
				serializer.endTag("", "gpx");        
				serializer.endDocument();

				serializer.flush();        

				fileOutputStream.flush();
			}
			catch (Exception e) {
				// Any failure, including a failing file open or database read, yields false; a
				// partly written file is left on disk.
				return false;
			}
			finally	{
				if (fileOutputStream != null) {				
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						// A failing close is only logged and does not change the returned result.
						e.printStackTrace();
					}
				}

				if (waypointIterator != null) {
					waypointIterator.close();
				}

				if (heartrateIterator != null) {
					heartrateIterator.close();
				}
			}

			return true;
		}		
		return false;
	}	


	/**
	 * Holds its GpxExport only weakly, so a running task does not keep the exporter alive; once it
	 * has been collected the task returns false and skips callbacks.
	 */
	private static class GpsExportTask extends AsyncTask <MatDbWorkoutHeader, Integer, Boolean> {
		private WeakReference<GpxExport> mGpxExportRefernce;

		GpsExportTask(GpxExport gpxExport) {
			mGpxExportRefernce = new WeakReference<GpxExport>(gpxExport);
		}

		/**
		 * Runs off the main thread; only the first header in the array is exported.
		 */
		@Override
		protected Boolean doInBackground(MatDbWorkoutHeader... workoutHeaderArray) {
			GpxExport gpxExport = mGpxExportRefernce.get();
			if (gpxExport == null) {
				return false;
			}

			MatDbWorkoutHeader matDbWorkoutHeader = workoutHeaderArray[0];

			return export(gpxExport.getContext(), this, matDbWorkoutHeader);
		}

		/**
		 * Runs on the main thread, so onStatusGpxExport may touch the UI; values[0] is the
		 * percentage passed to doProgress.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			GpxExport gpxExport = mGpxExportRefernce.get();
			if (gpxExport != null && gpxExport.getCallback() != null) {
				gpxExport.getCallback().onStatusGpxExport(values[0]);
			}
		}

		/**
		 * Runs on the main thread after doInBackground; result is false on any failure or when the
		 * exporter was collected.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			GpxExport gpxExport = mGpxExportRefernce.get();

			if (gpxExport != null && gpxExport.getCallback() != null) {
				gpxExport.getCallback().onFinishedGpxExport(result);
			}
		}

		/**
		 * publishProgress is protected in AsyncTask, so this wrapper lets the static export
		 * routine report progress through the task it was given.
		 */
		public void doProgress(int progress) {
			publishProgress(progress);
		}		
	}	
}

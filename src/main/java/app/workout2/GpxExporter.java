/*
 * Writes one workout to a GPX 1.1 file on a background AsyncTask, reporting progress and the
 * result through an ExportListener. The task reads context and listener from the GpxExporter it
 * holds weakly, so both fields must be set before the task runs. It writes the workout summary as
 * bounds plus custom extension elements, then walks the track points and segments from two
 * database cursors in time order. Each track point can get a heart rate from the segment whose
 * duration falls within 500 of the point's own duration. A change of segment number between points
 * closes one trkseg and opens the next.
 */
package app.workout2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import app.prefs2.DateUtils2;
import app.storage.StoragePaths;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlSerializer;

/**
 * <p>
 * Exports a workout to GPX format.
 */
public final class GpxExporter
{
	/**
	 * Both callbacks are called from onProgressUpdate and onPostExecute, which AsyncTask runs on
	 * the main thread.
	 */
	public interface ExportListener
	{
		public void onProgress(int percent);

		public void onFinished(Boolean success);
	}

	/**
	 * Passed to MatDbProviderUtils inside doInBackground, so it must be set before the task is
	 * executed.
	 */
	public Context			context;

	public ExportListener	listener;

	public static final class ExportTask extends AsyncTask<WorkoutSummary, Integer, Boolean>
	{
		/**
		 * If the exporter has been collected, doInBackground returns false and no callbacks are
		 * made.
		 */
		public final WeakReference<GpxExporter>	activityRef;

		public ExportTask(GpxExporter activity)
		{
			activityRef = new WeakReference<GpxExporter>(activity);
		}

		/**
		 * Gives the export loop access to publishProgress; the value arrives in onProgressUpdate.
		 */
		public final void publishPercent(int percent)
		{
			publishProgress(Integer.valueOf(percent));
		}

		@Override
		public final Boolean doInBackground(WorkoutSummary... params)
		{
			GpxExporter exporter = activityRef.get();
			if (exporter == null)
			{
				return false;
			}
			// Only the first argument is used; a null summary returns false without creating a
			// file.
			final WorkoutSummary summary = params[0];
			Context context = exporter.context;

			if (summary != null)
			{
				// Expected point count, used as the denominator of the progress percent.
				final int totalPoints = summary.gps;
				long id = summary.id;
				final String timestamp = DateUtils2.formatFileStamp(summary.startTime);

				// The file name comes only from the start-time stamp, so a second export of the
				// same workout writes the same path.
				String gpxFile = StoragePaths.gpxExportPath + File.separator + "Workout-" + timestamp + ".gpx";

				FileOutputStream fos = null;
				MatDbProviderUtils matDb = null;
				PointCursorIterator pointIter = null;
				SegmentCursorIterator segmentIter = null;

				try
				{
					// The false flag truncates any existing file instead of appending to it.
					fos = new FileOutputStream(gpxFile, false);

					XmlSerializer xmls = Xml.newSerializer();
					xmls.setOutput(fos, "UTF-8");
					xmls.startDocument("UTF-8", Boolean.valueOf(true));
					xmls.text("\n");
					// The prefixes are bound before the gpx start tag, so the serializer declares
					// these namespaces on the root element.
					xmls.setPrefix("gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
					xmls.setPrefix("gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
					xmls.setPrefix("s2t", "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1");
					xmls.startTag("", "gpx");
					// The default namespace is written as a plain xmlns attribute on the root
					// element.
					xmls.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
					xmls.attribute("", "creator", "mivatec.com");
					xmls.attribute("", "version", "1.1");
					xmls.attribute(
							"",
							"schemaLocation",
							"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd "
									+ "http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensions/v3/GpxExtensionsv3.xsd "
									+ "http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtension/v1/TrackPointExtensionv1.xsd "
									+ "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1 http://www.mivatec.com/xmlschemas/WorkoutExtension/v1/mivatec.xsd");
					xmls.text("\n");

					xmls.text("\t");
					xmls.startTag("", "metadata");
					xmls.text("\n");

					xmls.text("\t\t");
					// The bounding box is taken from the summary's stored minimum and maximum
					// coordinates.
					xmls.startTag("", "bounds");
					xmls.attribute("", "minlat", "" + summary.minLat);
					xmls.attribute("", "minlon", "" + summary.minLon);
					xmls.attribute("", "maxlat", "" + summary.maxLat);
					xmls.attribute("", "maxlon", "" + summary.maxLon);
					xmls.endTag("", "bounds");
					xmls.text("\n");

					xmls.text("\t\t");
					xmls.startTag("", "extensions");
					xmls.text("\n");

					xmls.text("\t\t\t");
					// Each summary value below is written as text inside an element of the workout
					// extension namespace, with string concatenation doing the conversion.
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");
					xmls.text("" + summary.sport);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");
					xmls.text("" + summary.fitness);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");
					xmls.text("" + summary.weather);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");
					xmls.text("" + summary.temperature);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");
					xmls.text("" + summary.energy);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");
					xmls.text("" + summary.minHr);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");
					xmls.text("" + summary.maxHr);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");
					xmls.text("\n");

					xmls.text("\t\t\t");
					xmls.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");
					xmls.text("" + summary.evrHr);
					xmls.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");
					xmls.text("\n");

					xmls.text("\t\t");
					xmls.endTag("", "extensions");
					xmls.text("\n");

					xmls.text("\t");
					xmls.endTag("", "metadata");
					xmls.text("\n");

					xmls.text("\t");
					xmls.startTag("", "trk");
					xmls.text("\n");

					xmls.text("\t\t");
					xmls.startTag("", "name");
					xmls.text(summary.title);
					xmls.endTag("", "name");
					xmls.text("\n");

					xmls.text("\t\t");
					xmls.startTag("", "desc");
					xmls.text(summary.note);
					xmls.endTag("", "desc");

					// Counts every point read, including skipped duplicates, and feeds the
					// progress percent.
					int pointIndex = 0;

					matDb = new MatDbProviderUtils(context);
					pointIter = new PointCursorIterator(matDb, id);
					segmentIter = new SegmentCursorIterator(matDb, id);

					// lastSample is compared with each new point to detect a segment change;
					// pendingSegment holds a segment read ahead that belongs to a later point.
					TrackPoint lastSample = null;
					WorkoutSegment pendingSegment = null;
					xmls.text("\n");
					xmls.text("\t\t");
					// One trkseg is opened before the loop, so a workout with no points still gets
					// an empty segment.
					xmls.startTag("", "trkseg");
					xmls.text("\n");

					while (pointIter.hasNext())
					{
						TrackPoint sample = (TrackPoint) pointIter.next();
						if ((lastSample != null))
						{
							// Segment numbers are compared between neighbouring points; any
							// difference closes the open trkseg and starts a new one.
							if (lastSample.segment != sample.segment)
							{
								xmls.text("\t\t");
								xmls.endTag("", "trkseg");
								xmls.text("\n");

								xmls.text("\t\t");
								xmls.startTag("", "trkseg");
								xmls.text("\n");

								// a new segment starting at the previous position skips this point
								if ((lastSample.latitude == sample.latitude) && (lastSample.longitude == sample.longitude))
								{
									// A skipped point still moves the index and lastSample
									// forward, so the next point is compared with it.
									pointIndex++;
									lastSample = sample;
									continue;
								}
							}
						}

						xmls.text("\t\t\t");
						xmls.startTag("", "trkpt");
						xmls.attribute("", "lat", "" + sample.latitude);
						xmls.attribute("", "lon", "" + sample.longitude);
						xmls.text("\n\t\t\t\t");
						xmls.startTag("", "ele");
						// Altitude is cast to int, so 123.9 is written as 123.
						xmls.text("" + (int) sample.gpsAltitude);
						xmls.endTag("", "ele");
						xmls.text("\n\t\t\t\t");

						xmls.startTag("", "time");
						// Point time is the workout start time plus the point's duration offset.
						xmls.text(DateUtils2.formatIso(sample.duration + summary.startTime));
						xmls.endTag("", "time");

						// Starting at 0 lets the loop below read at least one segment whenever any
						// remain.
						long segTime = 0;
						// Segments are read until one reaches the point's time. If a duration
						// falls within 500 of the point's time, that segment's heart rate is
						// written. A segment 500 or more past the point is kept for the next point.
						while ((segTime <= sample.duration) && (pendingSegment != null || segmentIter.hasNext()))
						{
							// A segment held from the previous point is used before a new one is
							// read from the cursor.
							WorkoutSegment segment = pendingSegment != null ? pendingSegment : (WorkoutSegment) segmentIter.next();
							pendingSegment = null;
							segTime = segment.duration;
							int hr = segment.heartRate;
							// Example with a point at 10000: a segment at 10600 is held back and
							// ends the loop; one at 9700 is written; one at 9000 is dropped and
							// the next segment is read.
							if (segTime >= sample.duration + 500)
							{
								pendingSegment = segment;
							}

							// Both ends are excluded, so a segment exactly 500 before the point is
							// dropped and one exactly 500 after is held back; the break limits
							// each point to one heart rate.
							if ((segTime > sample.duration - 500) && (segTime < sample.duration + 500))
							{
								xmls.text("\n");
								xmls.text("\t\t\t\t");
								xmls.startTag("", "extensions");
								xmls.text("\n");

								xmls.text("\t\t\t\t\t");
								xmls.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");
								xmls.text("\n");

								xmls.text("\t\t\t\t\t\t");
								xmls.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");
								xmls.text("" + hr);
								xmls.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");
								xmls.text("\n");

								xmls.text("\t\t\t\t\t\t");
								xmls.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");
								// Cadence is always written as 0.
								xmls.text("0");
								xmls.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");
								xmls.text("\n");

								xmls.text("\t\t\t\t\t");
								xmls.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");
								xmls.text("\n");

								xmls.text("\t\t\t\t");
								xmls.endTag("", "extensions");
								xmls.text("\n");

								break;
							}
						}

						// end track point
						xmls.text("\t\t\t");
						xmls.endTag("", "trkpt");
						xmls.text("\n");

						// Example: point 49 of 200 rounds 24.5 to 25; a result of 0 is not
						// published.
						int percent = (int) Math.round(pointIndex * 100.0d / totalPoints);
						if (percent > 0)
						{
							publishPercent(percent);
						}

						pointIndex++;
						lastSample = sample;
					}

					xmls.text("\t\t");
					xmls.endTag("", "trkseg");
					xmls.text("\n");

					// end track
					xmls.text("\t");
					xmls.endTag("", "trk");
					xmls.text("\n");

					xmls.endTag("", "gpx");
					xmls.endDocument();

					// The serializer is flushed into the stream, then the stream is flushed before
					// the finally block closes it.
					xmls.flush();

					fos.flush();
				}
				catch (Exception e)
				{
					// Any failure during writing gives false; the finally block still closes the
					// stream and cursors.
					return false;
				}
				finally
				{
					// A close failure is only printed and does not change the returned result.
					try
					{
						if (fos != null)
						{
							fos.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// Each cursor is closed only if it was created, since an early exception can
					// leave either one null.
					if (pointIter != null)
					{
						pointIter.closeCursor();
					}

					if (segmentIter != null)
					{
						segmentIter.closeCursor();
					}
				}

				// Reached only when the try block finished without an exception.
				return true;
			}
			else
				return false;
		}

		@Override
		public final void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			// The result reaches the listener only when the exporter is still reachable and has a
			// listener set.
			GpxExporter caller = activityRef.get();

			if ((caller != null) && (caller.listener != null))
			{
				caller.listener.onFinished(result);
			}
		}

		@Override
		public final void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);

			GpxExporter caller = activityRef.get();
			if (caller == null)
			{
				return;
			}
			ExportListener progressListener = caller.listener;
			if (progressListener != null)
			{
				// Only the first progress value is passed on.
				progressListener.onProgress(progress[0].intValue());
			}
		}

	}
}

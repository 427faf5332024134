/*
 * Imports a GPX track file into a new workout on a background AsyncTask, reading it with an
 * XmlPullParser over a MonitoredInputStream that reports read progress. The constructor reads
 * speed and elevation filter depths from default shared preferences, and load builds fresh
 * filters, resets the parser state and starts the task. The parser runs a small state machine over
 * track segments and track points to start, pause, resume and stop the workout, adding way points,
 * heart-rate data points and header fields. Progress, errors and the finished header reach the
 * ICallback through onProgressUpdate and onPostExecute, which run on the UI thread.
 */
package com.mivatec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.global.utils.LtvfFilter;
import com.mivatec.R;
import com.mivatec.gpsfilter.DoubleBuffer;
import com.mivatec.global_utils.TimeConverter;

import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("SimpleDateFormat")
public class GpxImport
{
	public static final String TAG = "GpxImport";

	private ICallback mCallbackHandler;

	/**
	 * Codes sent as the second value of publishProgress; onProgressUpdate switches on them to pick
	 * the callback method.
	 */
	private final int STATUS = 0;
	private final int IMPORTERROR = 1;
	private final int FILEERROR = 2;

	/**
	 * Transitions traced through the parser: OFF goes to STARTORRESUME at the first trkseg, the
	 * first closing trkpt moves to RECORDING, a closing trkseg moves to ENDORPAUSE, then either
	 * another trkseg (PAUSE) or a closing trk (OFF).
	 */
	private enum ParserState
	{
		OFF, RECORDING, PAUSE, STARTORRESUME, ENDORPAUSE
	};

	private ParserState mParserState = ParserState.OFF;
	private Context mContext = null;

	/**
	 * Volatile because cancel runs on the caller's thread while the background parse loop reads
	 * this flag once per parser event.
	 */
	private volatile boolean mIsCanceled = false;

	private LtvfFilter mLtvfFilter;
	/**
	 * Default only; the constructor always overwrites it from the preference.
	 */
	private int mLtvfFilterDepth = 4;
	private DoubleBuffer mElevationFilter;
	private int mElevationFilterDepth = 1;

	/**
	 * Stays null until load runs, which is why getStatus can return null.
	 */
	private GpsImportTask mGpsImportTask = null;

	private class GpsImportTask extends AsyncTask<String, Integer, MatDbWorkout> implements MonitoredInputStream.ICallback
	{
		/**
		 * publishProgress is protected inside AsyncTask, so this wrapper lets the outer parser
		 * method and onStatus report; values[0] carries the payload and values[1] the code.
		 */
		void doProgress(int status, int command)
		{
			publishProgress(status, command);
		}

		@Override
		public void onStatus(int progress) {
			// Called from the background thread by MonitoredInputStream as bytes are read; the
			// value is forwarded with the STATUS code.
			mGpsImportTask.doProgress(progress, STATUS);
		}

		@Override
		protected MatDbWorkout doInBackground(String... filename)
		{
			// Only the first argument is used as the file path.
			return parser(this, filename[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Each branch checks the callback for null because cancel may clear it while the task
			// is still running.
			switch (values[1])
			{
			// Status of parser
			case STATUS:
				if (mCallbackHandler != null)
					mCallbackHandler.onStatus(values[0]);
				break;

			// Importer shut down abnormally
			case IMPORTERROR:
				if (mCallbackHandler != null)
					mCallbackHandler.onImportError();
				break;

			// No file name given
			case FILEERROR:
				if (mCallbackHandler != null)
					mCallbackHandler.onFileError();
				break;
			}
		}

		@Override
		protected void onPostExecute(MatDbWorkout wo)
		{
			super.onPostExecute(wo);
			// Nothing is reported when the import failed (the result is null) or when cancel
			// cleared the callback.
			if ((mCallbackHandler != null) && wo != null)
			{
				mCallbackHandler.onFinished(wo.getMatDbWorkoutHeader());
			}
		}
	}

	// ================================================================================
	public GpxImport(Context context, ICallback callback)
	{
		mContext = context;
		mCallbackHandler = callback;

		// get the speed filter depth
		String keyGpsFilterSetting = mContext.getResources().getString(R.string.settings_app_gpxfilter_key);
		// Preference "0" gives depth 1, "1" gives 4, "2" (also the value when unset) gives 8, "3"
		// gives 16, and any other string falls back to 4.
		String gpsFilterSetting = PreferenceManager.getDefaultSharedPreferences(mContext).getString(keyGpsFilterSetting, "2");
		if (gpsFilterSetting.equalsIgnoreCase("0"))
			mLtvfFilterDepth = 1;
		else if (gpsFilterSetting.equalsIgnoreCase("1"))
			mLtvfFilterDepth = 4;
		else if (gpsFilterSetting.equalsIgnoreCase("2"))
			mLtvfFilterDepth = 8;
		else if (gpsFilterSetting.equalsIgnoreCase("3"))
			mLtvfFilterDepth = 16;
		else
			mLtvfFilterDepth = 4;

		// get the elevation filter depth
		String keyElevationFilterSetting = mContext.getResources().getString(R.string.settings_app_gpxfilter_elevation_key);
		// Preference "0" gives depth 1, "1" gives 10, "2" (the unset value) gives 20, "3" gives
		// 45, and anything else gives 1.
		String elevationFilterSetting = PreferenceManager.getDefaultSharedPreferences(mContext).getString(keyElevationFilterSetting, "2");
		if (elevationFilterSetting.equalsIgnoreCase("0"))
			mElevationFilterDepth = 1;
		else if (elevationFilterSetting.equalsIgnoreCase("1"))
			mElevationFilterDepth = 10;
		else if (elevationFilterSetting.equalsIgnoreCase("2"))
			mElevationFilterDepth = 20;
		else if (elevationFilterSetting.equalsIgnoreCase("3"))
			mElevationFilterDepth = 45;
		else
			mElevationFilterDepth = 1;
	}

	// ================================================================================
	public void load(final String filename)
	{
		// Both filters are recreated on every load so a new import starts without values buffered
		// by an earlier one; they must exist before execute, since the parser reads them.
		mLtvfFilter = new LtvfFilter(mLtvfFilterDepth);
		mElevationFilter = new DoubleBuffer(mElevationFilterDepth);
		mParserState = ParserState.OFF;

		mGpsImportTask = new GpsImportTask();
		// An AsyncTask instance can only be executed once, so each load creates a new task.
		mGpsImportTask.execute(filename);
	}

	// ================================================================================
	public void cancel()
	{
		// Clearing the callback first stops further reports; the parse loop notices the flag at
		// its next event and returns the workout built so far.
		mCallbackHandler = null;
		mIsCanceled = true;
	}

	// ================================================================================
	public void setCallback(ICallback callback)
	{
		mCallbackHandler = callback;
	}

	// ================================================================================
	public AsyncTask.Status getStatus()
	{
		if (mGpsImportTask != null)
			return mGpsImportTask.getStatus();
		else
			return null;
	}

	// ================================================================================
	private MatDbWorkout parser(GpsImportTask task, String filename)
	{
		MatDbWorkout wo = null;

		// An empty name reports FILEERROR and returns null without opening anything.
		if (!filename.isEmpty())
		{
			// Holds the time of the most recent time tag; it is zeroed at each trkpt start, so a
			// point without a time tag keeps 0.
			long movingTime = 0;
			double latitude = 0.0;
			double latitudeLast = 0.0;
			double longitude = 0.0;
			double longitudeLast = 0.0;
			double elevationLast = 0.0;
			long timeLast = 0;
			int bpmCurrent = 0;
			boolean bpmAdded = false;
			// True until the first track point is written, so only that point calls create and
			// start; later segment starts resume instead.
			boolean isStartPressed = true;

			FileInputStream fis = null;
			MonitoredInputStream mis = null;

			// Set between the opening and closing metadata/extensions tags; the sport, fitness,
			// weather, temperature, energy and heart-rate summary tags are read only while both
			// are open.
			boolean hasMetadata = false;
			boolean hasExtension = false;

			try
			{
				fis = new FileInputStream(filename);
				// Wrapping the file stream lets read progress flow to the task's onStatus.
				mis = new MonitoredInputStream(fis);
				mis.setCallback(task);

				XmlPullParser parser = Xml.newPullParser();
				// A null encoding leaves detection of the character set to the parser.
				parser.setInput(mis, null);

				int parserEvent = parser.getEventType();
				while(parserEvent != XmlPullParser.END_DOCUMENT)
				{
					// Checked once per event, so cancel stops parsing at the next tag rather than
					// instantly.
					if (mIsCanceled)
						break;
					switch (parserEvent)
					{
					case XmlPullParser.START_DOCUMENT:
						// The parser's first event is START_DOCUMENT, so the workout exists before
						// any tag handler dereferences it; its header type is set to 3.
						String luid = InstIdService.getInstance(mContext).getCurrentInstId();
						wo = new MatDbWorkout(mContext.getApplicationContext(), luid);
						wo.getMatDbWorkoutHeader().setType(3);
						break;

					case XmlPullParser.START_TAG:
					{
						String name = parser.getName();

						// check for the track segment
						if (name.equalsIgnoreCase("trkseg"))
						{
							// Only OFF and ENDORPAUSE change state here; from ENDORPAUSE the pause
							// time is movingTime, still holding the last point time of the
							// previous segment.
							switch (mParserState)
							{
							// first track segment
							case OFF:
								mParserState = ParserState.STARTORRESUME;
								break;

							// the workout is paused
							case ENDORPAUSE:
								mParserState = ParserState.PAUSE;
								wo.pause(movingTime);
								break;
							}

							// Elevation averaging restarts at every segment.
							mElevationFilter.reset();
						}

						else if (name.equalsIgnoreCase("trkpt"))
						{
							switch (mParserState)
							{
							}

							// Read longitude and latitude
							String latitudeString = parser.getAttributeValue(null, "lat");
							String longitudeString = parser.getAttributeValue(null, "lon");
							// A missing or malformed lat/lon throws and ends the whole import
							// through the catch block as an import error.
							latitude = Double.parseDouble(latitudeString);
							longitude = Double.parseDouble(longitudeString);

							// reset the time for the current way point
							movingTime = 0;
						}

						// create the time stamp
						else if (name.equalsIgnoreCase("time"))
						{
							switch (mParserState)
							{
							}
							// nextText consumes the element text; the converted value is later
							// treated as milliseconds when speed is derived.
							String timeString = parser.nextText();
							movingTime = TimeConverter.getTime(timeString);
						}

						else if (name.equalsIgnoreCase("ele"))
						{
							switch (mParserState)
							{
							}
							String elevationString = parser.nextText();
							double elevation1 = Double.parseDouble(elevationString);
							// Elevations are smoothed by pushing into the buffer; way points use
							// its running average.
							mElevationFilter.setNext(elevation1);
						}

						else if (name.equalsIgnoreCase("desc"))
						{
							switch (mParserState)
							{
							}
							// Any desc tag in the file overwrites the note, so the last one wins;
							// the same holds for name and the title below.
							wo.getMatDbWorkoutHeader().setNote(parser.nextText());
						}
						else if (name.equalsIgnoreCase("name"))
						{
							switch (mParserState)
							{
							}
							wo.getMatDbWorkoutHeader().setTitle(parser.nextText());
						}
						else if (name.equalsIgnoreCase("metadata"))
						{
							hasMetadata = true;
						}
						else if (name.equalsIgnoreCase("extensions"))
						{
							hasExtension = true;
						}
						else if (name.equalsIgnoreCase("sport") && hasMetadata && hasExtension)
						{
							// Empty text leaves the header field unchanged; non-numeric text
							// throws and aborts the import.
							String sportString = parser.nextText();
							if (!sportString.isEmpty())
								wo.getMatDbWorkoutHeader().setSport(Integer.parseInt(sportString));
						}
						else if (name.equalsIgnoreCase("fitness") && hasMetadata && hasExtension)
						{
							String fitnessString = parser.nextText();
							if (!fitnessString.isEmpty())
								wo.getMatDbWorkoutHeader().setFitness(Integer.parseInt(fitnessString));
						}
						else if (name.equalsIgnoreCase("weather") && hasMetadata && hasExtension)
						{
							String weatherString = parser.nextText();
							if (!weatherString.isEmpty())
								wo.getMatDbWorkoutHeader().setWeather(Integer.parseInt(weatherString));
						}
						else if (name.equalsIgnoreCase("temperature") && hasMetadata && hasExtension)
						{
							String tempString = parser.nextText();
							if (!tempString.isEmpty()) {
								wo.getMatDbWorkoutHeader().setTemperature(Double.parseDouble(tempString));
								wo.getMatDbWorkoutHeader().setHasTemperature(true);
							}
						}
						else if (name.equalsIgnoreCase("energy") && hasMetadata && hasExtension)
						{
							String energyString = parser.nextText();
							if (!energyString.isEmpty()) {
								wo.getMatDbWorkoutHeader().setEnergy(Integer.parseInt(energyString));
								wo.getMatDbWorkoutHeader().setHasEnergy(true);
							}
						}
						else if (name.equalsIgnoreCase("minhr") && hasMetadata && hasExtension)
						{
							String minhr = parser.nextText();
							if (!minhr.isEmpty())
								wo.getMatDbWorkoutHeader().setMinhr(Integer.parseInt(minhr));
						}
						else if (name.equalsIgnoreCase("maxhr") && hasMetadata && hasExtension)
						{
							String maxhr = parser.nextText();
							if (!maxhr.isEmpty())
								wo.getMatDbWorkoutHeader().setMaxhr(Integer.parseInt(maxhr));
						}
						else if (name.equalsIgnoreCase("meanhr") && hasMetadata && hasExtension)
						{
							String avghr = parser.nextText();
							if (!avghr.isEmpty())
								wo.getMatDbWorkoutHeader().setEvrhr(Double.parseDouble(avghr));
						}
						else if (name.equalsIgnoreCase("bounds") && hasMetadata)
						{
							// Each of the four attributes is read independently and parsed only
							// when non-empty.
							String minlat = parser.getAttributeValue(null, "minlat");
							if (!minlat.isEmpty())
								wo.getMatDbWorkoutHeader().setMinlat(Double.parseDouble(minlat));
							String maxlat = parser.getAttributeValue(null, "maxlat");
							if (!maxlat.isEmpty())
								wo.getMatDbWorkoutHeader().setMaxlat(Double.parseDouble(maxlat));
							String minlon = parser.getAttributeValue(null, "minlon");
							if (!minlon.isEmpty())
								wo.getMatDbWorkoutHeader().setMinlon(Double.parseDouble(minlon));
							String maxlon = parser.getAttributeValue(null, "maxlon");
							if (!maxlon.isEmpty())
								wo.getMatDbWorkoutHeader().setMaxlon(Double.parseDouble(maxlon));
						}
						else if (name.equalsIgnoreCase("hr"))
						{
							// Heart rate is kept only while a segment is active (not in OFF or
							// ENDORPAUSE); bpmAdded makes the closing trkpt attach it once with
							// that point's time.
							switch (mParserState)
							{
							case STARTORRESUME:
								bpmCurrent = Integer.parseInt(parser.nextText());
								bpmAdded = true;
								break;

							case PAUSE:
								bpmCurrent = Integer.parseInt(parser.nextText());
								bpmAdded = true;
								break;

							case RECORDING:
								bpmCurrent = Integer.parseInt(parser.nextText());
								bpmAdded = true;
								break;
							}
						}
						break;
					}

					case XmlPullParser.END_TAG:
					{
						String name = parser.getName();

						// check for the track point
						if (name.equalsIgnoreCase("trkpt"))
						{
							// Each closing trkpt writes a way point; what happens first depends on
							// whether the point starts, resumes or continues a segment.
							switch (mParserState)
							{
							case PAUSE: // Start or resume after pause
								mParserState = ParserState.RECORDING;
								// Resuming at the new segment's first point time and resetting the
								// speed filter keeps speeds from the previous segment out of the
								// new one.
								wo.resume(movingTime);
								mLtvfFilter.reset();
								wo.addWayPoint(latitude, 
											   longitude, 
											   mElevationFilter.getAverage(), 
											   movingTime,
											   movingTime, 
											   mLtvfFilter.getLtvf(), 0, 0, null);
								if (bpmAdded) {
									wo.addDataPoint(bpmCurrent, movingTime);
									bpmAdded = false;
								}
								break;

							case STARTORRESUME: // Start or resume after pause
								if (isStartPressed)
								{
									mParserState = ParserState.RECORDING;
									// The first point of the whole file creates and starts the
									// workout at its own time.
									wo.create();
									wo.start(movingTime, true);
									isStartPressed = false;
								}
								else
								{
									mParserState = ParserState.RECORDING;
									wo.resume(movingTime);
								}
								mLtvfFilter.reset();
								wo.addWayPoint(latitude, 
											   longitude, 
											   mElevationFilter.getAverage(), 
											   movingTime,
											   movingTime, 
											   mLtvfFilter.getLtvf(), 0, 0, null);
								if (bpmAdded) {
									wo.addDataPoint(bpmCurrent, movingTime);
									bpmAdded = false;
								}
								break;

							case RECORDING: // Continuous recording
								// Speed is added only when the point has a time and it differs
								// from the previous one; for example a distance of 20 over 5000 ms
								// gives timeDiff 5.0 and a speed of 4.0 per second.
								if (movingTime != 0)
								{
									// Speed is only measured for points with a time stamp
									long timeCurrent = movingTime;
									long timeDiffMs = timeCurrent - timeLast;
									if (timeDiffMs != 0)
									{
										// distance between current and the
										// last way point
										double distance = MatDbWaypoint.getRealDistance(latitude, 
																						longitude, 
																						mElevationFilter.getAverage(), 
																						latitudeLast,
																						longitudeLast, elevationLast);

										double timeDiff = timeDiffMs / 1000.0; // conversion to second
										double currentSpeed = 0.0;
										if (timeDiff != 0)
											currentSpeed = distance / timeDiff;

										mLtvfFilter.add(currentSpeed);
									}
								}
								wo.addWayPoint(latitude, 
											   longitude, 
											   mElevationFilter.getAverage(), 
											   movingTime,
											   movingTime, 
											   mLtvfFilter.getLtvf(), 0, 0, null);
								if (bpmAdded) {
									wo.addDataPoint(bpmCurrent, movingTime);
									bpmAdded = false;
								}
								break;
							}

							// Updated after every track point in any state, so the next point
							// measures distance and time against this one.
							elevationLast = mElevationFilter.getAverage();
							timeLast = movingTime;
							latitudeLast = latitude;
							longitudeLast = longitude;

						}

						// check for the end of a track segment
						else if (name.equalsIgnoreCase("trkseg"))
						{
							switch (mParserState)
							{
							// the workout is paused or ends
							case RECORDING:
								// Whether this closing segment is a pause or the end is decided
								// later: another trkseg pauses, a closing trk stops.
								mParserState = ParserState.ENDORPAUSE;
								break;
							}
						}

						// check for the track
						else if (name.equalsIgnoreCase("trk"))
						{
							switch (mParserState)
							{
							// end of the track stops the workout
							case ENDORPAUSE:
								mParserState = ParserState.OFF;
								// Stops at the last point's time; a further trk then starts from
								// OFF and, with isStartPressed already false, resumes the same
								// workout.
								wo.stop(movingTime);
								break;
							}
						}
						else if (name.equalsIgnoreCase("metadata"))
						{
							hasMetadata = false;
						}
						else if (name.equalsIgnoreCase("extensions"))
						{
							hasExtension = false;
						}
						break;
					}
					}
					parserEvent = parser.next();
				}
			}
			catch (Exception e)
			{
				// Any exception from parsing or number conversion reports IMPORTERROR and makes
				// the task return null, so onFinished is not called.
				task.doProgress(0, IMPORTERROR);
				// The message can be null, which Log.e rejects, so the exception itself is logged.
				Log.e(TAG, String.valueOf(e));
				wo = null;
			}
			finally
			{
				try
				{
					// Both streams are closed in order, and a failure here is only printed so it
					// cannot replace the result.
					if(mis != null)
						mis.close();
					if(fis != null)
						fis.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// No filename available
			task.doProgress(0, FILEERROR);
		}
		// Null after an empty name or an error; otherwise the workout, which is partial if the
		// import was canceled.
		return wo;
	}

	// ================================================================================
	public interface ICallback
	{
		/**
		 * Receives the progress value reported by MonitoredInputStream.
		 */
		void onStatus(int aProcess);
		void onFinished(MatDbWorkoutHeader wo);
		void onImportError();
		void onFileError();
	}

}

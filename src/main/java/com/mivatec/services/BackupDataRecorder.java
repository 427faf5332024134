/*
 * Writes a workout's raw events as text lines into a single "Index" entry of a zip file, doing all
 * file work on one background HandlerThread. start must run first, because every call posts to
 * mHandler and is dropped while mHandler is null; createRawFile opens the file, the write methods
 * append lines and writeStop writes the last line and closes it. Each line holds a numeric record
 * code and comma-separated fields, followed by "*", the line length and a newline. Errors are
 * swallowed, so if opening fails, later writes do nothing.
 */
package com.mivatec.services;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.api.client.util.Base64;
import com.jalsarix.global.interfaces.Global;
import com.jalsarix.global.utils.MatGpsStateEnum;
import com.jalsarix.global.utils.MatGpsStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupDataRecorder {

	private HandlerThread mHandlerThread;
	private Handler mHandler;

	private static final boolean DEBUG = false;

	/**
	 * Set by createRawFile and closed and nulled by writeStop. Only tasks on the handler thread
	 * touch them, so they run one at a time in posting order.
	 */
	private ZipOutputStream mZipOutputStream = null;
	private FileOutputStream mFileOutputStream = null;

	public void start() {
		mHandlerThread = new HandlerThread("BackupDataServiceThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * Queued writes that have not run yet still run before the looper quits, so they reach the
	 * file. Only writeStop closes the streams.
	 */
	public void destroy() {
		if (mHandlerThread != null) {
			final HandlerThread thread = mHandlerThread;
			mHandler.post(new Runnable() {
				public void run() {
					thread.quit();
				}
			});
		}

		// Cleared at once, so any call after destroy is dropped by runInHandlerThread while the
		// thread still works through its queue.
		mHandlerThread = null;
		mHandler = null;
	}

	/**
	 * For example, filename "run1" gives RAWDATA_DIRECTORY/run1_raw.zip. If an exception occurs
	 * before mZipOutputStream is assigned, it stays null and later writes are skipped.
	 */
	public void createRawFile(final String filename) {
		runInHandlerThread(new Runnable() {
			public void run() {
				try {
					Global.RAWDATA_DIRECTORY.mkdirs();
					File rawFile = new File(Global.RAWDATA_DIRECTORY + File.separator + filename + "_raw.zip");
					rawFile.createNewFile();
					mFileOutputStream = new FileOutputStream(rawFile);
					mZipOutputStream = new ZipOutputStream(mFileOutputStream);
					// Every line goes into this one entry; it ends when writeStop closes the zip
					// stream.
					mZipOutputStream.putNextEntry(new ZipEntry("Index"));
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	public void writeStartHeader(long localTime, int timeZone) {
		writeData("10," + localTime + "," + timeZone);
	}

	public void writeStart(long localTime) {
		writeData("30," + localTime);
	}

	/**
	 * Unlike writeData, it also flushes and closes both streams and then nulls them, so writes
	 * after it are skipped until createRawFile opens a new file.
	 */
	public void writeStop(final long localtime) {
		runInHandlerThread(new Runnable() {
			public void run() {
				try {
					if (mZipOutputStream != null) {
						String line = "40," + localtime;
						try {
							mZipOutputStream.write(createCheckedString(line).getBytes());
							mZipOutputStream.flush();
						} catch (IOException e) {
							// ignore
						} finally { 
							try {
								// Closing the zip stream finishes the entry and writes the zip
								// directory, which makes the archive readable.
								mZipOutputStream.close();
							} catch (IOException e) {
								// ignore
							}
							try {
								mFileOutputStream.close();
							} catch (IOException e) {
								// ignore
							}
							mZipOutputStream = null;
							mFileOutputStream = null;
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	public void writePause(long localTime) {
		writeData("50," + localTime);
	}

	public void writeResume(long localTime) {
		writeData("60," + localTime);
	}

	public void writeAutoPause(long localTime) {
		writeData("51," + localTime);
	}

	public void writeAutoResume(long localTime) {
		writeData("61," + localTime);
	}

	public void writeUpdateOverAllDuration(long overAllDuration) {
		writeData("70," + overAllDuration);
	}

	public void writeAddWayPoint(long index, double latitude, double longitude, double altitude, long localTime, double length) {
		writeData("80," + index + "," + latitude + "," + longitude + "," + altitude + "," + localTime + "," + length);
	}

	public void writeAddDataPoint(long index, int heartRate) {
		writeData("90," + index + "," + heartRate);
	}

	/**
	 * The name and note are Base64 URL-safe encoded so that commas or newlines in them cannot
	 * break the line format. The name is encoded from UTF-8 bytes, the note from default-charset
	 * bytes. A null name or note throws inside the try, and the record is dropped.
	 */
	public void writeEndHeader(long localTime, String name, String note, int sportTypeId, int imageId, int profile, boolean autoPause, int age,
			int weight, int height, int maxHeartRate, int restingHeartRate, boolean male) {
		try {
			String line = "20," + localTime + "," + Base64.encodeBase64URLSafeString(name.getBytes("UTF-8")) + ","
					+ Base64.encodeBase64URLSafeString(note.getBytes()) + "," + sportTypeId + "," + imageId + "," + profile + "," + autoPause + ","
					+ age + "," + weight + "," + height + "," + maxHeartRate + "," + restingHeartRate + "," + male;
			writeData(line);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Field order: fix time, latitude, longitude, altitude, accuracy, speed, bearing, the four
	 * has-flags, then the provider. A single space stands in when there is no provider, so the
	 * field count does not change.
	 */
	public void writeLocationChanged(long localTime, Location location) {
		String line = location.getTime() + "," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAltitude() + ","
				+ location.getAccuracy() + "," + location.getSpeed() + "," + location.getBearing() + "," + location.hasAccuracy() + ","
				+ location.hasAltitude() + "," + location.hasBearing() + "," + location.hasSpeed();
		if (location.getProvider() != null) {
			line += "," + location.getProvider();
		} else {
			line += ", ";
		}
		writeData("6," + localTime + "," + line);
	}

	public void writeGpsStatusChanged(long localTime, MatGpsStateEnum gpsChange) {
		writeData("5," + localTime + "," + gpsChange);
	}

	public void writeMatGpsStatus(long localTime, MatGpsStatus status) {
		String line = status.getGpsState() + "," + status.getGpsSource() + "," + status.getLocalTime() + "," + status.getWildPointFilterQuality() + "," + status.satInView()
				+ "," + status.satUsedInFix();
		writeData("14," + localTime + "," + line);
	}

	public void writeNmeaReceived(long localTime, String nmeaSubscriber) {
		writeData("3," + localTime + "," + nmeaSubscriber);
	}

	public void writeSensorState(long localTime, int sensorsState) {
		writeData("7," + localTime + "," + sensorsState);
	}

	public void writeSensorDataSet(long localTime, int sensorId, int sensorDataType) {
		writeData("8," + localTime + "," + sensorId + "," + sensorDataType);
	}

	public void writeSensorValues(long localTime, long dataValuesTime, int sensorId, int sensorDataType, float[] sValues) {
		// Each float in sValues adds one field after these five; a null array gives a line with
		// only the five fixed fields.
		String line = "95," + localTime + "," + dataValuesTime + "," + sensorId + "," + sensorDataType;
		if (sValues != null) {
			for (float f : sValues)
				line += "," + f;
		}
		writeData(line);
	}

	public void writeFilteredLocationChanged(long localTime, long filterTime, Location location) {
		String line = location.getTime() + "," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAltitude() + ","
				+ location.getAccuracy() + "," + location.getSpeed() + "," + location.getBearing() + "," + location.hasAccuracy() + ","
				+ location.hasAltitude() + "," + location.hasBearing() + "," + location.hasSpeed();
		if (location.getProvider() != null) {
			line += "," + location.getProvider();
		} else {
			line += ", ";
		}
		// Uses the same location layout as writeLocationChanged, preceded by code 96, localTime
		// and filterTime. The second "+" is a unary plus, so filterTime is appended unchanged.
		writeData("96," + localTime + "," + +filterTime + "," + line);
	}

	/**
	 * For example, "30,1000" has 7 chars and becomes "30,1000*7\n"; the count is in chars of the
	 * text before "*", not bytes.
	 */
	private String createCheckedString(String text) {
		return text + "*" + text.length() + "\n";
	}

	/**
	 * The line is built on the caller's thread and written later on the handler thread with
	 * default-charset bytes; it is skipped when no file is open.
	 */
	private void writeData(final String data) {
		runInHandlerThread(new Runnable() {
			public void run() {
				try {
					if (mZipOutputStream != null) {
						mZipOutputStream.write(createCheckedString(data).getBytes());
					}
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	/**
	 * mHandler is read once into a local, so a concurrent destroy that nulls it between the check
	 * and the post cannot cause a NullPointerException.
	 */
	private void runInHandlerThread(Runnable runable) {
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		handler.post(runable);
	}

}

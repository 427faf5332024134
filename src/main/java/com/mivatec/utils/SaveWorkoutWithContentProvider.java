/*
 * Saves a workout header through a content resolver on a background thread and reports back
 * through a callback supplied by the caller. The caller builds the object with an ICallback and
 * then calls save, which stores the resolver and starts a SaveWorkoutTask that holds only a weak
 * reference to this object. The task reads the resolver back in doInBackground and runs the static
 * save routine, which inserts the header row and opens the new entry's file. It then hands the
 * header, now carrying the inserted row's id, to onFinishedSaveWorkoutHeader on the UI thread.
 * Progress values, when published, pick the status or error callback by a code.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.jalsarix.db.MatDbWorkoutHeader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

/**
 * This class enables the possibility to save a workout header in an Asynctask and update the status to the UI thread.
 */
public class SaveWorkoutWithContentProvider {

    /**
     * Assigned once by the constructor and may be null, in which case every dispatch in the task
     * is skipped.
     */
    private ICallback mCallbackHandler;
    /**
     * Set by save before the task is executed, so the background thread finds it; each later save
     * overwrites it.
     */
    private ContentResolver mContentResolver;

    /**
     * Methods are called from the task on the UI thread: the first two from progress updates,
     * onFinishedSaveWorkoutHeader once per save, with null when the background step found no
     * resolver.
     */
    public interface ICallback {
        void onStatusSaveWorkout(int progress);
        void onErrorSaveWorkout();
        void onFinishedSaveWorkoutHeader(MatDbWorkoutHeader matDbWorkoutHeader);
    }

    /**
     * Returns at once and the header is saved asynchronously. The resolver is stored before the
     * task starts because doInBackground reads it back through getContentResolver.
     */
    public void save(MatDbWorkoutHeader pMatDbWorkoutHeader, ContentResolver cr) {
        mContentResolver = cr;
        new SaveWorkoutTask(this).execute(pMatDbWorkoutHeader);
    }

    ICallback getCallback() {
        return mCallbackHandler;
    }

    ContentResolver getContentResolver() {
        return mContentResolver;
    }

    /**
     * @param pICallback enables the SaveWorkoutWithContentProvider to notify the UI Thread about background operations like "save to database and save to storage", and finally finished.
     */
    public SaveWorkoutWithContentProvider(ICallback pICallback) {
        mCallbackHandler = pICallback;
    }

    /**
     * Holds only a WeakReference to its owner, so a running save does not keep the owner
     * reachable; once the owner is collected, the background step returns null and the final
     * callback is skipped.
     */
    private static class SaveWorkoutTask extends AsyncTask<MatDbWorkoutHeader, Integer, MatDbWorkoutHeader> {
        WeakReference<SaveWorkoutWithContentProvider> saveWorkoutWithContentProviderRefernce;

        SaveWorkoutTask(SaveWorkoutWithContentProvider pSaveWorkoutWithContentProvider) {
            this.saveWorkoutWithContentProviderRefernce = new WeakReference<SaveWorkoutWithContentProvider>(pSaveWorkoutWithContentProvider);
        }

        @Override
        protected MatDbWorkoutHeader doInBackground(MatDbWorkoutHeader... pDbWorkoutHeader) {
            // Only pDbWorkoutHeader[0] is saved and extra arguments are ignored; without an owner
            // or a resolver, null is returned and no database work happens.
            SaveWorkoutWithContentProvider saveWorkoutWithContentProvider = saveWorkoutWithContentProviderRefernce.get();
            ContentResolver cr = saveWorkoutWithContentProvider != null ? saveWorkoutWithContentProvider.getContentResolver() : null;
            if (cr != null) {
                return SaveWorkoutWithContentProvider.save(cr, pDbWorkoutHeader[0]);
            } else {
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... pProgressArray) {
            super.onProgressUpdate(pProgressArray);

            SaveWorkoutWithContentProvider saveWorkoutWithContentProvider = saveWorkoutWithContentProviderRefernce.get();

            // pProgressArray[1] = the value or constant to identify the different callbacks
            // pProgressArray[0] = the progress
            switch (pProgressArray[1]) {
                // For example, progress values (40, STATUS) call onStatusSaveWorkout(40) and (0,
                // ERROR) call onErrorSaveWorkout(); any other code reaches default and does
                // nothing.
                case STATUS:
                    if (saveWorkoutWithContentProvider.getCallback() != null)
                        saveWorkoutWithContentProvider.getCallback().onStatusSaveWorkout(pProgressArray[0]);
                    break;
                case ERROR:
                    if (saveWorkoutWithContentProvider.getCallback() != null)
                        saveWorkoutWithContentProvider.getCallback().onErrorSaveWorkout();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(MatDbWorkoutHeader pDbWorkoutHeader) {
            super.onPostExecute(pDbWorkoutHeader);

            // Runs on the UI thread after doInBackground; the value passed on is either the saved
            // header with its id set or null.
            SaveWorkoutWithContentProvider saveWorkoutWithContentProvider = saveWorkoutWithContentProviderRefernce.get();

            if (saveWorkoutWithContentProvider != null && saveWorkoutWithContentProvider.getCallback() != null)
                saveWorkoutWithContentProvider.getCallback().onFinishedSaveWorkoutHeader(pDbWorkoutHeader);
        }

    }

    /**
     * Identifiers passed as second progress value to select the callback
     */
    private static final int STATUS = 0;
    /**
     * Both codes are matched against the second progress value in onProgressUpdate.
     */
    private static final int ERROR = 1;

    /***
     * Inserts the header into the database, then opens
     * the workout file of the new entry for writing
     */
    private static MatDbWorkoutHeader save(ContentResolver cr, MatDbWorkoutHeader pMatDbWorkoutHeader) {

    /*
     * BEGIN writing info to database
     */

        ContentValues headerValues = new ContentValues();

        // Each header getter is copied under a fixed column name, so these keys must match the
        // columns the provider expects for a workout row.
        headerValues.put("gps", pMatDbWorkoutHeader.getGps());
        headerValues.put("hr", pMatDbWorkoutHeader.getHr());
        headerValues.put("segments", pMatDbWorkoutHeader.getSegments());
        headerValues.put("haswebaltitude", pMatDbWorkoutHeader.hasWebaltitude());
        headerValues.put("thumb", pMatDbWorkoutHeader.getTrackThumbByteArray());
        headerValues.put("filename", pMatDbWorkoutHeader.getFilename());
        headerValues.put("title", pMatDbWorkoutHeader.getTitle());
        headerValues.put("note", pMatDbWorkoutHeader.getNote());
        headerValues.put("type", pMatDbWorkoutHeader.getType());
        headerValues.put("sport", pMatDbWorkoutHeader.getSport());
        headerValues.put("weather", pMatDbWorkoutHeader.getWeather());
        headerValues.put("hastemperature", pMatDbWorkoutHeader.hasTemperature());
        headerValues.put("temperature", pMatDbWorkoutHeader.getTemperature());
        headerValues.put("minlat", pMatDbWorkoutHeader.getMinlat());
        headerValues.put("maxlat", pMatDbWorkoutHeader.getMaxlat());
        headerValues.put("minlon", pMatDbWorkoutHeader.getMinlon());
        headerValues.put("maxlon", pMatDbWorkoutHeader.getMaxlon());
        headerValues.put("startlat", pMatDbWorkoutHeader.getStartlat());
        headerValues.put("startlon", pMatDbWorkoutHeader.getStartlon());
        headerValues.put("endlat", pMatDbWorkoutHeader.getEndlat());
        headerValues.put("endlon", pMatDbWorkoutHeader.getEndlon());
        headerValues.put("totdist", pMatDbWorkoutHeader.getTotdist());
        headerValues.put("totdistflat", pMatDbWorkoutHeader.getTotdistflat());
        headerValues.put("distflat", pMatDbWorkoutHeader.getDistflat());
        headerValues.put("distclimbing", pMatDbWorkoutHeader.getDistclimbing());
        headerValues.put("distdescent", pMatDbWorkoutHeader.getDistdescent());
        headerValues.put("distsegments", pMatDbWorkoutHeader.getDistsegments());
        headerValues.put("starttime", pMatDbWorkoutHeader.getStarttime());
        headerValues.put("endtime", pMatDbWorkoutHeader.getEndtime());
        headerValues.put("overallduration", pMatDbWorkoutHeader.getOverAllDuration());
        headerValues.put("durationclimbing", pMatDbWorkoutHeader.getDurationclimbing());
        headerValues.put("durationdescent", pMatDbWorkoutHeader.getDurationdescent());
        headerValues.put("durationflat", pMatDbWorkoutHeader.getDurationflat());
        headerValues.put("segmentsduration", pMatDbWorkoutHeader.getSegmentsDuration());
        headerValues.put("minele", pMatDbWorkoutHeader.getMinele());
        headerValues.put("maxele", pMatDbWorkoutHeader.getMaxele());
        headerValues.put("toteleclimbing", pMatDbWorkoutHeader.getToteleclimbing());
        headerValues.put("toteledescent", pMatDbWorkoutHeader.getToteledescent());
        headerValues.put("startele", pMatDbWorkoutHeader.getStartele());
        headerValues.put("endele", pMatDbWorkoutHeader.getEndele());
        headerValues.put("meanele", pMatDbWorkoutHeader.getMeanele());
        headerValues.put("maxv", pMatDbWorkoutHeader.getMaxv());
        headerValues.put("evrv", pMatDbWorkoutHeader.getEvrv());
        headerValues.put("meanvclimbing", pMatDbWorkoutHeader.getMeanvclimbing());
        headerValues.put("meanvdescent", pMatDbWorkoutHeader.getMeanvdescent());
        headerValues.put("fitness", pMatDbWorkoutHeader.getFitness());
        headerValues.put("minhr", pMatDbWorkoutHeader.getMinhr());
        headerValues.put("maxhr", pMatDbWorkoutHeader.getMaxhr());
        headerValues.put("evrhr", pMatDbWorkoutHeader.getEvrhr());
        headerValues.put("hasenergy", pMatDbWorkoutHeader.hasEnergy());
        headerValues.put("energy", pMatDbWorkoutHeader.getEnergy());

        // The Uri returned for the new row is reused both to open its file and to read back the
        // row id.
        Uri workoutUri = cr.insert(Uri.parse("content://com.sport2track.db/workout"), headerValues);

    /*
     * FINISHED writing to database
     * now open the workout file
     */

        if (pMatDbWorkoutHeader.getFilename() != null && !pMatDbWorkoutHeader.getFilename().equals("")) {
            // The file step runs only for a non-null, non-empty file name; otherwise the method
            // goes straight to reading the id.
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                // Mode "w" opens the new entry's file for writing through the provider;
                // FileNotFoundException and IOException are printed and swallowed, so a failed
                // file step still returns the header with its id.
                parcelFileDescriptor = cr.openFileDescriptor(workoutUri, "w");
                FileOutputStream fos = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                // Constructing the ObjectOutputStream writes the serialization stream header, and
                // closing it also closes fos; the finally block still closes the
                // ParcelFileDescriptor separately.
                ObjectOutputStream out = new ObjectOutputStream(fos);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Path segment 1 is the id: a returned Uri with path /workout/42 has segments "workout"
        // and "42", giving id 42, which is set on the passed header before it is returned.
        int id = Integer.parseInt(workoutUri.getPathSegments().get(1));
        pMatDbWorkoutHeader.setId(id);

        return pMatDbWorkoutHeader;
    }


}

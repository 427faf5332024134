/*
 * Runs a two-way sync between local content and a remote store reached through DriveBackupStorage,
 * with subclasses supplying the local content and the reading and writing of volume files. sync()
 * drives one run: it logs in, places a lock entry, fetches the remote snapshot and full manifest,
 * pulls volumes whose entries are newer remotely, reloads local content and calls
 * sendLocalVolumes. sendLocalVolumes writes and uploads time-ranged volume files, then hands over
 * to writeManifest, checkUpload and remote cleanup. diffManifests decides, per uuid, whether an
 * entry is sent or received. Each step reports an int code in a SyncResult where 1 means success,
 * and most failing codes skip the remaining steps and are returned.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.preference.PreferenceManager;
import android.system.ErrnoException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import app.R;
import app.drive.DriveBackupStorage;
import com.fasterxml.jackson.core.JsonGenerator;
import logging.AppLogger;
import app.sync.LockFile;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;
import app.prefs2.NetworkUtils;

/**
 * Subclasses supply loadLocalContent, writeVolumeEntries, readVolume, readVolumeHeader,
 * getSyncLabel and getClusterId. The final methods here call them in a fixed order, and the lock
 * and progress fields are shared state across those calls.
 */
public abstract class CloudSync {
    public final DriveBackupStorage storage;
    public final Context context;
    /**
     * Volume granularity used by sendLocalVolumes and formatVolumeKey: 2 groups entries by UTC
     * month, 1 by UTC year, and any other value puts everything into one volume keyed "all".
     */
    public final int cluster;
    public final AppLogger logger;
    /**
     * Appears in lock names, in the preference keys written by saveSyncTimes, in the storage file
     * names and in every log line.
     */
    public final String syncId;
    /**
     * Optional; every call site checks it for null first, so progress text is dropped when it is
     * unset.
     */
    public ProgressListener progressListener;
    /**
     * Set from storage.createEntry in sync() and removed at the end of sync() whenever it is
     * non-null. The field is not cleared after removal, so it keeps its value between calls.
     */
    public LockFile lockFile;
    public final SharedPreferences prefs;
    /**
     * Per-install id read from or stored under the preference key "budn". Lock names carry it,
     * which lets sync() tell its own leftover locks from those of other ids.
     */
    public final String backupId;

    /**
     * Receives display text: a label with an arrow and percent from reportProgress, or a label
     * joined with a localized status string.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }

    /**
     * Called twice per sync: first to diff against the full remote manifest before receiving, and
     * again after receiving to diff against the snapshot. Code 1 is required both times or sync()
     * stops.
     */
    public abstract SyncResult<Manifest> loadLocalContent();

    public abstract String getSyncLabel();

    /**
     * Called once per time range by sendLocalVolumes. Returning null makes the caller delete the
     * temp file and skip the upload; a returned list has its ManifestEntry items merged into the
     * remote manifest by uuid.
     */
    public abstract ArrayList writeVolumeEntries(JsonGenerator jsonWriter, long from, long to, String filename) throws IOException;

    /**
     * The id is generated only when the preference is missing and is reused by every later
     * instance. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public CloudSync(Context context, DriveBackupStorage storage, String syncId, AppLogger logger, int cluster) {
        this.context = context;
        this.storage = storage;
        this.syncId = syncId;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id;
        if (!prefs.contains("budn")) {
            Random r = new Random();
            StringBuilder sb = new StringBuilder(5);
            for (int i = 0; i < 5; i++) {
                // nextFloat lies in [0, 1), so the value lies in [97, 123) and the cast truncates
                // it to a code from 'a' to 'z'; for example 0.5 gives 13 + 97 = 110, which is 'n'.
                sb.append((char) (r.nextFloat() * 26 + 97));
            }
            String randomString = sb.toString();
            // The id is "DN", the whole seconds since the epoch, and the five letters, so it never
            // contains a dot. This keeps it in one piece when sync() splits lock names on dots.
            id = "DN" + (System.currentTimeMillis() / 1000) + randomString;
            backupId = id;
            SharedPreferences.Editor prefsedit = prefs.edit();
            prefsedit.putString("budn", id);
            prefsedit.apply();
        } else {
            backupId = prefs.getString("budn", "DNf");
        }
        this.logger = logger;
        this.cluster = cluster;
    }

    /**
     * direction 1 is used while receiving in sync(), 2 while sending in sendLocalVolumes and 3
     * while checking in checkUpload. Any other value gets a plain dash.
     */
    public final void reportProgress(final int direction, final int current, final int total, final String syncId) {
        String arrow;
        if (direction == 1) arrow = " <-- ";
        else if (direction == 2) arrow = " --> ";
        else if (direction == 3) arrow = " <--> ";
        else arrow = " - ";
        // Float math keeps the fraction until rounding: current 1 of total 3 gives 33.33, rounded
        // to 33. Every caller runs inside a loop over a non-empty set, so total is at least 1.
        int percent = Math.round(((float) (current) * 100) / total);
        String message = syncId + arrow + percent + "%";
        if (progressListener != null) progressListener.onProgress(message);
    }

    /**
     * Gets the downloaded volume and the uuid-to-direction map from diffManifests. sync() catches
     * what it throws and stops receiving only when the cause is SQLiteFullException.
     */
    public abstract boolean readVolume(BufferedInputStream bufferedInputStream, HashMap hashMap) throws IOException;

    /**
     * checkUpload counts a return of 1 as a readable uploaded volume. Any other value ends the
     * check and becomes its result code.
     */
    public abstract int readVolumeHeader(BufferedInputStream bufferedInputStream) throws IOException;

    /**
     * Passed to storage.cleanRemoteData after an upload has passed checkUpload.
     */
    public abstract int getClusterId();

    /**
     * Produces the date part placed in volume file names. sendLocalVolumes reads the same field
     * back from remote names as "all", four digits for a year, or six digits for year then month.
     */
    public static String formatVolumeKey(final int cluster, final long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        if (cluster == 2) {
            return new SimpleDateFormat("yyyyMM", Locale.US).format(calendar.getTime());
        }
        // Any cluster other than 1 or 2 yields the literal all, matching the single open range
        // that sendLocalVolumes builds for such clusters.
        return 1 == cluster ? new SimpleDateFormat("yyyy", Locale.US).format(calendar.getTime()) : "all";
    }

    /**
     * Compares two manifests by uuid: 1 means the first side is newer, 2 means the second side is newer.
     */
    public static HashMap diffManifests(HashMap<String, ManifestEntry> freshManifestContent, HashMap<String, ManifestEntry> remoteManifestContent) {
        // Every key yielded by KeySetUnion over both maps is checked. A key only in the first map
        // gets 1, a key only in the second gets 2, otherwise version decides and then sv. Equal
        // version and sv leave the key out, so the map holds only entries that must move. Example:
        // versions 7 and 7 with sv 3 and 4 give 2.
        HashMap diff = new HashMap();
        Iterator it = new KeySetUnion(freshManifestContent, remoteManifestContent).iterator();
        while (it.hasNext()) {
            String uuid = (String) it.next();
            ManifestEntry freshEntry = freshManifestContent.get(uuid);
            ManifestEntry remoteEntry = remoteManifestContent.get(uuid);
            if (freshEntry == null) {
                diff.put(uuid, 2);
            } else if (remoteEntry == null) {
                diff.put(uuid, 1);
            } else if (freshEntry.version > remoteEntry.version) {
                diff.put(uuid, 1);
            } else if (freshEntry.version < remoteEntry.version) {
                diff.put(uuid, 2);
            } else if (freshEntry.sv > remoteEntry.sv) {
                diff.put(uuid, 1);
            } else if (freshEntry.sv < remoteEntry.sv) {
                diff.put(uuid, 2);
            }
        }
        return diff;
    }

    /**
     * Stores the highest entry version as ds_<syncId>_lv and the current time in millis as
     * ds_<syncId>_ls. An empty manifest stores 0 as the version. sync() calls this only after
     * sending returned 1 or 2.
     */
    public final void saveSyncTimes(SyncResult<Manifest> lastFreshContent) {
        Map<String, ManifestEntry> lastFreshManifestContents = lastFreshContent.data.entries;
        long lastContentTime = 0L;
        for (Map.Entry<String, ManifestEntry> freshEntry : lastFreshManifestContents.entrySet()) {
            long time = freshEntry.getValue().version;
            if (lastContentTime < time) {
                lastContentTime = time;
            }
        }
        SharedPreferences.Editor prefsedit = prefs.edit();
        prefsedit.putLong("ds_" + syncId + "_lv", lastContentTime);
        prefsedit.putLong("ds_" + syncId + "_ls", System.currentTimeMillis());
        prefsedit.apply();
    }

    /**
     * manifestContent is the remote snapshot and is changed in place: entries returned for
     * uploaded volumes replace remote ones by uuid before the manifest is written. Returns 1 when
     * everything up to cleanup succeeded, 2 when there was no range to send, or the code of the
     * failing step.
     */
    public final SyncResult sendLocalVolumes(HashMap diff, Manifest freshContent, Manifest manifestContent) {
        SyncResult result = new SyncResult();
        result.code = 1;
        HashMap<String, ManifestEntry> freshManifestContent = freshContent.entries;
        // Keyed by range start, so changed entries in the same month or year collapse into one
        // volume; a later put with the same start replaces the stored end.
        HashMap volumeKeys = new HashMap();
        Iterator it1 = diff.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry entry = (Map.Entry) it1.next();
            String uuid = (String) entry.getKey();
            // Only entries that the local side must send and that exist locally pick a range. The
            // range comes from the entry's time field, not from its version.
            if (((Integer) entry.getValue()).intValue() == 1 && freshManifestContent.containsKey(uuid)) {
                long playTime = freshManifestContent.get(uuid).time;
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(playTime);
                long timeFrom = 0;
                long timeTo = 0;
                if (this.cluster == 2) {
                    // The range runs from the first instant of the UTC month up to, not including,
                    // the first instant of the next month.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    timeFrom = calendar.getTimeInMillis();
                    calendar.add(Calendar.MONTH, 1);
                    timeTo = calendar.getTimeInMillis();
                } else if (1 == this.cluster) {
                    // The range covers the whole UTC year.
                    calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    timeFrom = calendar.getTimeInMillis();
                    calendar.add(Calendar.YEAR, 1);
                    timeTo = calendar.getTimeInMillis();
                } else {
                    // Any other cluster keeps start 0 and uses an open end, so every entry is
                    // included. All such entries collapse into one range keyed 0.
                    timeTo = Long.MAX_VALUE;
                }
                volumeKeys.put(timeFrom, timeTo);
            }
        }
        // Each non-excluded remote entry whose file name parses also adds its range, so the ranges
        // of existing remote volumes are written and uploaded again along with those of changed
        // entries.
        Map<String, ManifestEntry> remoteVolumes = manifestContent.entries;
        Iterator it2 = remoteVolumes.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry2 = (Map.Entry) it2.next();
            ManifestEntry value = (ManifestEntry) entry2.getValue();
            if (!value.excluded) {
                String filename = value.filename;
                long[] times = null;
                try {
                    // Only names of six dot-separated parts that start with sp and end with sbz
                    // are read. The fourth part holds the key made by formatVolumeKey.
                    String[] parts = filename.split("\\.");
                    if (parts.length == 6 && "sp".equals(parts[0]) && "sbz".equals(parts[5])) {
                        String dateTimeString = parts[3];
                        // A remote all volume also keys start 0, like the open range built above.
                        // Since this loop runs later, its end, the current time, replaces
                        // Long.MAX_VALUE.
                        if ("all".equals(dateTimeString)) {
                            long start = 0;
                            long end = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
                            times = new long[]{start, end};
                        } else if (dateTimeString.length() == 4) {
                            int year = Integer.parseInt(dateTimeString);
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            long start2 = calendar.getTimeInMillis();
                            calendar.add(Calendar.YEAR, 1);
                            long end2 = calendar.getTimeInMillis();
                            times = new long[]{start2, end2};
                        } else if (dateTimeString.length() == 6) {
                            String yearString = dateTimeString.substring(0, 4);
                            String monthString = dateTimeString.substring(4, 6);
                            int year2 = Integer.parseInt(yearString);
                            int month = Integer.parseInt(monthString);
                            Calendar calendar2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            calendar2.set(Calendar.YEAR, year2);
                            calendar2.set(Calendar.MONTH, month - 1);
                            calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMinimum(Calendar.DAY_OF_MONTH));
                            calendar2.set(Calendar.HOUR_OF_DAY, 0);
                            calendar2.set(Calendar.MINUTE, 0);
                            calendar2.set(Calendar.SECOND, 0);
                            calendar2.set(Calendar.MILLISECOND, 0);
                            long start3 = calendar2.getTimeInMillis();
                            calendar2.add(Calendar.MONTH, 1);
                            long end3 = calendar2.getTimeInMillis();
                            times = new long[]{start3, end3};
                        }
                    }
                } catch (Exception e) {
                    // not a parsable volume file name
                }
                // A name that does not match, or whose date digits fail to parse, leaves times
                // null and adds no range.
                if (times != null) {
                    volumeKeys.put(times[0], times[1]);
                }
            }
        }
        logger.info("c", "sync " + syncId + " will send " + volumeKeys.size() + " volumes");
        // One timestamp is shared by every volume name and by the manifest name of this send.
        long timestamp = System.currentTimeMillis();
        ArrayList updatedVolumes = new ArrayList();
        try {
            int volumesCount = volumeKeys.size();
            int volumesNumber = 0;
            Iterator it13 = volumeKeys.entrySet().iterator();
            while (it13.hasNext()) {
                Map.Entry entry3 = (Map.Entry) it13.next();
                long timeFrom2 = (Long) entry3.getKey();
                long timeTo2 = (Long) entry3.getValue();
                volumesNumber++;
                // Progress is reported after counting this range, so the last range reads 100%.
                reportProgress(2, volumesNumber, volumesCount, getSyncLabel());
                // The key comes from the range start. With cluster 1, a start at the first
                // millisecond of a year formats as that year's four digits.
                String key = formatVolumeKey(cluster, timeFrom2);
                logger.info("c", "sync " + syncId + " send Volume: " + key);
                // The file name comes from storage.volumeFileName. The volume is written to a local
                // file of that name and then handed to storage.uploadCachedFile, whose code must be 1
                // before the returned entries are merged.
                SyncResult saf = storage.volumeFileName(timestamp, backupId, syncId, key);
                String filename2 = (String) saf.data;
                File tempFile = storage.getLocalFile(filename2);
                // createNewFile returns false for an existing file. The output stream opened next
                // truncates it either way.
                tempFile.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                    JsonGenerator jsonWriter = storage.openWriter(fileOutputStream);
                    ArrayList entries = writeVolumeEntries(jsonWriter, timeFrom2, timeTo2, filename2);
                    jsonWriter.flush();
                    // A failed close is ignored because the data was already flushed. The
                    // try-with-resources still closes the file stream.
                    try {
                        jsonWriter.close();
                    } catch (Exception e3) {
                    }
                    if (entries != null) {
                        SyncResult result2 = storage.uploadCachedFile(filename2);
                        int answer = result2.code;
                        // A failed upload returns at once with the storage code, so no manifest is
                        // written for a partial send.
                        if (answer != 1) {
                            result.code = answer;
                            result.message = "ERROR sync " + syncId + " sendToServer: filename: " + filename2 + ". Break.";
                            logger.logResult("c", result);
                            return result;
                        }
                        // remoteVolumes is manifestContent.entries, so this merge is what
                        // writeManifest serializes and what checkUpload later compares against.
                        Iterator iterator = entries.iterator();
                        while (iterator.hasNext()) {
                            ManifestEntry entry4 = (ManifestEntry) iterator.next();
                            remoteVolumes.put(entry4.uuid, entry4);
                        }
                        updatedVolumes.add(filename2);
                        result.code = 1;
                        result.message = "SUCCESS sync " + syncId + " sendToServer: filename: " + filename2;
                        logger.logResult("c", result);
                    } else {
                        tempFile.delete();
                    }
                } catch (IOException e) {
                    // An IOException caused by ErrnoException maps to 402, any other IOException
                    // to 421, and any other exception to 422. Each of them returns before the
                    // manifest step.
                    if (e.getCause() instanceof ErrnoException) {
                        result.code = 402;
                        result.message = "ERROR sync " + syncId + " sendToServer: memory full Exception, break";
                        logger.logFailure("c", result, e);
                    } else {
                        result.code = 421;
                        result.message = "ERROR sync " + syncId + " sendToServer Exception1, Break";
                        logger.logFailure("c", result, e);
                    }
                    return result;
                } catch (Exception e) {
                    result.code = 422;
                    result.message = "ERROR sync " + syncId + " sendToServer Exception ";
                    logger.logFailure("c", result, e);
                    return result;
                }
            }
            // The order is fixed. The manifest is written only after every volume went up. The
            // check runs only after the manifest returned 1. Cleanup through storage.cleanRemoteData
            // runs only after the check returned 1. An empty range set skips all three and returns
            // 2, which sync() treats as success.
            boolean updates = volumeKeys.size() > 0;
            if (updates) {
                SyncResult channelSaf = writeManifest(backupId, syncId, timestamp, manifestContent);
                int manifestResult = channelSaf.code;
                if (manifestResult == 1) {
                    logger.info("c", "sync " + syncId + " sent manifest with " + remoteVolumes.size() + " entries");
                    logger.info("c", "sync " + syncId + " start check .............");
                    // checkUpload gets the merged manifest and only the file names that were
                    // actually uploaded. Ranges whose writer returned null are not checked.
                    int checkManifestResult = checkUpload(manifestContent, updatedVolumes).code;
                    if (checkManifestResult != 1) {
                        result.code = checkManifestResult;
                        result.message = "ERROR sync " + syncId + " check: Error with upload check";
                        logger.logResult("c", result);
                    } else {
                        logger.info("c", "SUCCESS sync " + syncId + " check");
                        logger.info("c", "sync " + syncId + " start cleanup");
                        String progressMessage = getSyncLabel() + " " + context.getString(R.string.cloudsync_cleanup);
                        if (progressListener != null) {
                            progressListener.onProgress(progressMessage);
                        }
                        int cleanupResult = storage.cleanRemoteData(getClusterId(), backupId, syncId).code;
                        if (cleanupResult == 1) {
                            result.code = 1;
                            result.message = "SUCCESS sync " + syncId + " cleanup finished";
                            logger.logResult("c", result);
                        } else {
                            result.code = cleanupResult;
                            result.message = "ERROR sync " + syncId + " cleanup.";
                            logger.logResult("c", result);
                        }
                    }
                } else {
                    result.code = manifestResult;
                    result.message = "ERROR sync " + syncId + " sendToServer: Could not send manifest! No Check will be done";
                    logger.logResult("c", result);
                }
            } else {
                result.code = 2;
                result.message = "SUCCESS sync " + syncId + " no new data needs to be transferred to server";
                logger.logResult("c", result);
            }
            return result;
        } catch (Exception e) {
            result.code = 60;
            result.message = "ERROR sync " + syncId + " sendtoServer Exception";
            logger.logFailure("c", result, e);
            return result;
        }
    }

    /**
     * The result is 1 or the upload code from storage, 151 when writing or uploading throws, 153
     * when creating the file throws, and 154 when deleting it throws, which overrides any earlier
     * code. The parameters backupId and syncId shadow the fields of the same name.
     */
    public final SyncResult<Void> writeManifest(String backupId, String syncId, long timestamp, Manifest manifestContent) {
        SyncResult<Void> result = new SyncResult<>();
        // The target file name comes from storage.manifestFileName. The manifest is built in a local
        // file of that name and submitted with storage.uploadCachedFile, whose code decides success.
        SyncResult saf = storage.manifestFileName(backupId, syncId, timestamp);
        String filename = (String) saf.data;
        File file = storage.getLocalFile(filename);
        try {
            file.createNewFile();
            HashMap<String, ManifestEntry> manifestVolumes = manifestContent.entries;
            JsonGenerator jsonWriter = null;
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                jsonWriter = storage.openWriter(fileOutputStream);
                // The layout is one object with version 1, total set to the entry count, and a
                // data array holding one object per entry. total and the array both come from the
                // same map, so they agree.
                jsonWriter.writeStartObject();
                jsonWriter.writeNumberField("version", 1);
                jsonWriter.writeNumberField("total", manifestContent.entries.size());
                jsonWriter.writeFieldName("data");
                jsonWriter.writeStartArray();
                for (Map.Entry<String, ManifestEntry> updatedEntry : manifestVolumes.entrySet()) {
                    ManifestEntry entry = updatedEntry.getValue();
                    jsonWriter.writeStartObject();
                    jsonWriter.writeStringField("type", entry.type);
                    jsonWriter.writeStringField("uuid", entry.uuid);
                    jsonWriter.writeNumberField("version", entry.version);
                    jsonWriter.writeStringField("filename", entry.filename);
                    jsonWriter.writeNumberField("sv", entry.sv);
                    jsonWriter.writeEndObject();
                }
                jsonWriter.writeEndArray();
                jsonWriter.writeEndObject();
                jsonWriter.flush();
                // The writer is closed before the upload so that its buffered output is in the
                // file. A failure to close is ignored.
                try {
                    jsonWriter.close();
                } catch (Exception e) {
                }
                SyncResult saf2 = storage.uploadCachedFile(filename);
                int answer = saf2.code;
                if (answer == 1) {
                    result.code = 1;
                    result.message = "SUCCESS sync " + syncId + " writeManifest";
                    logger.logResult("c", result);
                } else {
                    result.code = answer;
                    result.message = "ERROR sync " + syncId + " writeManifest error";
                    logger.logResult("c", result);
                }
            } catch (Exception e) {
                result.code = 151;
                result.message = "ERROR sync " + syncId + " writeManifest Excption 1";
                logger.logFailure("c", result, e);
            } finally {
                // Closes the writer when an exception skipped the close above. isClosed prevents a
                // second close after a normal run.
                if (jsonWriter != null && !jsonWriter.isClosed()) {
                    try {
                        jsonWriter.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e2) {
            result.code = 153;
            result.message = "ERROR sync " + syncId + " writeManifest Excption 3";
            logger.logFailure("c", result, e2);
        } finally {
            // The local manifest file is deleted on every path once file is non-null, whether or
            // not the upload succeeded.
            if (file != null) {
                try {
                    file.delete();
                } catch (Exception e2) {
                    result.code = 154;
                    result.message = "ERROR sync " + syncId + " writeManifest Excption 4";
                    logger.logFailure("c", result, e2);
                }
            }
        }
        return result;
    }

    /**
     * Checks a finished send by fetching the remote snapshot again and reading back each uploaded
     * volume. Returns 1, the storage code of a failed fetch, 413 when the manifest differs, or the
     * first failing volume's code, with 412 when reading throws.
     */
    public final SyncResult checkUpload(Manifest manifestContent, ArrayList<String> newUpdateFilenames) {
        SyncResult result;
        result = new SyncResult();
        result.code = 410;
        logger.info("c", "sync " + syncId + " sendToServer: Start Check ");
        storage.reset();
        SyncResult saf = storage.fetchSnapshot(backupId, syncId);

        int answer = saf.code;
        if (answer != 1 || saf.data == null) {
            result.code = answer;
            result.message = "ERROR sync " + syncId + " check: Could not load content for check ";
            logger.logResult("c", result);
        } else {
            Manifest receivedManifestContent = (Manifest) saf.data;
            logger.info("c", "sync " + syncId + " sendToServer: will compare " + receivedManifestContent.entries.size() + " manifest content enries");
            boolean isOK = true;
            // Only keys present in the fetched snapshot are compared, by their toString text.
            // Every mismatch is logged before the result is decided, so one bad entry does not
            // hide the others.
            for (Map.Entry<String, ManifestEntry> fse : receivedManifestContent.entries.entrySet()) {
                String key = fse.getKey();
                String fs = fse.getValue().toString();
                String mc = manifestContent.entries.get(key).toString();
                if (!fs.equals(mc)) {
                    logger.error("c", "ERROR sync " + syncId + " check: " + fs + " not equal " + mc);
                    isOK = false;
                }
            }
            if (isOK) {
                logger.info("c", "SUCCESS sync " + syncId + " check: remote manifest is ok");
                SyncResult loadVolumeResult = new SyncResult();
                loadVolumeResult.code = 1;
                logger.info("c", "sync " + syncId + " checkRemoteVolumes: Start checking " + newUpdateFilenames.size() + " volumes");
                int volumesNumber = 0;
                int volumesCount = newUpdateFilenames.size();
                Iterator it = newUpdateFilenames.iterator();
                // Each uploaded volume is fetched with storage.getRemoteVolume, and readVolumeHeader
                // must return 1 for it. The first failure stops the loop. An empty list leaves
                // code 1, so the check passes.
                while (it.hasNext()) {
                    String update = (String) it.next();
                    volumesNumber++;
                    reportProgress(3, volumesNumber, volumesCount, getSyncLabel());
                    // The volume is then read from storage.getLocalFile with the same name, as in
                    // the receive loop of sync().
                    SyncResult reloadFileAnswer = storage.getRemoteVolume(update);

                    int reloadAnswer = reloadFileAnswer.code;
                    if (reloadAnswer != 1) {
                        loadVolumeResult.code = reloadAnswer;
                        logger.error("c", "ERROR sync " + syncId + " check: could not load remote volume: " + update);
                        logger.error("c", "ERROR sync " + syncId + " check. Check break.");
                        break;
                    }
                    File localFile = storage.getLocalFile(update);
                    try (FileInputStream fileInputStream = new FileInputStream(localFile);
                         BufferedInputStream buffered = storage.openBuffered(fileInputStream)) {
                        int checkAnswer = readVolumeHeader(buffered);
                        if (checkAnswer == 1) {
                            loadVolumeResult.code = checkAnswer;
                            loadVolumeResult.message = "SUCCESS sync " + syncId + " check. Volume filename " + update + " ok ";
                            logger.logResult("c", loadVolumeResult);
                        } else {
                            loadVolumeResult.code = checkAnswer;
                            loadVolumeResult.message = "ERROR sync " + syncId + " check. Volume filename " + update + " . Break.";
                            logger.logResult("c", loadVolumeResult);
                            break;
                        }
                    } catch (Exception e4) {
                        loadVolumeResult.code = 412;
                        loadVolumeResult.message = "ERROR sync " + syncId + " check: Break ";
                        logger.logFailure("c", loadVolumeResult, e4);
                        break;
                    }
                    // The local copy is deleted only after a passing header check. The break paths
                    // leave the loop before reaching this line.
                    localFile.delete();
                }
                int loadVolumeAnswer = loadVolumeResult.code;
                if (loadVolumeAnswer == 1) {
                    String progressMessage = getSyncLabel() + " " + context.getString(R.string.cloudsync_checked);
                    if (progressListener != null) {
                        progressListener.onProgress(progressMessage);
                    }
                    result.code = 1;
                } else {
                    result.code = loadVolumeAnswer;
                    result.message = "ERROR sync " + syncId + " checkRemoteVolumes.";
                    logger.logResult("c", result);
                }
            } else {
                result.code = 413;
                result.message = "ERROR sync " + syncId + " check:  remote manifest is corrupt";
                logger.logResult("c", result);
            }
        }
        return result;
    }


    /**
     * Result codes: 10 without any network transport, the code of the failing storage or loader
     * step, 51 when the snapshot fetch throws, or from sendLocalVolumes 1 when data was sent and 2
     * when nothing needed sending.
     */
    public final SyncResult<Boolean> sync() {
        SyncResult<Boolean> result = new SyncResult<>();
        logger.info("c", "==================================================================");
        logger.info("c", "START sync " + syncId + "; cluster=" + cluster);
        // Steps run in a fixed order: network, login, storage.initialCleanup, storage.hasEnoughSpace, local
        // content, lock list, own lock, remote snapshot, full remote manifest, receive, reload,
        // send. A failing step sets result and skips the rest, and every path falls through to the
        // lock removal at the end.
        if (NetworkUtils.hasAnyTransport(context)) {
            String message = getSyncLabel() + ": " + context.getString(R.string.cloudsync_login);
            if (progressListener != null) {
                progressListener.onProgress(message);
            }
            // reset() runs before login, and checkUpload also calls it before fetching again.
            storage.reset();
            int answer = storage.login().code;
            if (answer == 1) {
                logger.info("c", "sync " + syncId + " login successful");
                // The return value of initialCleanup is not checked, so the run goes on either
                // way.
                storage.initialCleanup(backupId, syncId);

                SyncResult spaceAnswer = storage.hasEnoughSpace();
                int spaceCheck = spaceAnswer.code;
                if (spaceCheck == 1) {

                    logger.info("c", "sync " + syncId + " enought space available");
                    SyncResult<Manifest> freshContent = loadLocalContent();

                    int freshContentResult = freshContent.code;
                    if (freshContentResult == 1) {
                        Manifest freshManifestContent = freshContent.data;
                        logger.info("c", "sync " + syncId + " Local Content: number=" + freshManifestContent.entries.size());

                        SyncResult filesCheckResult = storage.listLockFiles(syncId);
                        int fileCheckResult = filesCheckResult.code;
                        if (fileCheckResult == 1) {
                            List allFiles = (List) filesCheckResult.data;
                            HashSet otherLocks = new HashSet();
                            if (allFiles != null) {
                                for (LockFile otherLock : (List<LockFile>) allFiles) {
                                    String fn = otherLock.name;
                                    String fuid = otherLock.id;
                                    // Lock names split on dots give the backup id at index 1, the
                                    // sync id at index 2 and a number at index 3. A name with
                                    // fewer than four parts or a non-numeric fourth part throws
                                    // out of sync() without being caught here.
                                    String[] splits = fn.split("\\.");
                                    // the lock name must carry a numeric time part
                                    Long.parseLong(splits[3]);
                                    String lockBackupId = splits[1];
                                    String lockSyncId = splits[2];
                                    // Locks with this backup id and this sync id are leftovers of
                                    // earlier runs and are deleted by file id. Locks of other
                                    // backup ids for this sync id go into otherLocks.
                                    if (syncId.equals(lockSyncId)) {
                                        if (lockBackupId.equals(backupId)) {
                                            storage.removeFile(fuid);
                                        } else {
                                            otherLocks.add(lockBackupId);
                                        }
                                    }

                                }
                            }
                            // The lock created here is the one that the end of sync() removes.
                            SyncResult setLockAt = storage.createEntry(backupId, syncId);
                            int resultCode = setLockAt.code;
                            if (resultCode == 1) {
                                this.lockFile = (LockFile) setLockAt.data;
                                SyncResult remoteContentSaf = null;
                                boolean snapshotFailed = false;
                                try {
                                    remoteContentSaf = storage.fetchSnapshot(backupId, syncId);
                                } catch (Exception e) {
                                    snapshotFailed = true;
                                    remoteContentSaf = new SyncResult();
                                    remoteContentSaf.code = 51;
                                    remoteContentSaf.data = new Manifest();
                                }

                                int remoteContentAnswer = remoteContentSaf.code;
                                // Only an exception, code 11 or code 311 stops here. Any other
                                // code, including codes other than 1, goes on, and the data is
                                // used as a Manifest.
                                if (!snapshotFailed && remoteContentAnswer != 11 && remoteContentAnswer != 311) {
                                    logger.info("c", "sync " + syncId + " Remote Content: number=" + ((Manifest) remoteContentSaf.data).entries.size());
                                    SyncResult remoteManifestContentSaf = null;
                                    try {
                                        // An exception gives code 51 with an empty Manifest.
                                        // Because 51 is neither 11 nor 311, the run goes on as if
                                        // the remote held nothing, so nothing is received.
                                        remoteManifestContentSaf = storage.getRemoteAllContent(syncId);
                                    } catch (Exception e2) {
                                        remoteManifestContentSaf = new SyncResult();
                                        remoteManifestContentSaf.code = 51;
                                        remoteManifestContentSaf.data = new Manifest();
                                    }
                                    int remoteManifestContentDownloadAnswer = remoteManifestContentSaf.code;
                                    if (remoteManifestContentDownloadAnswer == 11 || remoteManifestContentDownloadAnswer == 311) {
                                        result.code = remoteManifestContentDownloadAnswer;
                                        result.message = "ERROR sync: Get remote ALL content error";
                                        logger.logResult("c", result);
                                    } else {
                                        // The full remote manifest from getRemoteAllContent decides what to
                                        // receive. The snapshot from fetchSnapshot is the base for
                                        // sending later.
                                        HashMap localManifestVolumes = ((Manifest) freshContent.data).entries;
                                        Manifest remoteCompleteContent = (Manifest) remoteManifestContentSaf.data;
                                        logger.info("c", "sync " + syncId + " Remote All Content: number=" + remoteCompleteContent.entries.size());
                                        HashMap<String, ManifestEntry> remoteManifest = remoteCompleteContent.entries;
                                        HashMap diff = diffManifests(localManifestVolumes, remoteManifest);
                                        Manifest remoteManifestFresh = (Manifest) remoteManifestContentSaf.data;
                                        SyncResult result2 = new SyncResult();

                                        try {
                                            // A HashSet keeps each volume file once when several
                                            // entries to receive point to the same file.
                                            HashSet filenamesToCheck = new HashSet();
                                            Iterator entrysIter = diff.entrySet().iterator();
                                            while (entrysIter.hasNext()) {
                                                Map.Entry entry = (Map.Entry) entrysIter.next();
                                                String uuid = (String) entry.getKey();
                                                Integer syncDirection = (Integer) entry.getValue();
                                                // remoteManifestFresh is the same object as
                                                // remoteCompleteContent. Only entries the remote
                                                // side must provide are fetched.
                                                if (syncDirection == 2 && remoteManifestFresh.entries.containsKey(uuid)) {
                                                    filenamesToCheck.add(remoteManifestFresh.entries.get(uuid).filename);
                                                }
                                            }
                                            int nrFilesToLoad = filenamesToCheck.size();
                                            int nrLoadedFile = 0;
                                            // Set before the loop, so a failed download, which is
                                            // only logged, leaves the receive step at 1. Only
                                            // SQLiteFullException or an exception outside the
                                            // per-file try changes it.
                                            result2.code = 1;

                                            Iterator iterator = filenamesToCheck.iterator();
                                            while (iterator.hasNext()) {
                                                String update = (String) iterator.next();
                                                logger.info("c", "sync " + syncId + " Recieve " + syncId + " filename: " + update);

                                                // nrLoadedFile counts the downloads finished before
                                                // this one, so the first report shows 0% and a
                                                // failed download does not advance it.
                                                reportProgress(1, nrLoadedFile, nrFilesToLoad, getSyncLabel());
                                                SyncResult remoteFileAnwser = storage.getRemoteVolume(update);

                                                int updateAnswer = remoteFileAnwser.code;
                                                if (updateAnswer != 1) {
                                                    result2.message = "ERROR sync " + syncId + " load remote volume.";
                                                    logger.logResult("c", result2);
                                                } else {
                                                    nrLoadedFile++;
                                                    logger.info("c", "sync " + syncId + " Loaded " + update);
                                                    File updateLocal = storage.getLocalFile(update);
                                                    try (FileInputStream fileInputStream = new FileInputStream(updateLocal);
                                                         BufferedInputStream bufferedStream = storage.openBuffered(fileInputStream)) {
                                                        // readVolume receives the same uuid-to-direction map
                                                        // that was used to pick these files.
                                                        readVolume(bufferedStream, diff);
                                                    } catch (Exception e3) {
                                                        // A cause of SQLiteFullException sets 402 and stops
                                                        // receiving. Other read errors are logged and the
                                                        // next file is tried.
                                                        if (e3.getCause() instanceof SQLiteFullException) {
                                                            result2.code = 402;
                                                            result2.message = "ERROR sync " + syncId + " memory full exception.";
                                                            logger.logFailure("c", result2, e3);
                                                            break;
                                                        }
                                                        logger.logFailure("c", result2, e3);
                                                    }
                                                    updateLocal.delete();
                                                }
                                            }
                                        } catch (Exception e4) {
                                            e4.printStackTrace();
                                            result2.code = 404;
                                            result2.message = "ERROR sync " + syncId + " receive from server exception";
                                            logger.logFailure("c", result2, e4);
                                        }
                                        int receiveAswer = result2.code;
                                        if (receiveAswer != 1) {
                                            result.code = receiveAswer;
                                            result.message = "ERROR sync: Receive from server error";
                                            logger.logResult("c", result);

                                        } else {
                                            // Local content is loaded again so that entries
                                            // received above are part of the send diff.
                                            SyncResult<Manifest> secondFreshContent = loadLocalContent();

                                            int secondFreshContentCode = secondFreshContent.code;
                                            if (secondFreshContentCode == 1) {
                                                HashMap<String, ManifestEntry> updatedLocal = ((Manifest) secondFreshContent.data).entries;
                                                logger.info("c", "sync " + syncId + " Local Content after update: number=" + updatedLocal.size());
                                                Manifest remoteContent = (Manifest) remoteContentSaf.data;
                                                // diff2 compares against the snapshot, which
                                                // sendLocalVolumes then updates in place and uploads
                                                // as the new manifest.
                                                HashMap diff2 = diffManifests(updatedLocal, remoteContent.entries);

                                                int resCode = sendLocalVolumes(diff2, (Manifest) secondFreshContent.data, remoteContent).code;
                                                // Codes 1 and 2 both count as success and save the
                                                // sync times. Any other code is returned as an
                                                // error.
                                                if (resCode != 1) {
                                                    if (resCode != 2) {
                                                        result.code = resCode;
                                                        result.message = "ERROR sync: send to server error";
                                                        logger.logResult("c", result);
                                                    } else {
                                                        saveSyncTimes(secondFreshContent);
                                                        result.code = resCode;
                                                        result.message = "SUCCESS: sync: send to server not needed";
                                                        logger.logResult("c", result);
                                                    }
                                                } else {
                                                    saveSyncTimes(secondFreshContent);
                                                    result.code = resCode;
                                                    result.message = "SUCCESS: sync: send to server";
                                                    logger.logResult("c", result);

                                                }
                                            } else {
                                                result.code = secondFreshContentCode;
                                                result.message = "ERROR sync: Second get local content error";
                                                logger.logResult("c", result);
                                            }
                                        }
                                    }
                                } else {
                                    result.code = remoteContentAnswer;
                                    result.message = "ERROR sync: Get remote content error";
                                    logger.logResult("c", result);
                                }

                            } else {
                                // lockFile keeps its value between calls, so it is cleared here to
                                // stop the removal at the end from deleting a lock id left from an
                                // earlier run.
                                this.lockFile = null;

                                result.code = resultCode;
                                result.message = "ERROR sync: Could not set Lockfile error";
                                logger.logResult("c", result);
                            }
                        } else {
                            this.lockFile = null;

                            result.code = fileCheckResult;
                            result.message = "ERROR sync: Could not get Lockfiles. Answer Error.";
                            logger.logResult("c", result);
                        }
                    } else {
                        result.code = freshContentResult;
                        result.message = "ERROR sync: First get local content.";
                        logger.logResult("c", result);
                    }
                } else {
                    result.code = spaceCheck;
                    result.message = "ERROR sync: Not enough remote space";
                    logger.logResult("c", result);
                }
            } else {
                result.code = answer;
                result.message = "ERROR sync: Can't login";
                logger.logResult("c", result);
            }
        } else {
            result.code = 10;
            result.message = "ERROR sync: No Network.";
            logger.logResult("c", result);
        }
        // Every branch above ends here. The lock is removed by file id whenever lockFile is set,
        // and the field itself keeps its value afterwards.
        if (this.lockFile != null) {
            storage.removeFile(this.lockFile.id);
        }
        logger.info("c", "END sync " + syncId + " cluster=" + cluster);
        logger.info("c", "==================================================================");
        return result;
    }
}

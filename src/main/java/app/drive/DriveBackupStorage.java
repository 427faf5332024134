/*
 * Stores backup data remotely through a CloudRepository and keeps downloaded or newly written
 * files in a local backup cache under the app's files directory. Data files hold JSON that is
 * encrypted and then gzip-compressed, using two ciphers that login builds from preference values.
 * Login also sets status to 1, and the status-gated methods return the stored status as their
 * error code until that happens. Manifest files are named sp.device.type.timestamp.manifest; the
 * read methods group them by the device part, keep the newest timestamp, delete older copies
 * remotely, then download and parse the survivor and merge entries by uuid. Results come back as
 * SyncResult objects, where code 1 means success and other codes identify the step that failed.
 */
package app.drive;

import app.backup.CloudRepository;
import app.backup.SyncEngine;
import logging.AppLogger;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;
import app.sync.LockFile;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;
import app.sync.VolumeEntry;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.json.JSONObject;

/**
 * Extends SyncEngine and uses its context and logger fields; the status field set by login decides
 * whether most operations run at all.
 */
public final class DriveBackupStorage extends SyncEngine {
    /**
     * Remote store used for listing, downloading, uploading and deleting. Some methods cast it to
     * DriveConnector to reach that connector's logger, network check and client; the constructor
     * always stores a DriveConnector here.
     */
    public final CloudRepository remote;

    // Volume Cache
    public final String backupPath;
    /**
     * File handle for backupPath; the constructor creates the folder when it is absent, and reset
     * lists and clears it.
     */
    public final File backupDir;
    /**
     * Starts at 0 and becomes 1 only after a fully successful login; a failed login stores its
     * error code (200, 203 or 204) instead.
     */
    public int status;

    // Cyphers
    public Cipher encryptCipher;
    /**
     * Both ciphers are created by login from the same key and transformation. The stream helpers,
     * readManifest and createEntry use them, so they only work after a successful login.
     */
    public Cipher decryptCipher;
    /**
     * Shared key buffer. When all three preference bytes are set, login writes them into this
     * array in place and wraps the array in the secret key.
     */
    public static final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Backup Client for data files.
     *
     * @param context context
     * @param l       error logger
     */
    public DriveBackupStorage(Context context, DriveConnector driveConnector, FileErrorLogger l) {
        super(context, l);
        this.remote = driveConnector;

        // The path ends with a separator, so file names can be appended directly, as getLocalFile
        // and the download code do.
        String path = context.getFilesDir() + File.separator + "backup" + File.separator;
        backupPath = path;
        backupDir = new File(backupPath);
        // A failed mkdir is not reported here; later writes into the folder would fail instead.
        if (!backupDir.exists()) backupDir.mkdir();
    }

    /**
     * Passes retentionVolumes to syncDriveFiles and expects a list of LockFile with deleteFlag
     * values when its code is 1, then deletes each flagged file remotely. An exception gives code
     * 55, and an engine without a successful login returns the stored status.
     */
    @Override
    public final SyncResult cleanRemoteData(int retentionVolumes, String deviceId, String remoteType) {
        SyncResult result = new SyncResult();
        result.code = 1;
        logger.info("c", "----------------------------------------------------------");
        logger.info("c", "START cleanRemoteData for Type " + remoteType);

        if (status == 1) {
            try {
                SyncResult resultCleanupSet = syncDriveFiles(logger, remote, deviceId, remoteType, retentionVolumes);
                result.code = resultCleanupSet.code;
                if (result.code == 1) {
                    // The unchecked cast relies on syncDriveFiles putting a List of LockFile into
                    // data whenever its code is 1.
                    List<LockFile> files = (List<LockFile>) resultCleanupSet.data;
                    for (LockFile drf : files) {
                        // Any positive deleteFlag marks the file for removal; a zero or negative
                        // flag keeps it and is only logged.
                        if (drf.deleteFlag > 0) {
                            SyncResult setflag = this.remote.deleteFile(drf.id);
                            if (setflag.code == 1) {
                                // Files deleted
                                logger.info("c", "SUCCESS Cleanup Deleted " + drf.name);
                            } else {
                                result.code = setflag.code;
                                result.message = "ERROR Cleanup Could not cleanup - delete " + drf.name;
                                logger.logResult("c", result);
                                // The loop stops at the first failed delete, and that delete's
                                // code becomes the result code. Later flagged files stay on the
                                // remote for a later run.
                                break;
                            }
                        } else {
                            logger.info("c", "SUCCESS Cleanup not for deletion " + drf.name);
                        }
                    }
                } else {
                    result.code = resultCleanupSet.code;
                    result.message = "ERROR Could not cleanup - set delete flag Error";
                    logger.logResult("c", result);
                }
            } catch (Exception e) {
                result.code = 55;
                result.message = "ERROR Exception cleanRemoteData: " + e.toString();
                logger.logException("c", result, e);
            }
        } else {
            result.code = status;
            result.message = "ERROR INIT cleanRemoteData";
            logger.logResult("c", result);
        }
        logger.info("c", "END cleanRemoteData");
        logger.info("c", "----------------------------------------------------------");
        return result;
    }

    /**
     * Clears the local volume cache
     */
    @Override
    public final void reset() {
        if (status == 1) {  //only do something if initialized
            File[] files = backupDir.listFiles(); //clear cache dir
            // listFiles returns null when the folder is missing or cannot be read, and that case
            // is treated as nothing to clear.
            if (files != null) {
                for (File file : files) {
                    // Only plain files are removed; subdirectories and their contents stay in
                    // place.
                    if (!file.isDirectory()) file.delete();
                }
            }
        }
    }

    /**
     * Reads a file in the reverse order of openWriter: it decompresses first and then decrypts, so
     * the caller gets the plain JSON bytes. It needs decryptCipher from login.
     */
    @Override
    public final BufferedInputStream openBuffered(FileInputStream fileInputStream) throws IOException {
        GZIPInputStream gin = new GZIPInputStream(fileInputStream);
        CipherInputStream cipherInputStream = new CipherInputStream(gin, decryptCipher);
        return new BufferedInputStream(cipherInputStream);
    }

    /**
     * Builds the write chain from JSON generator to cipher, gzip, buffer and file, so the JSON is
     * encrypted before it is compressed and matches what openBuffered and readManifest expect.
     * Closing the generator closes the target chain, which also writes the gzip trailer.
     */
    @Override
    public final JsonGenerator openWriter(FileOutputStream fsout) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(fsout);
        JsonFactory jFactory = new JsonFactory();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(gzipOutputStream, encryptCipher);
        return jFactory.createGenerator(cipherOutputStream, JsonEncoding.UTF8);
    }

    @Override
    public final File getLocalFile(String fileName) {
        // The file's existence is not checked; the path is just the cache folder plus the given
        // name.
        return new File(backupPath + fileName);
    }

    /**
     * Lists remote lock files of one type directly through the connector's client and maps each to
     * a LockFile with id, name, modified time value and size. It does not check status, so it also
     * runs before login. It returns 11 without calling the client when the network is not allowed,
     * and 312 on an IOException.
     */
    @Override
    public final SyncResult listLockFiles(String ftype) {
        DriveConnector drive = (DriveConnector) this.remote;
        AppLogger log = drive.logger;

        SyncResult<List<LockFile>> result = new SyncResult();
        try {
            if (drive.isOnAllowedNetwork()) {
                ArrayList<com.google.api.services.drive.model.File> results = drive.client.listLockFiles(ftype);
                result.data = new ArrayList<LockFile>(results.size());

                for (com.google.api.services.drive.model.File entry : results) {
                    LockFile drf = new LockFile();
                    drf.id = entry.getId();
                    drf.name = entry.getName();
                    drf.modifiedTime = entry.getModifiedTime().getValue();
                    drf.size = entry.getSize();
                    result.data.add(drf);
                }
                result.code = 1;
                result.message = "SUCCESS listDriveLockAll: type: " + ftype + ". List has " + result.data.size() + " entries.";
                log.logResult("e", result);
            } else {
                result.code = 11;
                result.message = "FAILED listDriveLockAll: type: " + ftype + ". No allowed network.";
                log.logResult("e", result);
            }
        } catch (IOException e) {
            result.code = 312;
            result.message = "ERROR listDriveLockAll: " + ftype;
            log.logException("e", result, e);
        }
        return result;
    }

    /**
     * Lists the manifest files of a type, deletes older duplicates per device,
     * downloads the newest manifest of each device into the local cache and merges their entries.
     * For the same uuid the highest version wins, then the highest schema version.
     *
     * @param remoteType type of the data
     * @return merged manifest of all devices
     */
    @Override
    public final SyncResult getRemoteAllContent(String remoteType) {
        CloudRepository drive = this.remote;
        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START getRemoteAllContent for TYPE " + remoteType);

        // Unlike most methods, a failure for a single device does not change the code. The result
        // starts from status and changes only when the listing fails or an exception escapes.
        SyncResult<Manifest> result = new SyncResult();
        result.data = new Manifest();
        result.code = 1;
        result.code = status;

        if (status == 1) {
            try {
                // listAllManifests returns the manifest files of every device for the type. Each
                // name is split on dots, so for sp.dev1.notes.1700.manifest the device is part 1
                // and the timestamp is part 3.
                SyncResult<List<LockFile>> folderResult = drive.listAllManifests(remoteType);
                if (folderResult.code == 1) {
                    List<LockFile> dfiles = folderResult.data;

                    HashMap<String, VolumeEntry> map = new HashMap<>();
                    ArrayList<VolumeEntry> deleteSet = new ArrayList<>();
                    for (LockFile dfile : dfiles) {
                        String[] nameParts = dfile.name.split("\\.");
                        // The name must have at least four dot-separated parts and a numeric
                        // fourth part. Otherwise the exception ends the whole method with code
                        // 290, before anything has been deleted.
                        long timeStamp = Long.parseLong(nameParts[3]);
                        String subfolder = nameParts[1];
                        // Keeps one manifest per device. With timestamps 100 and 200 for the same
                        // device, 200 stays in the map and 100 goes to deleteSet; an equal or
                        // older timestamp goes straight to deleteSet.
                        if (map.containsKey(subfolder)) {
                            VolumeEntry file = map.get(subfolder);
                            if (file != null && file.version < timeStamp) {
                                map.put(subfolder, new VolumeEntry(timeStamp, dfile.name, dfile.id));
                                deleteSet.add(file);
                            } else {
                                deleteSet.add(new VolumeEntry(timeStamp, dfile.name, dfile.id));
                            }
                        } else {
                            map.put(subfolder, new VolumeEntry(timeStamp, dfile.name, dfile.id));
                        }
                    }

                    // Delete duplicate volumes from drive
                    for (VolumeEntry delete : deleteSet) {
                        // Delete results are ignored, so a failed delete just leaves a duplicate
                        // that the next run finds again.
                        drive.deleteFile(delete.id);
                    }

                    // Download volume files and iterate over content
                    for (Map.Entry<String, VolumeEntry> vf : map.entrySet()) {
                        String user = vf.getKey();
                        VolumeEntry entry = vf.getValue();
                        String fileName = entry.name;

                        // Each device is handled in its own try block, so a failed download, a
                        // parse failure or an exception only skips that device's manifest.
                        try {
                            // Download Volume
                            File localVolumeFile = new File(backupPath + entry.name);
                            SyncResult<LockFile> volumeResult = drive.downloadFile(localVolumeFile, entry.id);

                            if (volumeResult.code == 1) {

                                // Read Manifest or Data from File
                                SyncResult<Manifest> resultContent = readManifest(localVolumeFile);

                                if (resultContent.code == 1 && resultContent.data != null) {
                                    for (Map.Entry<String, ManifestEntry> entry1 : resultContent.data.entries.entrySet()) {
                                        ManifestEntry mentry = entry1.getValue();
                                        // Merge rule by uuid: a higher version replaces the stored
                                        // entry, equal versions keep the higher sv, and otherwise
                                        // the first entry seen stays. For example, version 3 sv 1
                                        // followed by version 3 sv 2 keeps the second, and version
                                        // 4 would replace both. Which device counts as first
                                        // depends on HashMap iteration order.
                                        if (!result.data.entries.containsKey(mentry.uuid)) {
                                            result.data.put(mentry.uuid, mentry);
                                        } else {
                                            // found duplicate, keep newest
                                            ManifestEntry save = result.data.entries.get(mentry.uuid);
                                            if (save != null && save.version < mentry.version) {
                                                result.data.put(mentry.uuid, mentry);
                                            } else {
                                                // same version, keep higher schema version
                                                if (save != null && save.version == mentry.version) {
                                                    if (mentry.sv > save.sv) {
                                                        result.data.put(mentry.uuid, mentry);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    log.error("c", "ERROR getRemoteAllContent volume manifest check could not parse content: " + fileName);
                                }
                            } else {
                                log.error("c", "ERROR getRemoteAllContent volume manifest check: " + fileName);
                            }
                        } catch (Exception e) {
                            log.error("c", "ERROR getRemoteAllContent break loop " + e.toString());
                        }
                    }
                } else {
                    result.code = folderResult.code;
                    result.message = "ERROR getRemoteAllContent listDriveManifestAll";
                    log.logResult("c", result);
                }
            } catch (Exception e) {
                result.code = 290;
                result.message = "ERROR getRemoteAllContent " + e.toString();
                log.logException("c", result, e);
            }
        } else {
            result.code = status;
            result.message = "ERROR getRemoteAllContent can't execute for TYPE ";
            log.logResult("c", result);
        }
        log.info("c", "END getRemoteAllContent for TYPE " + remoteType);
        log.info("c", "----------------------------------------------------------");
        return result;
    }

    /**
     * Collects the newest manifest entries of a device and type.
     * Entries are marked accepted when their file is listed remotely.
     *
     * @return manifest with the entries
     */
    @Override
    public final SyncResult<Manifest> fetchSnapshot(String deviceId, String remoteType) {

        CloudRepository drive = this.remote;
        SyncResult<Manifest> result = new SyncResult();
        result.data = new Manifest();
        result.code = 1;

        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START getRemoteContent for TYPE " + remoteType + " and DEVICE " + deviceId);

        if (status == 1) {
            try {
                HashMap<String, VolumeEntry> map = new HashMap<String, VolumeEntry>();
                ArrayList<VolumeEntry> deleteSet = new ArrayList<VolumeEntry>();

                // Uses the same per-device deduplication as getRemoteAllContent, but over the
                // manifest listing for deviceId only.
                SyncResult<List<LockFile>> folderResult = drive.listDeviceManifests(deviceId, remoteType);
                if (folderResult.code == 1) {

                    // Collect all lock files in folder
                    for (LockFile dfile : folderResult.data) {
                        // get master and volume files separated
                        String[] nameParts = dfile.name.split("\\.");
                        long timeStamp = Long.parseLong(nameParts[3]);
                        String subfolder = nameParts[1];
                        if (map.containsKey(subfolder)) {
                            VolumeEntry file = map.get(subfolder);
                            if (file != null && file.version < timeStamp) {
                                map.put(subfolder, new VolumeEntry(timeStamp, dfile.name, dfile.id));
                                deleteSet.add(file);
                            } else {
                                deleteSet.add(new VolumeEntry(timeStamp, dfile.name, dfile.id));
                            }
                        } else {
                            map.put(subfolder, new VolumeEntry(timeStamp, dfile.name, dfile.id));

                        }
                    }

                    // Delete duplicate volumes from remote server
                    for (VolumeEntry delete : deleteSet) {
                        // Delete results are ignored here as well. The duplicates are gone before
                        // the volume listing is checked, so a later failure does not bring them
                        // back.
                        drive.deleteFile(delete.id);
                    }

                    // Get master entries from volumes
                    folderResult = drive.listDeviceVolumes(deviceId, remoteType);
                    if (folderResult.code == 1) {
                        List<LockFile> dfiles = folderResult.data;
                        HashSet<String> masterfileList = new HashSet<>();
                        for (LockFile entry : dfiles) masterfileList.add(entry.name);

                        // Download Volume files
                        for (Map.Entry<String, VolumeEntry> vf : map.entrySet()) {
                            String user = vf.getKey();
                            VolumeEntry entry = vf.getValue();
                            try {
                                File f = new File(backupPath + entry.name);
                                SyncResult<LockFile> volumeResult = drive.downloadFile(f, entry.id);
                                if (volumeResult.code == 1) {

                                    // Read Manifests from file
                                    SyncResult<Manifest> contentResult = readManifest(f);
                                    if (contentResult.code == 1) {
                                        for (Map.Entry<String, ManifestEntry> fileentry : contentResult.data.entries.entrySet()) {
                                            ManifestEntry me = fileentry.getValue();
                                            String key = me.filename;
                                            String masterkey = me.uuid;
                                            // accepted is set on the parsed entry before merging,
                                            // so every stored entry carries the flag computed from
                                            // this listing.
                                            me.accepted = masterfileList.contains(key);

                                            if (!result.data.entries.containsKey(masterkey)) {
                                                result.data.put(masterkey, me);
                                            } else {
                                                ManifestEntry save = result.data.entries.get(masterkey);
                                                // Same merge rule as getRemoteAllContent. save is
                                                // read before any put, so at most one of the two
                                                // replacement checks can apply to it.
                                                if (save != null && save.version < me.version) {
                                                    result.data.put(masterkey, me);
                                                }
                                                // same version, keep higher schema version
                                                if (save != null && save.version == me.version) {
                                                    if (me.sv > save.sv) {
                                                        result.data.put(masterkey, me);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A failed parse or download only changes the message. The
                                        // code stays 1 and the next manifest is tried, so callers
                                        // see success with fewer entries.
                                        result.message = "ERROR: Could not parse file: " + f.getName() + ". Break loop";
                                        log.logResult("c", result);
                                        continue;
                                    }
                                } else {
                                    result.message = "ERROR: Could not download volume file. Break loop.";
                                    log.logResult("c", result);
                                    continue;
                                }
                            } catch (Exception e) {
                                result.message = "ERROR: " + e.toString();
                                log.logException("c", result, e);
                                continue;
                            }
                        }
                    } else {
                        // A failed volume listing returns the listing's code with an empty
                        // manifest, after the older duplicates have already been deleted.
                        result.code = folderResult.code;
                        result.message = "ERROR BackupDriveAnswer volume is NULL Error";
                        log.logResult("c", result);
                    }
                } else {
                    result.code = folderResult.code;
                    result.message = "ERROR BackupDriveAnswer is NULL";
                    log.logResult("c", result);
                }
            } catch (Exception e) {
                // Name parsing errors, such as a non-numeric timestamp part, end up here with code
                // 213.
                result.code = 213;
                result.message = "ERROR: " + e.toString();
                log.logException("c", result, e);
            }
        } else {
            result.code = status;
            result.message = "ERROR Global Errorcode not Success";
            log.logResult("c", result);
        }
        log.info("c", "END getRemoteContent for TYPE " + remoteType + " and DEVICE " + deviceId);
        log.info("c", "----------------------------------------------------------");
        return result;
    }

    /**
     * Builds the manifest file name for a device, type and timestamp.
     *
     * @return result with the file name as data
     */
    @Override
    public final SyncResult<String> manifestFileName(String deviceId, String remoteType, long timestamp) {
        SyncResult<String> result = new SyncResult();
        // The parsers read this dotted layout back: part 1 is the device and part 3 is the
        // timestamp. For example, dev1, notes and 1700 give sp.dev1.notes.1700.manifest. A dot
        // inside deviceId or remoteType would shift those parts.
        result.data = "sp." + deviceId + "." + remoteType + "." + timestamp + ".manifest";
        result.code = 1;

        return result;
    }

    /**
     * Finds a remote volume and downloads it into cache folder
     *
     * @param fileName name of the file to download
     */
    @Override
    public final SyncResult<Boolean> getRemoteVolume(String fileName) {
        CloudRepository drive = this.remote;
        SyncResult result = new SyncResult();

        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START getRemoteVolume for File " + fileName);

        result.code = 285;

        if (status == 1) {
            try {
                // Download Volume if not in cache
                File localVolumeFile = new File(backupPath + fileName);
                // A cached copy is used as it is and never downloaded again, so a changed remote
                // file with the same name is not refreshed while the local file exists.
                if (!localVolumeFile.exists()) {
                    // listFiles looks files up by name, and only the first match is downloaded
                    // into the cache under that name.
                    SyncResult<List<LockFile>> resultfiles = drive.listFiles(fileName);
                    if (resultfiles.code == 1 && !resultfiles.data.isEmpty()) {
                        SyncResult<LockFile> volumeResult = drive.downloadFile(localVolumeFile, resultfiles.data.get(0).id);

                        if (volumeResult.code == 1) {
                            result.code = volumeResult.code;
                            result.message = "SUCCESS getRemoteVolume downloadFile " + fileName;
                            log.logResult("c", result);
                        } else {
                            result.code = volumeResult.code;
                            result.message = "ERROR getRemoteVolume downloadFile " + fileName;
                            log.logResult("c", result);
                        }
                    } else {
                        result.code = resultfiles.code;
                        result.message = "ERROR getRemoteVolume listDriveFilesByName " + fileName;
                        log.logResult("c", result);
                    }
                } else {
                    if (localVolumeFile.exists()) {
                        result.code = 1;
                        result.message = "SUCCESS getRemoteVolume is alerady in cache " + fileName;
                        log.logResult("c", result);
                    }
                }
            } catch (Exception e) {
                // Exceptions from listing or downloading become code 286; the partly written local
                // file, if any, is left in place.
                result.code = 286;
                result.message = "ERROR " + e.toString();
                log.logException("c", result, e);
            }
        } else {
            result.code = status;
            result.message = "ERROR getRemoteVolume can't execute";
            log.logResult("c", result);
        }
        log.info("c", "END getRemoteVolume for File " + fileName);
        log.info("c", "----------------------------------------------------------");
        return (SyncResult<Boolean>) result;
    }

    @Override
    public final SyncResult volumeFileName(long timestamp, String deviceId, String remoteType, String forDate) {
        SyncResult<String> result = new SyncResult();
        // For timestamp 1700, dev1, notes and forDate d, the result is sp.dev1.notes.d.1700.vol.
        // Unlike in manifest names, part 3 holds forDate and the timestamp moves to part 4.
        result.data = "sp." + deviceId + "." + remoteType + "." + forDate + "." + timestamp + ".vol";
        result.code = 1;
        return result;
    }

    /**
     * Checks free remote space through the connector's client without the status gate. Codes: 1
     * when more than 50,000,000 bytes are free, 301 when not, 313 when the client reports -1, 11
     * when the network is not allowed, 314 for a JSON error response and 302 for other exceptions.
     * data is true only with code 1.
     */
    @Override
    public final SyncResult<Boolean> hasEnoughSpace() {
        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START hasEnoughSpace");

        DriveConnector drive = (DriveConnector) this.remote;
        AppLogger drivelogger = drive.logger;

        SyncResult result = new SyncResult();
        result.data = false;
        // Query free remote space
        try {
            if (drive.isOnAllowedNetwork()) {
                long freeSize = drive.client.queryFreeSpace();
                if (freeSize == -1) {
                    drivelogger.error("e", "ERROR query free Space: " + freeSize);
                    result.code = 313;
                    result.message = "ERROR hasEnoughSpace: could not query remote space ";
                    result.data = false;
                    drivelogger.logResult("e", result);
                } else {
                    drivelogger.info("e", "SUCCESS query free Space: " + freeSize);
                    // at least 50 MB must be free
                    result.data = (freeSize > 50000000);
                    if ((boolean) result.data) {
                        result.code = 1;
                        result.message = "SUCCESS hasEnoughSpace";
                        result.data = true;
                        drivelogger.logResult("e", result);
                    } else {
                        result.code = 301;
                        result.message = "ERROR hasEnoughSpace: not enough remote space ";
                        result.data = false;
                        drivelogger.logResult("e", result);
                    }
                }
            } else {
                result.code = 11;
                result.message = "FAILED hasEnoughSpace. No allowed network.";
                result.data = false;
                drivelogger.logResult("e", result);
            }
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            result.code = 314;
            result.message = "ERROR hasEnoughSpace ";
            drivelogger.logException("e", result, e);
        } catch (Exception e) {
            result.data = false;
            result.code = 302;
            result.message = "ERROR hasEnoughSpace";
            drivelogger.logException("e", result, e);
        }

        log.info("c", "----------------------------------------------------------");
        log.info("c", "END hasEnoughSpace");
        return (SyncResult<Boolean>) result;
    }

    /**
     * Keeps the newest manifest of a device and type, deletes every volume file that manifest does
     * not list, and then deletes the older manifests. Without a successful login it returns
     * without setting a code or data here.
     */
    @Override
    public final SyncResult<Boolean> initialCleanup(String deviceId, String remoteType) {
        CloudRepository drive = this.remote;
        SyncResult result = new SyncResult();

        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START initialCleanup for Devcie " + deviceId + " Type " + remoteType);

        if (status == 1) {  //only do something if initialized
            try {
                SyncResult<List<LockFile>> folderResult = drive.listDeviceManifests(deviceId, remoteType);
                if (folderResult.code == 1) {
                    List<LockFile> dfiles = folderResult.data;
                    ArrayList<VolumeEntry> deleteSet = new ArrayList<>();

                    // A single lastEntry is tracked over the whole listing, so only one manifest
                    // survives. Example: timestamps 100, 300 and 200 keep 300 and delete 100 and
                    // 200; on equal timestamps the later listed file is deleted.
                    VolumeEntry lastEntry = null;
                    for (LockFile dfile : dfiles) {
                        // get master and volume files separated
                        String[] nameParts = dfile.name.split("\\.");
                        long timeStamp = Long.parseLong(nameParts[3]);
                        String subfolder = nameParts[1];
                        VolumeEntry file = new VolumeEntry(timeStamp, dfile.name, dfile.id);

                        if (lastEntry == null) {
                            lastEntry = file;
                        } else {
                            if (timeStamp > lastEntry.version) {
                                deleteSet.add(lastEntry); // add old file for delete
                                lastEntry = file; // keep newer entry
                            } else {
                                deleteSet.add(file); // add old file for delete
                            }
                        }
                    }

                    // If the download or parse of the newest manifest fails, no volume is deleted,
                    // but the older manifests below are still removed.
                    if (lastEntry != null) {
                        // download newest entry to the local cache
                        File localVolumeFile = new File(backupPath + lastEntry.name);
                        SyncResult<LockFile> volumeResult = drive.downloadFile(localVolumeFile, lastEntry.id);
                        if (volumeResult.code == 1) {

                            HashSet<String> list = new HashSet<String>();
                            SyncResult<Manifest> contentResult = readManifest(localVolumeFile);
                            if (contentResult.code == 1) {
                                for (Map.Entry<String, ManifestEntry> fileentry : contentResult.data.entries.entrySet()) {
                                    ManifestEntry me = fileentry.getValue();
                                    String key = me.filename;
                                    list.add(key);
                                }

                                folderResult = drive.listDeviceVolumes(deviceId, remoteType);
                                if (folderResult.code == 1) {

                                    HashSet<LockFile> deletefileList = new HashSet<LockFile>();
                                    for (LockFile entry : folderResult.data) {
                                        // A volume survives only if its name equals a filename in
                                        // the newest manifest. Every other volume of the device is
                                        // deleted, and the delete results are ignored.
                                        if (list.contains(entry.name)) {
                                            log.info("c", "SUCCESS added to accept list: " + entry.name);
                                        } else {
                                            deletefileList.add(entry);
                                            log.info("c", "SUCCESS added to delete list: " + entry.name);
                                        }
                                    }
                                    for (LockFile entry : deletefileList) {
                                        drive.deleteFile(entry.id);
                                    }
                                }
                            }
                        }
                    }

                    // Delete old  duplicate volume files
                    for (VolumeEntry delete : deleteSet) {
                        drive.deleteFile(delete.id);
                    }
                    // Success is reported even when the download, the parse or the volume listing
                    // failed. Only a failed manifest listing, which returns without setting a
                    // code, or an exception (code 205) gives a different outcome.
                    result.code = 1;
                    result.message = "SUCCESS initialCleanup";
                    result.data = true;
                    log.logResult("c", result);
                }
            } catch (Exception e) {
                result.code = 205;
                result.message = "ERROR: " + e.toString();
                log.logException("c", result, e);
            }
        }
        log.info("c", "END initialCleanup");
        log.info("c", "----------------------------------------------------------");
        return (SyncResult<Boolean>) result;
    }


    /**
     * Logs in through the connector first, then builds both ciphers from preference values. Codes:
     * 204 when the connector login fails or returns false, 200 when getting or initializing a
     * Cipher throws, and 203 for other exceptions. Each of these also becomes the stored status,
     * and only full success sets status to 1.
     */
    @Override
    public final SyncResult<Boolean> login() {
        Context context = this.context;
        AppLogger log = this.logger;
        log.info("c", "----------------------------------------------------------");
        log.info("c", "START login");

        SyncResult result = new SyncResult();

        // Connect to remote
        DriveConnector drive = (DriveConnector) this.remote;
        SyncResult loginResult = drive.login();

        // Check if login was successful
        if (loginResult.code == 1 && (Boolean) loginResult.data) {
            try {
                // read key bytes from preferences
                byte[] plainArray = null;
                {
                    ProviderPreferences mPrefs = ProviderPreferences.getInstance(context);
                    byte a = (byte) mPrefs.getInt("eba", 0);
                    byte b = (byte) mPrefs.getInt("ebb", 0);
                    byte c = (byte) mPrefs.getInt("ebc", 0);
                    // The three bytes are used only when all are non-zero. plainArray refers to
                    // the static key array itself, so the writes to positions 0, 4 and 8 change it
                    // for every instance.
                    if (a != 0 && b != 0 && c != 0) {
                        plainArray = key;
                        plainArray[0] = a;
                        plainArray[4] = b;
                        plainArray[8] = c;
                    }
                }
                String[] cipherSpec = {"", ""};
                {
                    ProviderPreferences mPrefs = ProviderPreferences.getInstance(context);
                    // The key algorithm for SecretKeySpec and the Cipher transformation are read
                    // under separate keys, and both must be non-empty.
                    cipherSpec[0] = mPrefs.getString("eal", "");
                    cipherSpec[1] = mPrefs.getString("etf", "");
                    if (cipherSpec[0].isEmpty() || cipherSpec[1].isEmpty()) {
                        cipherSpec = null;
                    }
                }
                // One key serves both directions, so data written through encryptCipher can be
                // read back through decryptCipher.
                SecretKeySpec secretKey = new SecretKeySpec(plainArray, cipherSpec[0]);
                boolean cipherReady = true;
                try {
                    // Separate Cipher objects are needed because each instance is initialized for
                    // a single mode.
                    encryptCipher = Cipher.getInstance(cipherSpec[1]);
                    encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    decryptCipher = Cipher.getInstance(cipherSpec[1]);
                    decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
                } catch (Exception e) {
                    status = 200;
                    result.code = 200;
                    result.message = "ERROR Cipher Init";
                    result.data = false;
                    log.logException("c", result, e);
                    cipherReady = false;
                }
                if (cipherReady) {
                    status = 1;
                    result.code = 1;
                    result.message = "SUCCESS Init Volume Manager";
                    result.data = true;
                    log.logResult("c", result);
                }
            } catch (Exception e) {
                status = 203;
                result.code = 203;
                result.message = "ERROR Init";
                result.data = false;
                log.logException("c", result, e);
            }
        } else {
            status = 204;
            result.code = 204;
            result.message = "ERROR Login needed";
            result.data = false;
            log.logResult("c", result);
        }

        log.info("c", "END login");
        log.info("c", "----------------------------------------------------------");
        return (SyncResult<Boolean>) result;
    }

    /**
     * Writes an empty encrypted lock file to the cache, uploads it and removes the local copy
     *
     * @return result of the upload
     */
    @Override
    public final SyncResult<LockFile> createEntry(String deviceId, String remoteType) {
        // Lock names carry now() divided by 1000 and a fixed 1 in part 3, for example
        // sp.dev1.notes.1.1700.lock. The method does not check status, so it needs encryptCipher
        // from an earlier login.
        long timestamp = TimeSource.getInstance2().now() / 1000;
        String lockFileName = "sp." + deviceId + "." + remoteType + ".1." + timestamp + ".lock";
        JSONObject emptyJson = new JSONObject();

        SyncResult<LockFile> result = new SyncResult();
        result.data = new LockFile();

        result.code = 234;
        // The result code starts at 234 and is replaced by the upload result, or by 230 on an
        // IOException.
        if (lockFileName != null && !lockFileName.isEmpty()) {

            File localFile = new File(backupPath + lockFileName);

            FileOutputStream fs = null;
            BufferedOutputStream out = null;
            GZIPOutputStream zipout = null;
            CipherOutputStream outEncrypted = null;
            OutputStreamWriter ow = null;
            try {
                // Uses the same encrypt-then-gzip layering as openWriter, here with a UTF-8 text
                // writer for an empty JSON object.
                fs = new FileOutputStream(localFile);
                out = new BufferedOutputStream(fs);
                zipout = new GZIPOutputStream(out);
                outEncrypted = new CipherOutputStream(zipout, encryptCipher);
                ow = new OutputStreamWriter(outEncrypted, StandardCharsets.UTF_8);

                // An empty JSONObject serializes to {}, so the lock file holds only that text,
                // encrypted and compressed.
                String outputString = emptyJson.toString();

                ow.write(outputString);
                // Closing here flushes the cipher's final block and the gzip trailer to disk
                // before the upload reads the file; uploading before the close would send an
                // incomplete file.
                ow.close();

                result = remote.uploadFile(backupPath, lockFileName);
            } catch (IOException e) {
                result.code = 230;
                result.message = "ERROR " + e.toString();
                logger.logException("c", result, e);
            } finally {
                // Each stream is closed again in its own try, and errors are swallowed, including
                // calls on streams that were never created after an early failure, so every close
                // is attempted.
                try {
                    ow.close();
                } catch (Exception e) {
                }
                try {
                    outEncrypted.close();
                } catch (Exception e) {
                }
                try {
                    zipout.close();
                } catch (Exception e) {
                }
                try {
                    out.close();
                } catch (Exception e) {
                }
                try {
                    fs.close();
                } catch (Exception e) {
                }
            }
            // Check to delete
            if (localFile.exists()) localFile.delete();
        }
        return result;
    }

    // Uploads a cached file and deletes the local copy
    @Override
    public final SyncResult<LockFile> uploadCachedFile(String lockName) {
        CloudRepository drive = this.remote;

        // The file must already be in the cache folder under lockName. The local copy is removed
        // whatever the upload result, so a failed upload cannot be retried from the cache.
        SyncResult<LockFile> synclockresult = drive.uploadFile(backupPath, lockName);
        if (synclockresult.code == 1) {
            logger.info("c", "SUCCESS writeRemoteFileAndDeleteCachedFile: " + lockName);
        } else {
            logger.error("c", "ERROR writeRemoteFileAndDeleteCachedFile: " + lockName + " ErrorCode " + synclockresult.code);
        }

        // Delete File Anyway
        File localFileReturn = new File(backupPath + lockName);
        if (localFileReturn.exists()) localFileReturn.delete();

        return synclockresult;
    }

    /**
     * Replaces a local file with the downloaded remote file
     *
     * @param volume       local file object
     * @param remoteFileId id of the remote file
     */
    public final void getRemoteFile(File volume, String remoteFileId) {
        SyncResult result = new SyncResult();
        result.code = 271;
        try {
            // Delete Local Cache File if any
            if (volume.exists()) volume.delete();

            // Write remote content to local file
            this.remote.downloadFile(volume, remoteFileId);
        } catch (Exception e) {
            result.code = 270;
            result.message = "ERROR getRemoteFile " + remoteFileId;
            logger.logException("c", result, e);
        }
    }

    /**
     * Streams a manifest whose top-level fields are version, total and data, where data is an
     * array of objects with type, uuid, version, filename and sv. Code 250 marks an entry missing
     * type, uuid or filename, which is logged and left out; code 251 marks a mismatch between the
     * counted array entries and total.
     */
    public final SyncResult<Manifest> parseManifest(JsonParser aJsonParser) throws IOException {
        // Create result object
        SyncResult<Manifest> result = new SyncResult();
        result.data = new Manifest();
        result.code = 1;

        long total = 0;
        // look for tokens
        JsonToken token = aJsonParser.nextToken();
        while (token != null) {
            // After a field name the parser advances once, so the value becomes current. Values of
            // unknown fields are passed over by the nextToken at the end of the loop.
            if (aJsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                // Extract all json fields
                String tokenName = aJsonParser.getCurrentName();
                token = aJsonParser.nextToken();
                if ("version".equals(tokenName)) {
                    long version = aJsonParser.getLongValue();
                    result.data.setVersion(version);
                } else if ("total".equals(tokenName)) {
                    total = aJsonParser.getLongValue();
                    result.data.setTotal(total);
                } else if ("data".equals(tokenName)) {
                    int count = 0;
                    // the token is the start of an array
                    while (aJsonParser.nextToken() != JsonToken.END_ARRAY) {
                        // Invalid entries are counted too, so count equals the array length, not
                        // the number of entries kept. Example: total 3 with one entry lacking uuid
                        // gives count 3; code 250 stays and only the message changes.
                        count++;

                        // new array entry starts here
                        // create one single entry
                        String type = null;
                        String uuid = null;
                        long version = 0;
                        String filename = null;
                        // A missing version or sv defaults to 0, which loses every version
                        // comparison during merging.
                        int schemaVersion = 0;

                        // extract fields from json
                        while (aJsonParser.nextToken() != JsonToken.END_OBJECT) {
                            if (aJsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                                // Extract all json fields
                                tokenName = aJsonParser.getCurrentName();
                                token = aJsonParser.nextToken();

                                if ("type".equals(tokenName)) {
                                    type = aJsonParser.getText();
                                } else if ("uuid".equals(tokenName)) {
                                    uuid = aJsonParser.getText();
                                } else if ("version".equals(tokenName)) {
                                    version = aJsonParser.getLongValue();
                                } else if ("filename".equals(tokenName)) {
                                    filename = aJsonParser.getText();
                                } else if ("sv".equals(tokenName)) {
                                    schemaVersion = aJsonParser.getIntValue();
                                }
                            }
                        }

                        if (type == null || type.isEmpty() ||
                                uuid == null || uuid.isEmpty()
                                || filename == null || filename.isEmpty()) {
                            result.code = 250;
                            result.message = "ERROR: parseManifest: Invalid entry: " + type + "/" + uuid + "/" + version + "/" + filename;
                            logger.logResult("c", result);
                        } else {

                            // complete entry found here
                            ManifestEntry entry = new ManifestEntry(type, uuid, version, filename, schemaVersion);
                            result.data.put(uuid, entry);
                        }
                    }
                    // total is compared with the value read so far, so it must appear before data.
                    // Otherwise total is still 0, and any non-empty array reports 251.
                    if (count == total) {
                        result.message = "SUCCESS Manifest Total Count: " + count + "/" + total;
                        logger.logResult("c", result);
                    } else {
                        result.code = 251;
                        result.message = "ERROR: Manifest Total Count error: " + count + "/" + total;
                        logger.logResult("c", result);
                    }
                }
            }

            // Parse next field or object
            token = aJsonParser.nextToken();
        }

        // return result
        return result;
    }


    /**
     * Reads manifest json file from local cache
     *
     * @return result with Manifest object as data object
     */
    public final SyncResult<Manifest> readManifest(File parseMe) {
        // Check FileInput
        SyncResult<Manifest> result = new SyncResult();
        result.data = new Manifest();
        // A missing file returns code 240 with an empty Manifest rather than throwing.
        result.code = 240;

        if (parseMe.exists()) {
            try {
                // Read File
                try (FileInputStream src = new FileInputStream(parseMe);
                     GZIPInputStream dec = new GZIPInputStream(src);
                     CipherInputStream cipherIn = new CipherInputStream(dec, decryptCipher);
                     BufferedInputStream in = new BufferedInputStream(cipherIn);
                     JsonParser jParser = new JsonFactory().createParser(in)) {
                    // The chain undoes openWriter by decompressing and then decrypting, and
                    // try-with-resources closes the parser and streams in reverse order once
                    // parsing ends.
                    result = parseManifest(jParser);
                }
            } catch (Exception e) {
                // Stream, decryption and JSON errors all become code 241 and are logged, not
                // thrown.
                result.code = 241;
                result.message = "ERROR " + e.toString();
                logger.logResult("c", result);
            }
        }
        // return result
        return result;
    }

    @Override
    public final SyncResult<Boolean> removeFile(String fileId) {
        // Delegates directly to the remote store without checking status.
        return this.remote.deleteFile(fileId);
    }
}

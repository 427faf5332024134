/*
 * Reconciles the files of one type in a Google Drive folder with per-device manifests and flags
 * which remote files count as outdated. syncDriveFiles lists the Drive files and groups them by
 * parsed device ID into DeviceSyncState objects, whose addRecord sorts them into manifest, lock
 * and vol files. It then ranks devices by their newest modification time. Within each device, all
 * but the highest-keyed manifest and vol file are marked as old versions, and lock files follow
 * extra rules; idle devices beyond the two most recent are locked and all their files flagged.
 * Files named in an unlocked device's manifest get their flag cleared, and a report per device is
 * logged.
 */
package app.backup;

import android.content.Context;

import com.google.api.services.drive.model.File;
import app.drive.DriveConnector;
import app.drive.FileErrorLogger;
import app.workout2.UnitFormatter;
import com.fasterxml.jackson.core.JsonGenerator;
import logging.AppLogger;
import app.sync.LockFile;
import app.sync.Manifest;
import app.sync.ManifestEntry;
import app.sync.SyncResult;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine zum Abgleich von Manifest-Daten mit dem konkreten CloudRepository.
 */
public abstract class SyncEngine {

	public static final int defaultCode = 0;

	/** Kontext. */
	public final Context context;

	/** Log-Ziel. */
	public final AppLogger logger;

	/** Gruppiert mehrere Versionen eines Volumes. */
	public static final class VolumeGroup {

		/**
		 * Versions of one volume in addRecord order; syncDriveFiles sorts them descending by sort
		 * key and gives every file but the first status 2.
		 */
		public final ArrayList<LockFile> files = new ArrayList<>();
		/**
		 * Passed to logStatus when this group's files are reported; addRecord hands in the owning
		 * device state's logger.
		 */
		public final AppLogger logger;

		public VolumeGroup(AppLogger logger) {
			this.logger = logger;
		}
	}

	/** Sync-Zustand pro Geraet. */
	public static final class DeviceSyncState {

		/**
		 * Key under which syncDriveFiles stored this state, so every file added here carries this
		 * parsed device ID.
		 */
		public final String deviceId;

		/**
		 * After sorting, every manifest except the one with the highest sort key gets status 2.
		 */
		public final ArrayList<LockFile> manifestFiles = new ArrayList<>();
		public final ArrayList<LockFile> lockFiles = new ArrayList<>();
		/**
		 * Raw map from volume name to VolumeGroup; values are cast back to VolumeGroup when read.
		 */
		public final HashMap volumes = new HashMap<String, VolumeGroup>();
		/**
		 * vol files keyed by file name; a later file with the same name replaces the earlier
		 * entry.
		 */
		public final HashMap volumeIndex = new HashMap<String, LockFile>();

		public final AppLogger logger;

		/**
		 * Newest modifiedTime over all files added, starting at 0; used for ranking devices and
		 * for the 14-day idle check.
		 */
		public long lastSyncTime;

		/** Hoechste Manifest-Revision des Geraets. */
		public int latestRevision;

		/**
		 * Set only for idle devices past the first two in recency order; locked devices are
		 * skipped when manifest file IDs are collected.
		 */
		public boolean locked;

		/**
		 * Erzeugt einen neuen Sync-Zustand fuer ein Geraet.
		 *
		 * @param deviceId Geraete-ID.
		 * @param logger   Log-Ziel.
		 */
		public DeviceSyncState(String deviceId, AppLogger logger) {
			this.deviceId = deviceId;
			this.logger = logger;
		}

		/**
		 * Registriert einen Datensatz auf Basis des Dateityps.
		 *
		 * @param file Datei mit Metadaten.
		 */
		public final void addRecord(LockFile file) {

			// Runs before the kind checks, so files of every kind, unrecognised ones included,
			// count toward lastSyncTime.
			if (lastSyncTime < file.modifiedTime) {
				lastSyncTime = file.modifiedTime;
			}

			// kind, volume and deviceId are read only after this point; parse is called only while
			// parsed is false.
			if (!file.parsed) {
				file.parse();
			}

			// A manifest is only listed here, since its kind matches neither of the later "vol" or
			// "lock" checks.
			if ("manifest".equals(file.kind)) {
				manifestFiles.add(file);
			} else if (!file.parsed) {
				file.parse();
			}

			// A vol file is always indexed by name but joins a VolumeGroup only when it has a
			// volume name.
			if ("vol".equals(file.kind)) {
				volumeIndex.put(file.name, file);

				if (!file.parsed) {
					file.parse();
				}

				String volume = file.volume;
				if (volume != null) {
					if (!file.parsed) {
						file.parse();
					}
					// The first vol file of a volume creates its group and later ones append; two
					// files with volume "v1" end up in one group of two.
					if (volumes.containsKey(file.volume)) {

						VolumeGroup group = (VolumeGroup) volumes.get(volume);
						if (group != null) {
							group.files.add(file);
						} else {
							// A key mapped to null keeps the file out of every group and gives it
							// status 2, reported as OLD VERSION.
							file.status = 2;
							logger.error("g", "NOT Insert: " + file.name);
						}
					} else {
						/* Neuer Eintrag. */
						VolumeGroup group = new VolumeGroup(logger);
						group.files.add(file);
						volumes.put(volume, group);
					}
				} else {
					// Without a volume name the file gets status 1, which logStatus reports as
					// ERROR.
					file.status = 1;
					logger.error("g", "NOT Insert: " + file.name);
				}
			} else {
				if (!file.parsed) {
					file.parse();
				}
				// Files of any other kind are neither listed nor flagged here.
				if ("lock".equals(file.kind)) {
					lockFiles.add(file);
				}
			}
		}
	}

	/** Protokolliert den Status einer Datei. */
	public static void logStatus(LockFile file, AppLogger logger) {
		// Status values outside 0 to 3 produce no log line.
		switch (file.status) {
			case 0:
				logger.info("g", file.name + " OK");
				break;
			case 2:
				logger.info("g", file.name + " OLD VERSION");
				break;
			case 3:
				logger.info("g", file.name + " OLD DEVICE");
				break;
			case 1:
				logger.info("g", file.name + " ERROR");
				break;
		}
	}

	/**
	 * Initialisiert die Engine mit Kontext und Fehler-Logger.
	 *
	 * @param context        Kontext.
	 * @param fileErrorLogger Zielobjekt für Fehler und Status.
	 */
	public SyncEngine(Context context, FileErrorLogger fileErrorLogger) {
		this.context = context;
		this.logger = fileErrorLogger;
	}

	public abstract SyncResult getRemoteAllContent(String type);

	public abstract SyncResult volumeFileName(long timestamp, String deviceId, String type, String forDate);

	/**
	 * Listet die Drive-Dateien eines Typs und markiert veraltete Dateien.
	 *
	 * @param fileLogger    Log-Ziel.
	 * @param connector     Verfügbares CloudRepository.
	 * @param deviceId      Aktuelle Geräte-ID.
	 * @param fileType      Aktuell zu synchronisierender Dateityp.
	 * @param currentPeriod Höchste Revision, bis zu der ein inaktives Gerät gesperrt wird.
	 * @return Sync-Ergebnis mit der Dateiliste.
	 */
	public final SyncResult syncDriveFiles(
			AppLogger fileLogger,
			CloudRepository connector,
			String deviceId,
			String fileType,
			int currentPeriod
	) {

		// The connector must be a DriveConnector, since its driveService and logger are used
		// directly; any other CloudRepository subclass makes this cast throw ClassCastException.
		final DriveConnector driveConnector = (DriveConnector) connector;
		final AppLogger connectorLogger = driveConnector.logger;
		SyncResult out = new SyncResult<>();
		final ArrayList<DeviceSyncState> deviceSyncStates;
		final HashMap<String, DeviceSyncState> byDevice = new HashMap<>();

		/* Dateien des Typs aus Google Drive auflisten. */
		try {
			// On a mobile network with wifiOnly set, out.code becomes 11, out.data is not filled
			// and the whole grouping phase is skipped.
			if (driveConnector.isOnAllowedNetwork()) {
				final ArrayList list = driveConnector.driveService.listFilesByType(fileType);
				out.data = new ArrayList<>(list.size());
				for (final File driveFile : (ArrayList<File>) list) {
					final LockFile file = new LockFile();
					file.id = driveFile.getId();
					file.name = driveFile.getName();
					// Milliseconds since the epoch, the same unit as System.currentTimeMillis in
					// the 14-day checks.
					file.modifiedTime = driveFile.getModifiedTime().getValue();
					file.size = driveFile.getSize();
					((List) out.data).add(file);
				}
				out.code = 1;
				out.message = "SUCCESS listDriveFilesByType: type:" + fileType + " . List has " + ((List) out.data).size()
						+ " entries.";
				connectorLogger.logResult("e", out);
			} else {
				out.code = 11;
				out.message = "FAILED listDriveFilesByType: type: " + fileType + " . No allowed network.";
				connectorLogger.logResult("e", out);
			}
		} catch (IOException e) {
			// Code 303 stops all further processing; files already added to out.data stay there
			// unprocessed.
			out.code = 303;
			out.message = "ERROR listDriveFilesByType";
			connectorLogger.logFailure("e", out, e);
		}

		if (out.code == 1) {
			/* Dateien nach Geräte-ID gruppieren. */
			for (final LockFile file : (List<LockFile>) out.data) {
				if (!file.parsed) {
					file.parse();
				}
				// Files without a device ID get status 3, and the per-device report never lists
				// them.
				if (file.deviceId != null) {
					if (!file.parsed) {
						file.parse();
					}
					if (byDevice.containsKey(file.deviceId)) {
						final DeviceSyncState deviceSyncState = byDevice.get(file.deviceId);

						if (deviceSyncState != null) {
							deviceSyncState.addRecord(file);
						} else {
							file.status = 3;
						}
					} else {
						final DeviceSyncState state = new DeviceSyncState(file.deviceId, fileLogger);
						state.addRecord(file);
						byDevice.put(file.deviceId, state);
					}
				} else {
					file.status = 3;
				}
			}

			deviceSyncStates = new ArrayList<>(byDevice.values());
			// Descending by lastSyncTime, so indexes 0 and 1 hold the two most recently active
			// devices; the locking pass depends on this order.
			Collections.sort(deviceSyncStates, new ByTimeDescComparator());
			for (int i = 0; i < deviceSyncStates.size(); i++) {
				final DeviceSyncState deviceSyncState = deviceSyncStates.get(i);
				// A failed fetch leaves latestRevision at 0, so currentPeriod cannot exempt that
				// device from locking.
				final SyncResult sr = fetchSnapshot(deviceSyncState.deviceId, fileType);
				if (sr.code == 1) {
					int latest = 0;
					final Manifest vaultData = (Manifest) sr.data;
					// Entries with sv 3, 7 and 5 give latestRevision 7.
					for (Map.Entry<String, ManifestEntry> e : vaultData.entries.entrySet()) {
						if (e.getValue().sv > latest) {
							latest = e.getValue().sv;
						}
					}
					deviceSyncState.latestRevision = latest;
				}
			}
			/* Lock-Dateien pro Gerät sortieren. */
			for (int i = 0; i < deviceSyncStates.size(); i++) {
				final DeviceSyncState deviceSyncState = deviceSyncStates.get(i);
				ArrayList<LockFile> entries = deviceSyncState.lockFiles;
				// Descending by sort key: the first lock becomes prevLock and keeps its status,
				// every later one gets status 2.
				Collections.sort(entries, new ByNameComparator());
				{
					int last = 0;
					LockFile prevLock = null;

					for (LockFile value : entries) {
						if (last != 0) {
							value.status = 2;
						} else {
							prevLock = value;
						}
						last++;
					}

					/* Lebenszeit der lock-Datei. */
					if (prevLock != null) {
						if (!prevLock.parsed) {
							prevLock.parse();
						}

						/* Die neueste lock-Datei gehört einem anderen Gerät und ist jünger als
						14 Tage: dieses Gerät nicht weiter bereinigen. */
						if (!prevLock.deviceId.equals(deviceId)
								&& prevLock.modifiedTime >= System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14)) {
							// Every lock here carries the state's device ID, so this means another
							// device holds a lock under 14 days old (1000*60*60*24*14 =
							// 1,209,600,000 ms, within int range); continue moves to the next
							// device, leaving this device's manifests and volumes unsorted and
							// unflagged.
							continue;
						}
					}

					// Reached for the current device, or when the newest lock is over 14 days old;
					// then every lock from another device, prevLock included, gets status 2.
					for (LockFile value : entries) {
						if (!value.parsed) {
							value.parse();
						}

						/* Wenn die Geräte-Id ungleich ist dann
						als alte Version markieren. */
						if (!value.deviceId.equals(deviceId)) {
							value.status = 2;
						}
					}
				}

				/* Manifest-Dateien pro Gerät sortieren. */
				entries = deviceSyncState.manifestFiles;
				// Same descending sort key order as the other categories, so only the newest
				// manifest keeps its status.
				Collections.sort(entries, new ByKeyComparator());
				{
					int last = 0;
					for (LockFile value : entries) {

						if (last != 0) {
							/* Alte Version markieren. */
							value.status = 2;
						}
						last++;
					}
				}

				/* vol-Dateien pro Gerät sortieren. */
				final Set entrySet = deviceSyncState.volumes.entrySet();
				for (Object o1 : entrySet) {
					Map.Entry entry = (Map.Entry) o1;
					VolumeGroup volumeGroup = (VolumeGroup) entry.getValue();

					entries = volumeGroup.files;
					Collections.sort(entries, new ByLabelComparator());
					{
						int last = 0;
						for (LockFile value : entries) {
							if (last != 0) {
								/* Alte Version markieren. */
								value.status = 2;
							}
							last++;
						}
					}
				}
			}

			/* Inaktive Geräte ab dem dritten Gerät sperren. */
			{
				int devicePos = 0;
				for (DeviceSyncState deviceSyncState : deviceSyncStates) {
					// The two most recently synced devices are never locked, however old their
					// last sync is.
					if (devicePos < 2) {
						devicePos++;
						continue;
					}
					/* Wenn die letzte Sync älter als 14 Tage ist dann Sperre setzen. */
					if (deviceSyncState.lastSyncTime < System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14)) {
						/* Geräte mit einer Revision über currentPeriod werden nicht gesperrt. */
						if (deviceSyncState.latestRevision > currentPeriod) {
							// With currentPeriod 10, a device whose highest sv is 12 stays
							// unlocked, while one at 10 is locked.
							devicePos++;
							continue;
						}
						// Status 3 overwrites any status 2 set on this device's files in the
						// previous pass.
						deviceSyncState.locked = true;

						for (LockFile value : deviceSyncState.lockFiles) {
							/* Altes Gerät markieren. */
							value.status = 3;
						}
						for (LockFile value : deviceSyncState.manifestFiles) {
							/* Altes Gerät markieren. */
							value.status = 3;
						}
						final Set entrySet = deviceSyncState.volumes.entrySet();
						for (Object o1 : entrySet) {
							Map.Entry ves = (Map.Entry) o1;
							VolumeGroup volumeGroup = (VolumeGroup) ves.getValue();
							for (LockFile value : volumeGroup.files) {
								/* Altes Gerät markieren. */
								value.status = 3;
							}
						}
					}
					devicePos++;
				}
			}

			/* Sammle die Datei-IDs aus den Manifesten der nicht gesperrten Geräte. */
			Set<String> idWithDay = new HashSet<>();
			for (final DeviceSyncState deviceSyncState : deviceSyncStates) {
				if (!deviceSyncState.locked) {
					// The snapshot is fetched a second time here rather than reused from the
					// ranking pass.
					final SyncResult sr2 = fetchSnapshot(deviceSyncState.deviceId, fileType);
					if (sr2.code == 1) {

						final Manifest vaultData = (Manifest) sr2.data;
						for (Map.Entry<String, ManifestEntry> e : vaultData.entries.entrySet()) {
							ManifestEntry snapshotEntry = e.getValue();

							idWithDay.add(snapshotEntry.fileId);
						}
					} else {
						// The loop goes on after a failed fetch, but files referenced only by that
						// manifest keep their flags.
						out.code = 262;
					}
				}
			}
			/* Dateien, die noch in einem dieser Manifeste enthalten sind, werden nicht gelöscht. */
			for (Object o : (List) out.data) {
				LockFile driveFile = (LockFile) o;
				if (driveFile.status > 0) {
					// The file's name is matched against the collected fileId values; a match
					// clears any status, including 3 from locking.
					final String id = driveFile.name;
					if (idWithDay.contains(id)) {
						driveFile.status = 0;
						fileLogger.info("g", "DELETE FLAG RÜCKSETZEN: " + id);
					}
				}
			}

			new UnitFormatter(context);
			fileLogger.info("g", "==========================================================");

			/* Bericht pro Gerät. */
			for (final DeviceSyncState deviceSyncState : deviceSyncStates) {
				{
					final ArrayList<LockFile> values = deviceSyncState.lockFiles;

					fileLogger.info("g", "----------------------------------------------------------");
					fileLogger.info("g", "REPORT DEVICE " + deviceSyncState.deviceId);
					fileLogger.info("g", "Last Sync: " + UnitFormatter.formatDateTime(1, 1,
							deviceSyncState.lastSyncTime));

					{
						for (final LockFile value : values) {
							// Each state's logger is the fileLogger passed to its constructor
							// above.
							logStatus(value, deviceSyncState.logger);
						}
					}

					/* Manifest-Dateien pro Gerät. */
					for (final LockFile value : deviceSyncState.manifestFiles) {
						logStatus(value, deviceSyncState.logger);
					}

					/* vol-Dateien pro Gerät. */
					final Set entrySet = deviceSyncState.volumes.entrySet();

					for (final Object o : entrySet) {
						final Map.Entry entry = (Map.Entry) o;
						final VolumeGroup volumeGroup = (VolumeGroup) entry.getValue();

						for (final LockFile value : volumeGroup.files) {
							logStatus(value, volumeGroup.logger);
						}
					}
				}
			}

			// Only 262 can reach this point, because this block runs only after code 1.
			if (out.code != 1) {
				fileLogger.error("g", "Error: " + out.code);
			}
		}

		return out;
	}

	public abstract void reset();

	public abstract BufferedInputStream openBuffered(FileInputStream fis) throws IOException;

	public abstract JsonGenerator openWriter(FileOutputStream fos) throws IOException;

	public abstract SyncResult<LockFile> uploadCachedFile(String fileName);

	public abstract SyncResult<String> manifestFileName(String deviceId, String type, long timestamp);

	public abstract SyncResult<LockFile> createEntry(String name, String kind);

	public abstract SyncResult cleanRemoteData(int retentionVolumes, String deviceId, String type);

	/**
	 * syncDriveFiles treats code 1 as success and reads data as a Manifest whose entries supply sv
	 * and fileId.
	 */
	public abstract SyncResult<Manifest> fetchSnapshot(String deviceId, String fileType);

	public abstract SyncResult<Boolean> removeFile(String remoteId);

	/**
	 * Erzeugt eine Referenz (Handle) auf eine lokale Datei.
	 *
	 * @param localPath Zielpfad.
	 * @return Dateihandle.
	 */
	public abstract java.io.File getLocalFile(String localPath);

	public abstract SyncResult<Boolean> login();

	public abstract SyncResult<Boolean> hasEnoughSpace();

	public abstract SyncResult<Boolean> initialCleanup(String deviceId, String type);

	public abstract SyncResult listLockFiles(String type);

	public abstract SyncResult<Boolean> getRemoteVolume(String fileName);
}

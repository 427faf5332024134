package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.drive.FileErrorLogger;
import logging.AppLogger;
import app.sync.LockFile;
import app.sync.SyncResult;

import java.io.File;
import java.util.List;

/**
 * Abstraktes Cloud-Repository.
 *
 * <p>Konkrete Implementierung (z. B. Google Drive) uebernimmt die eigentliche API-Kommunikation.</p>
 */
public abstract class CloudRepository {

    /** Anwendungskontext. */
    public final Context appContext;

    /** Fehler- und Sync-Log. */
    public final AppLogger logger;

    /** ConnectivityManager fuer Netz-Pruefungen. */
    public final ConnectivityManager connectivityManager;

    /** Konfiguration: mobile Netze sperren. */
    public final boolean wifiOnly;

    /**
     * Erzeugt das abstrakte Repository und laedt die noetigen Android-Dienste und Einstellungen.
     */
    public CloudRepository(Context context, FileErrorLogger fileErrorLogger) {
        // Keeps the application context rather than the caller's, so this instance does not hold
        // on to an Activity or Service.
        this.appContext = context.getApplicationContext();
        this.logger = fileErrorLogger;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The setting is read only once, here, so later changes do not reach this instance. If the
        // key is unset the default is true, which blocks mobile data.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        /* Ressourcen-ID des Einstellungsschluessels fuer die Netz-Einschraenkung. */
        this.wifiOnly = settings.getBoolean(context.getString(2131952819), true);
    }

    /**
     * Prueft, ob das aktuelle Netzwerk fuer Cloud-Operationen erlaubt ist.
     *
     * @return {@code true}, wenn Daten uebertragen werden duerfen.
     */
    public final boolean isOnAllowedNetwork() {
        // Called on every check, so it always reflects the network that is active right now.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        /* Ohne Netzinformation nicht sperren. */
        if (networkInfo == null) {
            // With no active network info the answer is "allowed", not "blocked".
            return true;
        }

        /* Nur mobile Netze unterliegen der Einstellung. */
        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            // Wi-Fi, Ethernet and every other non-mobile type are always allowed, whatever the
            // setting.
            return true;
        }
        // Mobile is allowed only when wifiOnly is false. With the setting unset it is true, so
        // mobile is blocked.
        return !wifiOnly;
    }

    /**
     * Laedt die lokale Datei dir + name unter diesem Namen auf den Server.
     *
     * @param dir   Lokales Verzeichnis.
     * @param name  Dateiname, lokal und entfernt.
     * @return Repository-Ergebnis mit {@link LockFile}.
     */
    public abstract SyncResult<LockFile> uploadFile(String dir, String name);

    public abstract SyncResult<Boolean> deleteFile(String fileId);

    /**
     * Entfernt eine Datei.
     *
     * @param fileId Datei-ID.
     * @return Repository-Ergebnis.
     */
    public abstract SyncResult<Boolean> removeFile(String fileId);

    /**
     * Laedt eine Datei vom Server in eine lokale Datei herunter.
     *
     * @param file   Lokale Zieldatei.
     * @param fileId ID der entfernten Datei.
     * @return Repository-Ergebnis.
     */
    public abstract SyncResult<LockFile> downloadFile(File file, String fileId);

    /**
     * Listet Dateien eines bestimmten Typs.
     *
     * @param fileFilter Dateityp / Muster.
     * @return Repository-Ergebnis mit Datei-Liste.
     */
    public abstract SyncResult<List<LockFile>> listFiles(String fileFilter);

    /**
     * Listet die Manifeste eines Geraets fuer einen Typ.
     *
     * @param deviceId   Geraete-ID.
     * @param fileFilter Dateityp / Muster.
     * @return Repository-Ergebnis mit Datei-Liste.
     */
    public abstract SyncResult<List<LockFile>> listDeviceManifests(String deviceId, String fileFilter);

    public abstract SyncResult<List<LockFile>> listAllManifests(String fileFilter);

    public abstract SyncResult<List<LockFile>> listDeviceVolumes(String deviceId, String fileFilter);
}

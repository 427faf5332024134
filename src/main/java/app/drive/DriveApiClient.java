package app.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The Drive v3 calls of the backup: listings of the app-data folder by name query and the free
 * space. Sync files are named "sp.&lt;device&gt;.&lt;type&gt;. ... .&lt;kind&gt;" (see LockFile).
 */
public final class DriveApiClient {
    public static final String FIELDS = "nextPageToken, files(id, name, modifiedTime, size)";

    public final Drive drive;

    public DriveApiClient(Drive drive) {
        this.drive = drive;
    }

    /** All files of the app-data folder that match the query, page by page. */
    public ArrayList<File> list(String query) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList page = drive.files().list().setSpaces("appDataFolder").setQ(query + " and trashed = false")
                    .setFields(FIELDS).setPageToken(pageToken).execute();
            files.addAll(page.getFiles());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    public ArrayList<File> listFilesByType(String type) throws IOException {
        return list("name contains '." + type + ".'");
    }

    public ArrayList<File> listLockFiles(String type) throws IOException {
        return list("name contains '." + type + ".' and name contains '.lock'");
    }

    /** Bytes left in the account's quota; -1 when Drive gives no quota. */
    public long queryFreeSpace() throws IOException {
        About about = drive.about().get().setFields("storageQuota").execute();
        About.StorageQuota quota = about.getStorageQuota();
        if (quota == null || quota.getUsage() == null)
            return -1;
        return quota.getLimit() == null ? Long.MAX_VALUE : quota.getLimit() - quota.getUsage();
    }
}

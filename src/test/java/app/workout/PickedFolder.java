/*
 * Registers a documents provider whose tree is one real directory, held in the static dir that
 * register sets and every provider instance reads, so register must run before any query. Document
 * id "root" stands for the directory; every other id is a file name directly inside it, so the
 * tree is flat. Queries build MatrixCursor rows from the files, createDocument makes an empty file
 * and returns its name as the id, and openDocument opens that file in the mode asked for.
 */
package app.workout;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

/** The folder a user picks in the system's folder picker: a documents provider over one directory. */
public final class PickedFolder extends DocumentsProvider {
    public static final String AUTHORITY = "test.pickedfolder";
    private static final String ROOT = "root";
    /**
     * Static so the instance Robolectric creates sees the directory that register set.
     */
    public static File dir;

    /** Registers the provider over dir and gives the tree the picker hands back. */
    public static Uri register(File folder) {
        dir = folder;
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS for both read and write.
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(PickedFolder.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static void row(MatrixCursor cursor, String id) {
        // For example, id "notes.txt" maps to dir/notes.txt, while "root" maps to dir itself.
        File file = ROOT.equals(id) ? dir : new File(dir, id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length());
    }

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // With no projection all five columns are used; MatrixCursor's row builder skips columns
        // the projection leaves out.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        // The parent id is not consulted: each child query lists the directory's own entries by
        // name, without descending.
        for (String name : dir.list()) {
            row(cursor, name);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Every document counts as a child of the root and of nothing else.
        return ROOT.equals(parentDocumentId);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) {
        try {
            new File(dir, displayName).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // An existing file is left as it is, and its name is still returned as the id.
        return displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, documentId), ParcelFileDescriptor.parseMode(mode));
    }
}

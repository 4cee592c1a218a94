package docfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * A WhatsApp backup file or folder (msgstore.db.cryptNN and its Databases folder), reached either
 * as a plain file or as a document of a granted folder tree (Storage Access Framework). It wraps
 * androidx DocumentFile with the names the backup code reads: the backup's time is the file's
 * last-modified time.
 */
public class CryptDocFile {

    private final DocumentFile documentFile;

    public CryptDocFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    /**
     * A file uri gives the plain file, a document uri under a granted tree gives that document,
     * any other uri a single document; null when the uri cannot be opened.
     */
    public static CryptDocFile fromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        DocumentFile file;
        if ("file".equals(uri.getScheme())) {
            file = uri.getPath() == null ? null : DocumentFile.fromFile(new File(uri.getPath()));
        } else if (DocumentsContract.isTreeUri(uri)) {
            file = DocumentFile.fromTreeUri(context, uri);
        } else {
            file = DocumentFile.fromSingleUri(context, uri);
        }
        return file == null ? null : new CryptDocFile(file);
    }

    /** The folder of a granted tree uri (or of a document uri under it). */
    public static CryptDocFile fromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        return file == null ? null : new CryptDocFile(file);
    }

    public Uri getUri() {
        return documentFile.getUri();
    }

    public String getName() {
        return documentFile.getName();
    }

    /** Same as getName(). */
    public String getFileName() {
        return documentFile.getName();
    }

    public boolean isDirectory() {
        return documentFile.isDirectory();
    }

    public boolean exists() {
        return documentFile.exists();
    }

    public long length() {
        return documentFile.length();
    }

    public long lastModified() {
        return documentFile.lastModified();
    }

    /** When the backup was written: the last-modified time in milliseconds. */
    public long getCryptTime() {
        return documentFile.lastModified();
    }

    /** Same as lastModified(). */
    public long getModifiedTime() {
        return documentFile.lastModified();
    }

    /** Same as lastModified(). */
    public long getTimestamp() {
        return documentFile.lastModified();
    }

    /** The folder's children; empty for a file. */
    public CryptDocFile[] listFiles() {
        DocumentFile[] children = documentFile.isDirectory() ? documentFile.listFiles() : new DocumentFile[0];
        CryptDocFile[] files = new CryptDocFile[children.length];
        for (int i = 0; i < children.length; i++) {
            files[i] = new CryptDocFile(children[i]);
        }
        return files;
    }
}

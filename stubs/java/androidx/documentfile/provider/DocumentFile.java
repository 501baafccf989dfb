// Stand-in for androidx.documentfile's DocumentFile: a plain file and its file:// Uri.
package androidx.documentfile.provider;

import android.net.Uri;

import java.io.File;

public class DocumentFile {

    private final File mFile;

    private DocumentFile(File file) {
        mFile = file;
    }

    public static DocumentFile fromFile(File file) {
        return new DocumentFile(file);
    }

    public Uri getUri() {
        return Uri.fromFile(mFile);
    }
}

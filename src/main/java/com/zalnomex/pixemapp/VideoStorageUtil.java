/*
 * Chooses where each recording is written and hands the recorder a raw file descriptor; it also
 * reports free space, registers the finished video with MediaStore and reads back the newest
 * video's thumbnail. One shared instance, built from the first Context passed to getInstance,
 * holds the preferences, the content resolver and the app's external Movies directory.
 * getVideoFileDescriptor tries a document tree saved in preferences, then a new MediaStore video
 * row, then a file under the public Movies directory, and keeps the open output in a static field
 * until the next request. The SAF document or public file it used is remembered in safeUri or
 * mediaFile. insertLastVideo, which getLastVideoThumbnail also calls, must therefore run after a
 * recording and before the next getVideoFileDescriptor call, or that recording is never
 * registered.
 */
package com.zalnomex.pixemapp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class VideoStorageUtil {

    /**
     * Holds the chosen document tree as a string under the key "treeURI"; an empty value means no
     * tree.
     */
    private final SharedPreferences sharedPreferences;
    /**
     * One editor, created once and reused by every saveSaf call.
     */
    private final SharedPreferences.Editor editor;
    private final ContentResolver contentResolver;
    /**
     * Null when shared storage is unavailable, which getRemainingMediaStore checks before
     * measuring.
     */
    private final File externalFilesDir;
    private static VideoStorageUtil instance = null;
    private static final String TAG = "VideoStorageUtil";
    /**
     * The SAF document created for the current recording. It is null when the output came from
     * MediaStore or the public directory, or once insertLastVideo has consumed it.
     */
    private Uri safeUri;
    /**
     * The public-directory file of the current recording, cleared by each getVideoFileDescriptor
     * call and by insertLastVideo. After getVideoFileDescriptor returns, at most one of this field
     * and safeUri is non-null.
     */
    private static File mediaFile;
    // The last recording's open output, kept so that finalization cannot close it while the
    // recorder writes, and closed when the next output is asked for.
    private static Closeable output;

    /**
     * A null context throws even when the instance already exists. After the first call, any later
     * context is ignored.
     */
    public static VideoStorageUtil getInstance(Context context) throws Exception {
        if (context == null) {
            throw new Exception("Context should not be null");
        }
        if (instance == null) {
            instance = new VideoStorageUtil(context);
        }
        return instance;
    }

    private VideoStorageUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preference), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        contentResolver = context.getContentResolver();
        externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory map at once, so the next
     * loadSaf already sees the new value.
     */
    public void saveSaf(String treeUri) {
        editor.putString("treeURI", treeUri);
        editor.apply();
    }

    /**
     * Both a missing key and the empty string give null, so callers skip the SAF path and fall
     * back to MediaStore.
     */
    private Uri loadSaf() {
        String treeUri = sharedPreferences.getString("treeURI", "");
        if (treeUri.equals("")) {
            return null;
        }
        return Uri.parse(treeUri);
    }

    /**
     * The document is named from the current time in milliseconds, e.g. 123456 gives
     * "vid123456.mp4". safeUri is set as soon as the document exists, before it is opened, so a
     * failed open leaves it pointing at that document until getVideoFileDescriptor clears it. The
     * ParcelFileDescriptor is stored in output, because closing it would invalidate the descriptor
     * the recorder gets.
     */
    private FileDescriptor getFdFromUri(@Nullable Uri tree) {
        if (tree == null) {
            return null;
        }
        try {
            String filename = "vid" + new Date().getTime() + ".mp4";
            Uri fileUri = safeUri = createOutputFileSAF(filename, tree);
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileUri, "rw");
            if (pfd == null) {
                return null;
            }
            output = pfd;
            return pfd.getFileDescriptor();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A tree Uri alone is not a document, so buildDocumentUriUsingTree with the tree's own id
     * yields the tree's root document as the parent. A null result and the three runtime
     * exceptions all become IOException, so getFdFromUri needs one catch.
     */
    private Uri createOutputFileSAF(@NonNull String filename, @NonNull Uri tree) throws IOException {
        try {
            Log.d(TAG, "treeUri: " + tree);
            Uri documentsTree = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree));
            Log.d(TAG, "docUri: " + documentsTree);

            Uri fileUri = DocumentsContract.createDocument(
                    contentResolver,
                    documentsTree,
                    "video/mp4",
                    filename);
            Log.d(TAG, "returned fileUri: " + fileUri);
            if (fileUri != null) {
                return fileUri;
            } else {
                throw new IOException();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "createOutputMediaFileSAF failed with IllegalArgumentException");
            e.printStackTrace();
            throw new IOException();
        } catch (IllegalStateException e) {
            Log.e(TAG, "createOutputMediaFileSAF failed with IllegalStateException");
            e.printStackTrace();
            throw new IOException();
        } catch (SecurityException e) {
            Log.e(TAG, "createOutputMediaFileSAF failed with SecurityException");
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * The provider picks where the row's file lives. Neither safeUri nor mediaFile is set here,
     * because the row is already in MediaStore and insertLastVideo has nothing to add. Returns
     * null when insert returns null or the open fails; any other exception is swallowed.
     */
    private FileDescriptor fdFromMedia() {
        String filename = "mvid" + new Date().getTime() + ".mp4";
        ContentValues contentValues = new ContentValues(2);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (uri != null) {
            try {
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "rw");
                if (pfd == null) {
                    return null;
                }
                output = pfd;
                return pfd.getFileDescriptor();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Nullable
    public FileDescriptor getVideoFileDescriptor() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Forgets the previous public file, so that insertLastVideo can only see this request's
        // output.
        mediaFile = null;
        FileDescriptor fdFromSaf = getFdFromUri(loadSaf());
        if (fdFromSaf != null) {
            return fdFromSaf;
        }
        // Drops the document left by a SAF attempt that created a file but could not open it, so
        // that insertLastVideo does not register it.
        safeUri = null;
        FileDescriptor fd = fdFromMedia();
        if (fd != null) {
            return fd;
        }
        try {
            // Last resort: it also sets mediaFile, and returns null if the directory cannot be
            // made.
            return getOutputMediaFileFromExternalPublicDirectory();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the remaining space in storage in bytes.
     * Helper function to calculate the remaining space in the storage directory
     *
     * @return available space in bytes
     * @throws VideoStorageUnavailableException storage is not available, i.e. not saf or media store
     */
    public long getRemainingSpace() throws VideoStorageUnavailableException {
        // The saved tree's volume is measured first. If that fails, the failure is ignored and the
        // volume of the app's external Movies directory is measured instead. An exception is
        // thrown only when both fail.
        Uri tree = loadSaf();
        if (tree != null) {
            try {
                return getRemainingTreeUri(tree);
            } catch (VideoStorageUnavailableException ignored) {
            }
        }
        try {
            return getRemainingMediaStore();
        } catch (VideoStorageUnavailableException e) {
            e.printStackTrace();
        }
        throw new VideoStorageUnavailableException();
    }

    /**
     * Opens the tree's root document read-only and runs fstatvfs on its descriptor. The result is
     * free blocks available to the app times the block size; e.g. 250000 blocks of 4096 bytes give
     * 1,024,000,000 bytes.
     */
    private long getRemainingTreeUri(@NonNull Uri tree) throws VideoStorageUnavailableException {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        long availableBlocks;
        long blockSize;
        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
            StructStatVfs statVfs = Os.fstatvfs(pfd.getFileDescriptor());
            pfd.close();
            availableBlocks = statVfs.f_bavail;
            blockSize = statVfs.f_bsize;
        } catch (ErrnoException | IOException | IllegalArgumentException | SecurityException errnoException) {
            throw new VideoStorageUnavailableException();
        }

        return blockSize * availableBlocks;
    }

    /**
     * DocumentFile.fromFile gives a file Uri, which openFileDescriptor opens directly.
     * NullPointerException is caught for the case where no descriptor is returned.
     */
    private long getRemainingMediaStore() throws VideoStorageUnavailableException {
        if (externalFilesDir == null) {
            throw new VideoStorageUnavailableException();
        }
        DocumentFile folder = DocumentFile.fromFile(externalFilesDir);
        long availableBlocks;
        long blockSize;

        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(folder.getUri(), "r");
            StructStatVfs statVfs = Os.fstatvfs(pfd.getFileDescriptor());
            pfd.close();
            availableBlocks = statVfs.f_bavail;
            blockSize = statVfs.f_bsize;
        } catch (ErrnoException | IOException | IllegalArgumentException | NullPointerException errnoException) {
            Log.e(TAG, Log.getStackTraceString(errnoException));
            throw new VideoStorageUnavailableException();
        }

        return blockSize * availableBlocks;
    }

    public void insertLastVideo() {
        // find the video file
        File file;
        if (safeUri != null) {
            // DATA needs a filesystem path, so the SAF document is mapped back to a File. An
            // unmapped Uri gives null, and the method then returns after clearing the state below.
            file = getFileFromDocumentUriSAF(safeUri, false);
        } else if (mediaFile != null) {
            file = mediaFile;
        } else {
            return;
        }
        // Registered once: later calls, such as each thumbnail request, find nothing to register.
        safeUri = null;
        mediaFile = null;
        if (file == null) {
            return;
        }

        // The row stores the file's name, its MIME type and its absolute path as DATA.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());

        // Android 10 and later refuse DATA from an app with scoped storage: the video then stays
        // unlisted.
        try {
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "insertLastVideo: " + e.getMessage());
        }
    }

    public Bitmap getLastVideoThumbnail() {
        // Registering first lets the newest-row query below include a video written through SAF or
        // to the public directory.
        insertLastVideo();
        try {
            return getThumbnailFromMediaStore();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the newest video row by DATE_ADDED, parses its first column, _ID, as an int and asks
     * for a MINI_KIND thumbnail. An inSampleSize of 1 means no extra downscaling. Returns null
     * when there is no row or a SecurityException is thrown.
     */
    private Bitmap getThumbnailFromMediaStore() throws IOException {
        Bitmap bMap = null;
        String[] projection = {MediaStore.Video.Thumbnails._ID, MediaStore.MediaColumns.DATE_ADDED};
        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        Cursor myCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);
        String path;
        if (myCursor != null && myCursor.getCount() >= 1) {
            myCursor.moveToFirst();
            path = myCursor.getString(0);
            int id = Integer.parseInt(path);
            myCursor.close();
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inSampleSize = 1;
            try {
                bMap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                        id, MediaStore.Video.Thumbnails.MINI_KIND, bmpFactoryOptions);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else if (myCursor != null) {
            myCursor.close();
        }
        return bMap;
    }

    /**
     * Persisting the grant keeps the tree usable after a restart. On failure an empty string is
     * stored, so loadSaf returns null and later recordings fall back to MediaStore before the
     * exception reaches the caller.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void persistAndSaveUri(Uri uri, int takeFlags) throws VideoStoragePermissionException {
        Log.d(TAG, "onActivityResult: " + uri);
        try {
            contentResolver.takePersistableUriPermission(uri, takeFlags);
            saveSaf(uri.toString());
            Log.d(TAG, "update folder history for saf");
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException failed to take permission");
            e.printStackTrace();
            saveSaf("");
            throw new VideoStoragePermissionException();
        }

    }

    /**
     * Reads DATA, column 2, of the newest video row and parses that path as a Uri without a
     * scheme. Returns null when the query gives no cursor or no rows; a null DATA value becomes
     * the string "null".
     */
    public Uri getLastVideoUri() {
        Uri fileUri = null;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATA};
        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        Cursor myCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);
        String filePath;
        if (myCursor != null && myCursor.getCount() >= 1) {
            myCursor.moveToFirst();
            filePath = String.valueOf(myCursor.getString(2));
            myCursor.close();
            fileUri = Uri.parse(filePath);
        } else if (myCursor != null) {
            myCursor.close();
        }
        return fileUri;
    }

    /**
     * Maps a document Uri from the external-storage, downloads or media provider to a File. Any
     * other authority, or an id it cannot map, gives null. is_folder matters only for downloads,
     * where folders are refused.
     */
    public File getFileFromDocumentUriSAF(Uri fileUri, boolean is_folder) {
        Log.d(TAG, "getFileFromDocumentUriSAF: " + fileUri);
        Log.d(TAG, "is_folder?: " + is_folder);

        String authority = fileUri.getAuthority();
        Log.d(TAG, "authority: " + authority);

        Log.d(TAG, "scheme: " + fileUri.getScheme());
        Log.d(TAG, "fragment: " + fileUri.getFragment());
        Log.d(TAG, "path: " + fileUri.getPath());
        Log.d(TAG, "last path segment: " + fileUri.getLastPathSegment());

        File file = null;
        if ("com.android.externalstorage.documents".equals(authority)) {
            final String docId = DocumentsContract.getDocumentId(fileUri);
            Log.d(TAG, "id: " + docId);
            // For example, "primary:Movies/vid123.mp4" splits into the volume type "primary" and
            // the relative path "Movies/vid123.mp4".
            final String[] split = docId.split(":");
            if (split.length >= 2) {
                final String type = split[0];

                File[] storagePoints = new File("/storage").listFiles();

                final String path = split[1];
                if ("primary".equalsIgnoreCase(type)) {
                    file = new File(Environment.getExternalStorageDirectory(), path);
                }
                // For other volumes, e.g. "1234-ABCD:Movies/a.mp4", each entry under /storage is
                // tried in listing order, and the first that contains the path wins. The volume id
                // in type is not compared. The loop is skipped once the primary case has set file.
                if (storagePoints != null) {
                    for (int i = 0; i < storagePoints.length && file == null; i++) {
                        File temp_file = new File(storagePoints[i], path);
                        if (temp_file.exists()) {
                            file = temp_file;
                        }
                    }
                }
                if (file == null) {
                    // When no candidate exists, the bare relative path is used unchanged.
                    file = new File(path);
                }
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            if (!is_folder) {
                final String id = DocumentsContract.getDocumentId(fileUri);
                // Ids with a "raw:" prefix carry a filesystem path directly; numeric download ids
                // are resolved through the public downloads table, and others are not mapped.
                if (id.startsWith("raw:")) {
                    // For example, "raw:/sdcard/Download/a.mp4" becomes the path
                    // "/sdcard/Download/a.mp4".
                    String filePath = id.replaceFirst("raw:", "");
                    file = new File(filePath);
                } else if (id.matches("\\d+")) {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    String filePath = getDataColumn(contentUri, null, null);
                    if (filePath != null) {
                        file = new File(filePath);
                    }
                }
            } else {
                Log.d(TAG, "downloads uri not supported for folders");
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            final String docId = DocumentsContract.getDocumentId(fileUri);
            final String[] split = docId.split(":");
            // For example, "image:42" selects the Images table and queries _id=? with "42".
            final String type = split[0];

            Uri contentUri = null;
            switch (type) {
                case "video":
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "image":
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
            }

            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{
                    split[1]
            };

            String filePath = getDataColumn(contentUri, selection, selectionArgs);
            if (filePath != null) {
                file = new File(filePath);
            }
        }
        if (file != null) {
            Log.d(TAG, "file: " + file.getAbsolutePath());
        } else {
            Log.d(TAG, "failed to find file");
        }
        return file;
    }

    /**
     * Returns the _data value of the first matching row. It returns null when there is no cursor,
     * no row or an IllegalArgumentException. try-with-resources closes the cursor on every path.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        final String[] projection = {
                column
        };

        try (Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private static FileDescriptor getOutputMediaFileFromExternalPublicDirectory() throws IOException {
        // Files go under a "PixemApp" folder in the public Movies directory. Null is returned when
        // that folder neither exists nor can be created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PixemApp");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        // Create a media file name
        String filename = "mvid" + new Date().getTime() + ".mp4";
        // mediaFile is set before the stream opens, so insertLastVideo can later find this path.
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);

        // The stream is kept open in output, because closing it would invalidate the returned
        // descriptor.
        FileOutputStream stream = new FileOutputStream(mediaFile);
        output = stream;
        return stream.getFD();
    }

}

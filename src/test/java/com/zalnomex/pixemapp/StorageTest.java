/*
 * Robolectric tests of where the app's video storage puts a recording, how the time left is shown,
 * and how document URIs turn into files. Before each test, setUp calls Device.install(), clears
 * VideoStorageUtil's static singleton and last file by reflection, and registers the nested
 * Documents provider under the external storage documents authority. It also creates an empty
 * Movies folder. Documents stands in for the storage and downloads document providers, and when
 * registered under MediaStore's authority it refuses each row while keeping the last one offered
 * in a static field the tests read. NoGrant is a resolver whose persistable grant always throws,
 * and it is used to check that a folder without a grant is dropped.
 */
package com.zalnomex.pixemapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Authority of Android's external storage documents provider; setUp registers Documents under
     * it, so tree and document URIs of this authority reach the test provider.
     */
    static final String DOCUMENTS = "com.android.externalstorage.documents";
    /**
     * Tree whose document id is "primary:Movies"; Documents.openFile maps the part after ':' under
     * external storage, so documents created below this tree land in the movies folder.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:Movies");
    private final Application app = RuntimeEnvironment.getApplication();
    private File movies;

    @Before
    public void setUp() throws Exception {
        Device.install();
        resetStorage();
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        Documents.inserted = null;
        // mkdirs returns false when the folder already exists, so the assertion below also
        // requires a fresh storage root for each test.
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        assertTrue(movies.mkdirs());
    }

    /** The storage singleton and its last file start over with each test's application. */
    @After
    public void resetStorage() throws Exception {
        // The field names must match VideoStorageUtil's private static fields; renaming either
        // breaks this with NoSuchFieldException.
        for (String name : new String[]{"instance", "mediaFile"}) {
            Field field = VideoStorageUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver works because both fields are static.
            field.set(null, null);
        }
    }

    /** The free space gives the time left; a chosen folder is kept and the recording lands in it. */
    @Test
    public void recordsIntoTheChosenFolderAndShowsTheTimeLeft() {
        // setup() runs create, start and resume; the duration text asserted below comes from that
        // pass. 2048 s is 34 min 8 s, and the seconds are dropped, giving "00h 34m".
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class).setup();
        CameraView activity = controller.get();
        // 2^30 bytes at FULL HD's 4 MiB/s: 2048 s.
        assertEquals("00h 34m", ((TextView) activity.findViewById(R.id.textViewDuration)).getText().toString());

        activity.findViewById(R.id.stg_record_dest).performClick();
        // The destination button must start the system folder picker for a result; the next line
        // checks the action.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Granting both read and write flags lets the app persist the tree; the next assertion
        // requires that it did.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        Robot.recordedOnce(activity);
        // The "vid" prefix marks a recording made into the chosen folder, as opposed to the "mvid"
        // files of the fallback paths.
        File[] videos = movies.listFiles((dir, name) -> name.startsWith("vid"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("vid\\d+\\.mp4"));

        // MediaStore refuses the folder file's path: the video stays unlisted and the app resumes.
        controller.pause().stop().restart().start().resume();
        assertTrue(videos[0].isFile());
        assertFalse(activity.isFinishing());
    }

    /** A chosen folder first, then MediaStore when the folder cannot be written, then Movies/PixemApp when MediaStore refuses. */
    @Test
    public void videoGoesToTheFirstStorageThatTakesIt() throws Exception {
        VideoStorageUtil storage = VideoStorageUtil.getInstance(app);
        // No provider is registered under "com.example.gone", so this folder cannot take the
        // document and the descriptor must come from a fallback whose file name starts with
        // "mvid".
        storage.saveSaf(DocumentsContract.buildTreeDocumentUri("com.example.gone", "primary:Movies").toString());
        assertNotNull(storage.getVideoFileDescriptor());
        String path = storage.getLastVideoUri().getPath();
        assertTrue(path, new File(path).getName().startsWith("mvid"));
        assertEquals(0, movies.listFiles((dir, name) -> name.startsWith("vid")).length);

        // With the registered tree, Documents.call creates id "primary:Movies/<name>" and openFile
        // opens that under external storage, so exactly one vid file appears in Movies.
        storage.saveSaf(TREE.toString());
        assertNotNull(storage.getVideoFileDescriptor());
        File video = movies.listFiles((dir, name) -> name.startsWith("vid"))[0];
        assertTrue(video.getName().matches("vid\\d+\\.mp4"));
        // From here Documents also answers MediaStore's authority; its insert keeps the values and
        // returns null, which is how the refusal is simulated.
        Robolectric.setupContentProvider(Documents.class, MediaStore.AUTHORITY);
        storage.insertLastVideo();
        assertEquals(video.getPath(), Documents.inserted.getAsString(MediaStore.Video.Media.DATA));
        // Registered once: the thumbnail's later request adds no second row.
        Documents.inserted = null;
        storage.insertLastVideo();
        assertNull(Documents.inserted);

        // A new instance is needed because the singleton still remembers the registered folder
        // video.
        resetStorage();
        storage = VideoStorageUtil.getInstance(app);
        storage.saveSaf("");
        assertNotNull(storage.getVideoFileDescriptor());
        storage.insertLastVideo();
        File own = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PixemApp");
        // The refused MediaStore insert leaves the file in the public Movies/PixemApp folder, and
        // that file's path is the one offered to MediaStore.
        assertEquals(own.listFiles()[0].getPath(), Documents.inserted.getAsString(MediaStore.Video.Media.DATA));
        assertTrue(own.listFiles()[0].getName().matches("mvid\\d+\\.mp4"));
        // A folder that takes the document but cannot open it: the fallback recording is the one registered.
        storage.saveSaf(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:Gone").toString());
        assertNotNull(storage.getVideoFileDescriptor());
        storage.insertLastVideo();
        assertTrue(new File(Documents.inserted.getAsString(MediaStore.Video.Media.DATA)).getName().startsWith("mvid"));

        // A folder without a grant is not kept.
        resetStorage();
        // Only the resolver is replaced, so the shared preferences read at the end are the
        // application's own.
        storage = VideoStorageUtil.getInstance(new ContextWrapper(app) {
            @Override
            public ContentResolver getContentResolver() {
                return new NoGrant(app);
            }
        });
        storage.saveSaf(TREE.toString());
        try {
            // NoGrant's takePersistableUriPermission throws SecurityException, which must come out
            // as VideoStoragePermissionException.
            storage.persistAndSaveUri(TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fail();
        } catch (VideoStoragePermissionException expected) {
        }
        // The treeURI preference ends up as "", not the tree saved just before, so the folder
        // without a grant is not kept.
        assertEquals("", app.getSharedPreferences(app.getString(R.string.shared_preference), 0).getString("treeURI", null));
    }

    /** Document URIs of the storage, downloads and media providers map to files. */
    @Test
    public void documentUrisMapToFiles() throws Exception {
        // Registering under "downloads" makes Documents.query answer downloads lookups, returning
        // the _data path <external>/Download/<last segment>.
        Robolectric.setupContentProvider(Documents.class, "downloads");
        VideoStorageUtil storage = VideoStorageUtil.getInstance(app);
        File root = Environment.getExternalStorageDirectory();
        // A "primary:" id resolves under the external storage root.
        assertEquals(new File(root, "Movies/a.mp4"),
                storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(DOCUMENTS, "primary:Movies/a.mp4"), false));
        // Any other volume id keeps only its relative path, with no root in front.
        assertEquals(new File("DCIM/b.mp4"),
                storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(DOCUMENTS, "0A1B-2C3D:DCIM/b.mp4"), false));

        String downloads = "com.android.providers.downloads.documents";
        // A "raw:" id gives the path after the prefix, unchanged.
        assertEquals(new File("/sdcard/Download/c.mp4"),
                storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/c.mp4"), false));
        // A plain numeric id is looked up through the downloads provider; Documents answers with
        // external/Download/42.
        assertEquals(new File(root, "Download/42"),
                storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(downloads, "42"), false));
        // The same id gives null when the second argument is true.
        assertNull(storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(downloads, "42"), true));
        // An "msf:" id gives null and is not looked up as a download.
        assertNull(storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(downloads, "msf:42"), false));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "d.mp4");
        // The row's DATA value, read back through the same resolver, is the file that the media
        // documents id "video:<row id>" must resolve to.
        Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String data;
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            data = cursor.getString(0);
        }
        assertEquals(new File(data), storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "video:" + ContentUris.parseId(row)), false));
        // An unknown authority gives null.
        assertNull(storage.getFileFromDocumentUriSAF(DocumentsContract.buildDocumentUri("com.example.other", "x"), false));
    }

    /**
     * The phone's storage documents and downloads: document "primary:path" is the file path in the shared storage,
     * a created document a new file in its folder, and a download's _data its file in Download. In MediaStore's place it
     * is one that refuses new rows, noting the last one offered.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the tests read it directly and
         * reset it to null before each check.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // This implements only the create-document call: method and arg are ignored. The new
            // id is the parent's id, "/", then the display name, for example "primary:Movies" with
            // "vid1.mp4" gives "primary:Movies/vid1.mp4".
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The path after the first ':' is taken under external storage, for example
            // "primary:Movies/a.mp4" maps to <external>/Movies/a.mp4; an id without ':' throws
            // ArrayIndexOutOfBoundsException.
            File file = new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).split(":")[1]);
            // MODE_CREATE is always added so a write creates the file; its parent folder must
            // already exist.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its projection or selection, gets one _data row built from the
            // URI's last segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{new File(Environment.getExternalStorageDirectory(), "Download/" + uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The insert returns null, so the app sees MediaStore refuse every row while the
            // values stay available to the test.
            inserted = values;
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone that grants no folder. */
    static class NoGrant extends ContentResolver {
        /**
         * The provider methods below return null or false, so no provider is ever found through
         * this resolver; only the grant matters to the test.
         */
        NoGrant(Context context) {
            super(context);
        }

        @Override
        public void takePersistableUriPermission(Uri uri, int modeFlags) {
            // Persisting any grant fails as it does on a device that refuses the folder.
            throw new SecurityException("no grant for " + uri);
        }

        @Override
        protected IContentProvider acquireProvider(Context c, String name) {
            return null;
        }

        @Override
        public boolean releaseProvider(IContentProvider provider) {
            return false;
        }

        @Override
        protected IContentProvider acquireUnstableProvider(Context c, String name) {
            return null;
        }

        @Override
        public boolean releaseUnstableProvider(IContentProvider icp) {
            return false;
        }

        @Override
        public void unstableProviderDied(IContentProvider icp) {
        }
    }
}

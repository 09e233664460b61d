// Stand-in for the device's media store, the provider behind MediaStore.Images (authority media),
// which Robolectric, the host, doesn't have. The host's set-up (Host) registers it for the start and
// every test (Robolectric.setupContentProvider), and a test inserts the images it plays (_data
// naming a file); the app's code never registers it. It holds the external and internal image
// tables in an in-memory SQLite database and answers
// queries with the caller's projection, selection and order; a row inserted without _data gets a
// file under the device's Pictures folder. openFile reads and writes a row's file, delete removes it.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDatabase = null;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        for (String volume : new String[] { "external", "internal" }) {
            mDatabase.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, description TEXT,"
                    + " mime_type TEXT, date_added INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0)");
        }
        return true;
    }

    /** The table of content://media/VOLUME/images/media[/ID], or null for other URIs. */
    private static String table(Uri uri) {
        String volume = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return uri.getPath().startsWith("/" + volume + "/images/media") ? volume : null;
    }

    /** The caller's selection, narrowed to the row a URI with an id names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return table(uri) == null ? null : mDatabase.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri) == null) {
            return null;
        }
        values = new ContentValues(values);
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = mDatabase.insert(table(uri), null, values);
        if (!values.containsKey("_data")) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", new File(dir, table(uri) + "-" + id + ".jpg").getPath());
            mDatabase.update(table(uri), data, "_id=" + id, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return table(uri) == null ? 0 : mDatabase.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (table(uri) == null) {
            return 0;
        }
        try (Cursor files = query(uri, new String[] { "_data" }, selection, selectionArgs, null)) {
            while (files.moveToNext()) {
                new File(files.getString(0)).delete();
            }
        }
        return mDatabase.delete(table(uri), where(uri, selection), selectionArgs);
    }

    /** A row's own MIME type; null for tables and other URIs. */
    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException("No image at " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** A column of the one row a URI with an id names, or null. */
    private String column(Uri uri, String column) {
        if (table(uri) == null || uri.getPathSegments().size() < 4) {
            return null;
        }
        try (Cursor row = query(uri, new String[] { column }, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}

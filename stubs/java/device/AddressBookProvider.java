// Stand-in for the phone's address book, the contacts provider behind ContactsContract (authority
// com.android.contacts), which Robolectric, the host, doesn't have. The host's set-up (Host)
// registers it for the start and every test (Robolectric.setupContentProvider), and a test inserts
// the rows it plays; the app's code never registers it. It holds ContactsContract.Data rows
// (contact_id, mimetype, data1..data15, in_visible_group, has_phone_number) in an in-memory SQLite
// table and answers queries on Data.CONTENT_URI with the caller's projection, selection and order;
// other URIs (e.g. contact photos) have no rows.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class AddressBookProvider extends ContentProvider {
    private static final String TABLE = "data";

    private SQLiteDatabase mDatabase = null;

    @Override
    public boolean onCreate() {
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, "
                + "in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " (" + columns + ")");
        return true;
    }

    private boolean isData(Uri uri) {
        return ContactsContract.Data.CONTENT_URI.getPath().equals(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return isData(uri) ? mDatabase.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return isData(uri) ? Uri.withAppendedPath(uri, String.valueOf(mDatabase.insert(TABLE, null, values))) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return isData(uri) ? mDatabase.update(TABLE, values, selection, selectionArgs) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isData(uri) ? mDatabase.delete(TABLE, selection, selectionArgs) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return isData(uri) ? ContactsContract.Data.CONTENT_TYPE : null;
    }
}

/*
 * Each registered authority gets its own in-memory SQLite database, created in onCreate.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's call log (authority call_log) and contacts (authority
 * com.android.contacts) providers, one in-memory SQLite database per registered authority:
 * - "calls": rows (_id, type, number, date, cnap), queried with the caller's selection and sort
 *   order (a trailing "LIMIT n" included) and inserted;
 * - "contacts": rows (_id, display_name, photo_id, number, data15 = the photo's bytes), inserted;
 *   "phone_lookup/NUMBER" answers the contacts with that number and "contacts/ID/photo" the
 *   contact's photo.
 */
public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT,"
                + " date INTEGER, cnap TEXT)");
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " photo_id INTEGER, number TEXT, data15 BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("phone_lookup")) {
            return mDb.query("contacts", projection, "number=?", new String[] {path.get(1)},
                    null, null, sortOrder);
        } else if (path.get(0).equals("contacts")) {
            return mDb.query("contacts", projection, "_id=?", new String[] {path.get(1)},
                    null, null, sortOrder);
        }
        return mDb.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, whereas the public call log provider updates matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

// Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric lacks: one
// contacts table (one number each) read as phone_lookup/NUMBER, profile and data/phones with Android's columns.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
	private static final String[] LOOKUP_COLUMNS = { "_id", "display_name", "number", "photo_thumb_uri", "lookup" };
	private static final String CONTACTS = "(SELECT *, _id AS lookup FROM contacts)";
	/**
	 * Every number shows as type 2 (mobile) and the lookup key is the row id; Android keeps
	 * numbers as data rows with their own types and opaque lookup keys.
	 */
	private static final String PHONES = "(SELECT _id, _id AS contact_id, display_name, number AS data1, 2 AS data2,"
			+ " photo_thumb_uri, _id AS lookup FROM contacts WHERE is_user_profile = 0)";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null database name keeps the table in memory, so contacts last only as long as the
		// provider; Android keeps them on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT,"
						+ " photo_thumb_uri TEXT, is_user_profile INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * content://com.android.contacts/phone_lookup/NUMBER, /profile and /data/phones; projection and selection
	 * apply as usual (phone_lookup takes the projection only).
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String _path = uri.getPathSegments().get(0);
		if (_path.equals("phone_lookup")) {
			String _number = uri.getLastPathSegment();
			String[] _columns = projection != null ? projection : LOOKUP_COLUMNS;
			MatrixCursor _result = new MatrixCursor(_columns);
			Cursor c = db.query(CONTACTS, LOOKUP_COLUMNS, "is_user_profile = 0", null, null, null, sortOrder);
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(_number, c.getString(2))) {
					MatrixCursor.RowBuilder _row = _result.newRow();
					for (String _column : _columns)
						_row.add(c.getString(c.getColumnIndexOrThrow(_column)));
				}
			}
			c.close();
			return _result;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (_path.equals("profile")) {
			qb.setTables(CONTACTS);
			qb.appendWhere("is_user_profile = 1");
		} else if (uri.getPath().equals("/data/phones")) {
			qb.setTables(PHONES);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** content://com.android.contacts/contacts (or /profile) with display_name, number, photo_thumb_uri. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// One insert with display_name and number makes the whole contact; Android takes contacts
		// through raw_contacts and data rows.
		ContentValues v = new ContentValues(values);
		v.put("is_user_profile", uri.getPath().equals("/profile") ? 1 : 0);
		Uri _uri = ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/contacts"),
				mHelper.getWritableDatabase().insert("contacts", null, v));
		getContext().getContentResolver().notifyChange(_uri, null);
		return _uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Contacts cannot be changed or removed here, while Android's provider supports both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

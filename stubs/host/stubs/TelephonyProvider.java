// Stands in for Android's telephony provider (authorities sms, mms, mms-sms), which Robolectric lacks:
// sms, pdu (mms) and part rows, canonical addresses and threads on SQLite with Android's column names.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {
	private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, MMS = 4, MMS_ID = 5, PART = 6, PART_ID = 7, MMS_PART = 8,
			THREAD_ID = 9, CANONICAL = 10, CONVERSATIONS = 11, CONVERSATION = 12;
	/** Index = the sms type the box stands for. */
	private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final Uri MMS_SMS = Uri.parse("content://mms-sms/");
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", null, SMS);
		sMatcher.addURI("sms", "#", SMS_ID);
		sMatcher.addURI("sms", "*", SMS_BOX);
		sMatcher.addURI("mms", null, MMS);
		sMatcher.addURI("mms", "#", MMS_ID);
		sMatcher.addURI("mms", "part", PART);
		sMatcher.addURI("mms", "part/#", PART_ID);
		sMatcher.addURI("mms", "#/part", MMS_PART);
		sMatcher.addURI("mms-sms", "threadID", THREAD_ID);
		sMatcher.addURI("mms-sms", "canonical-address/#", CANONICAL);
		sMatcher.addURI("mms-sms", "conversations", CONVERSATIONS);
		sMatcher.addURI("mms-sms", "conversations/#", CONVERSATION);
	}

	private SQLiteOpenHelper mHelper;
	/** sms and pdu rows as one table: columns a table lacks are NULL, plus transport_type and normalized_date (ms). */
	private String mMessages;
	/** One row per thread with messages, computed from mMessages. */
	private String mThreads;

	@Override
	public boolean onCreate() {
		// A null database name keeps all messages in memory, so they last only as long as the
		// provider; Android keeps its message database on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
						+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
						+ " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
						+ " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
						+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
						+ " sub_cs INTEGER, ct_t TEXT, m_type INTEGER, m_size INTEGER, tr_id TEXT,"
						+ " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0,"
						+ " text_only INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
						+ " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
						+ " recipient_ids TEXT, type INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> _sms = columns(db, "sms"), _pdu = columns(db, "pdu");
		LinkedHashSet<String> _all = new LinkedHashSet<String>(_sms);
		_all.addAll(_pdu);
		StringBuilder s = new StringBuilder("SELECT 'sms' AS transport_type, date AS normalized_date");
		StringBuilder m = new StringBuilder("SELECT 'mms' AS transport_type, date * 1000 AS normalized_date");
		for (String c : _all) {
			s.append(", ").append(_sms.contains(c) ? c : "NULL AS " + c);
			m.append(", ").append(_pdu.contains(c) ? c : "NULL AS " + c);
		}
		// Thread rows are worked out from the messages on each query, with snippet_cs always 0 and
		// error set only by SMS rows of type 5; Android keeps a stored threads table that its
		// triggers update on each message change.
		mMessages = "(" + s + " FROM sms UNION ALL " + m + " FROM pdu)";
		// SQLite takes the bare columns (snippet) from the row holding the one MAX().
		mThreads = "(SELECT t._id AS _id, MAX(m.normalized_date) AS date,"
				+ " SUM(m.type IS NOT 3 AND m.msg_box IS NOT 3) AS message_count, t.recipient_ids AS recipient_ids,"
				+ " COALESCE(m.body, m.sub) AS snippet, 0 AS snippet_cs, SUM(m.read = 0) = 0 AS read,"
				+ " SUM(m.type = 5) > 0 AS error, (SELECT COUNT(*) FROM part JOIN pdu ON part.mid = pdu._id"
				+ " WHERE pdu.thread_id = t._id AND part.ct NOT IN ('text/plain', 'application/smil')) > 0"
				+ " AS has_attachment, t.type AS type FROM threads t JOIN " + mMessages
				+ " m ON m.thread_id = t._id GROUP BY t._id)";
		return true;
	}

	private static List<String> columns(SQLiteDatabase db, String pTable) {
		Cursor c = db.rawQuery("SELECT * FROM " + pTable + " LIMIT 0", null);
		List<String> _names = Arrays.asList(c.getColumnNames());
		c.close();
		return _names;
	}

	/** "pFirst AND (pSelection)", pSelection may be null. */
	private static String where(String pFirst, String pSelection) {
		return TextUtils.isEmpty(pSelection) ? pFirst : pFirst + " AND (" + pSelection + ")";
	}

	private static String[] args(String pFirst, String[] pArgs) {
		String[] _args = new String[1 + (pArgs == null ? 0 : pArgs.length)];
		_args[0] = pFirst;
		if (pArgs != null)
			System.arraycopy(pArgs, 0, _args, 1, pArgs.length);
		return _args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String _id = uri.getLastPathSegment();
		switch (sMatcher.match(uri)) {
		case SMS:
			qb.setTables("sms");
			break;
		case SMS_ID:
			qb.setTables("sms");
			selection = where("_id = ?", selection);
			selectionArgs = args(_id, selectionArgs);
			break;
		case SMS_BOX:
			qb.setTables("sms");
			selection = where("type = ?", selection);
			selectionArgs = args(String.valueOf(BOXES.indexOf(_id)), selectionArgs);
			break;
		case MMS:
			qb.setTables("pdu");
			break;
		case MMS_ID:
			qb.setTables("pdu");
			selection = where("_id = ?", selection);
			selectionArgs = args(_id, selectionArgs);
			break;
		case PART:
			qb.setTables("part");
			break;
		case PART_ID:
			qb.setTables("part");
			selection = where("_id = ?", selection);
			selectionArgs = args(_id, selectionArgs);
			break;
		case THREAD_ID:
			MatrixCursor _thread = new MatrixCursor(new String[] { "_id" });
			_thread.addRow(new Object[] { threadId(db, uri.getQueryParameters("recipient")) });
			return _thread;
		case CANONICAL:
			// The selection and sort order are not used here; only the one row of the id in the
			// path comes back.
			return db.query("canonical_addresses", projection != null ? projection : new String[] { "address", "_id" },
					"_id = ?", new String[] { _id }, null, null, null);
		case CONVERSATIONS:
			// Always gives one row per thread, like Android's conversations query with
			// simple=true; without that parameter Android gives the newest message of each thread
			// instead.
			qb.setTables(mThreads);
			break;
		case CONVERSATION:
			qb.setTables(mMessages);
			selection = where("thread_id = ?", selection);
			selectionArgs = args(_id, selectionArgs);
			if (sortOrder == null)
				sortOrder = "normalized_date";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority() + "/"));
		return c;
	}

	/** The thread of exactly these recipients, created when missing (Threads.getOrCreateThreadId). */
	long threadId(SQLiteDatabase db, List<String> pRecipients) {
		TreeSet<Long> _ids = new TreeSet<Long>();
		for (String a : pRecipients)
			_ids.add(addressId(db, a));
		String _recipientIds = TextUtils.join(" ", _ids);
		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { _recipientIds },
				null, null, null);
		long _id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (_id < 0) {
			ContentValues v = new ContentValues();
			v.put("date", System.currentTimeMillis());
			v.put("recipient_ids", _recipientIds);
			v.put("type", _ids.size() > 1 ? 1 : 0);
			_id = db.insert("threads", null, v);
		}
		return _id;
	}

	/** Phone numbers match as PhoneNumberUtils.compare says, other addresses exactly. */
	private long addressId(SQLiteDatabase db, String pAddress) {
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, null);
		boolean _phone = PhoneNumberUtils.isWellFormedSmsAddress(pAddress);
		long _id = -1;
		while (_id < 0 && c.moveToNext()) {
			if (pAddress.equals(c.getString(1)) || (_phone && PhoneNumberUtils.compare(pAddress, c.getString(1))))
				_id = c.getLong(0);
		}
		c.close();
		if (_id < 0) {
			ContentValues v = new ContentValues();
			v.put("address", pAddress);
			_id = db.insert("canonical_addresses", null, v);
		}
		return _id;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		int _match = sMatcher.match(uri);
		Uri _result;
		if (_match == SMS || _match == SMS_BOX) {
			int _box = _match == SMS ? 0 : BOXES.indexOf(uri.getLastPathSegment());
			if (!v.containsKey("type") && _box > 0)
				v.put("type", _box);
			if (!v.containsKey("date"))
				v.put("date", System.currentTimeMillis());
			Long _thread = v.getAsLong("thread_id");
			if ((_thread == null || _thread <= 0) && v.getAsString("address") != null)
				v.put("thread_id", threadId(db, Arrays.asList(v.getAsString("address"))));
			_result = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, v));
		} else if (_match == MMS) {
			if (!v.containsKey("date"))
				v.put("date", System.currentTimeMillis() / 1000);
			_result = ContentUris.withAppendedId(Uri.parse("content://mms"), db.insert("pdu", null, v));
		} else if (_match == MMS_PART) {
			// As Android does, a part without text keeps its bytes in a file; write them through openOutputStream.
			v.put("mid", uri.getPathSegments().get(0));
			if (!v.containsKey("text"))
				v.put("_data", new File(getContext().getDir("parts", 0), "PART_" + System.nanoTime()).getPath());
			_result = ContentUris.withAppendedId(Uri.parse("content://mms/part"), db.insert("part", null, v));
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(_result);
		return _result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String _id = uri.getLastPathSegment();
		int _count;
		switch (sMatcher.match(uri)) {
		case SMS:
			_count = db.update("sms", values, selection, selectionArgs);
			break;
		case SMS_ID:
			_count = db.update("sms", values, where("_id = ?", selection), args(_id, selectionArgs));
			break;
		case MMS_ID:
			_count = db.update("pdu", values, where("_id = ?", selection), args(_id, selectionArgs));
			break;
		case CONVERSATION:
			_count = db.update("sms", values, where("thread_id = ?", selection), args(_id, selectionArgs))
					+ db.update("pdu", values, where("thread_id = ?", selection), args(_id, selectionArgs));
			break;
		// Parts, threads and MMS rows as a whole cannot be updated here, while Android's provider
		// also updates parts.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);
		return _count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] _id = { uri.getLastPathSegment() };
		int _count;
		switch (sMatcher.match(uri)) {
		// The selection and its arguments are ignored; only the id in the path picks the row,
		// whereas Android's provider also applies the selection.
		case SMS_ID:
			_count = db.delete("sms", "_id = ?", _id);
			break;
		case MMS_ID:
			deleteParts(db, "mid = ?", _id);
			_count = db.delete("pdu", "_id = ?", _id);
			break;
		case CONVERSATION:
			deleteParts(db, "mid IN (SELECT _id FROM pdu WHERE thread_id = ?)", _id);
			_count = db.delete("sms", "thread_id = ?", _id) + db.delete("pdu", "thread_id = ?", _id);
			db.delete("threads", "_id = ?", _id);
			break;
		// Deleting all SMS, a box or all MMS throws here, although Android's provider supports
		// those deletes.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);
		return _count;
	}

	private static void deleteParts(SQLiteDatabase db, String pWhere, String[] pArgs) {
		Cursor c = db.query("part", new String[] { "_data" }, pWhere + " AND _data IS NOT NULL", pArgs, null, null, null);
		while (c.moveToNext())
			new File(c.getString(0)).delete();
		c.close();
		db.delete("part", pWhere, pArgs);
	}

	/** The bytes of content://mms/part/ID. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = mHelper.getWritableDatabase().query("part", new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		String _path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (_path == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(_path), ParcelFileDescriptor.parseMode(mode));
	}

	/** As Android does: the changed uri, and everything under content://mms-sms/. */
	private void notifyChange(Uri pUri) {
		getContext().getContentResolver().notifyChange(pUri, null);
		getContext().getContentResolver().notifyChange(MMS_SMS, null);
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type; Android's provider names one for its sms and mms directory and item
		// URIs.
		return null;
	}
}

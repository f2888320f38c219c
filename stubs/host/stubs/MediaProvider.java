// Stands in for Android's media provider (authority media), which Robolectric lacks: one files table read as
// content://media/VOLUME/audio/media[/ID] (RingtoneManager's sounds) and content://media/VOLUME/images/media[/ID].
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class MediaProvider extends ContentProvider {
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null database name keeps the rows in memory, so they last only as long as the
		// provider; Android keeps its media database on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, media TEXT, _data TEXT,"
						+ " _display_name TEXT, mime_type TEXT, title TEXT, title_key TEXT,"
						+ " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
						+ " date_added INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> _path = uri.getPathSegments();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("files");
		qb.appendWhere("volume = ");
		qb.appendWhereEscapeString(_path.get(0));
		qb.appendWhere(" AND media = ");
		qb.appendWhereEscapeString(_path.get(1));
		if (_path.size() > 3) {
			qb.appendWhere(" AND _id = ");
			qb.appendWhereEscapeString(_path.get(3));
		}
		return qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * content://media/VOLUME/(audio|images)/media with _data, title, mime_type, is_notification... Robolectric's
	 * MediaPlayer is told each sound's length, as the real one would find it in the file.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> _path = uri.getPathSegments();
		ContentValues v = new ContentValues(values);
		v.put("volume", _path.get(0));
		v.put("media", _path.get(1));
		v.put("date_added", System.currentTimeMillis() / 1000);
		if (v.containsKey("title"))
			v.put("title_key", v.getAsString("title").toLowerCase());
		Uri _uri = ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("files", null, v));
		if (_path.get(1).equals("audio"))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), _uri),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		getContext().getContentResolver().notifyChange(_uri, null);
		return _uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Media rows cannot be changed or removed here, unlike in Android's media provider.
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

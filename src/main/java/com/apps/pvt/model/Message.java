/*
 * Turns SMS and MMS rows from the telephony provider into display objects. getMessage decides from
 * the row whether it is SMS or MMS and builds the message. For MMS with a context, it loads the
 * part rows once (body text, one picture or play marker, attachment uri and name) and keeps the
 * result in a 50-entry access-ordered cache keyed by uri; flushCache empties the cache. Pictures
 * are downsampled while decoding, and getSaveAttachmentListener copies the attachment part to a
 * file on long press. The static projections fix the column orders that other classes read by
 * index.
 */
package com.apps.pvt.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SMS or MMS message read from a cursor row. MMS messages built with a context carry their
 * parts and are cached by uri; SMS messages are cheap and always read fresh, so status changes show.
 */
public class Message {
	/**
	 * content://sms rows. SmsReceiver reads 1 read, 2 date, 3 thread_id and 6 body by index.
	 */
	public static final String[] PROJECTION = { "_id", "read", "date", "thread_id", "type", "address", "body" };
	/**
	 * content://mms rows: 2 date, 3 thread_id.
	 */
	public static final String[] PROJECTION_READ = { "_id", "read", "date", "thread_id" };
	/**
	 * content://mms-sms/conversations/ID rows; 4 is the sms type, null on mms rows.
	 */
	public static final String[] PROJECTION_JOIN = { "_id", "read", "date", "thread_id", "type", "address", "body",
			"m_type", "sub", "transport_type" };
	/**
	 * Drafts from content://sms: 3 thread_id, 4 type.
	 */
	public static final String[] PROJECTION_SMS = PROJECTION;
	public static final String[] SELECTION_UNREAD = { "0" };
	/**
	 * Shared marker picture for audio and video parts, compared by identity.
	 */
	public static final Bitmap BITMAP_PLAY = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	private static final String[] PROJECTION_PART = { "_id", "ct", "text", "cl" };
	private static final int MAX_PICTURE_WIDTH = 320;
	/**
	 * Access order (the constructor's true) moves an entry to the end on get, so removeEldestEntry
	 * drops the least recently used message once a 51st is added.
	 */
	private static final Map<Uri, Message> CACHE = new LinkedHashMap<Uri, Message>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Uri, Message> pEldest) {
			return size() > 50;
		}
	};

	private int mType;
	private CharSequence mBody;
	private long mDate;
	private Bitmap mPicture;
	private Uri mUri;
	private Uri mAttachmentUri;
	private String mAttachmentName;

	/**
	 * Builds the message of the cursor's current row, which may come from PROJECTION_JOIN or
	 * PROJECTION_SMS. A null context loads no MMS parts.
	 */
	public static synchronized Message getMessage(Context pContext, Cursor pCursor) {
		// A row is MMS when transport_type says so or when m_type is non-null. Rows read with
		// PROJECTION_SMS lack both columns, so getString gives null and they count as SMS.
		boolean _isMms = "mms".equals(getString(pCursor, "transport_type")) || getString(pCursor, "m_type") != null;
		long _id = pCursor.getLong(pCursor.getColumnIndex("_id"));
		// sms and mms ids are separate sequences, so the uri, not the id alone, serves as the
		// cache key.
		Uri _uri = Uri.parse((_isMms ? "content://mms/" : "content://sms/") + _id);
		// Only MMS messages are ever put in the cache, so SMS lookups always miss and are rebuilt.
		Message _m = CACHE.get(_uri);
		if (_m != null) {
			return _m;
		}
		_m = new Message();
		_m.mUri = _uri;
		long _date = pCursor.getLong(pCursor.getColumnIndex("date"));
		if (_isMms) {
			_m.mType = pCursor.getInt(pCursor.getColumnIndex("m_type"));
			// MMS dates are stored in seconds and SMS dates in milliseconds; for example, 1,000 s
			// becomes 1,000,000 ms.
			_m.mDate = _date * 1000L;
			if (pContext != null) {
				// Without a context, the MMS message has no body or picture and is not cached, so
				// a later call with a context builds it fully.
				_m.loadParts(pContext, _id);
				CACHE.put(_uri, _m);
			}
		} else {
			_m.mType = pCursor.getInt(pCursor.getColumnIndex("type"));
			_m.mDate = _date;
			_m.mBody = getString(pCursor, "body");
		}
		return _m;
	}

	public static synchronized void flushCache() {
		CACHE.clear();
	}

	private static String getString(Cursor pCursor, String pColumn) {
		int _index = pCursor.getColumnIndex(pColumn);
		// A missing column reads as null instead of throwing, which lets one method serve both
		// projections.
		return _index < 0 ? null : pCursor.getString(_index);
	}

	/**
	 * Text parts become the body, the image part the picture, audio and video parts BITMAP_PLAY.
	 */
	private void loadParts(Context pContext, long pId) {
		Cursor _c = pContext.getContentResolver().query(Uri.parse("content://mms/part"), PROJECTION_PART,
				"mid = ?", new String[] { String.valueOf(pId) }, null);
		if (_c == null) {
			return;
		}
		while (_c.moveToNext()) {
			// Columns by PROJECTION_PART index: 0 _id, 1 ct, 2 text, 3 cl.
			String _type = _c.getString(1);
			Uri _partUri = Uri.parse("content://mms/part/" + _c.getLong(0));
			if (_type.equals("text/plain")) {
				// Several text parts are joined with newlines, in the order the parts are
				// returned.
				mBody = mBody == null ? _c.getString(2) : mBody + "\n" + _c.getString(2);
			} else if (_type.startsWith("image/") || _type.startsWith("audio/") || _type.startsWith("video/")) {
				// Only one attachment is kept, since each later image, audio or video part
				// replaces the earlier one. Audio and video parts get the shared BITMAP_PLAY
				// marker instead of a decoded frame.
				mPicture = _type.startsWith("image/") ? loadPicture(pContext, _partUri) : BITMAP_PLAY;
				mAttachmentUri = _partUri;
				// When cl is absent, a name is built from the part id; for example, part 42 gives
				// "mms_part_42".
				mAttachmentName = _c.getString(3) != null ? _c.getString(3) : "mms_part_" + _c.getLong(0);
			}
		}
		_c.close();
	}

	/**
	 * Decodes the part at a power-of-two sample size that keeps it near MAX_PICTURE_WIDTH.
	 */
	private static Bitmap loadPicture(Context pContext, Uri pUri) {
		try {
			BitmapFactory.Options _options = new BitmapFactory.Options();
			// The first pass decodes only the bounds, which gives outWidth without allocating
			// pixels.
			_options.inJustDecodeBounds = true;
			InputStream _in = pContext.getContentResolver().openInputStream(pUri);
			BitmapFactory.decodeStream(_in, null, _options);
			_in.close();
			_options.inJustDecodeBounds = false;
			_options.inSampleSize = 1;
			// Doubles the sample size while halving once more would still leave at least
			// MAX_PICTURE_WIDTH. For a 1600 px image: 1600/2=800 gives 2, 1600/4=400 gives 4, and
			// 1600/8=200 stops, so it decodes at 400 px.
			while (_options.outWidth / (_options.inSampleSize * 2) >= MAX_PICTURE_WIDTH) {
				_options.inSampleSize *= 2;
			}
			// The stream is reopened because the bounds pass consumed the first one.
			_in = pContext.getContentResolver().openInputStream(pUri);
			Bitmap _bitmap = BitmapFactory.decodeStream(_in, null, _options);
			_in.close();
			return _bitmap;
		} catch (IOException e) {
			Log.d("test", "Message::cannot load picture " + pUri, e);
			// A failed read leaves the message with no picture.
			return null;
		}
	}

	public int getType() {
		return mType;
	}

	public CharSequence getBody() {
		return mBody;
	}

	public long getDate() {
		return mDate;
	}

	public Bitmap getPicture() {
		return mPicture;
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * A long press copies the attachment part into the app's pictures folder and toasts the path.
	 */
	public View.OnLongClickListener getSaveAttachmentListener(final Context pContext) {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Falls back to internal storage when the external files directory is unavailable.
				File _dir = pContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				if (_dir == null) {
					_dir = pContext.getFilesDir();
				}
				// The name comes from the part's cl column or the generated name, and an existing
				// file with that name is overwritten.
				File _file = new File(_dir, mAttachmentName);
				try {
					InputStream _in = pContext.getContentResolver().openInputStream(mAttachmentUri);
					OutputStream _out = new FileOutputStream(_file);
					byte[] _buffer = new byte[8192];
					int _read;
					// Copies in 8 KB blocks until read returns no more bytes.
					while ((_read = _in.read(_buffer)) > 0) {
						_out.write(_buffer, 0, _read);
					}
					_in.close();
					_out.close();
					Toast.makeText(pContext, "Saved to " + _file.getPath(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Log.d("test", "Message::cannot save " + mAttachmentUri, e);
				}
				// The long press is reported as consumed even when saving failed.
				return true;
			}
		};
	}
}

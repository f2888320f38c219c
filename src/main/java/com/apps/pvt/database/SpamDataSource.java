/*
 * Keeps a list of spam phone numbers in spam_number, storing each number both as entered and in
 * the form from Constants.getBasePhoneNumber. Adding, removing by number and checking all match on
 * the normalized form, so differently formatted copies of one number count as one entry. open must
 * run first to assign the database field. getAllSpams maps each row through cursorToSpamModel,
 * which also looks up a contact display name from the contacts provider.
 */
package com.apps.pvt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.apps.pvt.model.SpamModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class SpamDataSource {
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String[] allColumns = { Constants.COLUMN_SPAM_ID, Constants.COLUMN_SPAM_BASE_PHONE_NUMBER,
			Constants.COLUMN_SPAM_PHONE_NUMBER };

	private String[] idColumn = { Constants.COLUMN_SPAM_ID };

	/**
	 * Kept for the contacts query in cursorToSpamModel.
	 */
	private Context mContext;

	public SpamDataSource(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * add new number to data base
	 * @param phoneNumber
	 * @return the new row id, or -1 if the number is already stored or the insert failed
	 */
	public long addSpamNumber(String phoneNumber) {
		long res;
		String base_phone_number = Constants.getBasePhoneNumber(phoneNumber);
		String where = Constants.COLUMN_SPAM_BASE_PHONE_NUMBER + " = ?";
		String[] selectionArgs = { base_phone_number };
		Cursor mCursor = database.query(Constants.TABLE_SPAM, idColumn, where, selectionArgs, null, null, null);
		// This existence check on the normalized number keeps at most one row per base number when
		// adding through this method.
		if (mCursor.getCount() > 0) {
			res = -1;
		} else {
			ContentValues mContentValues = new ContentValues();
			mContentValues.put(Constants.COLUMN_SPAM_BASE_PHONE_NUMBER, base_phone_number);
			mContentValues.put(Constants.COLUMN_SPAM_PHONE_NUMBER, phoneNumber);
			res = database.insert(Constants.TABLE_SPAM, null, mContentValues);
		}
		mCursor.close();
		return res;
	}

	/**
	 * remove spam number by number
	 * @param phoneNumber
	 */
	public void removeSpamNumber(String phoneNumber) {
		String base_phone_number = Constants.getBasePhoneNumber(phoneNumber);
		String where = Constants.COLUMN_SPAM_BASE_PHONE_NUMBER + " = ?";
		String[] selectionArgs = { base_phone_number };
		database.delete(Constants.TABLE_SPAM, where, selectionArgs);
	}

	/**
	 * remove spam number by id
	 * @param id spam id
	 */
	public void removeSpamNumber(long id) {
		// The id is a long, so it is joined into the clause as a plain number, e.g. 5 gives "_id =
		// 5".
		String where = Constants.COLUMN_SPAM_ID + " = " + id;
		database.delete(Constants.TABLE_SPAM, where, null);
	}

	/**
	 * check if this phone number is spam or not
	 * @param phoneNumber
	 * @return true if the number is stored as spam
	 */
	public boolean isSpamNumber(String phoneNumber) {
		String base_phone_number = Constants.getBasePhoneNumber(phoneNumber);
		String where = Constants.COLUMN_SPAM_BASE_PHONE_NUMBER + " = ? ";
		String[] selectionArgs = { base_phone_number };
		Cursor mCursor = database.query(Constants.TABLE_SPAM, idColumn, where, selectionArgs, null, null, null);
		boolean res = mCursor.getCount() > 0;
		mCursor.close();
		return res;
	}

	/**
	 * Returns an empty list when the table is empty. Each row costs one contacts lookup in
	 * cursorToSpamModel.
	 */
	public ArrayList<SpamModel> getAllSpams() {
		ArrayList<SpamModel> res = new ArrayList<SpamModel>();
		SpamModel sm = null;
		Cursor mCursor = database.query(Constants.TABLE_SPAM, allColumns, null, null, null, null, null);
		if (mCursor.moveToFirst()) {
			while (!mCursor.isAfterLast()) {
				sm = cursorToSpamModel(mCursor);
				res.add(sm);
				mCursor.moveToNext();
			}
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		return res;
	}

	public SpamModel cursorToSpamModel(Cursor cursor) {
		SpamModel sm = new SpamModel();
		sm.setId(cursor.getLong(cursor.getColumnIndex(Constants.COLUMN_SPAM_ID)));
		sm.setBasePhoneNumber(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_SPAM_BASE_PHONE_NUMBER)));
		sm.setPhoneNumber(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_SPAM_PHONE_NUMBER)));

		// The lookup uses the number as entered, not the normalized one, encoded so it forms a
		// single path segment of the filter URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sm.getPhoneNumber()));
		Cursor nameCursor = mContext.getContentResolver().query(uri, null, null, null, null);
		// The name is empty when no contact matches or the provider returns no cursor. Either
		// branch closes the cursor when there is one.
		if (nameCursor != null && nameCursor.moveToFirst() && nameCursor.getCount() > 0) {
			sm.setName(nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
			nameCursor.close();
		} else {
			sm.setName("");
			if (nameCursor != null) {
				nameCursor.close();
			}
		}
		return sm;
	}

}

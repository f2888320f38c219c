/*
 * Reads and upserts per-conversation notification and appearance settings in
 * conversation_settings, keyed by the number from Constants.getBasePhoneNumber. open must run
 * before any query method, because it assigns the database field that updateSettings and
 * getSettings use; close releases the helper. updateSettings writes the values and then reads the
 * row back through getSettings. cursorToConvSettings maps one cursor row to a model.
 */
package com.apps.pvt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.apps.pvt.model.ConvSettingsModel;

import java.sql.SQLException;

public class ConvSettingsDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	/**
	 * This is the projection for getSettings. cursorToConvSettings looks up each column by name,
	 * so every column it reads must be listed here.
	 */
	private String[] allColumns = { Constants.COLUMN_CS_ID, Constants.COLUMN_CS_PHONE_NUMBER, Constants.COLUMN_CS_BACKGROUND,
			Constants.COLUMN_CS_USE_DEFAULT_NOTIFICATION, Constants.COLUMN_CS_NOTI_HAS_SOUND,
			Constants.COLUMN_CS_NOTI_HAS_VIBRATION, Constants.COLUMN_CS_NOTI_HAS_LED, Constants.COLUMN_CS_NOTI_SOUND_URI, Constants.COLUMN_CS_NOTI__SOUND_NAME,
			Constants.COLUMN_CS_THEME_COLOR_ID };

	/**
	 * Only the id is fetched when checking whether a row exists.
	 */
	private String[] idColumn = { Constants.COLUMN_CS_ID };

	public ConvSettingsDataSource(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * If any row matches the normalized number, all matching rows are updated; otherwise a new row
	 * is inserted. On insert, the caller's ContentValues gains the phone number column.
	 */
	public ConvSettingsModel updateSettings(String phoneNumber, ContentValues mContentValues) {
		phoneNumber = Constants.getBasePhoneNumber(phoneNumber);
		String where = Constants.COLUMN_CS_PHONE_NUMBER + " = ?";
		String[] selectionArgs = { phoneNumber };
		Cursor mCursor = database.query(Constants.TABLE_CS, idColumn, where, selectionArgs, null, null, null);
		if (mCursor.getCount() > 0) {
			database.update(Constants.TABLE_CS, mContentValues, where, selectionArgs);
		} else {
			// Columns missing from the values take the table defaults.
			mContentValues.put(Constants.COLUMN_CS_PHONE_NUMBER, phoneNumber);
			database.insert(Constants.TABLE_CS, null, mContentValues);
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		// Reading back gives the caller the stored id and any defaulted columns, not just the
		// values passed in.
		return getSettings(phoneNumber);
	}

	/**
	 * Returns null when no row matches. With several matches, only the first row is mapped.
	 */
	public ConvSettingsModel getSettings(String phoneNumber) {
		phoneNumber = Constants.getBasePhoneNumber(phoneNumber);
		ConvSettingsModel cm = null;
		String where = Constants.COLUMN_CS_PHONE_NUMBER + " = ?";
		String[] selectionArgs = { phoneNumber };
		Cursor mCursor = database.query(Constants.TABLE_CS, allColumns, where, selectionArgs, null, null, null);
		if (mCursor.moveToFirst()) {
			cm = cursorToConvSettings(mCursor);
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		return cm;
	}

	/**
	 * Expects the cursor to sit on a row that includes every column in allColumns. It neither
	 * moves nor closes the cursor.
	 */
	public ConvSettingsModel cursorToConvSettings(Cursor cursor) {
		ConvSettingsModel cm = new ConvSettingsModel();
		cm.setId(cursor.getLong(cursor.getColumnIndex(Constants.COLUMN_CS_ID)));
		cm.setPhoneNumber(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_CS_PHONE_NUMBER)));
		cm.setBackground(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_CS_BACKGROUND)));
		cm.setUseDefaultNotification(cursor.getInt(cursor.getColumnIndex(Constants.COLUMN_CS_USE_DEFAULT_NOTIFICATION)));
		cm.setHasSound(cursor.getInt(cursor.getColumnIndex(Constants.COLUMN_CS_NOTI_HAS_SOUND)));
		cm.setHasVibration(cursor.getInt(cursor.getColumnIndex(Constants.COLUMN_CS_NOTI_HAS_VIBRATION)));
		cm.setHasLED(cursor.getInt(cursor.getColumnIndex(Constants.COLUMN_CS_NOTI_HAS_LED)));
		cm.setSoundUri(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_CS_NOTI_SOUND_URI)));
		cm.setSoundName(cursor.getString(cursor.getColumnIndex(Constants.COLUMN_CS_NOTI__SOUND_NAME)));
		cm.setThemeColorId(cursor.getInt(cursor.getColumnIndex(Constants.COLUMN_CS_THEME_COLOR_ID)));
		return cm;
	}
}

/*
 * Opens floatsms.db through SQLiteOpenHelper and creates the conversation settings and spam tables
 * when the file is first created. onUpgrade only logs, so raising DATABASE_VERSION leaves existing
 * tables as they are.
 */
package com.apps.pvt.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper{

	public DBHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Constants.CONVERSATION_SETTINGS_CREATE);
		db.execSQL(Constants.SPAM_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("test","update database");
	}

}

/*
 * Holds the SQLite table and column names, CREATE statements, database name and version shared by
 * the data sources. It also provides getBasePhoneNumber, the normalizer both data sources apply
 * before storing or matching a phone number. The conversation settings table defaults its flag
 * columns to 1, its text columns to empty and its theme color to -1. A row inserted with only a
 * phone number therefore already carries a full set of values.
 */
package com.apps.pvt.database;

public class Constants {

	/**
	 * ConversationSettings table
	 */
	public static final String TABLE_CS = "conversation_settings";
	public static final String COLUMN_CS_ID = "_id";
	public static final String COLUMN_CS_USE_DEFAULT_NOTIFICATION = "use_default_notification";
	public static final String COLUMN_CS_NOTI_HAS_SOUND = "noti_has_sound";
	public static final String COLUMN_CS_NOTI_HAS_VIBRATION = "noti_has_vibration";
	public static final String COLUMN_CS_NOTI_HAS_LED = "noti_has_led";
	public static final String COLUMN_CS_NOTI_SOUND_URI = "noti_sound_uri";
	public static final String COLUMN_CS_NOTI__SOUND_NAME = "noti_sound_name";
	public static final String COLUMN_CS_THEME_COLOR_ID = "theme_color_id";
	public static final String COLUMN_CS_BACKGROUND = "background";
	public static final String COLUMN_CS_PHONE_NUMBER = "phone_number";

	public static final String CONVERSATION_SETTINGS_CREATE = "create table " + TABLE_CS + "(" + COLUMN_CS_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CS_PHONE_NUMBER
			+ " TEXT, " + COLUMN_CS_BACKGROUND + " TEXT DEFAULT '', " + COLUMN_CS_USE_DEFAULT_NOTIFICATION + " INTEGER DEFAULT 1, " + COLUMN_CS_NOTI_HAS_SOUND
			+ " INTEGER DEFAULT 1, " + COLUMN_CS_NOTI_HAS_VIBRATION + " INTEGER DEFAULT 1, " + COLUMN_CS_NOTI_HAS_LED
			+ " INTEGER DEFAULT 1, " + COLUMN_CS_NOTI_SOUND_URI + " TEXT DEFAULT '', " + COLUMN_CS_NOTI__SOUND_NAME + " TEXT DEFAULT '', " + COLUMN_CS_THEME_COLOR_ID
			+ " INTEGER DEFAULT -1);";

	/**
	 * Spam number table
	 */
	public static final String TABLE_SPAM = "spam_number";
	public static final String COLUMN_SPAM_ID = "_id";
	public static final String COLUMN_SPAM_BASE_PHONE_NUMBER = "base_phone_number";
	public static final String COLUMN_SPAM_PHONE_NUMBER = "phone_number";

	public static final String SPAM_TABLE_CREATE = "create table " + TABLE_SPAM + "(" + COLUMN_SPAM_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SPAM_BASE_PHONE_NUMBER
			+ " TEXT, " + COLUMN_SPAM_PHONE_NUMBER + " TEXT );";

	/**
	 * Database
	 */
	public static final String DATABASE_NAME = "floatsms.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Removes spaces, then drops either a leading "+" with the next two characters or a single
	 * leading "0", then removes commas, dots and dashes. Example: "+84 912-345.678" becomes
	 * "+84912-345.678", then "912-345.678", then "912345678". "0912 345 678" also ends as
	 * "912345678", so both map to one key. A "+" string shorter than three characters makes
	 * substring throw.
	 */
	public static String getBasePhoneNumber(String phoneNumber) {
		String res = phoneNumber;
		res = res.replace(" ", "");
		if (res.startsWith("+")) {
			// The prefix is cut before punctuation is removed, so "+8-4…" keeps the "4", because
			// the dash counts as one of the three characters.
			res = res.substring(3);
		} else if (res.startsWith("0")) {
			res = res.substring(1);
		}
		res = res.replace(",", "");
		res = res.replace(".", "");
		res = res.replace("-", "");
		return res;
	}
}

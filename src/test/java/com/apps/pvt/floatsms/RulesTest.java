/*
 * Checks rules of the data layer and the unread query directly, without any UI. It covers number
 * normalisation and spam matching through SpamDataSource, and insert-or-update of per-number
 * conversation settings through ConvSettingsDataSource. It also covers SmsReceiver.getUnread over
 * SMS and MMS rows that Host adds. Each data source is opened before use and closed at the end. In
 * the unread test every assertion sees all rows added so far, so the order of the adds matters.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.Telephony;

import com.apps.pvt.database.Constants;
import com.apps.pvt.database.ConvSettingsDataSource;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.model.ConvSettingsModel;

import org.junit.Test;

import stubs.Host;

public class RulesTest extends AppTest {

	/** Rule: one number in any format has one base form, and the spam list matches on it. */
	@Test
	public void phoneNumberFormats() throws Exception {
		assertEquals("912345678", Constants.getBasePhoneNumber("+84 912-345.678"));
		assertEquals("912345678", Constants.getBasePhoneNumber("0912 345 678"));
		assertEquals("912345678", Constants.getBasePhoneNumber("912.345.678"));

		SpamDataSource _spam = new SpamDataSource(mApp);
		_spam.open();
		assertTrue(_spam.addSpamNumber("+84 912-345.678") > 0);
		// A second add whose base form is already stored is refused with -1 instead of a new row
		// id.
		assertEquals(-1, _spam.addSpamNumber("0912 345 678"));
		assertTrue(_spam.isSpamNumber("912.345.678"));
		assertFalse(_spam.isSpamNumber("912.345.679"));
		// Removal also matches on the base form, so this spelling, never stored as such, removes
		// the entry added with the country prefix.
		_spam.removeSpamNumber("0912345678");
		assertFalse(_spam.isSpamNumber("+84 912-345.678"));
		_spam.close();
	}

	/** Rule: conversation settings: none at first; the first update inserts with the defaults, the next changes that row. */
	@Test
	public void conversationSettingsUpdateOrInsert() throws Exception {
		ConvSettingsDataSource _source = new ConvSettingsDataSource(mApp);
		_source.open();
		// No row exists yet for the number, so the result is null rather than a model filled with
		// defaults.
		assertNull(_source.getSettings("0912 345 678"));
		ContentValues _v = new ContentValues();
		_v.put("noti_has_vibration", 0);
		ConvSettingsModel _first = _source.updateSettings("0912 345 678", _v);
		assertEquals(0, _first.isHasVibration());
		assertEquals(1, _first.isUseDefaultNotification());
		assertEquals(1, _first.isHasSound());
		assertEquals("", _first.getSoundUri());

		_v = new ContentValues();
		_v.put("noti_has_sound", 0);
		// Another spelling of the same number reaches the row inserted above, as the equal ids
		// show, and the vibration value set there is kept.
		ConvSettingsModel _second = _source.updateSettings("+84 912-345.678", _v);
		assertEquals(_first.getId(), _second.getId());
		assertEquals(0, _second.isHasSound());
		assertEquals(0, _second.isHasVibration());
		_source.close();
	}

	/** Rule: getUnread gives {thread, count}, the thread only while every unread message shares it. */
	@Test
	public void unreadThreadAndCount() throws Exception {
		ContentResolver _cr = mApp.getContentResolver();
		long _now = System.currentTimeMillis();
		Host.addSms("5550101", 1, _now - 3000, true, "Read");
		// With only a read message there is nothing unread, and the second argument changes the
		// answer: null gives zeros while an empty string gives minus ones.
		assertArrayEquals(new int[] { 0, 0 }, SmsReceiver.getUnread(_cr, null));
		assertArrayEquals(new int[] { -1, -1 }, SmsReceiver.getUnread(_cr, ""));

		// The id the provider keeps for this address, expected as the first element while every
		// unread row belongs to it.
		int _thread = (int) Telephony.Threads.getOrCreateThreadId(mApp, "5550101");
		Host.addSms("5550101", 1, _now - 2000, false, "One");
		Host.addSms("5550101", 1, _now - 1000, false, "Two");
		assertArrayEquals(new int[] { _thread, 2 }, SmsReceiver.getUnread(_cr, ""));
		// An unread MMS in the same thread counts as well, so the count rises to 3 and the thread
		// is kept.
		Host.addMms("5550101", true, _now, false, "Three", null, null);
		assertArrayEquals(new int[] { _thread, 3 }, SmsReceiver.getUnread(_cr, null));
		// One unread row from another address leaves no single thread, so the thread becomes -1
		// while the count, 4, still covers every unread row.
		Host.addSms("5550102", 1, _now, false, "Other");
		assertArrayEquals(new int[] { -1, 4 }, SmsReceiver.getUnread(_cr, null));
	}
}

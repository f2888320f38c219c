/*
 * Robolectric tests of the conversation list view. Threads are seeded through the Host stubs and
 * the overlay is launched on the list, then rows are checked by their name, snippet, date and
 * unread views, with text() treating a hidden view as empty. Actions come from row clicks, long
 * presses and menu taps. Their effects are read back from the SMS content provider, the spam
 * database, the activities the app started and the service's foreground notification.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.database.SpamDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.Host;

public class ListTest extends AppTest {
	/** 2020-01-15 12:00 UTC: old enough that the list shows the date. */
	private static final long DAY = 1579089600000L;

	/** One row per thread, newest first, with name or number, snippet, date and unread count; a tap opens the thread's head and marks it read. */
	@Test
	public void listShowsThreadsAndTapOpensOne() {
		Host.addContact("Alice Martin", "+15550101");
		Host.addSms("+15550101", 1, DAY, true, "Lunch?");
		// Two messages from one number make one thread, whose row shows the later message.
		Host.addSms("+15550101", 2, DAY + 60000, true, "Yes, 12:30");
		// A day later than the others, this thread is the newest and so row 0.
		Host.addSms("+15550199", 1, DAY + 86400000, false, "Parcel delivered");
		launch(new Intent(Intent.ACTION_MAIN));

		ListView _list = find(R.id.conversation_list_list_view);
		// Three messages in two threads give two rows.
		assertEquals(2, _list.getChildCount());
		assertRow(_list.getChildAt(0), "+15550199", "Parcel delivered", DAY + 86400000, "1");
		assertRow(_list.getChildAt(1), "Alice Martin", "Yes, 12:30", DAY + 60000, "");

		_list.performItemClick(_list.getChildAt(0), 0, _list.getItemIdAtPosition(0));
		idle();
		assertEquals("+15550199", text(find(R.id.message_list_contact_info)));
		assertEquals(1, ((ListView) find(R.id.message_list_list_view)).getCount());
		// No row in the whole table is unread after the thread is opened, so opening it marked it
		// read.
		assertEquals(0, count(Uri.parse("content://sms"), "read = 0"));
		// head(0) is the leftmost head, the root; tapping it returns to the list, whose row now
		// shows no unread count.
		tap(head(0));
		assertRow(_list.getChildAt(0), "+15550199", "Parcel delivered", DAY + 86400000, "");
	}

	/** A long-pressed row's menu calls its number, marks it spam and deletes its thread. */
	@Test
	public void longPressMenuCallsMarksSpamAndDeletes() throws Exception {
		Host.addSms("+15550101", 1, DAY, true, "Lunch?");
		Host.addSms("+15550199", 1, DAY + 60000, true, "Parcel delivered");
		// A dialer activity with an ACTION_CALL filter for tel: lets the call intent resolve to an
		// activity.
		ComponentName _dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(_dialer);
		IntentFilter _filter = new IntentFilter(Intent.ACTION_CALL);
		_filter.addDataScheme("tel");
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(_dialer, _filter);
		launch(new Intent(Intent.ACTION_MAIN));
		ListView _list = find(R.id.conversation_list_list_view);

		// Row 0 is the newer thread, so the menu acts on its number.
		longPress(_list, 0);
		tap(find(R.id.conversation_list_long_click_item_menu_call));
		Intent _call = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, _call.getAction());
		assertEquals("tel:+15550199", _call.getDataString());

		// Relaunching brings the overlay back on the list before the next long press.
		launch(new Intent(Intent.ACTION_MAIN));
		longPress(_list, 0);
		tap(find(R.id.conversation_list_long_click_item_menu_mark_spam));
		SpamDataSource _spam = new SpamDataSource(mApp);
		_spam.open();
		// Only the long-pressed number went on the spam list.
		assertTrue(_spam.isSpamNumber("+15550199"));
		assertFalse(_spam.isSpamNumber("+15550101"));
		_spam.close();

		longPress(_list, 0);
		tap(find(R.id.conversation_list_long_click_item_menu_delete));
		// One conversation is left in the provider, and the list redraws with one row.
		assertEquals(1, count(Uri.parse("content://mms-sms/conversations?simple=true"), null));
		assertEquals(1, _list.getChildCount());
		assertEquals("+15550101", text(_list.getChildAt(0).findViewById(R.id.conversation_list_item_name)));
	}

	/** The list menu's about shows the version; rate, the rate dialog after Settings and remove ads open the store. */
	@Test
	public void menuAboutRateAndRemoveAds() {
		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_info);
		assertEquals("Version 2.16", text(find(R.id.conversation_list_app_info_version)));

		listMenu(R.id.conversation_list_menu_item_settings);
		tap(find(R.id.settings_back));
		// Coming back from Settings brings up the rate dialog, and accepting it opens the details
		// URI of the app's own package.
		tap(find(R.id.conversation_list_rate_ask_dialog_accept));
		assertEquals("market://details?id=com.apps.pvt.floatsms", shadowOf(mApp).getNextStartedActivity().getDataString());

		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_rate);
		assertEquals("market://details?id=com.apps.pvt.floatsms", shadowOf(mApp).getNextStartedActivity().getDataString());

		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_remove_ad);
		// Remove ads points to the details page of another package.
		assertEquals("market://details?id=com.apps.pvt.formalfloatsms", shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	/** While the app is not the default SMS app the banner asks to change it; once it is, the banner goes. */
	@Test
	public void defaultAppBanner() {
		launch(new Intent(Intent.ACTION_MAIN));
		// The banner's button asks the system to change the default SMS app and names this
		// package.
		tap(find(R.id.conversation_list_set_default_btn));
		Intent _change = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, _change.getAction());
		assertEquals(mApp.getPackageName(), _change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// Once this package is the default, the next launch shows no banner.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(mApp.getPackageName());
		launch(new Intent(Intent.ACTION_MAIN));
		assertNull(find(R.id.set_default_app));
	}

	/** With the overlay closed, the ongoing notification's tap opens it on the conversation list. */
	@Test
	public void notificationReopensTheList() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Closed, the content is scaled to 0.
		tap(head(0));
		assertEquals(0f, find(R.id.container_content_container).getScaleX(), 0f);

		PendingIntent _open = shadowOf(mService.get()).getLastForegroundNotification().contentIntent;
		// The notification's saved intent runs on the service, as a tap on it would start it.
		run(shadowOf(_open).getSavedIntent());
		// Allows the scale to be within 0.01 of 1 as the content opens.
		assertEquals(1f, find(R.id.container_content_container).getScaleX(), 0.01f);
		assertNotNull(find(R.id.conversation_list_list_view));
	}

	/** A finger held on the list's row until the long press, then lifted. */
	private void longPress(ListView pList, int pPosition) {
		View _row = pList.getChildAt(pPosition);
		// The row's centre in the list's coordinates: its top plus half its height.
		float _y = _row.getTop() + _row.getHeight() / 2f;
		touch(pList, MotionEvent.ACTION_DOWN, _row.getWidth() / 2f, _y);
		// The idle advances 2 s of simulated time with the finger down, so the list's long press
		// fires before the finger lifts.
		idle();
		touch(pList, MotionEvent.ACTION_UP, _row.getWidth() / 2f, _y);
		idle();
	}

	/** The chat head view at this place from the left (0: the root head while open). */
	private View head(int pIndex) {
		// The content's root view is the overlay window, whose children include the heads.
		ViewGroup _container = (ViewGroup) find(R.id.container_content_container).getRootView();
		List<View> _heads = new ArrayList<View>();
		for (int i = 0; i < _container.getChildCount(); i++)
			if (_container.getChildAt(i).findViewById(R.id.chat_head_item_avatar) != null)
				_heads.add(_container.getChildAt(i));
		// Sorted by x, so index 0 is the leftmost head.
		_heads.sort((a, b) -> Float.compare(a.getX(), b.getX()));
		return _heads.get(pIndex);
	}

	private int count(Uri pUri, String pSelection) {
		// A null selection counts every row.
		Cursor _c = mApp.getContentResolver().query(pUri, null, pSelection, null, null);
		int _count = _c.getCount();
		_c.close();
		return _count;
	}

	private void assertRow(View pRow, String pName, String pSnippet, long pDate, String pUnread) {
		assertEquals(pName, text(pRow.findViewById(R.id.conversation_list_item_name)));
		assertEquals(pSnippet, text(pRow.findViewById(R.id.conversation_list_item_snippet)));
		// The expected date uses the device's own date format, so the check holds in any locale.
		assertEquals(DateFormat.getDateFormat(mApp).format(new Date(pDate)), text(pRow.findViewById(R.id.conversation_list_item_date)));
		assertEquals(pUnread, text(pRow.findViewById(R.id.conversation_list_item_unread_count)));
	}

	/** The view's text as shown, "" when hidden. */
	private static String text(View pView) {
		// A hidden view, such as an unread badge with nothing unread, reads as "", so rows can be
		// compared against "".
		return pView.isShown() ? ((TextView) pView).getText().toString() : "";
	}
}

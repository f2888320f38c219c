/*
 * Exercises one conversation's message-list view end to end under Robolectric. It covers how
 * bubbles render, what taps and long presses start or change, the thread menu and its per-number
 * settings, the ad slot, sending, contact picking and the part counter. Tests seed the SMS
 * provider through Host with minute stamps from at. A thread is opened by tapping a conversation
 * row or through open, then views are found by id or by their text. installApp registers a handler
 * for each intent a tap should start, and assertStarted takes started activities off in order.
 * count checks the provider after each action.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.database.ConvSettingsDataSource;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.model.ConvSettingsModel;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.Host;

/** A thread's view: bubbles, links, MMS pictures, its menus, settings and ad (a tall phone, so every bubble shows). */
@Config(qualifiers = "w360dp-h740dp")
public class ThreadTest extends AppTest {
	/**
	 * The address that the thread-level tests seed and open.
	 */
	private static final String NUMBER = "+15550123";

	/** A tapped row opens its thread: bubbles in date order with dates, sending/failed status, the draft in the input box. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void threadShowsBubblesInOrderWithStatusAndDraft() {
		// Telephony types: 1 received, 2 sent, 3 draft, 4 sending, 5 failed. The rows are added
		// out of date order, so the bubble order must come from the dates.
		Host.addSms(NUMBER, 2, at(1), true, "On my way");
		Host.addSms(NUMBER, 1, at(0), true, "Where are you?");
		Host.addSms(NUMBER, 4, at(2), true, "Nearly there");
		Host.addSms(NUMBER, 5, at(3), true, "Lost");
		Host.addSms(NUMBER, 3, at(4), true, "Half typed");
		launch(new Intent(Intent.ACTION_MAIN));
		// Tapping the first conversation row opens the thread, as a user would.
		tapRow(find(R.id.conversation_list_list_view), 0);

		// Each bubble lists its body and date; the sending and failed rows add a status text after
		// the date, and the draft is absent.
		assertEquals(Arrays.asList("in [Where are you?, 1/2/20 10:00 AM]", "out [On my way, 1/2/20 10:01 AM]",
				"out [Nearly there, 1/2/20 10:02 AM, " + mApp.getString(R.string.sending) + "]",
				"out [Lost, 1/2/20 10:03 AM, " + mApp.getString(R.string.failed_message) + "]"), bubbles());
		assertEquals("Half typed", ((EditText) find(R.id.message_list_input_box)).getText().toString());
		// Once the draft is in the input box, no draft row is left in the provider.
		assertEquals(0, count("type = 3"));
	}

	/** A tap on a link: http starts the browser, mailto the mail app, tel shows call / send message / add contact. */
	@Test
	public void linksInBubblesStartTheirApps() {
		Host.addSms(NUMBER, 1, at(0), true, "http://example.com");
		Host.addSms(NUMBER, 1, at(1), true, "bob@example.com");
		Host.addSms(NUMBER, 1, at(2), true, "555-0100");
		// One intent per expected start; the tel link yields three: call, send message and insert
		// contact.
		Intent[] _apps = { view("http://example.com"), new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com")),
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")), new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:5550100")),
				new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE) };
		for (Intent _app : _apps)
			installApp(_app);

		// Each tap first reopens the thread with open, so every link is tapped in a freshly shown
		// view.
		tap(bubble(open(), "http://example.com"));
		assertStarted(_apps[0]);
		tap(bubble(open(), "bob@example.com"));
		assertStarted(_apps[1]);
		int[] _items = { R.id.message_list_tel_action_list_item_Call, R.id.message_list_tel_action_list_item_send_message,
				R.id.message_list_tel_action_list_item_add_contact };
		Intent _started = null;
		for (int i = 0; i < _items.length; i++) {
			tap(bubble(open(), "555-0100"));
			// The tel menu's title is the number without its dashes, the same digits that the
			// three intents carry.
			assertEquals("5550100", ((TextView) find(R.id.message_list_tel_action_list_title)).getText().toString());
			tap(find(_items[i]));
			// The three items match the last three expected intents in order, hence the offset of
			// 2.
			_started = assertStarted(_apps[2 + i]);
		}
		// Only the insert intent, the last one started, carries the number in its phone extra.
		assertEquals("5550100", _started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** An MMS picture shows in its bubble; a long press on it saves it to a file and a toast says where. */
	@Test
	public void mmsPictureShowsAndIsSavedOnLongPress() throws Exception {
		ByteArrayOutputStream _png = new ByteArrayOutputStream();
		// A 4 by 3 image encoded as PNG, so the bitmap width in the bubble can be checked against
		// 4.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", _png);
		Host.addMms(NUMBER, true, at(0), true, "Look", "image/png", _png.toByteArray());
		open();

		ImageView _picture = find(R.id.picture_in);
		assertEquals(4, ((BitmapDrawable) _picture.getDrawable()).getBitmap().getWidth());
		longPress(_picture);
		String _toast = ShadowToast.getTextOfLatestToast();
		// The toast holds the saved path from its first slash on, and the file there must equal
		// the MMS part byte for byte.
		assertArrayEquals(_png.toByteArray(), Files.readAllBytes(new File(_toast.substring(_toast.indexOf('/'))).toPath()));
	}

	/** Long-press a bubble: copy puts its text on the clipboard, delete removes it, resend (failed only) sends it again. */
	@Test
	public void longPressMenuCopiesDeletesAndResends() {
		Host.addContact("Martin, Alice", NUMBER);
		Host.addSms(NUMBER, 1, at(0), true, "Keep me");
		Host.addSms(NUMBER, 2, at(1), true, "Drop me");
		Host.addSms(NUMBER, 5, at(2), true, "Try again");
		ListView _list = open();

		longPress(bubble(_list, "Keep me"));
		// Resend is not offered for a received message.
		assertNull(find(R.id.message_list_long_click_item_menu_resend));
		tap(find(R.id.message_list_long_click_item_menu_copy));
		assertEquals("Keep me", mApp.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		longPress(bubble(_list, "Drop me"));
		tap(find(R.id.message_list_long_click_item_menu_delete));
		assertEquals(0, count("body = ?", "Drop me"));
		longPress(bubble(_list, "Try again"));
		tap(find(R.id.message_list_long_click_item_menu_resend));
		// After resend no failed row remains, and exactly one sending row has the same body and
		// address.
		assertEquals(0, count("type = 5"));
		assertEquals(1, count("type = 4 AND body = ? AND address = ?", "Try again", NUMBER));
		// The shadow records the last multipart send: the thread's number and a single part.
		ShadowSmsManager.TextMultipartParams _sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(NUMBER, _sent.getDestinationAddress());
		assertEquals(Arrays.asList("Try again"), _sent.getParts());
	}

	/** The thread menu: call and add to contacts with the first number, the store links, delete conversation. */
	@Test
	public void threadMenuCallsAddsRatesAndDeletes() {
		Host.addSms(NUMBER, 1, at(0), true, "Hi");
		Intent _call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NUMBER));
		Intent _insert = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE);
		installApp(_call);
		installApp(_insert);

		// menu reopens the thread each time, and every item starts one activity, taken off in
		// order.
		menu(R.id.message_list_menu_item_call);
		assertStarted(_call);
		menu(R.id.message_list_menu_item_add_contact);
		assertEquals(NUMBER, assertStarted(_insert).getStringExtra(ContactsContract.Intents.Insert.PHONE));
		menu(R.id.message_list_menu_item_rate);
		// Rate opens the store page for this app's package; remove ad opens the page for the other
		// package id.
		assertStarted(view("market://details?id=com.apps.pvt.floatsms"));
		menu(R.id.message_list_menu_item_remove_ad);
		assertStarted(view("market://details?id=com.apps.pvt.formalfloatsms"));
		menu(R.id.message_list_menu_item_delete);
		// The thread is the only one, so deleting it leaves no SMS rows, and the view goes back to
		// the conversation list.
		assertEquals(0, count(null));
		assertNull(find(R.id.message_list_list_view));
		assertTrue(find(R.id.conversation_list_list_view).isShown());
		// Reads LocalBroadcastManager's private receiver map by reflection; the prefix check also
		// catches inner classes of MessageListView.
		for (Object _receiver : ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(mApp), "mReceivers")).keySet())
			assertFalse(_receiver.getClass().getName().startsWith(MessageListView.class.getName())); // the closed thread view hears nothing
	}

	/** Thread menu, Settings: custom notification, its sound, vibration and LED stored for the number; mark as spam. */
	@Test
	public void conversationSettingsAreStoredPerNumber() throws Exception {
		Host.addSms(NUMBER, 1, at(0), true, "Hi");
		menu(R.id.message_list_menu_item_settings);

		// Each tap flips a default: use-default notification goes from 1 to 0, and vibration and
		// LED likewise, as the stored values show.
		tap(find(R.id.conversation_settings_notification_checkbox));
		tap(find(R.id.conversation_settings_notification_vibratioin_checkbox));
		tap(find(R.id.conversation_settings_notification_led_checkbox));
		tap(find(R.id.conversation_settings_sound));
		ListView _sounds = find(R.id.conversation_settings_notification_sound);
		// The default row names the system default sound followed by the default label in
		// brackets.
		assertEquals("[Chime(" + mApp.getString(R.string.default_label) + "), Chime, Ding, Pop]", texts(_sounds, new ArrayList<>()).toString());
		tapRow(_sounds, 0); // the default row previews the default sound
		// Row 2 is the sound stored as the chosen name.
		tapRow(_sounds, 2);
		tap(find(R.id.conversation_settings_back));
		tap(find(R.id.conversation_settings_mark_spam_checkbox));

		ConvSettingsDataSource _settings = new ConvSettingsDataSource(mApp);
		_settings.open();
		ConvSettingsModel _stored = _settings.getSettings(NUMBER);
		// Field order: use default, sound, vibration, LED, sound name.
		assertEquals("0 1 0 0 Ding", _stored.isUseDefaultNotification() + " " + _stored.isHasSound() + " " + _stored.isHasVibration()
				+ " " + _stored.isHasLED() + " " + _stored.getSoundName());
		SpamDataSource _spam = new SpamDataSource(mApp);
		_spam.open();
		assertTrue(_spam.isSpamNumber(NUMBER));

		android.provider.Settings.System.putString(mApp.getContentResolver(), android.provider.Settings.System.NOTIFICATION_SOUND, null);
		tap(find(R.id.conversation_settings_sound)); // a silent system default
		// With no system sound set, the default row shows only the bracketed label.
		assertEquals("(" + mApp.getString(R.string.default_label) + ")", texts(find(R.id.conversation_settings_notification_sound), new ArrayList<>()).get(0));
	}

	/** The thread view holds an ad with a free unit id, hidden while typing or in landscape; its id is given back when the head goes. */
	@Test
	public void adTakesAFreeUnitHidesAndGivesItBack() {
		Host.addSms(NUMBER, 1, at(0), true, "Hi");
		// A second thread, opened while the first head stays, gets its own ad view.
		Host.addSms("+15550124", 1, at(1), true, "Yo");
		open();
		String _first = ad().getAdUnitId();
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550124")));
		AdView _ad = ad();
		// The pool of unit ids that thread views take from.
		List<String> _free = Arrays.asList(mApp.getString(R.string.message_list_view_1_ad_unit_id),
				mApp.getString(R.string.message_list_view_2_ad_unit_id), mApp.getString(R.string.message_list_view_3_ad_unit_id));
		// Both ids come from the pool and differ, so two open thread views never share one id.
		assertTrue(_free.contains(_first) && _free.contains(_ad.getAdUnitId()));
		assertNotEquals(_first, _ad.getAdUnitId());

		// rotate changes the qualifiers: landscape hides the ad and portrait brings it back.
		rotate("+land");
		assertFalse(_ad.isShown());
		rotate("+port");
		assertTrue(_ad.isShown());
		// Focusing the input box hides the ad while typing.
		tap(find(R.id.message_list_input_box));
		assertFalse(_ad.isShown());
		tap(find(R.id.message_list_menu_btn));
		tap(find(R.id.message_list_menu_item_delete));
		// Deleting the second thread gives its id back, so only the first head's id is left as
		// used.
		assertEquals(Arrays.asList(_first), ChatHeadManager.usedMessageListAdUnitIds);
	}

	/** Rule: a new message's recipients "Name<number>, number" go to each number; the sent row keeps them. */
	@Test
	public void newMessageSendsToEachParsedNumber() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(find(R.id.conversation_list_new_btn));
		((EditText) find(R.id.message_list_contact_info)).setText("Alice<+15550101>, 555 0199");
		((EditText) find(R.id.message_list_input_box)).setText("Lunch?");
		// The recipient text is split at the comma, the number taken from inside the angle
		// brackets and spaces removed; the shadow keeps only the last send, to the second number.
		tap(find(R.id.message_list_send_btn));

		ShadowSmsManager.TextMultipartParams _sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5550199", _sent.getDestinationAddress());
		assertEquals(Arrays.asList("Lunch?"), _sent.getParts());
		// A single sent row stores both numbers joined by a comma without a space.
		assertEquals(1, count("address = ? AND body = ?", "+15550101,5550199", "Lunch?"));
	}

	/** The Contact button lists the phone's contacts, typing filters them by name or number, Back closes it, a pick appends "Name<number>". */
	@Test
	public void contactPickIsAppendedToTheMessage() {
		Host.addContact("Alice Martin", "5550101");
		Host.addContact("Bob Chen", "5550102");
		Host.addSms(NUMBER, 1, at(0), true, "Hi");
		launch(new Intent(Intent.ACTION_MAIN));
		tapRow(find(R.id.conversation_list_list_view), 0);
		EditText _input = find(R.id.message_list_input_box);
		// Text typed before the pick stays in front of it.
		_input.setText("Meet");

		tap(find(R.id.add_contact_button));
		ListView _contacts = find(R.id.add_contact_list_view_search);
		// Each contact shows as its name and then its number.
		assertEquals(Arrays.asList("Alice Martin", "5550101", "Bob Chen", "5550102"), texts(_contacts, new ArrayList<>()));
		tap(find(R.id.add_contact_back));
		assertNull(find(R.id.add_contact_list_view_search));
		tap(find(R.id.add_contact_button));
		EditText _search = find(R.id.message_list_add_contact_search_box);
		// The filter applies after the text change, so idle runs before the list is read.
		_search.setText("Bob");
		idle();
		assertEquals(Arrays.asList("Bob Chen", "5550102"), texts(_contacts, new ArrayList<>()));
		// Part of a number matches as well as part of a name.
		_search.setText("0101");
		idle();
		assertEquals(Arrays.asList("Alice Martin", "5550101"), texts(_contacts, new ArrayList<>()));
		tapRow(_contacts, 0);
		// The pick is appended after a space as Name<number>, and the picker closes.
		assertEquals("Meet Alice Martin<5550101>", _input.getText().toString());
		assertNull(find(R.id.add_contact_list_view_search));
	}

	/** Rule: the part counter hides while the text fits one SMS and shows the part count past it. */
	@Test
	public void partCounterShowsPastOnePart() {
		Host.addSms(NUMBER, 1, at(0), true, "Hi");
		open();
		EditText _input = find(R.id.message_list_input_box);
		_input.setText("Short");
		// While the text fits one part the counter is not shown, so find gives null.
		assertNull(find(R.id.message_list_remaining_character_count));
		// Two hundred plain letters exceed the 160 of one GSM-7 SMS and split into two parts of at
		// most 153 each.
		_input.setText(new String(new char[200]).replace('\0', 'a'));
		assertEquals("2", ((TextView) find(R.id.message_list_remaining_character_count)).getText().toString());
	}

	/** Opens the thread of NUMBER as another app does (ACTION_SENDTO sms:NUMBER); returns its message list. */
	private ListView open() {
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + NUMBER)));
		return find(R.id.message_list_list_view);
	}

	/** Opens NUMBER's thread, taps the menu button in its header, then the item. */
	private void menu(int pItem) {
		open();
		tap(find(R.id.message_list_menu_btn));
		tap(find(pItem));
	}

	/** The ad in the shown thread view. */
	private AdView ad() {
		// The ad is the container's first child; because of the shown check, every caller fails if
		// the ad is hidden.
		AdView _ad = (AdView) ((ViewGroup) find(R.id.message_list_ad_container)).getChildAt(0);
		assertTrue(_ad.isShown());
		return _ad;
	}

	/** The date of a test message: 2 Jan 2020, 10:pMinute, local time. */
	private static long at(int pMinute) {
		// GregorianCalendar months count from 0; the minute argument spaces messages a minute
		// apart, which fixes their order and printed times.
		return new GregorianCalendar(2020, 0, 2, 10, pMinute).getTimeInMillis();
	}

	private static Intent view(String pUrl) {
		// Used both to register a handler and to compare against the activity started.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
	}

	/** Installs an app that handles the intent, as a phone has one (browser, dialer, contacts...). */
	private void installApp(Intent pIntent) {
		// Robolectric's package manager resolves the intent to this activity, so the app finds a
		// handler to start.
		ResolveInfo _info = new ResolveInfo();
		_info.activityInfo = new ActivityInfo();
		_info.activityInfo.packageName = "com.android.system";
		_info.activityInfo.name = "Handler";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(pIntent, _info);
	}

	/** Asserts the next activity started is pExpected (action, data, type). */
	private Intent assertStarted(Intent pExpected) {
		Intent _started = shadowOf(mApp).getNextStartedActivity();
		// filterEquals compares action, data, type, class, package and categories but not extras,
		// so callers check extras on the returned intent.
		assertTrue(pExpected + " != " + _started, pExpected.filterEquals(_started));
		return _started;
	}

	/** A long press: the view's long-click listener runs, then the menu it shows is laid out. */
	private void longPress(View pView) {
		pView.performLongClick();
		// Lets the menu shown by the listener lay out, so its items can be found.
		idle();
	}

	/** The shown thread's bubbles, each "in" or "out" with the texts it shows. */
	private List<String> bubbles() {
		ListView _list = find(R.id.message_list_list_view);
		List<String> _bubbles = new ArrayList<>();
		for (int i = 0; i < _list.getChildCount(); i++) {
			ViewGroup _row = (ViewGroup) _list.getChildAt(i);
			// A row whose first child is shown is an incoming bubble; otherwise it is outgoing.
			_bubbles.add((_row.getChildAt(0).isShown() ? "in " : "out ") + texts(_row, new ArrayList<>()));
		}
		return _bubbles;
	}

	/** The non-empty texts shown in pView, in layout order. */
	private static List<String> texts(View pView, List<String> pTexts) {
		// Hidden and empty text views are skipped, so a status text that is not shown never enters
		// the list.
		if (pView instanceof TextView && pView.isShown() && ((TextView) pView).length() > 0)
			pTexts.add(((TextView) pView).getText().toString());
		// The condition fails at once for a view that is not a group, which ends the recursion at
		// leaves.
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
			texts(((ViewGroup) pView).getChildAt(i), pTexts);
		return pTexts;
	}

	/** The shown text view in pView whose text is pText. */
	private static TextView bubble(View pView, String pText) {
		// Only shown views match, so a hidden view with the same text is passed over.
		if (pView instanceof TextView && pView.isShown() && ((TextView) pView).getText().toString().equals(pText))
			return (TextView) pView;
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			TextView _found = bubble(((ViewGroup) pView).getChildAt(i), pText);
			if (_found != null)
				return _found;
		}
		// Null when no shown view under pView has the text.
		return null;
	}

	/** How many rows of the SMS provider match. */
	private int count(String pSelection, String... pArgs) {
		// A null selection counts every row, and the args fill the question marks in order.
		Cursor _c = mApp.getContentResolver().query(Uri.parse("content://sms"), null, pSelection, pArgs, null);
		int _count = _c.getCount();
		_c.close();
		return _count;
	}
}

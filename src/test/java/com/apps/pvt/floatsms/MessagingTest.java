/*
 * Robolectric tests of sending and receiving. Outgoing texts go through ShadowSmsManager, whose
 * recorded sent intents are fired by hand with a result code. Incoming ones arrive as SMS_RECEIVED
 * broadcasts that carry PDUs built by receive(). Results are read back from the SMS provider by
 * message type, from notifications, toasts, the vibrator and media players, and from the views
 * shown in the overlay. Preferences and the spam and conversation-settings databases are set
 * before the action they should affect.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.database.ConvSettingsDataSource;
import com.apps.pvt.database.SpamDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

public class MessagingTest extends AppTest {

	/** Send in an open thread: outbox row, multipart send per recipient, sent result makes it type 2. */
	@Test
	public void sendInThread() throws Exception {
		sendHelloInThread();

		// Type 4 right after the send, before any result comes back.
		assertEquals(4, typeOf("Hello"));
		ShadowSmsManager.TextMultipartParams _sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// One send to the thread's number, with the body as its only part.
		assertEquals("5550101", _sent.getDestinationAddress());
		assertEquals("[Hello]", _sent.getParts().toString());
		// Firing the sent intent with RESULT_OK stands for a successful send, and after the idle
		// the row's type is 2.
		_sent.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, typeOf("Hello"));

		prefs().edit().putBoolean("com.apps.pvt.floatsms.close_app_after_sent", true).commit();
		mService.destroy();
		// Cleared so that the next launch builds a new service that reads the changed preference.
		mService = null;
		sendHelloInThread(); // with "close app after send" the heads end, and the service stays in the notification area
		assertNull(find(R.id.message_list_list_view));
		assertNull(find(R.id.chat_head_item_avatar_bgr));
		assertFalse(shadowOf(mService.get()).isStoppedBySelf());
	}

	/** A failed send becomes type 5 with the "Failed" notification, whose tap opens the thread again. */
	@Test
	public void failedSendNotifiesAndReopens() throws Exception {
		sendHelloInThread();
		mService.destroy(); // the app was closed before the radio answered
		mService = null;
		// The failure result arrives while no service is running.
		shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
				.send(mApp, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();

		// The row becomes type 5.
		assertEquals(5, typeOf("Hello"));
		// The failure notification has id 2.
		Notification _failed = notifications().getNotification(2);
		assertEquals("Failed", shadowOf(_failed).getContentTitle());
		assertNull(find(R.id.message_list_list_view));
		run(shadowOf(_failed.contentIntent).getSavedIntent());
		ListView _thread = find(R.id.message_list_list_view);
		// The thread reopens with both messages: the seeded one and the failed one.
		assertEquals(2, _thread.getAdapter().getCount());
	}

	/** A new message: no recipient gives the toast and sends nothing; a picked contact creates the thread. */
	@Test
	public void newThreadFromSuggestion() throws Exception {
		Host.addContact("Alice Martin", "5550101");
		// Clears what an earlier send left, so the null check below sees only this test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		launch(new Intent(Intent.ACTION_MAIN));
		tap(find(R.id.conversation_list_new_btn));
		EditText _input = find(R.id.message_list_input_box);
		_input.setText("Hello");
		tap(find(R.id.message_list_send_btn));
		// Send with no recipient shows the no_receiver toast.
		assertEquals(mApp.getString(R.string.no_receiver), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		EditText _to = find(R.id.message_list_contact_info);
		// Typing part of the name fills the suggestion list, and the idle lets it appear before
		// row 0 is tapped.
		_to.append("Ali");
		idle();
		tapRow(find(R.id.recipient_suggest_list_view), 0);
		// A picked suggestion becomes the name, then the number in angle brackets, then a comma.
		assertEquals("Alice Martin<5550101>,", _to.getText().toString());
		tap(find(R.id.message_list_send_btn));

		assertEquals("5550101", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		ListView _thread = find(R.id.message_list_list_view);
		assertEquals(1, _thread.getAdapter().getCount());
		// The menu button shows once the thread exists, and a head with the contact's first letter
		// appears.
		assertEquals(View.VISIBLE, find(R.id.message_list_menu_btn).getVisibility());
		assertTrue(shown(R.id.chat_head_item_first_character).stream().anyMatch(v -> "A".contentEquals(((TextView) v).getText())));
	}

	/** A received SMS is stored unread, counted, given a head and notified as the global settings say; the tap opens it. */
	@Test
	public void receiveSms() throws Exception {
		Host.addContact("Alice Martin", "5550101");
		// Vibration is off in the global settings, so only sound and lights are expected.
		prefs().edit().putBoolean("com.apps.pvt.floatsms.has_notification_vibration", false).commit();
		launch(new Intent(Intent.ACTION_MAIN));
		receive("5550101", "See you at 8");
		// The receiver starts the service with an intent, and running it brings up the head.
		run(shadowOf(mApp).getNextStartedService());

		Cursor _c = mApp.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "thread_id", "read", "body" },
				null, null, null);
		_c.moveToFirst();
		// Column 1, read, is 0, so the message is stored unread.
		assertEquals(0, _c.getInt(1));
		assertEquals("See you at 8", _c.getString(2));
		TextView _badge = find(R.id.chat_head_item_unread_count);
		assertEquals("1", _badge.getText().toString());
		// Two avatar backgrounds are shown: the root head and the sender's new head.
		assertEquals(2, shown(R.id.chat_head_item_avatar_bgr).size());
		// The notification is tagged with the thread id and has id 1.
		Notification _n = notifications().getNotification(_c.getString(0), 1);
		assertEquals("Alice Martin", shadowOf(_n).getContentTitle());
		assertEquals("See you at 8", shadowOf(_n).getContentText());
		assertEquals(1, _n.number);
		// Sound and lights without vibration, as the global settings say.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, _n.defaults);
		receive("5550102", "Me too"); // a second sender: two notifications, the older one's tap still opens its thread
		// The older notification's intent still opens its own thread, with its one message.
		run(shadowOf(_n.contentIntent).getSavedIntent());
		ListView _thread = find(R.id.message_list_list_view);
		assertEquals(1, _thread.getAdapter().getCount());
		assertEquals("See you at 8", ((Cursor) _thread.getAdapter().getItem(0)).getString(6));
	}

	/** An SMS from a number on the spam list (in another format) is dropped: nothing stored, no notification. */
	@Test
	public void spamIsDropped() throws Exception {
		SpamDataSource _spam = new SpamDataSource(mApp);
		_spam.open();
		// The drop is expected even though the stored number has a dash and the sender's has none.
		_spam.addSpamNumber("555-0101");
		_spam.close();
		receive("5550101", "You won!");

		assertEquals(0, mApp.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null).getCount());
		assertEquals(0, notifications().size());
		// No service is started either; this test never launched, so the first started service
		// would be the receiver's.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	/** A number's own notification settings (conversation_settings) replace the global ones. */
	@Test
	public void conversationSettingsOverrideGlobal() throws Exception {
		prefs().edit().putBoolean("com.apps.pvt.floatsms.has_notification_vibration", false).commit();
		ConvSettingsDataSource _settings = new ConvSettingsDataSource(mApp);
		_settings.open();
		ContentValues _v = new ContentValues();
		// 0 turns off the default notification settings for this number, and its sound.
		_v.put("use_default_notification", 0);
		_v.put("noti_has_sound", 0);
		_settings.updateSettings("5550101", _v);
		_settings.close();
		receive("5550101", "Hi");

		// Vibration is on although the global setting is off, and sound is gone, so this number's
		// row decides.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notifications().getAllNotifications().get(0).defaults);
	}

	/** With delivery reports on, a delivery gives the toast, vibration and sound as set; with them off, nothing. */
	@Test
	public void deliveryReport() {
		List<MediaPlayer> _players = new ArrayList<>();
		// Every file reports 60000 ms, so the shadow player can be prepared and started, and each
		// created player is kept for the checks.
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> _players.add(p));
		((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Vibrator _vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
		// The intent names SmsReceiver explicitly and carries a message URI as its data.
		Intent _delivered = new Intent(SmsReceiver.MESSAGE_DELIVERED_ACTION, Uri.parse("content://sms/1"), mApp, SmsReceiver.class);
		// Sound and vibration are on but the report itself is not, so the first broadcast must do
		// nothing.
		prefs().edit().putBoolean("com.apps.pvt.floatsms.deliver_report_sound", true)
				.putBoolean("com.apps.pvt.floatsms.deliver_report_vibration", true).commit();
		mApp.sendBroadcast(_delivered);
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(shadowOf(_vibrator).isVibrating());
		assertTrue(_players.isEmpty());

		// With the report on, the same broadcast gives the toast, a 500 ms vibration and a started
		// player.
		prefs().edit().putBoolean("com.apps.pvt.floatsms.deliver_report", true).commit();
		mApp.sendBroadcast(_delivered);
		idle();
		assertEquals(mApp.getString(R.string.delivery_report_message), ShadowToast.getTextOfLatestToast());
		assertEquals(500, shadowOf(_vibrator).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(_players.get(0)).getState());
	}

	/** The system's SMS_RECEIVED ordered broadcast carrying one GSM SMS-DELIVER PDU (UCS-2 body). */
	private void receive(String pFrom, String pBody) {
		ByteArrayOutputStream _pdu = new ByteArrayOutputStream();
		_pdu.write(0); // no SMSC
		_pdu.write(4); // SMS-DELIVER
		// The address length is the number of digits, not bytes: 7 for "5550101".
		_pdu.write(pFrom.length());
		_pdu.write(0x81);
		// An "F" pads the number, and its digits are packed two per byte with each pair swapped,
		// so "5550101F" gives 0x55, 0x05, 0x01, 0xF1. With an even digit count, the loop stops
		// before the lone "F", which is dropped.
		String _digits = pFrom + "F";
		for (int i = 0; i + 1 < _digits.length(); i += 2)
			_pdu.write(Integer.parseInt("" + _digits.charAt(i + 1) + _digits.charAt(i), 16));
		_pdu.write(0); // protocol
		_pdu.write(8); // UCS-2
		_pdu.writeBytes(new byte[] { 0x52, 0x10, 0x10, 0, 0, 0, 0 }); // 2025-01-01 00:00:00
		byte[] _body = pBody.getBytes(StandardCharsets.UTF_16BE);
		// The user-data length is in bytes, two per character in UTF-16BE, so "Hi" gives 4.
		_pdu.write(_body.length);
		_pdu.writeBytes(_body);
		// Sent as an ordered broadcast with no required permission, in the 3GPP format, with one
		// PDU.
		mApp.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { _pdu.toByteArray() }).putExtra("format", "3gpp"), null);
		idle();
	}

	/** Every shown view with this id in the overlay's windows. */
	private List<View> shown(int pId) {
		List<View> _found = new ArrayList<>();
		// Starts at every window, and the window views themselves are checked too.
		for (View _window : windows())
			collect(_window, pId, _found);
		return _found;
	}

	private void collect(View pView, int pId, List<View> pFound) {
		if (pView.getId() == pId && pView.isShown())
			pFound.add(pView);
		// Goes depth first through the children; a plain View has none, so the loop does not run.
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++)
			collect(((ViewGroup) pView).getChildAt(i), pId, pFound);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The type of the SMS row with this body. */
	private int typeOf(String pBody) {
		// Matches the body exactly and returns the type of the first matching row.
		Cursor _c = mApp.getContentResolver().query(Uri.parse("content://sms"), new String[] { "type" }, "body = ?",
				new String[] { pBody }, null);
		_c.moveToFirst();
		int _type = _c.getInt(0);
		_c.close();
		return _type;
	}

	/** Opens 5550101's thread by its row, types "Hello" and presses send. */
	private void sendHelloInThread() {
		// A message a minute old makes this the only thread, at row 0 of the list.
		Host.addSms("5550101", 1, System.currentTimeMillis() - 60000, true, "Hi");
		launch(new Intent(Intent.ACTION_MAIN));
		tapRow(find(R.id.conversation_list_list_view), 0);
		EditText _input = find(R.id.message_list_input_box);
		_input.setText("Hello");
		tap(find(R.id.message_list_send_btn));
	}
}

/*
 * Checks how the app answers intents from other apps and the system: shared text, shared images
 * and multiple items, SENDTO with sms and smsto uris, and BOOT_COMPLETED. Each test launches with
 * an intent it builds. It then reads the message-list views, the log under the tag test, the image
 * host or the started services. compose launches and returns the recipient box, so one test can
 * try several uris in turn.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.Host;

public class ShareTest extends AppTest {

	/** Text shared to the app opens a new-message head with the text in its input box. */
	@Test
	public void sharedTextOpensANewMessage() {
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at 8")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.notes.files/notes/8.txt"))); // not a media-store image: no upload

		// The shared text goes to the input box, and the recipient box stays empty because the
		// intent gives no recipient.
		assertEquals("See you at 8", text(R.id.message_list_input_box));
		assertEquals("", text(R.id.message_list_contact_info));
	}

	/** A shared picture is uploaded to the image host and the result logged. */
	@Test
	public void sharedImageIsUploaded() throws Exception {
		File _file = File.createTempFile("photo", ".png");
		Files.write(_file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Host.addImage(_file)));

		// The host's url ends with a dash and the temp file's name; the app logs the full file
		// path together with that url.
		String _url = Host.getImageHost().getLastImageUrl();
		assertTrue(_url, _url.endsWith("-" + _file.getName()));
		assertTrue(logged("upload done for file:" + _file.getAbsolutePath() + " and result =" + _url));
	}

	/** Several items shared at once open a new-message head with the shared text. */
	@Test
	public void sharedItemsOpenANewMessage() throws Exception {
		File _file = File.createTempFile("photo", ".png");
		ArrayList<Uri> _streams = new ArrayList<>();
		// The same file is registered twice, which gives two stream uris.
		_streams.add(Host.addImage(_file));
		_streams.add(Host.addImage(_file));
		launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_TEXT, "Two photos")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, _streams));

		assertEquals("Two photos", text(R.id.message_list_input_box));
	}

	/** Composing to the number of a thread opens that thread. */
	@Test
	public void composeToAThreadsNumberOpensIt() throws Exception {
		Host.seed();
		// Host.seed fills a thread for this number, so SENDTO opens that thread with its three
		// messages instead of a new message.
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:+15550101")));

		assertEquals("Alice Martin<+15550101>", text(R.id.message_list_contact_info));
		assertEquals(3, ((ListView) find(R.id.message_list_list_view)).getCount());
	}

	/** Composing to a number without a thread addresses a new message to it, by name when it is a contact. */
	@Test
	public void composeToANewNumberAddressesANewMessage() {
		Host.addContact("Carol Diaz", "+15550103");
		// A known contact becomes Name<number> followed by a comma, ready for another recipient;
		// an unknown number stays bare, and smsto works as sms does.
		assertEquals("Carol Diaz<+15550103>,", compose("sms:+15550103"));
		assertEquals("5550177", compose("smsto:5550177"));
	}

	/** Rule: the sms: uri gives the recipient: none without data, empty for "sms:", "+" kept and the rest URL-decoded. */
	@Test
	public void smsUriGivesTheRecipient() {
		// With no data uri at all, no recipient box is shown.
		launch(new Intent(Intent.ACTION_SENDTO));
		assertNull(find(R.id.message_list_contact_info));
		assertEquals("", compose("sms:"));
		// An encoded plus is decoded as well, and %20 turns back into spaces.
		assertEquals("+15550101", compose("sms:%2B15550101"));
		assertEquals("+1 555 0101", compose("sms:+1%20555%200101"));
	}

	/** BOOT_COMPLETED starts the heads service while "start at boot" is on, and nothing when it is off. */
	@Test
	public void bootStartsTheServiceWhenSet() {
		// Start at boot is on before any setting is written, so the first broadcast starts the
		// service with the init extra set.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent _started = shadowOf(mApp).getNextStartedService();
		assertEquals(ChatHeadService.class.getName(), _started.getComponent().getClassName());
		assertTrue(_started.getBooleanExtra("init-chat-head-manager", false));

		// Turning the preference off under its full key means the next broadcast starts nothing.
		mApp.getSharedPreferences("com.apps.pvt.floatsms", 0).edit().putBoolean("com.apps.pvt.floatsms.start_at_boot", false).commit();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	/** The recipient box after composing to this uri. */
	private String compose(String pUri) {
		launch(new Intent(Intent.ACTION_SENDTO, Uri.parse(pUri)));
		return text(R.id.message_list_contact_info);
	}

	private boolean logged(String pMessage) {
		// Only whole messages match, so a url that differs in any character fails.
		for (ShadowLog.LogItem _item : ShadowLog.getLogsForTag("test"))
			if (_item.msg.equals(pMessage))
				return true;
		return false;
	}

	private String text(int pId) {
		// Assumes the view exists, since find gives null otherwise.
		return ((TextView) find(pId)).getText().toString();
	}
}

// Stands in for the phone around the app: installs the stand-in providers, the SMS service, the system's
// notification sounds and the image host in the current Robolectric sandbox, and fills them (seed, tests).
package stubs;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.provider.Telephony;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class Host {
	/** The sounds a phone ships with, the first being the default notification sound. */
	private static final String[] SOUNDS = { "Chime", "Ding", "Pop" };
	private static ImageHost sImageHost;
	private static Context sContext;

	/**
	 * Registers the sms/mms/mms-sms, com.android.contacts and media providers, the "isms" service, the
	 * notification sounds, and the image host (the app's upload_url preference points at it).
	 */
	public static void install(Context pContext) throws IOException {
		sContext = pContext;
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Only getPreferredSmsSubscription answers, with 1; every other call gets ISms.Default's
		// default result and does nothing, so no message leaves the way a phone's SMS service
		// would send it.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public int getPreferredSmsSubscription() {
				return 1;
			}

			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		// Only these three notification sounds are listed, none marked as ringtone or alarm, so
		// RingtoneManager finds no ringtones or alarms here, while a phone ships all three kinds.
		for (String _title : SOUNDS) {
			ContentValues v = new ContentValues();
			v.put("title", _title);
			v.put("_data", "/system/media/audio/notifications/" + _title + ".ogg");
			v.put("mime_type", "application/ogg");
			v.put("is_notification", 1);
			Uri _uri = pContext.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), v);
			if (_title.equals(SOUNDS[0]))
				Settings.System.putString(pContext.getContentResolver(), Settings.System.NOTIFICATION_SOUND, _uri.toString());
		}
		if (sImageHost == null)
			sImageHost = new ImageHost();
		pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).edit()
				.putString("com.apps.pvt.floatsms.upload_url", sImageHost.getUploadUrl()).commit();
	}

	public static ImageHost getImageHost() {
		return sImageHost;
	}

	/** A contact with one phone number; returns content://com.android.contacts/contacts/ID. */
	public static Uri addContact(String pName, String pNumber) {
		ContentValues v = new ContentValues();
		v.put("display_name", pName);
		v.put("number", pNumber);
		return sContext.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
	}

	/** An SMS row (type 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed) in the address's thread; returns content://sms/ID. */
	public static Uri addSms(String pAddress, int pType, long pDate, boolean pRead, String pBody) {
		ContentValues v = new ContentValues();
		v.put("address", pAddress);
		v.put("type", pType);
		v.put("date", pDate);
		v.put("read", pRead ? 1 : 0);
		v.put("seen", pRead ? 1 : 0);
		v.put("body", pBody);
		return sContext.getContentResolver().insert(Uri.parse("content://sms"), v);
	}

	/**
	 * An MMS in the address's thread, received (m_type 132, inbox) or sent (128), with a text part when pText is
	 * not null and a part of type pContentType holding pData when pData is not null; returns content://mms/ID.
	 */
	public static Uri addMms(String pAddress, boolean pIncoming, long pDate, boolean pRead, String pText,
			String pContentType, byte[] pData) throws IOException {
		ContentValues v = new ContentValues();
		v.put("thread_id", Telephony.Threads.getOrCreateThreadId(sContext, pAddress));
		v.put("date", pDate / 1000);
		v.put("read", pRead ? 1 : 0);
		v.put("seen", pRead ? 1 : 0);
		v.put("m_type", pIncoming ? 132 : 128);
		v.put("msg_box", pIncoming ? 1 : 2);
		v.put("ct_t", "application/vnd.wap.multipart.related");
		v.put("text_only", pData == null ? 1 : 0);
		Uri _mms = sContext.getContentResolver().insert(Uri.parse("content://mms"), v);
		Uri _parts = Uri.withAppendedPath(_mms, "part");
		if (pText != null) {
			v = new ContentValues();
			v.put("ct", "text/plain");
			v.put("chset", 106);
			v.put("text", pText);
			sContext.getContentResolver().insert(_parts, v);
		}
		if (pData != null) {
			v = new ContentValues();
			v.put("ct", pContentType);
			v.put("name", "part1");
			OutputStream _out = sContext.getContentResolver().openOutputStream(sContext.getContentResolver().insert(_parts, v));
			_out.write(pData);
			_out.close();
		}
		return _mms;
	}

	/** A picture in the media store; returns content://media/external/images/media/ID whose _data is pFile. */
	public static Uri addImage(File pFile) {
		ContentValues v = new ContentValues();
		v.put("_data", pFile.getAbsolutePath());
		v.put("_display_name", pFile.getName());
		return sContext.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);
	}

	/** Fills the providers from stubs/seed.txt. */
	public static void seed() throws IOException {
		seed(new File("stubs/seed.txt"));
	}

	/** Lines "contact|name|number" and "sms|number|type|minutes ago|read 0/1|body"; # starts a comment. */
	public static void seed(File pFile) throws IOException {
		for (String _line : Files.readAllLines(pFile.toPath())) {
			String[] f = _line.split("\\|", 6);
			if (f[0].equals("contact"))
				addContact(f[1], f[2]);
			else if (f[0].equals("sms"))
				addSms(f[1], Integer.parseInt(f[2]), System.currentTimeMillis() - Long.parseLong(f[3]) * 60000,
						f[4].equals("1"), f[5]);
		}
	}
}

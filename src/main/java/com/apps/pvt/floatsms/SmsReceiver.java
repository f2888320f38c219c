/*
 * Handles SMS sent, delivered and received broadcasts, for this receiver and for MmsReceiver,
 * through one static entry point. A sent result rewrites the stored message type and may post a
 * failure notification; a delivery report gives the toast, vibration and sound chosen in shared
 * preferences. An incoming SMS is joined from its PDUs, checked against the spam list, written to
 * the inbox, counted with getUnread, announced by a local broadcast and to ChatHeadService, then
 * shown as a per-thread notification whose sound, vibration and light come from global preferences
 * or the conversation's own settings. getUnread and its helpers share two static fields holding
 * the newest unread message's date and body.
 */
package com.apps.pvt.floatsms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.apps.pvt.database.ConvSettingsDataSource;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.model.ConvSettingsModel;
import com.apps.pvt.model.Message;

import java.sql.SQLException;

public class SmsReceiver extends BroadcastReceiver {
    
	/**
	 * Passed as statusCondition, this marker is dropped from the SMS lookup by getUnread, and
	 * getUnreadMMS then reports {-1, -1} when no unread MMS exists.
	 */
	private static final String MMS_BODY = "<MMS>";
	private static final long SLEEP = 500L;
	private static final int MAX_SPINS = 15;
	private static final Uri URI_MMS = Uri.parse("content://mms/");
	private static final Uri URI_SMS = Uri.parse("content://sms/");
	/**
	 * ID_TID and ID_COUNT index the two-element arrays returned by getUnread and its helpers: slot
	 * 0 holds a thread id, slot 1 a count.
	 */
	private static final int ID_TID = 0;
	private static final int ID_COUNT = 1;
	private static final String SORT = "date DESC";
	public static final long MILLIS = 1000L;
	/**
	 * MMS dates below this bound are treated as seconds and scaled by MILLIS, so 1,400,000,000
	 * becomes 1,400,000,000,000.
	 */
	public static final long MIN_DATE = 10000000000L;
	public static final int NOTIFICATION_ID_NEW = 1;
	public static final int NOTIFICATION_ID_FAILED = 2;
	
	static final String TAG = "bcr";
	static final int RED = 0xFFFF0000;

	public static final String MESSAGE_DELIVERED_ACTION = "com.android.sms.transaction.MESSAGE_DELIVERED";
	public static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";


	public static final String TYPE = "type";

	private static final String ACTION_MMS_OLD = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String ACTION_MMS_NEW = "android.provider.Telephony.WAP_PUSH_DELIVER";
	private static final String ACTION_SMS_OLD = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ACTION_SMS_NEW = "android.provider.Telephony.SMS_DELIVER";


	/**
	 * Reset at the start of getUnread and then raised to the newest unread date seen;
	 * handleOnReceive uses lastUnreadDate as the notification time, so getUnread must run before
	 * the notification is built.
	 */
	private static long lastUnreadDate = 0L;
	private static String lastUnreadBody = null;
	
    @Override
    public void onReceive(Context context, Intent intent) {
        handleOnReceive(this, context, intent);
    }

	/**
	 * The receiver argument is whichever BroadcastReceiver got the broadcast; its result code
	 * feeds handleSent, and it aborts the SMS broadcast, which only has an effect on ordered
	 * broadcasts.
	 */
	static void handleOnReceive(BroadcastReceiver receiver, Context context, Intent intent) {
        final String action = intent.getAction();
		Log.d("test", "onReceive(context, " + action + ")");
		
		if(MESSAGE_SENT_ACTION.equals(action)) {

			handleSent(context, intent, receiver.getResultCode());
			
		}else if(MESSAGE_DELIVERED_ACTION.equals(action)){
			// Nothing happens unless deliver_report is true; the toast then defaults to on, while
			// vibration and sound default to off.
			SharedPreferences pref = context.getSharedPreferences("com.apps.pvt.floatsms",Context.MODE_PRIVATE);
			final boolean delivery_report = pref.getBoolean("com.apps.pvt.floatsms.deliver_report",false);
			final boolean delivery_report_sound = pref.getBoolean("com.apps.pvt.floatsms.deliver_report_sound",false);
			final boolean delivery_report_vibration = pref.getBoolean("com.apps.pvt.floatsms.deliver_report_vibration",false);
			final boolean delivery_report_toast = pref.getBoolean("com.apps.pvt.floatsms.deliver_report_toast",true);
			if(delivery_report){
				if(delivery_report_toast)
					Toast.makeText(context,context.getResources().getString(R.string.delivery_report_message),Toast.LENGTH_LONG).show();
				
				if(delivery_report_vibration){
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(500);
				}
				if(delivery_report_sound){
					// With no default notification sound set, the ringtone is null and no sound
					// plays.
					Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					if (ringtone != null)
						ringtone.play();
				}
			}
			
			
		} else if (ACTION_SMS_OLD.equals(action)) {
            final Bundle extras = intent.getExtras();
            assert(extras != null);
            // A long message arrives as several PDUs; each is parsed and the bodies are joined in
            // order, while the sender address comes from the first part only.
            final Object[] pdus = (Object[]) extras.get("pdus");
            final SmsMessage[] messages = new SmsMessage[pdus.length];
            final int count = pdus.length;
            for(int i=0;i<count;i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            // With zero PDUs nothing is stored or shown. Aborting keeps lower-priority receivers
            // of an ordered SMS broadcast from also handling it.
            if (count > 0) {
				receiver.abortBroadcast();
                final StringBuilder sbt = new StringBuilder();
                for (int i=0; i<count; i++) {
                    sbt.append(messages[i].getMessageBody());
                }
                final String body = sbt.toString();
				Log.d("test","name 1= " + messages[0].getOriginatingAddress());
				Log.d("test","name 2 ==" + messages[0].getDisplayOriginatingAddress());
                final String address = messages[0].getDisplayOriginatingAddress();

				boolean isSpamNumber = false;
				
				// If the spam lookup throws SQLException the flag stays false, so the message is
				// handled as normal.
				SpamDataSource spamDataSource =  new SpamDataSource(context);
				try {
					spamDataSource.open();
					isSpamNumber = spamDataSource.isSpamNumber(address);
					spamDataSource.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				if(!isSpamNumber){

					long threadId = -1;
					
					if(intent.getAction().equals(ACTION_SMS_OLD)){
						final ContentValues values = new ContentValues();
						values.put("address", address);
						values.put("body", body);
						// The inserted row is read back to learn the thread the provider assigned;
						// threadId stays -1 when the query gives no cursor or no row.
						Uri _uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
						Cursor _cursor = context.getContentResolver().query(_uri,null,null,null,null);
						
						if(_cursor!=null){
							if(_cursor.moveToFirst()){
								threadId = _cursor.getInt(_cursor.getColumnIndex("thread_id"));
							}
							_cursor.close();
						}
						
						Log.d(TAG, "Insert SMS into database: " + address +", "+ body);
						Log.d(TAG, "Inserted Uri = " + _uri);
						
					}

					// Besides the count, this call sets lastUnreadDate, which becomes the
					// notification time below.
					int status[] = getUnread(context.getContentResolver(), "");
					
					Intent newMessageReceivedIntent = new Intent("new-message-received");
					newMessageReceivedIntent.putExtra("address", address);
					// The thread id is sent as an int cut down from the long, and the unread count
					// as a String, so listeners must read them with those types.
					newMessageReceivedIntent.putExtra("thread_id",(int)threadId);
					newMessageReceivedIntent.putExtra("unread-count",String.valueOf(status[ID_COUNT]));

				
					LocalBroadcastManager.getInstance(context).sendBroadcast(newMessageReceivedIntent);

					Intent chatHeadServiceIntent = new Intent(context, ChatHeadService.class);
					chatHeadServiceIntent.setAction("FLOAT.SMS.ACTION_NEW_MESSAGE");
					chatHeadServiceIntent.putExtra("thread_id",(int)threadId);

					chatHeadServiceIntent.putExtra("init-chat-head-manager", true);
					context.startService(chatHeadServiceIntent);
					
					String name = address;
					// name falls back to the raw address when the contacts lookup gives no cursor
					// or no row.
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
					if(cursor!=null){
						if(cursor.moveToFirst()){
							if(cursor.getCount()>0){
								name = 	cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							}
						}
					}
					if(cursor!=null){
						if(!cursor.isClosed())
							cursor.close();
					}
						SharedPreferences pref = context.getSharedPreferences("com.apps.pvt.floatsms",Context.MODE_PRIVATE);
						String selectedNotificationSoundUri = pref.getString("com.apps.pvt.floatsms.notification_sound_uri","");
						// The global notification, sound, vibration and LED flags default to on,
						// and an empty sound URI means the system default sound.
						boolean hasNotification = pref.getBoolean("com.apps.pvt.floatsms.has_notification",true);
						boolean hasNotificationSound = pref.getBoolean("com.apps.pvt.floatsms.has_notification_sound",true);
						boolean hasNotificationVibration = pref.getBoolean("com.apps.pvt.floatsms.has_notification_vibration",true);
						boolean hasNotificationLED = pref.getBoolean("com.apps.pvt.floatsms.has_notification_led",true);
						// check for conversation settings
						ConvSettingsDataSource convSettingsDataSource = new ConvSettingsDataSource(context);
						
						try {
							convSettingsDataSource.open();
							ConvSettingsModel convSettings = convSettingsDataSource.getSettings(address);
							convSettingsDataSource.close();
							
							// Conversation settings replace the global ones only when they exist
							// and isUseDefaultNotification() is 0; an empty conversation sound URI
							// keeps the global one, while the sound, vibration and LED flags are
							// then taken from the conversation. A SQLException leaves the global
							// values in place.
							if(convSettings != null && convSettings.isUseDefaultNotification() == 0){
								if(!convSettings.getSoundUri().equals(""))
									selectedNotificationSoundUri = convSettings.getSoundUri();
								
								hasNotificationSound = convSettings.isHasSound() == 1;
								hasNotificationVibration = convSettings.isHasVibration() == 1;
								hasNotificationLED = convSettings.isHasLED() == 1;
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						
						if(hasNotification){
							NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

						
							Intent changePageIntent = new Intent(context, ChatHeadService.class);
							changePageIntent.setAction("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED");
							changePageIntent.putExtra("address",address);
							changePageIntent.putExtra("init-chat-head-manager", true);
							// Each thread's notification has its own PendingIntent (request code
							// from the thread id, as its tag), so a tap opens that thread.
							PendingIntent pIntent = PendingIntent.getService(context, (int)threadId,changePageIntent,PendingIntent.FLAG_UPDATE_CURRENT);
							
							nb.setSmallIcon(R.drawable.notification_icon);
							nb.setTicker(body);
							// This is the newest unread date found by getUnread, in milliseconds.
							nb.setWhen(lastUnreadDate);
							nb.setContentTitle(name);
							nb.setContentText(body);
							nb.setContentIntent(pIntent);
							nb.setNumber(status[ID_COUNT]);
						
							changePageIntent.setFlags(changePageIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
						
							// A URI with no playable ringtone is reset to empty in the global
							// preferences, so this and later messages fall back to the default
							// sound.
							Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(selectedNotificationSoundUri));
							if (ringtone == null) {
								selectedNotificationSoundUri ="";
								SharedPreferences.Editor e = pref.edit();
								e.putString("com.apps.pvt.floatsms.notification_sound_uri",selectedNotificationSoundUri);
								e.commit();
							}

							// defaults collects system defaults: LED and vibration on with a
							// custom sound gives DEFAULT_LIGHTS | DEFAULT_VIBRATE plus an explicit
							// setSound, while an empty sound URI adds DEFAULT_SOUND instead.
							int defaults = 0;
						
							if(hasNotificationLED){

								defaults |= Notification.DEFAULT_LIGHTS;
							
							}else{

								nb.setLights(R.color.transparent, 0, 0);
								
							}
							if(hasNotificationVibration)
								defaults |= Notification.DEFAULT_VIBRATE;
						
							if(hasNotificationSound){
								if(selectedNotificationSoundUri.equals(""))
									defaults |= Notification.DEFAULT_SOUND;
								else 
									nb.setSound(Uri.parse(selectedNotificationSoundUri));
							}
						
							nb.setDefaults(defaults);
						

							nb.setAutoCancel(true);
						
							NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						
							// Notifications are keyed by tag and id. This removes the untagged
							// one, and the notify below tags by thread id, so each thread keeps
							// one entry that a later message in the same thread replaces; a thread
							// id of -1 posts untagged.
							mNotificationMgr.cancel(NOTIFICATION_ID_NEW);
						
							String tag = null;
							if(threadId>=0)
								tag = String.valueOf(threadId);
						
							mNotificationMgr.notify(tag,NOTIFICATION_ID_NEW, nb.build());

						}
				}
            }

        } else if (ACTION_MMS_OLD.equals(action) || ACTION_MMS_NEW.equals(action)) {
            // incoming MMS is not handled here
            
		}

	}

	
    /**
     * Queries unread SMS newest first and returns {thread id, count}. The thread id survives only
     * while every unread row shares it and becomes -1 once one differs; the scan stops there, but
     * the count still covers all rows. No unread rows gives {0, 0} for a null condition and {-1,
     * -1} otherwise.
     */
    private static int[] getUnreadSMS(ContentResolver cr, String statusCondition) {
        Log.d(TAG, "getUnreadSMS(cr, " + statusCondition + ")");
        Cursor c = cr.query(URI_SMS,
                Message.PROJECTION,
                "read = ?",
                Message.SELECTION_UNREAD,
                SORT);
        if (c == null || c.isClosed() || c.getCount() == 0 || !c.moveToFirst()) {
            if (statusCondition != null) {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                return new int[] {-1, -1};
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return new int[] {0, 0};
        }
        String body = c.getString(6);
        // A non-null condition must be a prefix of the newest unread body, otherwise the result is
        // {-1, -1}; condition "abc" with body "abcd" passes.
        if (statusCondition != null && (body == null || !body.startsWith(statusCondition))) {
            if (!c.isClosed()) {
                c.close();
            }
            return new int[] {-1, -1};
        }
        // Column 2 is read as the date and column 6 as the body; they replace the shared values
        // only when newer than the stored date.
        long date = c.getLong(2);
		if(date > lastUnreadDate){
            lastUnreadDate = date;
            lastUnreadBody = body;
        }

        int tid = c.getInt(3);
        while (c.moveToNext() && tid > -1) {
            if (tid != c.getInt(3)) {
                tid = -1;
            }
        }
        final int count = c.getCount();

        if (!c.isClosed()) {
            c.close();
        }
        return new int[] {tid, count};
    }
    
	private static int getUnreadSMSByThreadId(ContentResolver cr, int threadId) {
        Cursor c = cr.query(URI_SMS, Message.PROJECTION, "read = 0 AND thread_id = " + threadId, null, null);
       int res = c.getCount();
       c.close();
        return res;
    }

    
    /**
     * Same scheme as getUnreadSMS for MMS, but no body is read, so lastUnreadBody is cleared when
     * an MMS is newest, and an empty result gives {-1, -1} only for the MMS marker. The query sets
     * no sort order, so the date compared is that of the first row returned.
     */
    private static int[] getUnreadMMS(ContentResolver cr, String statusCondition) {
        Log.d(TAG, "getUnreadMMS(cr, " + statusCondition + ")");
        Cursor c = cr.query(URI_MMS, Message.PROJECTION_READ, "read = ?", Message.SELECTION_UNREAD, null);
        if (c == null || c.isClosed() || c.getCount() == 0 || !c.moveToFirst()) {
            if (MMS_BODY.equals(statusCondition)) {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                return new int[] {-1, -1};
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return new int[] {0, 0};
        }
        int tid = c.getInt(3);
        long date = c.getLong(2);
        if(date < MIN_DATE){
            // time is in seconds not millis
            date *= MILLIS;
        }
		if(date > lastUnreadDate){
            lastUnreadDate = date;
            lastUnreadBody = null;
        }
        while (c.moveToNext() && tid > -1) {
            if (tid != c.getInt(3)) {
                tid = -1;
            }
        }
        final int count = c.getCount();

        if (!c.isClosed()) {
            c.close();
        }
        return new int[] {tid, count};
    }

    private static int getUnreadMMSByThreadId(ContentResolver cr, int threadId) {
        Cursor c = cr.query(URI_MMS, Message.PROJECTION_READ, "read = 0 AND thread_id = " + threadId, null, null);
       int res = c.getCount();
       c.close();
        return res;
    }

    /**
     * The sum of unread SMS and unread MMS rows in one thread, each taken as the row count of a
     * query on read = 0 and that thread_id.
     */
    public static int getUnreadByThreadId(ContentResolver cr, int threadId) {
        return getUnreadSMSByThreadId(cr, threadId) + getUnreadMMSByThreadId(cr, threadId);
    }
 
    /**
     * Combines the SMS and MMS results into {thread id, total count}: SMS {5, 2} with MMS {0, 0}
     * gives {5, 2}; SMS {0, 0} with MMS {7, 1} gives {7, 1}; SMS {5, 2} with MMS {7, 1} gives {-1,
     * 3}, because the unread messages span two threads. A count of -1 from either lookup gives
     * {-1, -1}.
     */
    public static int[] getUnread(ContentResolver cr, String statusCondition) {
        Log.d(TAG, "getUnread(cr, " + statusCondition + ")");
        // Resetting here makes the shared date and body reflect only this call's lookups.
        lastUnreadBody = null;
        lastUnreadDate = 0L;
        final int[] retSMS;
        final int[] retMMS;
        // the MMS marker only applies to the MMS lookup
        String smsCondition = statusCondition;
        if (MMS_BODY.equals(smsCondition)) {
            smsCondition = null;
        }
        retSMS = getUnreadSMS(cr, smsCondition);
        // The MMS lookup is skipped when the SMS lookup already reported -1.
        if (retSMS[ID_COUNT] != -1) {
            retMMS = getUnreadMMS(cr, statusCondition);
            if (retMMS[ID_COUNT] != -1) {
                int[] ret = new int[] {-1, retSMS[ID_COUNT] + retMMS[ID_COUNT]};
                if (retMMS[ID_TID] > 0 && retSMS[ID_TID] != retMMS[ID_TID]) {
                    if (retSMS[ID_TID] != 0) {
                        // pure mixed threads [MMS+SMS]
                    } else {
                        ret[0] = retMMS[ID_TID];
                    }
                } else {
                    ret[0] = retSMS[ID_TID];
                }
                return ret;
            } else {
                return new int[] {-1, -1};
            }
        }
       return new int[] {-1, -1};
    }

    /**
     * Maps the send result onto the row's type: RESULT_OK marks it sent, a limit error marks it
     * failed silently, and the four radio or PDU errors mark it failed and post a failure
     * notification; any other code leaves the row unchanged.
     */
    private static void handleSent(Context context, Intent intent, int resultCode) {
        final Uri uri = intent.getData();
        Log.d("test", "sent message: " + uri + ", rc: " + resultCode);
        if (uri == null) {
            Log.w(TAG, "handleSent(null)");
        } else if (resultCode == Activity.RESULT_OK) {
            // mark as sent
            final ContentValues cv = new ContentValues(1);
            cv.put(TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            context.getContentResolver().update(uri, cv, null, null);
        } else if (resultCode == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
            // mark as failed
            final ContentValues cv = new ContentValues(1);
            cv.put(TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
            context.getContentResolver().update(uri, cv, null, null);
        } else if (resultCode == SmsManager.RESULT_ERROR_GENERIC_FAILURE || resultCode == SmsManager.RESULT_ERROR_NO_SERVICE || resultCode == SmsManager.RESULT_ERROR_NULL_PDU || resultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
            // message failed, mark as failed and notify
            final ContentValues cv = new ContentValues(1);
            cv.put(TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
            context.getContentResolver().update(uri, cv, null, null);
			
				// get sms by uri
				Cursor _cursor = context.getContentResolver().query(uri, null, null, null, null);
				// The failed message's thread id and body are read back from the same row for the
				// notification text and its tap intent.
				if(_cursor.moveToFirst()){
					
					long threadId = _cursor.getInt(_cursor.getColumnIndex("thread_id"));
					String body = _cursor.getString(_cursor.getColumnIndex("body"));
					
					NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

					
					Intent changePageIntent = new Intent(context, ChatHeadService.class);
					changePageIntent.setAction("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED");
					changePageIntent.putExtra("init-chat-head-manager", true);
					changePageIntent.putExtra("THREAD_ID",threadId);
					// Request code 0 with FLAG_UPDATE_CURRENT makes every failure notification
					// share one PendingIntent, whose THREAD_ID extra the latest failure replaces.
					PendingIntent pIntent = PendingIntent.getService(context, 0,changePageIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				
					nb.setSmallIcon(R.drawable.notification_icon);
					nb.setTicker(context.getResources().getString(R.string.Failed));
					nb.setContentTitle(context.getResources().getString(R.string.Failed));
					nb.setContentText(body);
					nb.setContentIntent(pIntent);
				
					changePageIntent.setFlags(changePageIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

					nb.setDefaults(Notification.DEFAULT_ALL);
				

					NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
					// The failure notification uses a fixed id with no tag, so each new failure
					// replaces the previous one.
					mNotificationMgr.cancel(NOTIFICATION_ID_FAILED);
				
					mNotificationMgr.notify(NOTIFICATION_ID_FAILED, nb.build());
				}
				
				if(!_cursor.isClosed())
					_cursor.close();
        }
    }
    
}

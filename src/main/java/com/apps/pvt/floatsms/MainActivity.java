/*
 * Acts as an invisible launcher: it copies the incoming action onto an intent for ChatHeadService,
 * turns the extras that action carries into extras the service reads, starts the service and
 * finishes at once. Notification-click actions also cancel the matching notification id that
 * SmsReceiver posts.
 */
package com.apps.pvt.floatsms;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		Intent chatHeadServiceIntent = new Intent(this, ChatHeadService.class);
		// The action is forwarded unchanged and init-chat-head-manager is set before any branch,
		// so ACTION_MAIN or an unmatched action reaches the service with only that flag.
		chatHeadServiceIntent.setAction(intent.getAction());
		chatHeadServiceIntent.putExtra("init-chat-head-manager", true);
	
		if(intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED")){

			chatHeadServiceIntent.putExtra("address",intent.getStringExtra("address"));
			
			// cancel the notification
			NotificationManager mNotificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationMgr.cancel(SmsReceiver.NOTIFICATION_ID_NEW);
			
		}else if(intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED")){
			long threadId = intent.getLongExtra("THREAD_ID",-1);
			chatHeadServiceIntent.putExtra("THREAD_ID",threadId);
			
			// cancel the notification
			NotificationManager mNotificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationMgr.cancel(SmsReceiver.NOTIFICATION_ID_FAILED);
			
		}else if(intent.getAction().equals(Intent.ACTION_SENDTO)){
			String stringUri = intent.getDataString();
			
			Log.d("test","send to==================" + stringUri);
			try {
				String to = null;
				// Empty data or data without a colon leaves to null, which is still put as the
				// extra; "smsto:" splits into one part because split drops trailing empty strings,
				// so to becomes "".
				if (!TextUtils.isEmpty(stringUri) && stringUri.contains(":")) {
					String[] parts = stringUri.split(":");
					if (parts.length > 1) {

                        String phoneNumber = parts[1];
                        // The leading + is kept apart because URLDecoder turns + into a space;
                        // "sms:+1555%2012" gives "+1555 12".
                        if(phoneNumber.startsWith("+"))
                            to = "+" + URLDecoder.decode(phoneNumber.substring(1), "UTF-8");
                        else
                            to = URLDecoder.decode(phoneNumber, "UTF-8");
						
					} else
						to = "";
				}
		
				Log.d("test","to===="  + to);
				chatHeadServiceIntent.putExtra("phone-number",to);
				
			} catch (UnsupportedEncodingException e) {
				Log.w("test","could not split at :", e);
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_SEND)){
			chatHeadServiceIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
			if (intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
				chatHeadServiceIntent.putExtra(Intent.EXTRA_STREAM, intent.getExtras().get(Intent.EXTRA_STREAM).toString());
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
			chatHeadServiceIntent.putExtra(Intent.EXTRA_TEXT,intent.getStringExtra(Intent.EXTRA_TEXT));
			// Each stream URI becomes a string, and the list extra is added only when EXTRA_STREAM
			// exists, so a missing stream adds no empty list.
			ArrayList<Object> streamUri = (ArrayList<Object>) intent.getExtras().get(Intent.EXTRA_STREAM);
			ArrayList<String> streamString = new ArrayList<String>();
			if (streamUri != null) {
				for(int j=0;j<streamUri.size();j++){
							
					streamString.add(streamUri.get(j).toString());
				}
			}
			if (intent.getExtras().get(Intent.EXTRA_STREAM) != null){
				chatHeadServiceIntent.putStringArrayListExtra(Intent.EXTRA_STREAM, streamString);
			}
			
		}else if(Intent.ACTION_MAIN.equals(intent.getAction())){
			Log.d("test","action main");
		}

		startService(chatHeadServiceIntent);
		finish();

	}


	
}

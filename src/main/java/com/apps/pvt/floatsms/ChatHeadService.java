/*
 * Runs the floating SMS chat-head overlay as a started service. onStartCommand routes each
 * incoming intent, by its action, to a lazily created ChatHeadManager, and mChatHeadManager is the
 * state shared by every handler. A start without the open_view flag keeps the service in the
 * foreground with a low-priority notification whose tap restarts the service with flags that
 * create and open the overlay. Shared images are uploaded by a multipart POST on a background
 * task. Orientation changes are passed to the manager and broadcast locally.
 */
package com.apps.pvt.floatsms;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.apps.pvt.listener.OnChatHeadItemRemoveListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHeadService extends Service {
	/**
	 * Static so other classes can read it; set in onCreate and updated only when a configuration
	 * change brings a different orientation.
	 */
	public static int currentOrientation					 = Configuration.ORIENTATION_UNDEFINED;
	
	
	private WindowManager mWindowManager;
	/**
	 * Null until a start intent carries the init flag; set back to null when the last chat head
	 * goes (if the notification is kept) or on destroy.
	 */
	private ChatHeadManager mChatHeadManager;
	

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients talk to the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
	
		// Records the starting orientation so the first onConfigurationChanged compares against a
		// real value instead of undefined.
		currentOrientation=this.getResources().getConfiguration().orientation;
		
		
		
	}	
	
	/**
	 * Does nothing if a manager already exists, so repeated init intents keep the existing chat
	 * heads.
	 */
	public void initChatHeadManager(){
		if (mChatHeadManager==null){
			mWindowManager=(WindowManager)this.getSystemService(WINDOW_SERVICE);
			mChatHeadManager=new ChatHeadManager(this.getApplicationContext(), mWindowManager, (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE));
			mChatHeadManager.setOnChatHeadRemoveListener(new OnChatHeadItemRemoveListener(){
				@Override
				public void onRemove(String pRemovedChatHeadName, int pRemainingCount) {
					if (pRemainingCount==0){	/* no chat head left: drop the manager, or stop the service if it should not stay in the notification area */
						SharedPreferences mSharedPreferences= ChatHeadService.this.getApplicationContext().getSharedPreferences("com.apps.pvt.floatsms",Context.MODE_PRIVATE);
						// Defaults to true when the preference was never written, so by default
						// the service stays alive and only the manager is dropped.
						boolean keepWidgetInDrawerEnabled= mSharedPreferences.getBoolean("com.apps.pvt.floatsms.always_show_on_notification_area",true);
						if(keepWidgetInDrawerEnabled){
							if(mChatHeadManager!=null){
								mChatHeadManager.removeAll();
							}
							// Clearing the reference lets the next init intent build a fresh
							// manager.
							mChatHeadManager=null;
						}else{
							ChatHeadService.this.stopSelf();
						}
					}
				}
			});
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 	
		if (intent!=null && intent.hasExtra("init-chat-head-manager") && intent.getBooleanExtra("init-chat-head-manager", true)){
			this.initChatHeadManager();
		}
		
		if(intent!=null && intent.getAction()!=null){
			if(intent.getAction().equals(Intent.ACTION_MAIN)){			
				// changeState is called only when the overlay is closed, so an already open view
				// is left as it is.
				if(mChatHeadManager!=null && !mChatHeadManager.isOpen()){
					mChatHeadManager.changeState();
				}
			}else if(intent.getAction().equals(Intent.ACTION_SENDTO)){
				if(intent.getStringExtra("phone-number")!=null && mChatHeadManager!=null){
					mChatHeadManager.openChatHeadItemWithPhoneNumber(intent.getStringExtra("phone-number"),true);
					if(!mChatHeadManager.isOpen()){
						mChatHeadManager.changeState();
					}
				}
			}else if(intent.getAction().equals("FLOAT.SMS.ACTION_NEW_MESSAGE")){
				mChatHeadManager.updateUnreadCount();
				
				// The thread id is read as an int with -1 as default; a negative value means no
				// thread, and then only the unread count is refreshed.
				int threadId=intent.getIntExtra("thread_id", -1);
				if(threadId>=0){
					// The second argument is true only when the overlay is currently closed.
					boolean autoOpenChatHead= !mChatHeadManager.isOpen();
					mChatHeadManager.openChatHeadItemWithThreadId(threadId,autoOpenChatHead);
				}
				
			}else if(intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_CLICKED")){
				
				if(!mChatHeadManager.isOpen()){
					// Position 0 is set before changeState so the overlay opens on its first
					// position; the conversation for the sender address is then opened.
					mChatHeadManager.setCurrentPosition(0);
					mChatHeadManager.changeState();
				}
				mChatHeadManager.openChatHeadItemWithPhoneNumber(intent.getStringExtra("address"), true);
				
				
			}else if(intent.getAction().equals("FLOAT.SMS.ACTION_NOTIFICATION_FAILED_CLICKED")){
				if(!mChatHeadManager.isOpen()){
					mChatHeadManager.setCurrentPosition(0);
					mChatHeadManager.changeState();
				}
				// Read as a long under the upper-case key, with -1 when the extra is absent.
				long threadid=intent.getLongExtra("THREAD_ID", -1);
				mChatHeadManager.openChatHeadItemWithThreadId(threadid, true);
				
			}else if(intent.getAction().equals(Intent.ACTION_SEND)){
				Log.d("test","text = "+ intent.getStringExtra(Intent.EXTRA_TEXT));
				// A missing text becomes an empty string, so a new-message head is opened even for
				// a share that has only a stream.
				String text=intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text==null)
					text="";
				mChatHeadManager.openNewMessageChatHead(text);
				if(!mChatHeadManager.isOpen()){
					mChatHeadManager.changeState();
				}
				if(intent.hasExtra(Intent.EXTRA_STREAM)){
					// The stream extra is turned to a string and parsed back into a Uri; the path
					// is "" when the scheme is neither file nor content or the query gives no
					// path.
					String realPath=getRealPathFromURI(this.getBaseContext(), Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString()));
					if(realPath!=""){
						// The upload runs off the main thread; its result is only logged.
						new UploadImageToServerAsyncTask().execute(realPath);
					}
				}
			}else if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
				Log.d("test","text = "+ intent.getStringExtra(Intent.EXTRA_TEXT));
				String text=intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text==null)
					text="";
				mChatHeadManager.openNewMessageChatHead(text);
				if(!mChatHeadManager.isOpen()){
					mChatHeadManager.changeState();
				}
				if(intent.hasExtra(Intent.EXTRA_STREAM)){
					// For several shared items the URIs are only logged; nothing is uploaded.
					ArrayList<Uri> stream = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					for (int i = 0; stream != null && i < stream.size(); i++){
						Log.d("test", "stream["+i+"] ="+stream.get(i));
					}	
				}
			}			
		}
		
		// Notification taps carry open_view=true and open the overlay without posting the
		// notification again; every other start, including a sticky restart with a null intent,
		// takes the else branch.
		if(intent!=null && intent.hasExtra("open_view") && intent.getBooleanExtra("open_view", false)){
			if(!mChatHeadManager.isOpen()){
				mChatHeadManager.changeState();
				mChatHeadManager.setCurrentPosition(0);		// open main view if you were on sms view
			}
		}else{		
		
			// The tap intent comes back to this service with both flags set, so the manager is
			// created if needed and the view opened.
			Intent openViewIntent= new Intent(this,ChatHeadService.class);
			openViewIntent.setAction("FLOAT.SMS.ACTION_START_FROM_NOTIFICATION");
			openViewIntent.putExtra("open_view", true);
			openViewIntent.putExtra("init-chat-head-manager", true);
			PendingIntent pintent = PendingIntent.getService(this, 0, openViewIntent,0);		
			
			Notification.Builder notificationBuilder= new Notification.Builder(this.getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(this.getResources().getString(R.string.app_name))		
				.setContentIntent(pintent)
				.setContentTitle(this.getResources().getString(R.string.app_name))
				.setContentText(this.getResources().getString(R.string.tap_to_open));
			Notification notif;
		
			// Builder.build() exists from API 16; older platforms use getNotification().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				notif = notificationBuilder.getNotification();
			}else{
				notif = notificationBuilder.build();
			}
		           
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		      // Minimum priority, set from API 16 on, places the notification low in the drawer.
		      notif.priority= Notification.PRIORITY_MIN;
		    }
		        
			// The fixed id means repeated starts replace the same foreground notification rather
			// than adding new ones.
			this.startForeground(86, notif);			
		}
		// START_STICKY makes the system restart the service after a kill, possibly with a null
		// intent, which the null checks above allow for.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Chat heads are removed before the reference is dropped.
		if(mChatHeadManager!=null){
			mChatHeadManager.removeAll();
		}
		mChatHeadManager=null;
		super.onDestroy();
	}
	
	public static String getRealPathFromURI(Context context, Uri contentUri) {		//returns the image real path from the uri
	      String realPath="";
	      if(contentUri.toString().indexOf("file:/")==0){
	    	  File file =new File(contentUri.getPath());
	    	  realPath=file.getAbsolutePath();
	      }else if(contentUri.toString().indexOf("content:")==0){
		      // Only the media-store DATA column, which holds the file path, is requested.
		      String[] proj = { MediaStore.Images.Media.DATA };
		      Cursor cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		      // Only a row with a path column (a media-store image) gives a path; else it stays "".
		      if (cursor != null) {
			      int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			      if (column_index >= 0 && cursor.moveToFirst()) {
				      realPath=cursor.getString(column_index);
			      }
			      cursor.close();
		      }
	      }	      
	      return realPath;
	   }
	
	private String uploadImageToServer(String imagePath){
		File img=new File(imagePath);
		// The body has two parts: the file under "upload" and the text "json" under "format".
		MultipartEntityBuilder builder=MultipartEntityBuilder.create()
				.addPart("upload", new FileBody(img))
				.addPart("format", new StringBody("json", ContentType.TEXT_PLAIN));
		
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		
		HttpClient httpclient = new DefaultHttpClient();
		// The endpoint comes from the app preferences, with a built-in default when none is
		// stored.
		HttpPost httppost = new HttpPost(getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).getString("com.apps.pvt.floatsms.upload_url", "http://uploads.im/api"));
		HttpResponse response ;
		HttpEntity resEntity;
		String response_str;
		JSONObject json;
		int status_code;
		String imgUrl="";
		
		httppost.setEntity(builder.build());
		try {
			response = httpclient.execute(httppost);
			resEntity = response.getEntity();
			response_str=EntityUtils.toString(resEntity);
			Log.d("test", "response_str ="+response_str);	
			json=new JSONObject(response_str);
			Log.d("test", "status code ="+json.getInt("status_code"));
			status_code=json.getInt("status_code");
			// A URL is taken from data.img_url only when the JSON status_code is 200; a network or
			// parse error is printed and "" returned, so "" signals failure to the caller.
			if(status_code==200){
				imgUrl=json.getJSONObject("data").get("img_url").toString();
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e){
			e.printStackTrace();
		}		
		return imgUrl;
		
	}
	
	private class UploadImageToServerAsyncTask extends AsyncTask<String, Integer, Map<String,String>>{
		@Override
		protected Map<String, String> doInBackground(String... params) {
			// Only the first path is uploaded; the task is started with exactly one.
			String imgUrl=uploadImageToServer(params[0]);			
			Map<String, String> res =new HashMap<String, String>();
			res.put("file_path",params[0]);
			res.put("img_url",imgUrl);
			return res;
		}
		@Override
		protected void onPostExecute(Map<String,String> result){
			Log.d("test","upload done for file:"+result.get("file_path")+" and result ="+result.get("img_url"));
			// An empty URL is how uploadImageToServer reports a failed upload.
			if(result.get("img_url")==""){
				Log.d("test", "upload failed");
			}else{
				Log.d("test", "upload successfully");
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("test","configuration changed");
		// Configuration changes that leave the orientation the same are ignored, so the manager
		// and listeners are told only of real rotations.
		if(newConfig.orientation!=currentOrientation){
			currentOrientation=newConfig.orientation;
			if(mChatHeadManager!=null){
				mChatHeadManager.orientationChange(newConfig.orientation);
			}
			
			// A local broadcast reaches only receivers in this app's process, carrying the new
			// orientation under "orientation".
			Intent broadcastIntent=new Intent("orientation-change");
			broadcastIntent.putExtra("orientation", currentOrientation);
			LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(broadcastIntent);
		}
		
		super.onConfigurationChanged(newConfig);
	}
}

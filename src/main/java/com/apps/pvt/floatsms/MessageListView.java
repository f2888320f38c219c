/*
 * Builds one floating SMS conversation screen as a RelativeLayout: it inflates the layout, then
 * wires a message list, a recipient box with contact suggestions, a message input with a part
 * counter, a long-press message menu, an action list for telephone links, an options menu, an
 * optional banner ad and a settings panel. Sending runs through send, which gets or creates a
 * thread id, inserts an outbox row, turns a new conversation into an existing one by rebuilding
 * the list through handleMessageListView, posts a local broadcast, and hands the radio work to a
 * background task. Listeners share state through fields such as mConversationInfo,
 * mIsNewConversation, mLongPressedPosition and mLinkClickedUrl: one listener sets a field and a
 * later one reads it. The owner calls setAsCurrentMessageView(true) so that link clicks reach this
 * view, and calls close to unregister the local receiver, free the ad unit id and close cursors.
 */
package com.apps.pvt.floatsms;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.adapter.MessageAdapter;
import com.apps.pvt.adapter.MobilePhoneAdapter;
import com.apps.pvt.customview.CHListView;
import com.apps.pvt.listener.OnContentChanged;
import com.apps.pvt.listener.OnDraftMessageChangeListener;
import com.apps.pvt.listener.OnLinkClickedListener;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnUpdateConversationInfo;
import com.apps.pvt.model.Message;
import com.apps.pvt.model.SMSConversationModel;
import com.apps.pvt.utils.CustomLinkMovementMethod;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListView extends RelativeLayout {
	/**
	 * Action of the delivery-report intents built per message part in SendMessageAsyncTask; they
	 * target SmsReceiver and carry the inserted row's uri as data.
	 */
	public static final String MESSAGE_DELIVERED_ACTION = "com.android.sms.transaction.MESSAGE_DELIVERED";
	
	/**
	 * Column names used when send inserts its row into the SMS provider; TYPE is public, so other
	 * classes can use it too.
	 */
	private static String ADDRESS = "address";
	private static String READ = "read";
	public static String TYPE = "type";
	private static String BODY = "body";
	/**
	 * Provider uri that send inserts into; the uri returned by that insert names the row in later
	 * sent and delivered callbacks.
	 */
	public static Uri URI_SENT = Uri.parse("content://sms/sent");
	/**
	 * Action of the sent-status intents built for each message part; it is also fired directly
	 * when sending throws.
	 */
	public static String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
	
	/**
	 * Full clicked link including its scheme, set by the link listener in setAsCurrentMessageView.
	 * The telephone actions read it: for "tel:555", Call uses it as is, Send message turns it into
	 * "sms:555", and Add contact strips it to "555".
	 */
	private String mLinkClickedUrl;
	/**
	 * Stays null for a new conversation until the first send builds it in handleMessageListView;
	 * close sets it back to null.
	 */
	private MessageAdapter mMessageAdapter;
	private OnRequestChangeStateToClose mOnRequestChangeStateToClose;
	
	private boolean mIsCurrentMessageView = false;
	private OnUpdateConversationInfo mOnUpdateConversationInfo;
	/**
	 * Last recipient string built by a suggestion click, in the form "Name<number>,...,".
	 */
	private String mTo = "";
	/**
	 * Set from the long-pressed row view's id and read later by the resend, delete and copy items;
	 * it is -1 until the first long press.
	 */
	int mLongPressedPosition = -1;
	
	/**
	 * Exists only while the settings panel is shown; hideSettings removes it and sets it to null.
	 */
	ConversationSettings mSettingView;

	Context mContext;
	SMSConversationModel mConversationInfo;
	/**
	 * Selects the recipient source. While true, numbers are parsed from the recipient box. The
	 * first non-empty send sets it to false and loads mConversationInfo.
	 */
	boolean mIsNewConversation;
	EditText mRecipients;
	CHListView mMessageListView;
	EditText mInputBox;
	MobilePhoneAdapter mMobilePhoneAdapter;
	ListView mRecipientSuggestListView;
	
	ListView mAddContactSearchListView;
	LinearLayout mAddContactHeader;
	EditText mAddContactSearchBox;
	
	RelativeLayout mLongClickMenu;
	TextView mDeleteButton;
	TextView mResendButton;
	TextView mCopyButton;
	
	private RelativeLayout mTelActionList;
	private TextView mTelActionTitle;
	private TextView mTelActionCall;
	private TextView mTelActionSendMessage;
	private TextView mTelActionAddToContacts;
	
	RelativeLayout mMenu;
	TextView mCallMenuItem;
	TextView mRemoveAdMenuItem;
	TextView mAddContactMenuItem;
	TextView mDeleteMenuItem;
	TextView mReviewMenuItem;
	TextView mSettingsMenuItem;
	
	LinearLayout mSettingContainer;
	private AdView mAdView;
	
	/**
	 * When pIsNewConversation is false, pConversationInfo must be non-null, because
	 * handleMessageListView reads its id, names and thumbnail straight away. Fields are assigned
	 * in order down the constructor. Listeners installed early read later fields only when they
	 * run, which is after construction.
	 */
	public MessageListView(Context context, SMSConversationModel pConversationInfo,
			AdapterView.OnItemClickListener pItemClickListener, boolean pIsNewConversation)
	{
		super(context);
		mContext = context;
		mConversationInfo = pConversationInfo;
		mIsNewConversation = pIsNewConversation;
		LayoutInflater _inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with this view as root attaches the layout's children here, so findViewById on
		// this view and on _container find the same views.
		RelativeLayout _container = (RelativeLayout) _inflate.inflate(R.layout.message_list, this);
		
		mRecipients = (EditText) _container.findViewById(R.id.message_list_contact_info);
		
		mMessageListView = (CHListView) findViewById(R.id.message_list_list_view);
		// Has to come after mRecipients and mMessageListView are found, because it fills the
		// recipient box and sets the list adapter.
		handleMessageListView();
		
		mInputBox = (EditText) _container.findViewById(R.id.message_list_input_box);
		// The banner hides while the input box has focus and comes back when focus leaves. mAdView
		// is null when no ad was built, so both branches check it.
		mInputBox.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mAdView != null)
					{
						mAdView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (mAdView != null)
					{
						mAdView.setVisibility(View.VISIBLE);
					}
				}
			}
			
		});
		
		TextView _lengthCount = (TextView)findViewById(R.id.message_list_remaining_character_count);
		// This starting text stays until the first edit. After that, the watcher below either
		// hides the view or shows the number of SMS parts.
		_lengthCount.setText(String.valueOf(SmsMessage.MAX_USER_DATA_SEPTETS));
		
		mInputBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				SmsManager smsmgr = SmsManager.getDefault();
            	// divideMessage splits the current text into SMS-sized parts. Text that fits one
            	// part hides the counter. Text that needs three parts shows "3", so the view
            	// counts parts, not characters.
            	ArrayList<String> messages = smsmgr.divideMessage(mInputBox.getText().toString());
            	TextView _lengthCount = (TextView)findViewById(R.id.message_list_remaining_character_count);
            	if (messages.size() > 1)
            	{
            		if (_lengthCount.getVisibility() == View.GONE)
            			_lengthCount.setVisibility(View.VISIBLE);
            		_lengthCount.setText(String.valueOf(messages.size()));
            	}
            	else
            	{
            		if (_lengthCount.getVisibility() == View.VISIBLE)
            			_lengthCount.setVisibility(View.GONE);
            	}
			}
		});
		
		// List suggest for the top recipents
		mMobilePhoneAdapter = new MobilePhoneAdapter(mContext);
		mRecipientSuggestListView = (ListView) _container.findViewById(R.id.recipient_suggest_list_view);
		mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
		mRecipients.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The search term is the last comma segment before the cursor. For "Ann<5>,Bo"
				// with the cursor at the end, the segments are ["Ann<5>", "Bo"] and the search is
				// "Bo". An empty box splits to [""], giving length 0, so the list hides.
				int _cursorPosition = mRecipients.getSelectionStart();
				CharSequence _beforeCursor = mRecipients.getText().subSequence(0, _cursorPosition);
				String[] _segments = _beforeCursor.toString().split(",");
				String _searching = _segments.length > 0 ? _segments[_segments.length - 1] : "";
				if (_searching.length() >= 1)
				{
					mRecipientSuggestListView.setVisibility(View.VISIBLE);
					// The query result replaces the adapter's cursor, and the list is told its
					// data changed so it redraws with the new matches.
					Cursor _c = mMobilePhoneAdapter.runQueryOnBackgroundThread(_searching);
					mMobilePhoneAdapter.changeCursor(_c);
					mMobilePhoneAdapter.notifyDataSetChanged();
				}
				else
				{
					mRecipientSuggestListView.setVisibility(View.GONE);
				}
				
				// String.split drops trailing empty pieces, so "Ann<5>," with the cursor after the
				// comma yields the search "Ann<5>" and shows the list. This check hides it again
				// whenever the character just before the cursor is a comma.
				if (mRecipients.getText().length() > 0 && _cursorPosition > 0)
				{
					if (mRecipients.getText().subSequence(_cursorPosition - 1, _cursorPosition).toString().equals(","))
					{
						mRecipientSuggestListView.setVisibility(View.GONE);
					}
				}
			}
		});
		mRecipients.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the suggestion list and brings back the ad. Gaining focus
				// hides the ad, the same way the input box does.
				if (!hasFocus)
				{
					mRecipientSuggestListView.setVisibility(View.GONE);
					if (mAdView != null)
					{
						mAdView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (mAdView != null)
					{
						mAdView.setVisibility(View.GONE);
					}
				}
			}
			
		});
		mRecipientSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen contact replaces the segment being typed, and the text after the
				// cursor is kept. Example: "Ann<1>,Bo" with the cursor at the end gives segments
				// ["Ann<1>", "Bo"], which become ["Ann<1>", chosen]. The result is "Ann<1>," +
				// chosen + "," + "", and the cursor lands after the new comma, ready for the next
				// name.
				Cursor _c = (Cursor)parent.getItemAtPosition(position);
				String _newRecipient = ((MobilePhoneAdapter)parent.getAdapter()).convertToString(_c);
				
				String _beforePart = mRecipients.getText().toString().substring(0, mRecipients.getSelectionStart());
				String _afterPart = mRecipients.getText().toString().substring(mRecipients.getSelectionStart(), mRecipients.length());
				
				String[] _segments = _beforePart.split(",");
				_segments[_segments.length - 1] = _newRecipient;
				
				_beforePart = "";
				for (int i = 0; i < _segments.length; i++)
				{
					if (_beforePart != "")
						_beforePart += ",";
					
					_beforePart += _segments[i];
				}
				
				// Doubled commas collapse, then one trailing comma on the front part and one
				// leading comma on the back part are removed, so that joining the two with a
				// single comma never leaves an empty recipient between them.
				_beforePart = _beforePart.replace(",,", ",");
				_afterPart = _afterPart.replace(",,", ",");
				
				if (_beforePart.endsWith(","))
				{
					_beforePart = _beforePart.substring(0, _beforePart.length() - 1);
				}
				
				if (_afterPart.startsWith(","))
				{
					_afterPart = _afterPart.substring(1, _afterPart.length());
				}
				
				mTo = _beforePart + "," + _afterPart;
				
				mRecipients.setText(mTo);
				// Places the cursor just after the comma that follows the inserted recipient; this
				// is beforePart's length plus one.
				mRecipients.setSelection(_beforePart.length() + 1);
				mRecipientSuggestListView.setVisibility(View.GONE);
			}
			
		});
		
		// List suggestion in add contact search box
		mAddContactSearchListView = (ListView)_container.findViewById(R.id.add_contact_list_view_search);
		mAddContactHeader = (LinearLayout)_container.findViewById(R.id.add_contact_search_header);
		mAddContactSearchBox = (EditText)_container.findViewById(R.id.message_list_add_contact_search_box);
		RelativeLayout _addContactBtn = (RelativeLayout)_container.findViewById(R.id.add_contact_button);
		// Opens the contact search overlay. It binds the same MobilePhoneAdapter that feeds the
		// recipient suggestions, starting from an empty query, so both lists share one cursor.
		_addContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAddContactHeader.setVisibility(View.VISIBLE);
				mAddContactSearchListView.setVisibility(View.VISIBLE);
				mAddContactSearchBox.setText("");
				mMobilePhoneAdapter.changeCursor(mMobilePhoneAdapter.runQueryOnBackgroundThread(""));
				mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				mAddContactSearchBox.requestFocus();
			}
			
		});
		RelativeLayout _addContactBack = (RelativeLayout)_container.findViewById(R.id.add_contact_back);
		_addContactBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addContactDone();
			}
		});
		
		// Each edit re-runs the contact query. An empty box sends the same empty query as opening
		// the overlay.
		mAddContactSearchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String _search = "";
				if (mAddContactSearchBox.length() > 0)
				{
					_search = mAddContactSearchBox.getText().toString();
				}
				mMobilePhoneAdapter.changeCursor(mMobilePhoneAdapter.runQueryOnBackgroundThread(_search));
				mMobilePhoneAdapter.notifyDataSetChanged();
			}
		});
		
		// The adapter's string for the chosen contact is appended to the message body after one
		// space, then the overlay closes and the keyboard hides.
		mAddContactSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor _c = (Cursor)parent.getItemAtPosition(position);
				String _res = mMobilePhoneAdapter.convertToString(_c);
				
				mInputBox.setText(mInputBox.getText() + " " + _res);
				
				addContactDone();
			}
		});
		
		// Menu when long pressing on a list item
		mLongClickMenu = (RelativeLayout)_container.findViewById(R.id.message_list_long_click_item_menu);
		// A tap on the menu's container, outside any item, only closes the menu.
		mLongClickMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLongClickMenu.setVisibility(View.GONE);
			}
		});
		mDeleteButton = (TextView)_container.findViewById(R.id.message_list_long_click_item_menu_delete);
		mResendButton = (TextView)_container.findViewById(R.id.message_list_long_click_item_menu_resend);
		mCopyButton = (TextView)_container.findViewById(R.id.message_list_long_click_item_menu_copy);
		// Resend deletes the failed row first and then sends its body as a new message. Recipients
		// come as in the send button: the stored numbers of an existing conversation, else those
		// parsed from the recipient box.
		mResendButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	// Every item in these overlays uses the same touch pattern: ACTION_DOWN sets the
	        	// highlight background, and ACTION_UP or ACTION_CANCEL runs the action only when
	        	// the final point lies inside the view's bounds, then clears the highlight.
	        	// Returning true consumes the whole gesture, so the action runs at most once per
	        	// touch.
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
		            	mResendButton.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
		            case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	mLongClickMenu.setVisibility(View.GONE);
		        			// The failed row at the long-pressed position is deleted from the
		        			// provider before its body is sent again, so the resent message gets a
		        			// new row.
		        			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
		        			Message _message = Message.getMessage(null, _c);
		        			mContext.getContentResolver().delete(_message.getUri(), null, null);
		        			
		        			// Each comma entry, with spaces removed, is reduced to the text
		        			// between '<' and '>' when both are present. For example,
		        			// "Ann<555>,777" gives "555,777".
		        			String[] _recipients = mRecipients.getText().toString().replace(" ", "").split(",");
		        			String _numbers = "";
		        			Log.d("test","sendBtn:recipients=" + mRecipients.getText().toString().replace(" ", ""));
		        			for (int i = 0 ; i < _recipients.length; i++)
		        			{
		        				Log.d("test","sendBtn::i = " + i + ":" + _recipients[i]);
		        				int idx1 = _recipients[i].indexOf("<");
		        				int idx2 = _recipients[i].indexOf(">");
		        				String _number = _recipients[i];
		        				if (idx1 >= 0 && idx2 >= 0)
		        				{
		        					_number = _recipients[i].substring(idx1 + 1, idx2);
		        				}
		        				
		        				if (_numbers.length() > 0)
		        					_numbers += ",";
		        				_numbers += _number;
		        			}
		        			
				        	// A stored conversation is preferred; the parsed numbers are used only
				        	// for a new conversation or when no conversation info exists.
				        	send(mIsNewConversation || mConversationInfo == null ? _numbers : mConversationInfo.getRecipientNumbers(), _message.getBody().toString());
		                }
		                mResendButton.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		mDeleteButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN: {
		            	mDeleteButton.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	// Deletes the message row by its uri through the content resolver;
		                	// nothing else in the view is changed here.
		                	mLongClickMenu.setVisibility(View.GONE);
		        			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
		        			Message _message = Message.getMessage(null, _c);
		        			mContext.getContentResolver().delete(_message.getUri(), null, null);
		                }
		                mDeleteButton.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		mCopyButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mCopyButton.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	mLongClickMenu.setVisibility(View.GONE);
		        			// Copies the body of the long-pressed message as plain text with an
		        			// empty clip label.
		        			ClipboardManager _cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		        			Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
		        			ClipData _data = ClipData.newPlainText("", Message.getMessage(null, _c).getBody());
		        			_cm.setPrimaryClip(_data);
		                }
		                mCopyButton.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		// Telephony action list after click on a telephone number
		mTelActionList = (RelativeLayout) _container.findViewById(R.id.message_list_tel_action_list);
		mTelActionTitle = (TextView) _container.findViewById(R.id.message_list_tel_action_list_title);
		mTelActionCall = (TextView) _container.findViewById(R.id.message_list_tel_action_list_item_Call);
		mTelActionSendMessage = (TextView)_container.findViewById(R.id.message_list_tel_action_list_item_send_message);
		mTelActionAddToContacts = (TextView)_container.findViewById(R.id.message_list_tel_action_list_item_add_contact);
		// A tap on the dimmed container outside the items only closes the action list.
		mTelActionList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTelActionList.setVisibility(View.GONE);
			}
		});
		
		mTelActionCall.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN: {
	            		mTelActionCall.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	mTelActionList.setVisibility(View.GONE);
		                	// The stored link is used unchanged as a call uri.
		                	// queryIntentActivities checks for a handler before startActivity. The
		                	// close request goes out whether or not an activity was started.
		                	Intent _intent = new Intent(Intent.ACTION_CALL, Uri.parse(mLinkClickedUrl));
		        			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
		        			if (activityList.size() > 0)
		        				mContext.startActivity(_intent);
		        			if (mOnRequestChangeStateToClose != null)
		        			{
		        				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		        			}
		                }
		                mTelActionCall.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mTelActionSendMessage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN: {
		            	mTelActionSendMessage.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	mTelActionList.setVisibility(View.GONE);
		                	// Replacing "tel" with "sms" turns "tel:555" into "sms:555", which
		                	// ACTION_SENDTO opens in a messaging app.
		                	Intent _intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mLinkClickedUrl.replace("tel","sms")));
		        			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
		        			if (activityList.size() > 0)
	        					mContext.startActivity(_intent);
		        			if (mOnRequestChangeStateToClose != null)
		        				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		                }
		                mTelActionSendMessage.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mTelActionAddToContacts.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN: {
	            		mTelActionAddToContacts.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	mTelActionList.setVisibility(View.GONE);
		                	// Opens a new-contact form with the number pre-filled; the number is
		                	// the link with "tel:" removed.
		                	Intent intent = new Intent(Intent.ACTION_INSERT);
		                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		                	String _number = mLinkClickedUrl.replace("tel:", "");
		                	intent.putExtra(ContactsContract.Intents.Insert.PHONE, _number);
		                	List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		        			if (activityList.size() > 0)
	        					mContext.startActivity(intent);
		        			if (mOnRequestChangeStateToClose != null)
		        				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		                }
		                mTelActionAddToContacts.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		
		ImageButton _sendBtn = (ImageButton)_container.findViewById(R.id.message_list_send_btn);
		_sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a stored conversation the recipients come from the box. An empty box
				// shows a toast and returns before the input is cleared, so the typed text
				// survives.
				if (mIsNewConversation || mConversationInfo == null) {
					if (mRecipients.getText().length() == 0) {
						Toast.makeText(mContext, R.string.no_receiver, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Uses the same '<' and '>' extraction as resend: "Ann<555>, 777" loses its
					// space and gives "555,777".
					String[] _recipients = mRecipients.getText().toString().replace(" ", "").split(",");
					String _numbers = "";
					for (int i = 0; i < _recipients.length; i++)
					{
						int idx1 = _recipients[i].indexOf("<");
						int idx2 = _recipients[i].indexOf(">");
						String _number = _recipients[i];
						if (idx1 >= 0 && idx2 >= 0)
						{
							_number = _recipients[i].substring(idx1 + 1, idx2);
						}
						
						if (_numbers.length() > 0)
							_numbers += ",";
						_numbers += _number;
					}
					
		        	send(_numbers, mInputBox.getText().toString());
				}
				else
				{
					// An existing conversation always sends to its stored recipient numbers,
					// whatever the recipient box shows.
					send(mConversationInfo.getRecipientNumbers(), mInputBox.getText().toString());
				}
				
				// Clearing is safe here, since send already received the text as an argument.
				mInputBox.setText("");
			}
		});
		
		// One button toggles the options menu. showMenu opens it only while this button is
		// visible.
		RelativeLayout _menuBtn = (RelativeLayout)findViewById(R.id.message_list_menu_btn);
		_menuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMenu.getVisibility() == View.VISIBLE)
				{
					hideMenu();
				}
				else
				{
					showMenu();
				}
			}
		});
		
		mMenu = (RelativeLayout)findViewById(R.id.message_list_menu_container);
		
		mCallMenuItem = (TextView)findViewById(R.id.message_list_menu_item_call);
		
		mRemoveAdMenuItem = (TextView)findViewById(R.id.message_list_menu_item_remove_ad);
		// The remove-ad item and its separator are hidden unless ChatHeadManager.isFreeVersion is
		// true.
		if (!ChatHeadManager.isFreeVersion)
		{
			mRemoveAdMenuItem.setVisibility(View.GONE);
			findViewById(R.id.message_list_menu_item_remove_ad_separator).setVisibility(View.GONE);
		}
		
		mAddContactMenuItem = (TextView)findViewById(R.id.message_list_menu_item_add_contact);
		
		mDeleteMenuItem = (TextView)findViewById(R.id.message_list_menu_item_delete);
		
		mReviewMenuItem = (TextView)findViewById(R.id.message_list_menu_item_rate);
		
		mMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		
		mCallMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mCallMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		                	// Calls the first stored number. For "555,777" that is "555". The menu
		                	// button is visible only for an existing conversation, which is where
		                	// mConversationInfo is set.
		                	callTo(mConversationInfo.getRecipientNumbers().split(",")[0]);
		                }
		                mCallMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mRemoveAdMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
		            	mRemoveAdMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		    	            Intent intent = new Intent(Intent.ACTION_VIEW);
		    	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	            // Tries the store app's scheme first and falls back to the web page.
		    	            // The close request is sent only after one of them opens; if neither
		    	            // opens, a toast is shown.
		    	            intent.setData(Uri.parse("market://details?id=com.apps.pvt.formalfloatsms"));
		    	            if (!startReviewAndRateActivity(intent))
		    	            {
		    	                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.formalfloatsms"));
		    	                if (!startReviewAndRateActivity(intent))
		    	                {
		    	                    Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
		    	                }
		    	                else
		    	                {
		    	                	if (mOnRequestChangeStateToClose != null)
		            					mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		    	                }
		    	            }
		    	            else
		    	            {
		    	            	if (mOnRequestChangeStateToClose != null)
		    	            		mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		    	            }
		                }
		                mRemoveAdMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mAddContactMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mAddContactMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		                	// Adds the first stored recipient number to contacts, using the same
		                	// first-number rule as Call.
		                	addToContact(mConversationInfo.getRecipientNumbers().split(",")[0]);
		                }
		                mAddContactMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mDeleteMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mDeleteMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		                	
		                	// The conversation is not deleted here; a local broadcast carries its
		                	// id to whichever receiver handles the deletion. Nothing is sent when
		                	// there is no conversation info.
		                	if (mConversationInfo != null)
		                	{
		                		Intent _broadcastIntent = new Intent("delete-conversation-from-message-list-view");
		                		_broadcastIntent.putExtra("conversation_id", mConversationInfo.getId());
		                		LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcastIntent);
		                	}
		                }
		                mDeleteMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mReviewMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mReviewMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		                	
		                	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	            // Same two-step open as the remove-ad item, but for this app's own
		    	            // store page.
		    	            intent.setData(Uri.parse("market://details?id=com.apps.pvt.floatsms"));
		    	            if (!startReviewAndRateActivity(intent))
		    	            {
		    	                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.floatsms"));
		    	                if (!startReviewAndRateActivity(intent))
		    	                {
		    	                    Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
		    	                }
		    	                else
		    	                {
		    	                	if (mOnRequestChangeStateToClose != null)
		            					mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		    	                }
		    	            }
		    	            else
		    	            {
		    	            	if (mOnRequestChangeStateToClose != null)
		            				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
		    	            }
		                }
		                mReviewMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		mSettingsMenuItem = (TextView)findViewById(R.id.message_list_menu_item_settings);
		// The settings item and its separator are hidden for conversations with more than one
		// recipient; ConversationSettings is built from the recipient numbers.
		if (mConversationInfo != null && mConversationInfo.getRecipientCount() > 1)
		{
			mSettingsMenuItem.setVisibility(View.GONE);
			findViewById(R.id.message_list_menu_item_settings_separator).setVisibility(View.GONE);
		}
		mSettingContainer = (LinearLayout)findViewById(R.id.message_list_settings_container);
		mSettingsMenuItem.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
	            		mSettingsMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
		                break;
		            }
	            	case MotionEvent.ACTION_CANCEL:
		            case MotionEvent.ACTION_UP: {
		                if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight())
		                {
		                	hideMenu();
		                	showSettings();
		                }
		                mSettingsMenuItem.setBackgroundResource(R.color.transparent);
		                break;
		            }
		        }
	        	return true;
			}
		});
		
		// Ads
		String _adUnitId = "";
		for (int i = 0 ; i < ChatHeadManager.messageListAdUnitIds.size(); i++)
		{
			if (!ChatHeadManager.usedMessageListAdUnitIds.contains(ChatHeadManager.messageListAdUnitIds.get(i)))
			{
				_adUnitId = ChatHeadManager.messageListAdUnitIds.get(i);
				ChatHeadManager.usedMessageListAdUnitIds.add(_adUnitId);
				break;
			}
		}
		
		if (ChatHeadManager.isFreeVersion && !_adUnitId.equals(""))
		{
			// A standard banner is created in code and added to the layout's ad container. Its
			// visibility is then driven by the focus listeners and by the orientation broadcast.
			mAdView = new AdView(mContext);
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdUnitId(_adUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null)
				mAdView.loadAd(adRequest);
			RelativeLayout _adContainer = (RelativeLayout)_container.findViewById(R.id.message_list_ad_container);
			_adContainer.addView(mAdView);
		}
		
		// One receiver listens for three local actions; close unregisters it.
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Font-Type-Changed"));
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Theme-Color-Changed"));
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("orientation-change"));
		
		// Runs last, because it styles views that were looked up earlier in this constructor.
		updateTheme();
	}
	
	private void showSettings()
	{
		// A new settings view is built on each open, for this conversation's recipient numbers;
		// its back action calls hideSettings.
		mSettingView = new ConversationSettings(mContext, mConversationInfo.getRecipientNumbers());
		mSettingView.setOnBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSettings();
			}
		});
		mSettingContainer.addView(mSettingView);
		mSettingContainer.setVisibility(View.VISIBLE);
	}
	private void hideSettings()
	{
		// Removing the view and dropping the reference mean the next showSettings starts with a
		// new panel.
		mSettingContainer.removeView(mSettingView);
		mSettingView = null;
		mSettingContainer.setVisibility(View.GONE);
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a font or theme change, the view restyles itself, then detaches and re-attaches
			// the message adapter so that existing rows are rebuilt with the new style. The
			// suggestion lists are re-attached only while they are visible.
			if (intent.getAction().equals("Setting-Font-Type-Changed"))
			{
				updateTheme();
				mMessageListView.setAdapter(null);
				if (mMessageAdapter != null)
					mMessageAdapter.updateTheme();
				mMessageListView.setAdapter(mMessageAdapter);
				if (mRecipientSuggestListView.getVisibility() == View.VISIBLE)
				{
					mRecipientSuggestListView.setAdapter(null);
					mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
				}
				if (mAddContactSearchListView.getVisibility() == View.VISIBLE)
				{
					mAddContactSearchListView.setAdapter(null);
					mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				}
			}
			else if (intent.getAction().equals("Setting-Theme-Color-Changed"))
			{
				updateTheme();
				mMessageListView.setAdapter(null);
				if (mMessageAdapter != null)
					mMessageAdapter.updateTheme();
				mMessageListView.setAdapter(mMessageAdapter);
				if (mRecipientSuggestListView.getVisibility() == View.VISIBLE)
				{
					mRecipientSuggestListView.setAdapter(null);
					mRecipientSuggestListView.setAdapter(mMobilePhoneAdapter);
				}
				if (mAddContactSearchListView.getVisibility() == View.VISIBLE)
				{
					mAddContactSearchListView.setAdapter(null);
					mAddContactSearchListView.setAdapter(mMobilePhoneAdapter);
				}
			}
			else if (intent.getAction().equals("orientation-change"))
			{
				// A missing orientation extra counts as portrait. In portrait the ad returns only
				// when neither text box has focus, matching the focus listeners. In landscape the
				// ad is always hidden.
				if (intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT)
				{
					if(!mInputBox.hasFocus() && !mRecipients.hasFocus())
					{
						if (mAdView != null)
						{
			            	mAdView.setVisibility(View.VISIBLE);
						}
					}
				}
				else if (intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_LANDSCAPE)
				{
					if (mAdView != null)
		            {
		                mAdView.setVisibility(View.GONE);
		            }
				}
			}
		}
	};
	
	public void updateTheme()
	{
		// A non-negative global themeId is used as is. A negative one means each conversation
		// derives its own: id 7, randomNumber 3 and themeCount 4 give (7 + 3) % 4 = 2. Without
		// conversation info it is randomNumber % themeCount.
		int _themeId = ChatHeadManager.themeId;
		if (ChatHeadManager.themeId < 0)
		{
			if (mConversationInfo != null)
				_themeId = (mConversationInfo.getId() + ChatHeadManager.randomNumber) % ChatHeadManager.themeCount;
			else
				_themeId = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;
		}
		Log.d("test","updateTheme:ThemeId====" + _themeId);
		RelativeLayout _header = (RelativeLayout)findViewById(R.id.message_list_header);
		_header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
		mAddContactHeader.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
		
		// Contact info
		mAddContactSearchBox.setTypeface(ChatHeadManager.typeface);

		// The identity check skips setTypeface when the view already holds the shared typeface
		// object.
		if (mRecipients.getTypeface() != ChatHeadManager.typeface)
			mRecipients.setTypeface(ChatHeadManager.typeface);
		
		// Menu
		if (mRemoveAdMenuItem.getTypeface() != ChatHeadManager.typeface)
			mRemoveAdMenuItem.setTypeface(ChatHeadManager.typeface);
		if (mSettingsMenuItem.getTypeface() != ChatHeadManager.typeface)
			mSettingsMenuItem.setTypeface(ChatHeadManager.typeface);
		if (mCallMenuItem.getTypeface() != ChatHeadManager.typeface)
			mCallMenuItem.setTypeface(ChatHeadManager.typeface);
		if (mAddContactMenuItem.getTypeface() != ChatHeadManager.typeface)
			mAddContactMenuItem.setTypeface(ChatHeadManager.typeface);
		if (mDeleteMenuItem.getTypeface() != ChatHeadManager.typeface)
			mDeleteMenuItem.setTypeface(ChatHeadManager.typeface);
		if (mReviewMenuItem.getTypeface() != ChatHeadManager.typeface)
			mReviewMenuItem.setTypeface(ChatHeadManager.typeface);
		
		TextView _longPressHeaderName = (TextView) findViewById(R.id.message_list_long_click_header_name);
		_longPressHeaderName.setTypeface(ChatHeadManager.typeface);
		// Header and title text colours come from the same theme index as the header background,
		// so every part of the view follows one theme.
		_longPressHeaderName.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId)));
		
		// Long click menu
		if (mResendButton.getTypeface() != ChatHeadManager.typeface)
			mResendButton.setTypeface(ChatHeadManager.typeface);
		if (mDeleteButton.getTypeface() != ChatHeadManager.typeface)
			mDeleteButton.setTypeface(ChatHeadManager.typeface);
		if (mCopyButton.getTypeface() != ChatHeadManager.typeface)
			mCopyButton.setTypeface(ChatHeadManager.typeface);
		
		// Telephony action list after click on a telephone number
		if (mTelActionTitle.getTypeface() != ChatHeadManager.typeface)
			mTelActionTitle.setTypeface(ChatHeadManager.typeface);
		mTelActionTitle.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId)));
		if (mTelActionCall.getTypeface() != ChatHeadManager.typeface)
			mTelActionCall.setTypeface(ChatHeadManager.typeface);
		if (mTelActionSendMessage.getTypeface() != ChatHeadManager.typeface)
			mTelActionSendMessage.setTypeface(ChatHeadManager.typeface);
		if (mTelActionAddToContacts.getTypeface() != ChatHeadManager.typeface)
			mTelActionAddToContacts.setTypeface(ChatHeadManager.typeface);
		
		// Input box
		EditText _inputBox = (EditText)findViewById(R.id.message_list_input_box);
		_inputBox.setTypeface(ChatHeadManager.typeface);
	}
	
	/**
	 * Only where the menu button shows: a new message hides it, since its items need a thread.
	 */
	public void showMenu()
	{
		if (findViewById(R.id.message_list_menu_btn).getVisibility() == View.VISIBLE)
			mMenu.setVisibility(View.VISIBLE);
	}
	private boolean startReviewAndRateActivity(Intent aIntent) 
	{
        // Returns true when startActivity returns normally, and false only on
        // ActivityNotFoundException; any other exception propagates.
        boolean activity_started = false;
        try 
        {
            mContext.startActivity(aIntent);

            activity_started = true;
        } 
        catch (ActivityNotFoundException e) {}
        
        return activity_started;
    }
	private void callTo(String pNumber)
	{
		// Builds a "tel:" uri from the raw number. The close request is sent only when some
		// activity can handle the call intent.
		String _link = "tel:" + pNumber;
		Intent _intent = new Intent(Intent.ACTION_CALL, Uri.parse(_link));
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
		if (activityList.size() > 0)
		{
			mContext.startActivity(_intent);
			if (mOnRequestChangeStateToClose != null)
			{
				mOnRequestChangeStateToClose.onRequestChangeStateToClose();
			}
		}
	}
	
	public void addToContact(String pNumber)
	{
    	// Opens the new-contact form with the number filled in. Unlike callTo, it sends the close
    	// request even when no activity handled the intent.
    	Intent intent = new Intent(Intent.ACTION_INSERT);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    	intent.putExtra(ContactsContract.Intents.Insert.PHONE, pNumber);
    	List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		if (activityList.size() > 0)
			mContext.startActivity(intent);
		if (mOnRequestChangeStateToClose != null)
			mOnRequestChangeStateToClose.onRequestChangeStateToClose();
	}
	
	private void hideMenu()
	{
		// Hides the options menu; showMenu is the matching call.
		mMenu.setVisibility(View.GONE);
	}
	
	private void handleMessageListView()
	{
		// Runs from the constructor, and again from send once a new conversation gets a thread, so
		// the existing-conversation branch must leave the view ready for a thread that is already
		// shown.
		if (!mIsNewConversation)
		{
			// The adapter reads the combined message and MMS conversation uri for this thread id.
			// A draft reported by the adapter is moved into the input box and its row is deleted
			// from the provider.
			mMessageAdapter = new MessageAdapter(
					mContext, 
					Uri.parse("content://mms-sms/conversations/" + 
							mConversationInfo.getId()),
					new OnDraftMessageChangeListener() {
						
						@Override
						public void onDraftMessageChanged(Message mMessage) {
							EditText _inputBox = (EditText)findViewById(R.id.message_list_input_box);
							_inputBox.setText(mMessage.getBody());
							
							mContext.getContentResolver().delete(mMessage.getUri(), null, null);
						}
					});

			mMessageAdapter.setOnContentChanged(new OnContentChanged() {
				
				@Override
				public void onContentChanged() {
					// Auto-scrolls only when the user was at the bottom before the new item
					// arrived. If the count becomes 11 while the last visible position is 9, the
					// list scrolls to position 10. Otherwise the scroll position is left alone.
					if (mMessageListView != null && mMessageAdapter != null && mMessageListView.getLastVisiblePosition() == 
							 mMessageAdapter.getCount()-2)
		             {
						mMessageListView.smoothScrollToPosition(mMessageAdapter.getCount()-1);
		             }
				}
			});
	        // These adapter fields are set and its theme is applied before the list receives it,
	        // so the first rows are drawn with the avatar and theme. Stacking from the bottom
	        // keeps the newest messages in view.
	        mMessageAdapter.senderAvatarUri = mConversationInfo.getContactThumbnailUri();
	        mMessageAdapter.conversationInfo = mConversationInfo;
	        mMessageAdapter.updateTheme();
	        mMessageListView.setAdapter(mMessageAdapter);
	        mMessageListView.setStackFromBottom(true);
	        
	        // An existing conversation shows its recipient names, and the box is made
	        // non-focusable so they cannot be edited.
	        mRecipients.setText(mConversationInfo.getRecipientNames());
	        mRecipients.setFocusable(false);
			
	        mMessageAdapter.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					mLongClickMenu.setVisibility(View.VISIBLE);
					// The row view's id is read as its adapter position. The resend item is
					// offered only for messages whose type is failed.
					mLongPressedPosition = v.getId();
					
					Cursor _c = mMessageAdapter.getCursorByPosition(mLongPressedPosition);
        			Message _message = Message.getMessage(null, _c);
					
        			// A failed message can be resent
        			if (_message.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED)
        			{
        				mResendButton.setVisibility(View.VISIBLE);
        			}
        			else
        			{
        				mResendButton.setVisibility(View.GONE);
        			}
        			
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
	        
	        RelativeLayout _menuBtn = (RelativeLayout)findViewById(R.id.message_list_menu_btn);
			_menuBtn.setVisibility(View.VISIBLE);
			
		}
		else
		{
			// A new conversation starts with focus on the recipient box and hides the menu button,
			// because the menu items read mConversationInfo.
			mRecipients.requestFocusFromTouch();
			
			RelativeLayout _menuBtn = (RelativeLayout)findViewById(R.id.message_list_menu_btn);
			_menuBtn.setVisibility(View.GONE);
		}
	}
	
	private void addContactDone()
	{
		// Closes the contact search overlay, detaches the shared adapter from its list, and hides
		// the keyboard for the search box.
		mAddContactHeader.setVisibility(View.GONE);
		mAddContactSearchListView.setVisibility(View.GONE);
		mAddContactSearchListView.setAdapter(null);
		mAddContactSearchBox.clearFocus();
		((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAddContactSearchBox.getWindowToken(), 0);
	}
	
	@Override
	public void clearFocus()
	{
		// Overrides clearFocus without calling the superclass method. Each of the three text boxes
		// that has focus is cleared, and the keyboard for its window is hidden.
		if (mRecipients.hasFocus())
		{
			mRecipients.clearFocus();
			((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mRecipients.getWindowToken(), 0);
		}
		
		if (mInputBox.hasFocus())
		{
			mInputBox.clearFocus();
			((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mInputBox.getWindowToken(), 0);
		}
		
		if (mAddContactSearchBox.hasFocus())
		{
			mAddContactSearchBox.clearFocus();
			((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mAddContactSearchBox.getWindowToken(), 0);
		}
	}
	
	public void setAsCurrentMessageView(boolean pIsCurrent)
	{
		// Only true installs a link listener on the shared CustomLinkMovementMethod instance;
		// false only records the flag.
		mIsCurrentMessageView = pIsCurrent;
		if (mIsCurrentMessageView)
		{
			CustomLinkMovementMethod.getInstance().setLinkClickedListener(
					new OnLinkClickedListener() {
						
						@Override
						public void onLinkClicked(String url) {
							
							// Links are ignored while the long-press menu is open. The url is
							// stored before the scheme checks, so the telephone actions can read
							// it later.
							if (mLongClickMenu.getVisibility() == View.GONE)
							{
								Intent _intent = null;
								mLinkClickedUrl = url;
								// http links open a viewer, and mailto links open a composer; both
								// request close. tel links open the in-view action list titled
								// with the number and start no intent. Other schemes do nothing.
								if (url.startsWith("http"))
								{
									_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									if (mOnRequestChangeStateToClose != null)
									{
										mOnRequestChangeStateToClose.onRequestChangeStateToClose();
									}
								}
								else if (url.startsWith("tel"))
								{
									String _number = url.replace("tel:", "");
									mTelActionTitle.setText(_number);
									mTelActionList.setVisibility(View.VISIBLE);
									
								}
								else if (url.startsWith("mailto"))
								{
									_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
									if (mOnRequestChangeStateToClose != null)
									{
										mOnRequestChangeStateToClose.onRequestChangeStateToClose();
									}
								}
								
								if (_intent != null)
								{
									// A handler is looked up first, so a link with no matching app
									// is silently ignored.
									_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(_intent, 0);
									if (activityList.size() > 0)
										mContext.startActivity(_intent);
								}
							}
						}
			});
		}
	}
	
	public void setOnRequestChangeStateToClose(OnRequestChangeStateToClose pListener)
	{
		mOnRequestChangeStateToClose = pListener;
	}
	
	public void setPhoneNumber(String pPhoneNumber)
	{
		// An empty number leaves the view unchanged.
		if (!pPhoneNumber.equals(""))
		{
			// Looks up a contact display name for the number. A match fills the box with
			// "Name<number>,", the format the send button parses, followed by a comma for the next
			// recipient. With no match, the raw number is used and no comma is added.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pPhoneNumber));
			Cursor _cursor = mContext.getContentResolver().query(
					uri, 
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, 
					null, null, null);
			String _name = pPhoneNumber;
			if (_cursor != null && _cursor.getCount() > 0)
			{
				_cursor.moveToFirst();
				_name = _cursor.getString(_cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				_name += "<" + pPhoneNumber + ">,";
			}
				
			if (_cursor != null)
				_cursor.close();
			
			mRecipients.setText(_name);
			// The cursor goes to the end of the recipient text, and any previous message body is
			// cleared.
			mRecipients.setSelection(_name.length());
			mInputBox.setText("");
		}
	}
	
    private void send(String recipients, String message) {
        // A recipient string of length 0 makes send do nothing at all. Otherwise spaces are
        // removed and the string is split on commas to build the thread's recipient set.
        String[] _recipients = recipients.replace(" ", "").split(",");
        Log.d("test","recipients =" + recipients);
        
        if (recipients.length() != 0) {
            // The HashSet collapses duplicates, so "555,555" asks for the thread of {555}.
            Set<String> recipientSet = new HashSet<String>();
            
            for (int i = 0; i < _recipients.length; i++)
            {
            	Log.d("test","i = " + i + ":" + _recipients[i]);
            	recipientSet.add(_recipients[i]);
            }
            
            long _threadId = getOrCreateThreadId(mContext, recipientSet);
            Log.d("test","sending thread id =====" + _threadId);
            
			ContentResolver cr = mContext.getContentResolver();
			// The ADDRESS column gets the whole comma-separated recipients string, while thread_id
			// comes from the recipient set.
			ContentValues values = new ContentValues();

			// The message stays in the outbox until it is sent
			values.put("thread_id", _threadId);
			values.put(TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
			values.put(BODY, message);
			values.put(READ, 1);
			values.put(ADDRESS, recipients);
			
			// The uri of the inserted row is passed to the background task, which attaches it to
			// the sent and delivered intents.
			Uri _messageUri = cr.insert(URI_SENT, values);
			
			// The first send turns a new conversation into an existing one. Conversation info is
			// loaded from the thread id, the theme is recomputed because it may depend on the
			// conversation id, the message list is built, and the owner is notified.
			if (mIsNewConversation)
			{
				mIsNewConversation = false;
				mConversationInfo = ConversationAdapter.getConversationFromThreadId(mContext, _threadId, true);
				updateTheme();
				handleMessageListView();
				if (mOnUpdateConversationInfo != null)
					mOnUpdateConversationInfo.updateConversationInfo(mConversationInfo);
			}

			// The local "message-sent" broadcast carries the thread id only when conversation info
			// exists.
			Intent _broadcastIntent = new Intent("message-sent");
			if (mConversationInfo != null)
			{
				_broadcastIntent.putExtra("thread_id", mConversationInfo.getId());
			}
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcastIntent);
			
			// The background task receives, in order, the text, the recipients string and the row
			// uri as a string; doInBackground reads them by index.
			new SendMessageAsyncTask().execute(message, recipients, _messageUri.toString());
        }
    }

    /**
     * Finds Telephony's nested Threads class among the classes returned by getClasses, then
     * invokes its static getOrCreateThreadId(Context, Set) with a null receiver.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients) {
    	@SuppressWarnings("rawtypes")
		Class[] paramTypes = {Context.class, Set.class};
    	try {
			String className = "android.provider.Telephony";
			@SuppressWarnings("rawtypes")
			Class[] classes = Class.forName(className).getClasses();
			
			Class<?> threadsClass = null;
			for (@SuppressWarnings("rawtypes") Class c : classes)
			{
				if (c.equals(Telephony.Threads.class))
				{
					threadsClass = c;
				}
			}
			
			Method getOrCreateThreadId = threadsClass.getMethod("getOrCreateThreadId", paramTypes);
			getOrCreateThreadId.setAccessible(true);
			
			Object[] arglist = {context, recipients};
			// The call's result is unboxed to a long. Any of the four reflection exceptions caught
			// below prints a stack trace and makes the method return -1.
			Long threadId = (Long)getOrCreateThreadId.invoke(null, arglist);
			
			return threadId;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    	
        return -1;
    }
    
    private class SendMessageAsyncTask extends AsyncTask<String, Integer, String> {
    	
    	@Override
    	protected String doInBackground(String... params) {
    		SmsManager smsmgr = SmsManager.getDefault();
    		// params are, in order, the message text, the comma-separated recipients and the
    		// string uri of the inserted row.
    		String message = params[0];
            String[] _recipients = params[1].replace(" ", "").split(",");
            Uri _messageUri = Uri.parse(params[2]);
            
            ArrayList<String> messages = smsmgr.divideMessage(message);

            int c = messages.size();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(c);
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(c);
            // Delivery reports depend on a boolean in the app's private preferences, which is
            // false when unset.
            boolean _deliveryReport = mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).getBoolean("com.apps.pvt.floatsms.deliver_report", false);
            
            // Builds one sent intent per part, and one delivered intent per part when reports are
            // on. Parts of one message get equal intents with request code 0, so getBroadcast
            // returns the same PendingIntent each time. Intents for different messages differ by
            // their data uri.
            for (int i = 0; i < c; i++) {
				Intent sent = new Intent(MESSAGE_SENT_ACTION, _messageUri, mContext, SmsReceiver.class);
                sentIntents.add(PendingIntent.getBroadcast(mContext, 0, sent, 0));
                if (_deliveryReport)
                {
                	Intent delivered = new Intent(MESSAGE_DELIVERED_ACTION,_messageUri, mContext, SmsReceiver.class);
                	deliveredIntents.add(PendingIntent.getBroadcast(mContext, 0, delivered, 0));
                }
            }
            
            // With reports off, null is passed instead of an empty list.
            if (!_deliveryReport)
            	deliveredIntents = null;
            
            try {
            	for (int i = 0; i < _recipients.length; i++)
            	{
					// Each recipient is sent the same parts with the same intent lists, so every
					// recipient's status arrives with this one row's uri.
					smsmgr.sendMultipartTextMessage(_recipients[i], null, messages, sentIntents, deliveredIntents);
            	}
			} catch (Exception e) {
				// If sending throws, each sent intent is fired directly, so SmsReceiver still gets
				// MESSAGE_SENT_ACTION for this row's uri.
				for (PendingIntent pi : sentIntents) {
					if (pi != null) {
						try {
							pi.send();
						} catch (PendingIntent.CanceledException ex) {
						}
					}
				}
			}
    		
    		// The result is always null, and onPostExecute does nothing with it.
    		return null;
    	}
    	
        @Override
        protected void onPostExecute(String values) {
        }
    }
    
    /**
     * Releases this view's ad unit id so another view can take it, and its broadcast receiver.
     * The adapter cursor is closed and the adapter dropped only if the cursor is still open; the
     * contact suggestions' cursor is closed too.
     */
    public void close()
    {
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    	// Setting a null cursor releases the contact query shared by the suggestion and search
    	// lists.
    	mMobilePhoneAdapter.changeCursor(null);
    	if (mAdView != null)
    	{
    		// Removing by the ad view's own unit id returns exactly the id this view took in the
    		// constructor to the shared pool.
    		ChatHeadManager.usedMessageListAdUnitIds.remove(mAdView.getAdUnitId());
            mAdView.destroy();
    	}
    	
		if (mMessageAdapter != null && mMessageAdapter.getCursor() != null && 
				!mMessageAdapter.getCursor().isClosed())
		{
			// The cursor is closed before changeCursor(null), and the adapter is dropped only on
			// this branch, so an adapter whose cursor is already closed keeps its reference.
			mMessageAdapter.getCursor().close();
		    mMessageAdapter.changeCursor(null);
		    mMessageAdapter = null;
		}
    }

	public void setOnUpdateConversationInfo(OnUpdateConversationInfo pUpdateConversationInfo) {
		// Receives the new conversation info from send the first time a new conversation gets a
		// thread.
		mOnUpdateConversationInfo = pUpdateConversationInfo;
	}

	public void setMessageBody(String pMessageBody) {
		// Replaces the whole input box text; the watcher then updates the part counter.
		mInputBox.setText(pMessageBody);
	}
}

/*
 * Keeps a stack of floating chat heads in a full-screen overlay window and shows a content panel
 * for the selected head. The constructor loads stored settings into static fields that other code
 * reads, then builds the overlay and adds the root head, whose panel is the conversation list. It
 * also registers local broadcast receivers for new, deleted and sent messages. changeState
 * switches between two modes. Open lines the heads up along an edge and scales the panel in under
 * the current head. Closed piles them at a remembered edge spot, lets touches pass through the
 * container, and puts a separate small "fake item" window over the pile to catch drags and taps.
 * Dragging onto the remove target near the bottom closes heads, and removeAll must be called to
 * unregister receivers and take the windows down.
 */
package com.apps.pvt.floatsms;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.customview.CHRelativeLayout;
import com.apps.pvt.listener.OnChatHeadItemRemoveListener;
import com.apps.pvt.listener.OnChatHeadTouchListener;
import com.apps.pvt.listener.OnHomeListener;
import com.apps.pvt.listener.OnKeyBackUpListener;
import com.apps.pvt.listener.OnMenuUpListener;
import com.apps.pvt.listener.OnRefreshUnreadCountRequest;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnRequestOpenMessageListView;
import com.apps.pvt.model.SMSConversationModel;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ChatHeadManager {
	/**
	 * Display size, filled in place by updateSizeWindow in the constructor and in
	 * orientationChange; x and y swap roles when the device rotates, so every position derived
	 * from it depends on the orientation at the time of the call.
	 */
	public static Point mSizeWindow = new Point();
	public static final String MESSAGE_URI = "content://mms-sms/conversations/";
	
	/**
	 * Filled with three ids from string resources by loadMessageListAdUnitId, which also empties
	 * the used list on each construction.
	 */
	public static ArrayList<String> messageListAdUnitIds = new ArrayList<>();
	public static ArrayList<String> usedMessageListAdUnitIds = new ArrayList<>();
	/**
	 * Placeholder until loadSettings reads the stored size, whose default is also 22.
	 */
	public static float messageTextSize = 22;

	/**
	 * Index into the three theme resource lists; loadSettings replaces it with the stored value,
	 * or 7 when none is stored. themeCount equals the thirteen entries getThemes adds to each
	 * list.
	 */
	public static int themeId = 0;
	public static int themeCount = 13;
	/**
	 * Parallel lists: entry i of themeColors, headerBackgrounds and bubbleInBackgrounds all belong
	 * to theme i.
	 */
	public static ArrayList<Integer> themeColors = new ArrayList<>();
	public static ArrayList<Integer> headerBackgrounds = new ArrayList<>();
	public static ArrayList<Integer> bubbleInBackgrounds = new ArrayList<>();
	/**
	 * Index 0 is "DEFAULT", followed by the asset file names from R.array.FontTypes.
	 */
	public static ArrayList<String> fontTypes = new ArrayList<>();
	/**
	 * Either "DEFAULT" or a file name under assets/fonts; getTypefaceFromFontName turns it into
	 * the shared typeface.
	 */
	public static String fontName = "";

	public static String notificationSoundUri = "";
	public static String notificationSoundName = "";

	public static boolean hasNotification = true;
	public static boolean hasNotificationSound = true;
	public static boolean hasNotificationVibration = true;
	public static boolean hasNotificationLedLight = true;
	
	public static boolean isFreeVersion = true;
	/**
	 * These flags are set by loadSettings and changed through the static update methods, which
	 * keep the field and the stored preference in step.
	 */
	public static boolean deliveryReport;
	public static boolean deliveryReportSound;
	public static boolean deliveryReportVibration;
	public static boolean deliveryReportToast;
	public static boolean isStartAtBoot;
	public static boolean isAlwaysShowOnNotificationArea;
	public static boolean rememberLastPosition;
	public static boolean closeChatHeadAfterSent;
	public static boolean closeAppAfterSent;
	public static  String vibrationType;
	public static String ledLightColor;

	/**
	 * Re-rolled on each construction with nextInt(101), so it lies in 0..100 inclusive.
	 */
	public static int randomNumber;
	public static boolean showNotification;

	private WindowManager mWindowManager;
	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * Head size in pixels from R.dimen.chat_head_size; all layout arithmetic below is in multiples
	 * of it.
	 */
	private int mChatHeadSize;
	/**
	 * Cap on the number of heads, derived once in the constructor from the shorter window side;
	 * addChatHeadItem evicts a head when the list reaches it.
	 */
	private int mMaxChatHeadListSize;

	/**
	 * Closed-state position, always kept in portrait coordinates. x is one of the two edge spots,
	 * and y is scaled back from landscape by getChatHeadItemPosition.
	 */
	private float mLastXInCloseStateInPortrait;
	private float mLastYInCloseStateInPortrait;
	/**
	 * Full-screen overlay holding every head view, the content panel and the remove target.
	 */
	private CHRelativeLayout mContainer;
	/**
	 * The panel that the content spring scales in and out, with its pivot under the current head.
	 */
	private RelativeLayout mContentContainer;
	/**
	 * Hosts either the conversation list (root head) or the current head's message list;
	 * setCurrentPosition swaps the child.
	 */
	private RelativeLayout mContent;
	private ImageView mContentNub, mContentNubLandscape;
	/**
	 * Index of the selected head in mChatHeadItemList; setCurrentPosition and changeState keep it
	 * in range while the list is non-empty.
	 */
	private int mCurrentPosition;
	/**
	 * Separate touchable window over the closed pile; it exists only while closed, added by
	 * addFakeItem and nulled by removeFakeItem.
	 */
	private RelativeLayout mFakeItem;

	private SpringSystem mSpringSystem = SpringSystem.create();
	/**
	 * List order is screen order. Open in portrait, index 0 is leftmost and the last index sits at
	 * the right edge; open in landscape, the last index is at the top. The root head is added
	 * first at index 0.
	 */
	private List<ChatHeadItem> mChatHeadItemList = new ArrayList<>();

	private LayoutInflater mInflate;

	private boolean mIsOpen = false;

	/**
	 * Drives the panel scale between 0 (hidden) and 1 (shown); showContentView and hideContentView
	 * each replace its listener.
	 */
	private Spring mContentViewScaleSpring = mSpringSystem.createSpring();

	/**
	 * Inflated lazily by the first showRemoveView and then reused; null until a drag first shows
	 * it.
	 */
	private RelativeLayout mRemoveView = null;
	RelativeLayout mRemoveViewContainer = null;
	private Spring mRemoveViewScaleSpring = mSpringSystem.createSpring();
	/**
	 * True while a dragged head sits snapped on the remove target; set by chatHeadInBound and
	 * cleared by chatHeadOutBound or on release.
	 */
	private boolean mIsInBound = false;

	private OnChatHeadItemRemoveListener mOnChatHeadRemoveListener = null;
	private ConversationListView mConversationListView = null;
	private Spring mChangeStateSpring = mSpringSystem.createSpring();

	/**
	 * A new message only needs refresh, which marks the open conversation read and updates every
	 * unread badge.
	 */
	private BroadcastReceiver mNewMessageBroadCastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * Removes every head whose conversation id matches the "conversation_id" extra; ids of zero
	 * and above are acted on, and a missing extra gives -1, which is ignored.
	 */
	private BroadcastReceiver mDeleteConversationBroadCastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("delete-conversation")){
				int _conversationId = intent.getIntExtra("conversation_id", -1);
				if (_conversationId >= 0){
					for (int i = 0; i < mChatHeadItemList.size(); i++){
						if (mChatHeadItemList.get(i).getConversationInfo() != null && mChatHeadItemList.get(i).getConversationInfo().getId() == _conversationId){
							removeChatHeadItem(i, true);
						}
					}
				}
			}
		}
	};

	/**
	 * Same matching as the receiver above, but only ids greater than zero are acted on.
	 */
	private BroadcastReceiver mDeleteConversationFromMessageListView = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int _conversationId = intent.getIntExtra("conversation_id", -1);
			if (_conversationId > 0){
				for (int i = 0; i < mChatHeadItemList.size(); i++){
					if (mChatHeadItemList.get(i).getConversationInfo() != null && mChatHeadItemList.get(i).getConversationInfo().getId() == _conversationId){
						removeChatHeadItem(i, true);
					}
				}
			}
		}
	};

	/**
	 * Registered for "message-sent". The thread_id extra is compared with conversation ids, and an
	 * absent or negative id leaves every head open.
	 */
	private BroadcastReceiver mMessageSentHandle = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closing the app after sending ends the heads as dropping the closed stack on the
			// remove target does. Otherwise only the head of the sent thread is closed, and only
			// the first match.
			if (closeAppAfterSent){
				if (mOnChatHeadRemoveListener != null){
					mOnChatHeadRemoveListener.onRemove(mChatHeadItemList.get(mCurrentPosition).name(), 0);
				}
			} else if (closeChatHeadAfterSent){
				if(intent.hasExtra("thread_id")){
					int _threadId = intent.getIntExtra("thread_id", -1);
					if (_threadId >= 0){
						for (int i = 0; i < mChatHeadItemList.size(); i++){
							if (mChatHeadItemList.get(i).getConversationInfo() != null && mChatHeadItemList.get(i).getConversationInfo().getId() == _threadId){
								removeChatHeadItem(i, true);
								break;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Watches the system home key so an open panel closes when the user leaves for the launcher.
	 */
	HomeWatcher mHomeWatcher;
	
	public static Typeface typeface;

	/**
	 * Order matters here: settings load before getThemes reads fontName, the window size is read
	 * before the head cap and start position are derived, and the container exists before any head
	 * is created inside it.
	 */
	public ChatHeadManager(Context pContext, WindowManager pWindowManager, LayoutInflater pInflate){
		mContext = pContext;

		// Same preference file and key prefix that the static update methods write, so values they
		// commit are seen on the next construction.
		mPrefs = mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);

		randomNumber = new Random().nextInt(101);

		loadSettings();

		getThemes();

		loadMessageListAdUnitId();

		mWindowManager = pWindowManager;
		mInflate = pInflate;

		updateSizeWindow();

		mChatHeadSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_head_size);

		// The cap uses the shorter side so it holds in both orientations. Example: 1080x1920
		// portrait, density 3 (status bar 75) and 150 px heads give (1080 - 75) / 150 = 6 heads.
		if (mSizeWindow.x < mSizeWindow.y){
			mMaxChatHeadListSize = (mSizeWindow.x - getStatusBarHeight()) / mChatHeadSize;
		} else {
			mMaxChatHeadListSize = (mSizeWindow.y - getStatusBarHeight()) / mChatHeadSize;
		}

		addContainer();

		// A stored position is used only when the setting is on and an x was saved by removeAll;
		// otherwise the pile starts at the top of the right edge. There 85% of the head shows and
		// 15% hangs off, for example 1080 - 150 * 0.85 = 952.5.
		if (rememberLastPosition && mPrefs.contains("com.apps.pvt.floatsms.last_x")){
			mLastXInCloseStateInPortrait = mPrefs.getFloat("com.apps.pvt.floatsms.last_x", (float)(mSizeWindow.x - mChatHeadSize * 0.85));
			mLastYInCloseStateInPortrait = mPrefs.getFloat("com.apps.pvt.floatsms.last_y", 0);
		} else {
			if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
				mLastXInCloseStateInPortrait = (float)(mSizeWindow.x - mChatHeadSize * 0.85);
			} else {
				// In landscape the short side is mSizeWindow.y, which is the portrait width, so
				// the start x stays in portrait coordinates.
				mLastXInCloseStateInPortrait = (float)(mSizeWindow.y - mChatHeadSize * 0.85);
			}

			mLastYInCloseStateInPortrait = 0;
		}


		// All four receivers go through LocalBroadcastManager and are unregistered together in
		// removeAll.
		LocalBroadcastManager.getInstance(pContext).registerReceiver(mNewMessageBroadCastReceiver, new IntentFilter("new-message-received"));
		LocalBroadcastManager.getInstance(pContext).registerReceiver(mDeleteConversationBroadCastReceiver, new IntentFilter("delete-conversation"));

		LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeleteConversationFromMessageListView, new IntentFilter("delete-conversation-from-message-list-view"));
		LocalBroadcastManager.getInstance(pContext).registerReceiver(mMessageSentHandle, new IntentFilter("message-sent"));


		// The root head has the name "root" and no conversation; selecting it fills the panel with
		// the conversation list.
		addChatHeadItem("root", true, null, "", "", true);

		// Selecting index 0 also creates mConversationListView; later calls that select a non-root
		// head or refresh dereference it.
		setCurrentPosition(0);

		Point _pos = getChatHeadItemPosition(mCurrentPosition);

		// The manager starts closed, so the fake item window is placed exactly over the pile.
		addFakeItem();
		moveFakeItem(_pos.x, _pos.y);

		mHomeWatcher = new HomeWatcher(mContext);
		mHomeWatcher.setOnHomePressedListener(new OnHomeListener() {

			@Override
			public boolean click() {
				// Home only closes an open panel; both callbacks return false.
				if (mIsOpen && mChatHeadItemList.size() > 0){
					changeState();
				}

				return false;
			}

			@Override
			public boolean longPress() {
				return false;
			}
		});

		// Starts listening at once; changeState starts it again on each open and removeAll stops
		// it.
		mHomeWatcher.startWatch();
	}

	/**
	 * Clears each list first so a second construction does not append duplicate theme entries.
	 */
	private void getThemes(){
		themeColors.clear();
		themeColors.add(R.color.theme_color_1);
		themeColors.add(R.color.theme_color_2);
		themeColors.add(R.color.theme_color_3);
		themeColors.add(R.color.theme_color_4);
		themeColors.add(R.color.theme_color_5);
		themeColors.add(R.color.theme_color_6);
		themeColors.add(R.color.theme_color_7);
		themeColors.add(R.color.theme_color_8);
		themeColors.add(R.color.theme_color_9);
		themeColors.add(R.color.theme_color_10);
		themeColors.add(R.color.theme_color_11);
		themeColors.add(R.color.theme_color_12);
		themeColors.add(R.color.theme_color_13);

		headerBackgrounds.clear();
		headerBackgrounds.add(R.drawable.header_bgr_them_1);
		headerBackgrounds.add(R.drawable.header_bgr_them_2);
		headerBackgrounds.add(R.drawable.header_bgr_them_3);
		headerBackgrounds.add(R.drawable.header_bgr_them_4);
		headerBackgrounds.add(R.drawable.header_bgr_them_5);
		headerBackgrounds.add(R.drawable.header_bgr_them_6);
		headerBackgrounds.add(R.drawable.header_bgr_them_7);
		headerBackgrounds.add(R.drawable.header_bgr_them_8);
		headerBackgrounds.add(R.drawable.header_bgr_them_9);
		headerBackgrounds.add(R.drawable.header_bgr_them_10);
		headerBackgrounds.add(R.drawable.header_bgr_them_11);
		headerBackgrounds.add(R.drawable.header_bgr_them_12);
		headerBackgrounds.add(R.drawable.header_bgr_them_13);

		bubbleInBackgrounds.clear();
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_1);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_2);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_3);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_4);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_5);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_6);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_7);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_8);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_9);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_10);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_11);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_12);
		bubbleInBackgrounds.add(R.drawable.message_in_bubble_bgr_them_13);

		fontTypes.clear();
		String[] _fontTypes = mContext.getResources().getStringArray(R.array.FontTypes);
		fontTypes.add("DEFAULT");
		for (int i = 0; i < _fontTypes.length; i++){
			fontTypes.add(_fontTypes[i]);
		}

		// Builds the shared typeface from the fontName that loadSettings read, which is why
		// loadSettings must run first.
		typeface = getTypefaceFromFontName(fontName, mContext);
	}

	/**
	 * Updates the name, rebuilds the shared typeface and commits the name synchronously so the
	 * next loadSettings sees it.
	 */
	public static void updateFontTypeName(Context pContext, String pFontName){
		fontName = pFontName;

		typeface = getTypefaceFromFontName(fontName, pContext);

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putString("com.apps.pvt.floatsms.font_name", fontName);
		_editor.commit();
	}

	/**
	 * Like the other static update methods, changes the in-memory field the running code reads and
	 * commits it under the key loadSettings reads.
	 */
	public static void updateDeliveryReport(Context pContext, boolean pDeliveryReport){
		deliveryReport = pDeliveryReport;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.deliver_report", deliveryReport);
		_editor.commit();
	}

	public static void updateDeliveryReportDetail(Context pContext, boolean pSound, boolean pVibration, boolean pToastMessage) {
		deliveryReportSound = pSound;
		deliveryReportVibration = pVibration;
		deliveryReportToast = pToastMessage;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.deliver_report_sound", deliveryReportSound);
		_editor.putBoolean("com.apps.pvt.floatsms.deliver_report_vibration", deliveryReportVibration);
		_editor.putBoolean("com.apps.pvt.floatsms.deliver_report_toast", deliveryReportToast);
		_editor.commit();
	}

	/**
	 * "DEFAULT" maps to the system default typeface; any other name is loaded from
	 * assets/fonts/<name>. A null name throws on the equals call.
	 */
	public static Typeface getTypefaceFromFontName(String pFontName, Context pContext){
		Log.d("test","font name = " + pFontName);
		if (pFontName.equals("DEFAULT")){
			return Typeface.DEFAULT;
		} else {
			return Typeface.createFromAsset(pContext.getAssets(), "fonts/" + pFontName);
		}
	}

	/**
	 * Drops the last four characters, e.g. "Roboto.ttf" becomes "Roboto"; a name shorter than four
	 * characters makes substring throw. "DEFAULT" is replaced by the localized default label.
	 */
	public static String getShortFontName(String pFullFontName, Context pContext){
		String _shortFontName = "";
		if (!pFullFontName.equals("DEFAULT")){
			_shortFontName = pFullFontName.substring(0, pFullFontName.length() - 4);
		} else {
			_shortFontName = pContext.getResources().getString(R.string.default_label);
		}

		return _shortFontName;
	}

	public static void updateThemeColor(Context pContext, int pThemeId){
		themeId = pThemeId;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putInt("com.apps.pvt.floatsms.theme_color_id", themeId);
		_editor.commit();
	}

	/**
	 * Writes the same two keys that updateNotificationDetail also writes.
	 */
	public static void updateNotificationSound(Context pContext, String pSoundUri, String pSoundName){
		notificationSoundUri = pSoundUri;
		notificationSoundName = pSoundName;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putString("com.apps.pvt.floatsms.notification_sound_uri", notificationSoundUri);
		_editor.putString("com.apps.pvt.floatsms.notification_sound_name", notificationSoundName);
		_editor.commit();
	}

	/**
	 * Sets all eight notification fields and commits them in one edit, so the stored values change
	 * together.
	 */
	public static void updateNotificationDetail(Context pContext, boolean pHasNotification, boolean pHasSound, boolean pHasVibration, boolean pHasLED, String pSoundUri, String pSoundName, String pVibrationType, String pLEDColor){
		hasNotification = pHasNotification;
		hasNotificationSound = pHasSound;
		hasNotificationVibration = pHasVibration;
		hasNotificationLedLight = pHasLED;
		notificationSoundUri = pSoundUri;
		notificationSoundName = pSoundName;
		vibrationType = pVibrationType;
		ledLightColor = pLEDColor;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.has_notification", hasNotification);
		_editor.putBoolean("com.apps.pvt.floatsms.has_notification_sound", hasNotificationSound);
		_editor.putBoolean("com.apps.pvt.floatsms.has_notification_vibration", hasNotificationVibration);
		_editor.putBoolean("com.apps.pvt.floatsms.has_notification_led", hasNotificationLedLight);
		_editor.putString("com.apps.pvt.floatsms.notification_sound_uri", notificationSoundUri);
		_editor.putString("com.apps.pvt.floatsms.notification_sound_name", notificationSoundName);
		_editor.putString("com.apps.pvt.floatsms.notification_vibration_type", vibrationType);
		_editor.putString("com.apps.pvt.floatsms.notification_led_color", ledLightColor);
		_editor.commit();
	}

	public static void updateStartAtBoot(Context pContext, boolean pIsStartAtBoot){
		isStartAtBoot = pIsStartAtBoot;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.start_at_boot", isStartAtBoot);
		_editor.commit();
	}

	public static void updateAlwaysShowOnNotification(Context pContext, boolean pIsAlwaysShow){
		isAlwaysShowOnNotificationArea = pIsAlwaysShow;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.always_show_on_notification_area", isAlwaysShowOnNotificationArea);
		_editor.commit();
	}

	public static void updateRememberLastPositionSetting(Context pContext, boolean pRemember){
		rememberLastPosition = pRemember;

		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.remember_last_position", pRemember);
		_editor.commit();
	}

	/**
	 * Stores the closed-state position in portrait coordinates. removeAll calls it whatever the
	 * remember setting is, and the constructor reads it back only when rememberLastPosition is on.
	 */
	public void updateLastPosition(float pLastX, float pLastY){
		SharedPreferences _pref = mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putFloat("com.apps.pvt.floatsms.last_x", pLastX);
		_editor.putFloat("com.apps.pvt.floatsms.last_y", pLastY);
		_editor.commit();
	}

	public static void updateCloseChatHeadAfterSentSetting(Context pContext, boolean pClose){
		closeChatHeadAfterSent = pClose;
		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.close_chat_head_after_sent", pClose);
		_editor.commit();
	}

	public static void updateCloseAppAfterSentSetting(Context pContext, boolean pClose) {
		closeAppAfterSent = pClose;
		SharedPreferences _pref = pContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean("com.apps.pvt.floatsms.close_app_after_sent", pClose);
		_editor.commit();
	}

	/**
	 * Defaults here apply on first run. Every key except the text size one is also written by one
	 * of the static update methods above.
	 */
	private void loadSettings(){
		Log.d("test","Loading settings");
		messageTextSize = mPrefs.getFloat("com.apps.pvt.floatsms.mesage_text_size", 22);
		themeId = mPrefs.getInt("com.apps.pvt.floatsms.theme_color_id", 7);
		fontName = mPrefs.getString("com.apps.pvt.floatsms.font_name", "DEFAULT");
		deliveryReport = mPrefs.getBoolean("com.apps.pvt.floatsms.deliver_report", false);
		deliveryReportSound = mPrefs.getBoolean("com.apps.pvt.floatsms.deliver_report_sound", false);
		deliveryReportVibration = mPrefs.getBoolean("com.apps.pvt.floatsms.deliver_report_vibration", false);
		deliveryReportToast = mPrefs.getBoolean("com.apps.pvt.floatsms.deliver_report_toast", true);

		hasNotification = mPrefs.getBoolean("com.apps.pvt.floatsms.has_notification", true);
		hasNotificationSound = mPrefs.getBoolean("com.apps.pvt.floatsms.has_notification_sound", true);
		hasNotificationVibration = mPrefs.getBoolean("com.apps.pvt.floatsms.has_notification_vibration", true);
		hasNotificationLedLight = mPrefs.getBoolean("com.apps.pvt.floatsms.has_notification_led", true);
		vibrationType = mPrefs.getString("com.apps.pvt.floatsms.notification_vibration_type", "");
		ledLightColor = mPrefs.getString("com.apps.pvt.floatsms.notification_led_color", "");
		notificationSoundUri = mPrefs.getString("com.apps.pvt.floatsms.notification_sound_uri", "");
		notificationSoundName = mPrefs.getString("com.apps.pvt.floatsms.notification_sound_name", "");

		isStartAtBoot = mPrefs.getBoolean("com.apps.pvt.floatsms.start_at_boot", true);
		isAlwaysShowOnNotificationArea = mPrefs.getBoolean("com.apps.pvt.floatsms.always_show_on_notification_area", true);
		rememberLastPosition = mPrefs.getBoolean("com.apps.pvt.floatsms.remember_last_position", false);
		closeChatHeadAfterSent = mPrefs.getBoolean("com.apps.pvt.floatsms.close_chat_head_after_sent", false);
		closeAppAfterSent = mPrefs.getBoolean("com.apps.pvt.floatsms.close_app_after_sent", false);

	}

	/**
	 * Both lists are cleared first, so each construction starts with the three ids and an empty
	 * used list.
	 */
	private void loadMessageListAdUnitId(){
		messageListAdUnitIds.clear();
		usedMessageListAdUnitIds.clear();
		messageListAdUnitIds.add(mContext.getResources().getString(R.string.message_list_view_1_ad_unit_id));
		messageListAdUnitIds.add(mContext.getResources().getString(R.string.message_list_view_2_ad_unit_id));
		messageListAdUnitIds.add(mContext.getResources().getString(R.string.message_list_view_3_ad_unit_id));
	}

	/**
	 * Fills the shared Point in place with the display size for the current rotation.
	 */
	private void updateSizeWindow() {
		mWindowManager.getDefaultDisplay().getSize(mSizeWindow);
	}

	public void setOnChatHeadRemoveListener(OnChatHeadItemRemoveListener pListener){
		mOnChatHeadRemoveListener = pListener;
	}
	/**
	 * Reuses an existing head when one fits, evicts the least recently opened head when the cap is
	 * reached, then creates the new head, re-lays out every head and attaches the drag and tap
	 * handling. pSetToCurrent decides whether the head also becomes the selected one.
	 */
	public void addChatHeadItem(String pName, boolean pIsRootItem, SMSConversationModel pInfo, String pPhoneNumber, String pMessageBody, boolean pSetToCurrent){
		for (int i = 0; i < mChatHeadItemList.size(); i++) {
			// A head without a conversation is a draft. Only one draft is kept: the first non-root
			// draft found is reused, and it gets the new phone number and body.
			if (pInfo == null){
				if (mChatHeadItemList.get(i).isRootItem() == false && mChatHeadItemList.get(i).getConversationInfo() == null ){
					if (pSetToCurrent){
						setCurrentPosition(i);
					}

					mChatHeadItemList.get(i).setPhoneNumber(pPhoneNumber);
					mChatHeadItemList.get(i).setMessageBody(pMessageBody);

					return;
				}
			} else {
				// A head for the same conversation id is reused and only selected, so opening a
				// conversation twice never adds a second head.
				if (mChatHeadItemList.get(i).isRootItem() == false && mChatHeadItemList.get(i).getConversationInfo() != null && mChatHeadItemList.get(i).getConversationInfo().getId() == pInfo.getId()){
					if (pSetToCurrent){
						setCurrentPosition(i);
					}

					return;
				}
			}
		}

		// When the list is full, the item with the earliest lastOpenTimestamp is evicted. The
		// search starts at index 1, after the root, and only moves to items that carry conversation info.
		// setCurrentPosition refreshes that timestamp.
		if (mChatHeadItemList.size() == mMaxChatHeadListSize){
			int _oldest = 1;
			for (int i = 1; i < mChatHeadItemList.size(); i++){
				if (mChatHeadItemList.get(_oldest).lastOpenTimestamp.after(mChatHeadItemList.get(i).lastOpenTimestamp) && mChatHeadItemList.get(i).getConversationInfo() != null){
					_oldest = i;
				}
			}

			// Removing by name also reports the new head count to mOnChatHeadRemoveListener.
			removeChatHeadItem(mChatHeadItemList.get(_oldest).name());

			// Scales the panel back in, with its pivot under the current head that the removal may
			// have moved.
			showContentView();
		}

		ChatHeadItem _item = new ChatHeadItem(pName, mContainer, mInflate, pInfo, pIsRootItem);

		_item.setMessageBody(pMessageBody);

		// The head's own close request goes through changeState, so it closes the whole stack.
		_item.setOnRequestChangeStateToClose(new OnRequestChangeStateToClose() {

			@Override
			public void onRequestChangeStateToClose() {
				changeState();
			}
		});

		mChatHeadItemList.add(_item);

		// Every head moves, because open positions depend on the list size. Example: portrait
		// width 1080, 150 px heads, three heads give x = 630, 780 and 930.
		for (int i = 0; i < mChatHeadItemList.size(); i++){
			Point _pos = getChatHeadItemPosition(i);

			mChatHeadItemList.get(i).setPosition(_pos.x, _pos.y, true, 300, 50,null);
		}
		updateNubChatHead();

		// Selection stamps lastOpenTimestamp, which eviction compares, and swaps the panel content
		// to this head.
		if (pSetToCurrent){
			setCurrentPosition(mChatHeadItemList.size() - 1);
		}

		// Only draft heads carry a raw phone number; conversation heads get their address from the
		// conversation.
		if(pIsRootItem == false && pInfo == null){
			_item.setPhoneNumber(pPhoneNumber);
		}


		// One listener per head. Its fields carry state from DOWN through MOVE to UP of a single
		// gesture.
		_item.setOnChatHeadTouchListener(new OnChatHeadTouchListener() {
			private int mXInitCord, mYInitCord;
			private int mXInitMargin, mYInitMargin;
			private boolean _isLongPress = false;
			private boolean _isMoved = false;
			// After 150 ms held down, _isLongPress lets a MOVE show the remove target; a drag
			// started sooner does not show it.
			Handler _handlerLongPress = new Handler();
			Runnable _runnableLongPress = new Runnable() {
				@Override
				public void run() {
					_isLongPress = true;
				}
			};

			// Guards against handling both UP and CANCEL for the same gesture.
			boolean _isReleased = false;

			@Override
			public void onTouch(String pChatHeadName, MotionEvent pMotionEvent) {
				ChatHeadItem _thisItem = null;
				int _thisIndex = -1;

				// The index is looked up on every event, because removals and changeState reorder
				// the list during use.
				for (int i = 0; i < mChatHeadItemList.size(); i++){
					if (mChatHeadItemList.get(i).name() == pChatHeadName){
						_thisItem = mChatHeadItemList.get(i);
						_thisIndex = i;
						break;
					}
				}

				int _xCord = (int)pMotionEvent.getRawX();
				int _yCord = (int)pMotionEvent.getRawY();

				int _xCordDestination, _yCordDestination;

				switch (pMotionEvent.getAction()) {

				// Records the raw finger position and the head's view position, so MOVE can add
				// the finger delta to the start.
				case MotionEvent.ACTION_DOWN: {
					_isReleased = false;

					mChatHeadItemList.get(_thisIndex).chatHeadView().bringToFront();

					_handlerLongPress.postDelayed(_runnableLongPress, 150L);
					mXInitCord = _xCord;
					mYInitCord = _yCord;
					mXInitMargin = (int)_thisItem.chatHeadView().getX();
					mYInitMargin = (int)_thisItem.chatHeadView().getY();

					mChatHeadItemList.get(mCurrentPosition).clearFocus();

					break;
				}

				case MotionEvent.ACTION_MOVE: {
					int _xDiffMove = _xCord - mXInitCord;
					int _yDiffMove = _yCord - mYInitCord;

					// Example: head at (930, 0), finger from (1000, 50) to (900, 300) gives a
					// destination of (830, 250).
					_xCordDestination = mXInitMargin + _xDiffMove;
					_yCordDestination = mYInitMargin + _yDiffMove;

					if (_isLongPress){
						showRemoveView();
					}

					// Movement over 15 px on either axis counts as a drag instead of a tap. The
					// first such drag of the current head while open hides the panel.
					if (Math.abs(_xDiffMove) > 15 || Math.abs(_yDiffMove) > 15){
						if (_isMoved == false && _thisIndex == mCurrentPosition && mIsOpen == true){
							hideContentView();
						}

						_isMoved = true;
					}

					// While snapped on the remove target the head no longer follows the finger.
					if (_isMoved && !mIsInBound){
						_thisItem.setPosition(_xCordDestination, _yCordDestination, false, 0, 0, null);
					}

					if (mRemoveView != null){
						int _removeSize = mContext.getResources().getDimensionPixelSize(R.dimen.remove_size_in_bound);

						// In bound means x lies within one head size left of the target up to the
						// target's right side, and y is below the target top minus one head size;
						// there is no lower y limit.
						if (_xCordDestination > mRemoveView.getX() - mChatHeadSize && _xCordDestination < mRemoveView.getX() + _removeSize
								&& _yCordDestination > mRemoveView.getY() - mChatHeadSize){
							if (!mIsInBound){
								// Open, only the dragged head snaps to the target centre; closed,
								// the whole pile snaps there, since dropping then closes
								// everything.
								if (mIsOpen){
									_thisItem.setPosition((mSizeWindow.x - mChatHeadSize) / 2, (int)(mRemoveView.getY() + (_removeSize - mChatHeadSize) / 2), false, 0, 0, null);
								} else {
									for (int i = 0; i < mChatHeadItemList.size(); i++){
										mChatHeadItemList.get(i).setPosition((mSizeWindow.x - mChatHeadSize) / 2, (int)(mRemoveView.getY() + (_removeSize - mChatHeadSize) / 2), false, 0, 0, null);
									}
								}

								chatHeadInBound();
							}

							// Leaves the switch so the out-of-bound branch below is skipped while
							// the finger stays on the target.
							break;
						} else {
							if (mIsInBound){
								chatHeadOutBound();
							}
						}
					}

					break;
				}

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					if (!_isReleased){
						_isReleased = true;

						// Open, the dropped head alone is removed and the panel is shown for the
						// new current head; closed, the listener gets count 0.
						if (mIsInBound){
							if (mIsOpen){
								removeChatHeadItem(pChatHeadName);
								showContentView();
							} else {
								if (mOnChatHeadRemoveListener != null){
									mOnChatHeadRemoveListener.onRemove(pChatHeadName, 0);
								}
							}
							// Dropping the root head also reports count 0, on top of any report
							// made by removeChatHeadItem.
							if (_thisItem.isRootItem()){
								if (mOnChatHeadRemoveListener != null){
									mOnChatHeadRemoveListener.onRemove(pChatHeadName, 0);
								}
							}
						} else {
							if (mIsOpen){
								if (_isMoved){
									// A head dragged but not dropped while open springs back to
									// where the drag began, and the hidden panel returns.
									_thisItem.setPosition(mXInitMargin, mYInitMargin, true, 25, 6, null);
									showContentView();
								}
							} else {
								if (_isMoved){
									int _y = (int) mChatHeadItemList.get(mCurrentPosition).chatHeadView().getY();

									// Clamps y so the pile stays on screen: from 0 to window
									// height minus one head and the status bar.
									if (_y < 0){
										_y = 0;
									} else if (_y > (mSizeWindow.y - mChatHeadSize - getStatusBarHeight())){
										_y = (mSizeWindow.y - mChatHeadSize - getStatusBarHeight());
									}

									// The side is chosen by comparing the current head's x with
									// the window centre. In landscape the edge x is taken from
									// mSizeWindow.y, the portrait width, because the stored value
									// is in portrait coordinates.
									if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
										if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() > ((mSizeWindow.x - mChatHeadSize) / 2)){
											mLastXInCloseStateInPortrait =  (int)(mSizeWindow.x - mChatHeadSize * 0.85);
										} else {
											mLastXInCloseStateInPortrait =  (int)(-mChatHeadSize * 0.15);
										}

										mLastYInCloseStateInPortrait = _y;
									} else {
										if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() > ((mSizeWindow.x - mChatHeadSize) / 2)){
											mLastXInCloseStateInPortrait =  (int)(mSizeWindow.y - mChatHeadSize * 0.85);
										} else {
											mLastXInCloseStateInPortrait =  (int)(-mChatHeadSize * 0.15);
										}

										float _windowWidth = mSizeWindow.x;
										float _windowHeight = mSizeWindow.y;

										// The closed-state position is kept in portrait coordinates
										float _rate = _windowWidth / (_windowHeight - getStatusBarHeight());

										// Example: landscape 1920x1080 with a 75 px status bar
										// gives rate 1920 / 1005 ≈ 1.91, so y = 500 is stored as
										// about 955.
										mLastYInCloseStateInPortrait = _y * _rate;
									}

									// Every head springs to the same edge spot with 15% of its
									// width off screen, which rebuilds the pile.
									if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() < ((mSizeWindow.x - mChatHeadSize) / 2)){
										for (int i = 0; i < mChatHeadItemList.size(); i++){
											mChatHeadItemList.get(i).setPosition((float)(-mChatHeadSize * 0.15), _y, true, 60, 7, null);
										}
									} else {
										for (int i = 0; i < mChatHeadItemList.size(); i++){
											mChatHeadItemList.get(i).setPosition((float)(mSizeWindow.x - mChatHeadSize * 0.85), _y, true, 60, 7, null);
										}
									}

								}

							}
						}

						// Cancels a pending long-press so it cannot fire into the next gesture.
						_handlerLongPress.removeCallbacks(_runnableLongPress);
						_isLongPress = false;

						// A tap on another head selects it; a tap on the current head toggles open
						// and closed.
						if (!_isMoved){
							if (_thisIndex != mCurrentPosition){
								setCurrentPosition(_thisIndex);
							} else {
								changeState();
							}
						}

						_isMoved = false;

						// Clears the bound state and shrinks the target back before it is hidden.
						if (mIsInBound){
							mIsInBound = false;
							chatHeadOutBound();
						}

						hideRemoveView();

						updateNubChatHead();
					}
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: {
					break;
				}

				}

			}
		});

		// Set again for each added head and replaces the previous listener. The container is
		// hidden while the system UI reports fullscreen and shown otherwise.
		mContainer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					mContainer.setVisibility(View.VISIBLE);

				} else {
					mContainer.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * An existing conversation for the number gives a head named by its id; otherwise a draft head
	 * named "" carries the number.
	 */
	public void openChatHeadItemWithPhoneNumber(String pPhoneNumber, boolean pSetToCurrent){
		SMSConversationModel _conversation = ConversationAdapter.getConversationByNumber(mContext, pPhoneNumber, true);

		if ( _conversation == null){
			addChatHeadItem("", false, null, pPhoneNumber, "", pSetToCurrent);
		} else {
			addChatHeadItem(String.valueOf(_conversation.getId()), false, _conversation, "", "", pSetToCurrent);
		}
	}

	/**
	 * Opens, or reuses, the single draft head with the given body and selects it.
	 */
	public void openNewMessageChatHead(String pMessageBody){
		addChatHeadItem("", false, null, "", pMessageBody, true);
	}

	/**
	 * Negative ids and ids with no matching conversation add nothing.
	 */
	public void openChatHeadItemWithThreadId(long pThreadId, boolean pSetToCurrent){
		if (pThreadId >= 0){
			SMSConversationModel _conversation = ConversationAdapter.getConversationFromThreadId(mContext, pThreadId, true);

			if (_conversation != null){
				addChatHeadItem(String.valueOf(_conversation.getId()), false, _conversation, "", "", pSetToCurrent);
			}
		}
	}

	/**
	 * Only heads before pIndex move. Those after it keep their x, because size and index both drop
	 * by one in width - (size - index) * head.
	 */
	public void removeChatHeadItem(int pIndex, boolean changeOtherItemsPosition){
		mContainer.removeView(mChatHeadItemList.get(pIndex).chatHeadView());
		mChatHeadItemList.get(pIndex).close();
		mChatHeadItemList.remove(pIndex);

		if (changeOtherItemsPosition){
			for (int i = 0; i < pIndex; i++){
				Point _pos = getChatHeadItemPosition(i);

				mChatHeadItemList.get(i).setPosition(_pos.x, _pos.y, true, 2000, 120, null);
			}
		}

		if (mChatHeadItemList.size() > 0){
			// Removing the current head selects the last one. Removing an earlier head decrements
			// the index so the same head stays selected. An empty list leaves the index alone.
			if (pIndex == mCurrentPosition){
				setCurrentPosition(mChatHeadItemList.size() - 1);
			} else {
				if (pIndex < mCurrentPosition){
					setCurrentPosition(mCurrentPosition - 1);
				}
			}
		}

		updateNubChatHead();
	}

	/**
	 * Searches from the end and removes the first match only. The listener is told the remaining
	 * count even when no head matched.
	 */
	public void removeChatHeadItem(String pChatHeadName){
		for(int i = mChatHeadItemList.size() - 1; i >= 0; i--){
			if (mChatHeadItemList.get(i).name() == pChatHeadName){
				removeChatHeadItem(i, true);

				break;
			}
		}

		if (mOnChatHeadRemoveListener != null){
			mOnChatHeadRemoveListener.onRemove(pChatHeadName, mChatHeadItemList.size());
		}
	}

	/**
	 * Tears down everything the constructor set up. The closed-state position is saved first so
	 * the next construction can restore it.
	 */
	public void removeAll(){
		removeFakeItem();

		// The home watcher stays registered from the constructor on, open or closed, so it is
		// always stopped here.
		if (mHomeWatcher != null){
			mHomeWatcher.stopWatch();
		}

		updateLastPosition(mLastXInCloseStateInPortrait, mLastYInCloseStateInPortrait);

		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mNewMessageBroadCastReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeleteConversationBroadCastReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeleteConversationFromMessageListView);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageSentHandle);

		mWindowManager.removeView(mContainer);
		mConversationListView.close();
		mConversationListView = null;
	}

	/**
	 * pPosition must be a valid index, because the get calls below throw otherwise. The old head
	 * loses focus and its current flag before the new one is marked.
	 */
	public void setCurrentPosition(int pPosition){
		// The old index may be out of range after a removal, so it is checked before use.
		if (mChatHeadItemList.size() > mCurrentPosition){
			mChatHeadItemList.get(mCurrentPosition).clearFocus();
		}

		if (mCurrentPosition >= 0 && mCurrentPosition < mChatHeadItemList.size()){
			mChatHeadItemList.get(mCurrentPosition).setIsCurrentItem(false);
		}

		if (pPosition >= 0 && pPosition < mChatHeadItemList.size()){
			mChatHeadItemList.get(pPosition).setIsCurrentItem(true);
		}

		mCurrentPosition = pPosition;

		updateNubChatHead();

		// The timestamp is what eviction in addChatHeadItem uses to find the least recently opened
		// head.
		mChatHeadItemList.get(mCurrentPosition).lastOpenTimestamp = new Date();

		if (mChatHeadItemList.get(pPosition).isRootItem()){
			// Created once and then reused. Clicking a conversation opens or reuses its head as
			// current, the new-conversation button opens the draft head, and unread refreshes
			// update the root head at index 0.
			if (mConversationListView == null){
				mConversationListView = new ConversationListView(mContext, new OnRequestOpenMessageListView() {

					@Override
					public void onConversationItemClicked(int position) {
						addChatHeadItem(String.valueOf(mConversationListView.getConversation(position, true).getId()),
								false,
								mConversationListView.getConversation(position, true),
								"",
								"", true);
					}

					@Override
					public void onNewConversationButtonClicked() {
						addChatHeadItem("", false, null, "", "", true);
					}
				}, new OnRefreshUnreadCountRequest() {

					@Override
					public void refresh() {
						if (mChatHeadItemList.size() > 0){
							mChatHeadItemList.get(0).refreshUnreadCount();
						}
					}
				});

				mConversationListView.setOnRequestChangeStateToClose(new OnRequestChangeStateToClose() {

					@Override
					public void onRequestChangeStateToClose() {
						if (mIsOpen){
							changeState();
						}
					}
				});
			}

			mContent.removeAllViews();
			mConversationListView.setIsVisible(true);
			mContent.addView(mConversationListView);
		} else {
			// Relies on the conversation list view already existing, which the constructor ensures
			// by selecting the root first.
			mConversationListView.setIsVisible(false);
			mContent.removeAllViews();
			mContent.addView(mChatHeadItemList.get(currentPosition()).getMessageListView());
		}

		// Non-root heads get refresh, so opening one while open marks it read.
		if (!mChatHeadItemList.get(mCurrentPosition).isRootItem()){
			refresh();
		}
	}

	public int currentPosition(){
		return mCurrentPosition;
	}

	public boolean isOpen(){
		return mIsOpen;
	}

	/**
	 * The first call inflates the target into the container at scale 0 and hidden. Each later show
	 * moves it to the bottom centre and springs it to full size. The spring listener hides it
	 * again once the scale reaches exactly 0.
	 */
	public void showRemoveView(){
		if (mRemoveView == null){
			mRemoveView = (RelativeLayout)mInflate.inflate(R.layout.remove, null);
			mContainer.addView(mRemoveView);

			mRemoveViewContainer = (RelativeLayout)mRemoveView.findViewById(R.id.remove_view_container);

			mRemoveViewContainer.setScaleX(0);
			mRemoveViewContainer.setScaleY(0);

			mRemoveView.setVisibility(View.GONE);
		}

		if (mRemoveView.getVisibility() != View.VISIBLE){
			Point _pos = getRemoveViewPosition();
			mRemoveView.setX(_pos.x);
			mRemoveView.setY(_pos.y);

			mRemoveView.setVisibility(View.VISIBLE);

			// Only one listener should drive this spring, so earlier ones are dropped before
			// adding the new one.
			mRemoveViewScaleSpring.removeAllListeners();
			mRemoveViewScaleSpring.addListener(new SpringListener() {

				@Override
				public void onSpringUpdate(Spring spring) {
					float scale = (float) spring.getCurrentValue();

					mRemoveViewContainer.setScaleX(scale);
					mRemoveViewContainer.setScaleY(scale);
					if (scale == 0) {
						mRemoveView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onSpringAtRest(Spring spring) {

				}

				@Override
				public void onSpringActivate(Spring spring) {

				}

				@Override
				public void onSpringEndStateChange(Spring spring) {

				}
			});

			mRemoveViewScaleSpring.setEndValue(1);

		}
	}

	/**
	 * Does nothing before the first showRemoveView; afterwards it shrinks the target, and the
	 * listener hides it at scale 0.
	 */
	public void hideRemoveView(){
		if (mRemoveViewContainer != null){
			mRemoveViewScaleSpring.setEndValue(0);
		}
	}

	public void chatHeadInBound(){
		if (mRemoveView != null){
			mIsInBound = true;

			// Grows the target past full size to 1.2 to show that a drop will remove; the velocity
			// comes from R.dimen.remove_overshoot.
			mRemoveViewScaleSpring.setEndValue(1.2f).setVelocity(mContext.getResources().getDimensionPixelOffset(R.dimen.remove_overshoot));
		}
	}

	public void chatHeadOutBound(){
		if (mRemoveView != null){
			mIsInBound = false;
			mRemoveViewScaleSpring.setEndValue(1).setVelocity(mContext.getResources().getDimensionPixelOffset(R.dimen.remove_overshoot));
		}
	}

	/**
	 * The pivot sits under the current head, so the panel grows out of it. Example: width 1080,
	 * three heads, current index 2, 150 px heads give pivot x = 1080 - 0 - 75 = 1005.
	 */
	public void showContentView(){
		mContentViewScaleSpring.removeAllListeners();
		mContentViewScaleSpring.addListener(new SpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				float scale = (float) spring.getCurrentValue();

				// Values at or below 0.05 leave the scale alone, so the panel does not jump back
				// to a near-zero size early in the spring.
				if (scale > 0.05){
					mContentContainer.setScaleX(scale);
					mContentContainer.setScaleY(scale);
				}

			}

			@Override
			public void onSpringAtRest(Spring spring) {

			}

			@Override
			public void onSpringActivate(Spring spring) {

			}

			@Override
			public void onSpringEndStateChange(Spring spring) {

			}
		});

		mContentViewScaleSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(30.0,5.0));

		mContentContainer.setPivotX(mSizeWindow.x - (mChatHeadItemList.size() - 1 - mCurrentPosition) * mChatHeadSize - mChatHeadSize / 2);
		mContentContainer.setPivotY(mChatHeadSize / 2);

		mContentContainer.setVisibility(View.VISIBLE);

		// The spring restarts from 0 only when the panel is fully hidden; a hide still in progress
		// reverses from its current scale.
		if (mContentContainer.getScaleX() == 0 && mContentContainer.getScaleY() == 0){
			mContentViewScaleSpring.setCurrentValue(0);
		}

		mContentViewScaleSpring.setEndValue(1);
	}

	public void hideContentView(){
		mContentViewScaleSpring.removeAllListeners();
		mContentViewScaleSpring.addListener(new SpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				float scale = (float) spring.getCurrentValue();

				// Below 0.01 the scale is forced to 0 and the listener is dropped, ending the
				// hide.
				if (scale < 0.01){
					mContentContainer.setScaleX(0);
					mContentContainer.setScaleY(0);

					mContentViewScaleSpring.removeAllListeners();
				} else {
					mContentContainer.setScaleX(scale);
					mContentContainer.setScaleY(scale);
				}

				// The panel is set GONE only when closed and the spring value reads 0; a hide
				// started during a drag while open leaves it visible at scale 0.
				if (!mIsOpen){
					if (scale == 0){
						mContentContainer.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onSpringAtRest(Spring spring) {

			}

			@Override
			public void onSpringActivate(Spring spring) {

			}

			@Override
			public void onSpringEndStateChange(Spring spring) {

			}
		});

		mContentViewScaleSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(30.0,7.0));

		mContentContainer.setPivotX(mSizeWindow.x - (mChatHeadItemList.size() - 1 - mCurrentPosition) * mChatHeadSize - mChatHeadSize / 2);
		mContentContainer.setPivotY(mChatHeadSize / 2);

		if (mContentContainer.getScaleX() == 1 && mContentContainer.getScaleY() == 1){
			mContentViewScaleSpring.setCurrentValue(1);
		}

		mContentViewScaleSpring.setEndValue(0);
	}

	/**
	 * Portrait puts the nub below the current head and margins the content by the nub height at
	 * the top. Landscape puts the other nub beside the current head and margins on the right.
	 */
	public void updateNubChatHead(){
		int _nubHeight = mContext.getResources().getDimensionPixelSize(R.dimen.content_nub_height);
		int _nubWidth = mContext.getResources().getDimensionPixelSize(R.dimen.content_nub_width);

		ViewGroup.MarginLayoutParams _margin = (ViewGroup.MarginLayoutParams)mContent.getLayoutParams();

		if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
			mContentNub.setVisibility(View.VISIBLE);
			mContentNubLandscape.setVisibility(View.GONE);
			// Example: width 1080, three heads, current index 1, 150 px heads, nub 40 px wide give
			// 1080 - 150 - 95 = 835. It uses the measured width, which is 0 before layout.
			mContentNub.setX(mSizeWindow.x - (mChatHeadItemList.size() - 1 - mCurrentPosition) * mChatHeadSize - (mChatHeadSize + mContentNub.getWidth())/2);

			_margin.setMargins(0, _nubHeight, 0, 0);
		} else {
			mContentNub.setVisibility(View.GONE);
			mContentNubLandscape.setVisibility(View.VISIBLE);
			mContentNubLandscape.setY((mChatHeadItemList.size() - mCurrentPosition - 1) * mChatHeadSize + (mChatHeadSize - _nubWidth)/2);
			_margin.setMargins(0,0, _nubHeight, 0);
		}

		mContent.setLayoutParams(_margin);
	}

	/**
	 * Toggles between open and closed. Closing piles every head on the current one, adds the fake
	 * item and makes the container let touches through. Opening removes the fake item, lines the
	 * heads up and shows the panel.
	 */
	public void changeState(){


		if (mIsOpen){
			mIsOpen = false;

			// A closed pile cannot show the root. Example: [root, A, B] with root current selects
			// B at index 2.
			if (mCurrentPosition < mChatHeadItemList.size() && mChatHeadItemList.get(mCurrentPosition).isRootItem()){
				setCurrentPosition(mChatHeadItemList.size() - 1);
			}

			// The current head moves to the end of the list, so it is drawn on top of the pile.
			ChatHeadItem _item = mChatHeadItemList.get(mCurrentPosition);
			mChatHeadItemList.remove(mCurrentPosition);
			mChatHeadItemList.add(_item);
			mCurrentPosition = mChatHeadItemList.size() - 1;

			for (int i = 0; i < mChatHeadItemList.size(); i++){
				// Bringing each child forward in list order leaves the last head topmost.
				mContainer.bringChildToFront(mChatHeadItemList.get(i).chatHeadView());
			}

			hideContentView();

			Point _pos = getChatHeadItemPosition(mCurrentPosition);

			// Each close adds a new fake item window, and each open removes it, so at most one
			// exists.
			addFakeItem();
			moveFakeItem(_pos.x, _pos.y);

			for (int i = 0; i < mChatHeadItemList.size(); i++){
				mChatHeadItemList.get(i).setPosition(_pos.x, _pos.y, true, 25, 6, null);
			}

			// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and keys reach apps beneath
			// while closed; only the fake item window takes input.
			WindowManager.LayoutParams _containerParam = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			mWindowManager.updateViewLayout(mContainer, _containerParam);
			mContainer.setBackgroundColor(mContent.getResources().getColor(R.color.bgr_close_mode));


		} else {
			mIsOpen = true;

			// Listening restarts on every open so the home key can close the panel.
			if (mHomeWatcher != null){
				mHomeWatcher.startWatch();
			}

			if (mConversationListView != null){
				mConversationListView.setIsVisible(true);
			}

			removeFakeItem();

			for (int i = mChatHeadItemList.size() - 1; i >= 0; i--){
				Point _pos = getChatHeadItemPosition(i);

				mChatHeadItemList.get(i).setPosition(_pos.x, _pos.y, true, 25, 6, null);
			}

			showContentView();

			// Without the two pass-through flags the container gets touches and key events, so
			// back, menu and outside taps reach its handlers.
			WindowManager.LayoutParams _containerParam = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);

			mWindowManager.updateViewLayout(mContainer, _containerParam);
			mContainer.setBackgroundColor(mContent.getResources().getColor(R.color.bgr_open_mode));

			refresh();
		}
	}

	/**
	 * Status bar height is taken as 25 dp rounded up, e.g. density 3 gives 75 px; it is computed,
	 * not measured.
	 */
	private int getStatusBarHeight() {
		return(int) Math.ceil(25 * mContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * Inflates the overlay and finds the panel, content host and both nubs. The panel gets a
	 * one-head margin on the side where heads line up. The overlay is added as a full-screen
	 * window in closed mode, then the back, menu and touch handlers are attached.
	 */
	private void addContainer(){


        mContainer = (CHRelativeLayout)mInflate.inflate(R.layout.container, null);

        mContentContainer = (RelativeLayout)mContainer.findViewById(R.id.container_content_container);

		mContent = (RelativeLayout)mContainer.findViewById(R.id.container_content);

		mContentNub = (ImageView)mContainer.findViewById(R.id.container_content_nub);
		mContentNubLandscape = (ImageView)mContainer.findViewById(R.id.container_content_nub_lanscape);

		WindowManager.LayoutParams _containerParam = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		ViewGroup.MarginLayoutParams _params = (ViewGroup.MarginLayoutParams)mContentContainer.getLayoutParams();

		if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
			_params.setMargins(0, mChatHeadSize, 0, 0);
		} else if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE){
			_params.setMargins(0, 0, mChatHeadSize, 0);
		}

		mContentContainer.setLayoutParams(_params);

		mWindowManager.addView(mContainer, _containerParam);
		mContainer.setOnBackListener(new OnKeyBackUpListener() {

			@Override
			public boolean back() {
				if (mIsOpen){
					// When the container is well short of the window, for example 1000 + 75 < 0.9
					// * 1920, back only clears focus. Otherwise it closes the panel and consumes
					// the key.
					if (mSizeWindow.y * 0.9 > mContainer.getHeight() + getStatusBarHeight()){
						mContentContainer.clearFocus();
					} else {
						changeState();
						return true;
					}
				}

				return false;
			}
		});
		mContainer.setOnMenuListener(new OnMenuUpListener() {

			@Override
			public boolean menu() {
				// Menu goes to whichever view fills the panel: the conversation list for the root,
				// else the current head's message list.
				if (mIsOpen){
					if (mChatHeadItemList.get(mCurrentPosition).isRootItem()){
						mConversationListView.showMenu();
					} else {
						mChatHeadItemList.get(mCurrentPosition).getMessageListView().showMenu();
					}

					return true;
				}

				return false;
			}
		});
		mContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While open, a touch that reaches the container itself closes the panel;
				// returning false leaves the event unconsumed.
				if (mIsOpen){
					changeState();
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Heads jump without animation to their positions for the new orientation; the fake item
	 * follows only while closed.
	 */
	private void updateChatHeadsPositionAfterOrientationChanged(){
		for(int i = 0; i < mChatHeadItemList.size(); i++){
			Point _pos = getChatHeadItemPosition(i);

			mChatHeadItemList.get(i).setPosition(_pos.x, _pos.y, false,0, 0, null);
		}

		if (!mIsOpen){
			if (mFakeItem != null){
				Point _pos = getChatHeadItemPosition(mCurrentPosition);
				moveFakeItem(_pos.x, _pos.y);
			}
		}
	}

	/**
	 * Open portrait is a right-aligned row at the top; open landscape is a column down the right
	 * edge with the last index at the top. Closed portrait returns the stored spot. Closed
	 * landscape maps the stored portrait spot onto the current window. Any other orientation
	 * returns (0, 0).
	 */
	private Point getChatHeadItemPosition(int pIndex){
		Point _point = new Point();

		if (isOpen()){
			if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
				_point.x = mSizeWindow.x - (mChatHeadItemList.size() - pIndex) * mChatHeadSize;
				_point.y = 0;
			} else {
				if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE){
					_point.x = mSizeWindow.x - mChatHeadSize;
					_point.y = mChatHeadSize * (mChatHeadItemList.size() - pIndex - 1);
				}
			}
		} else {
			if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
				_point.x = (int)mLastXInCloseStateInPortrait;
				_point.y = (int)mLastYInCloseStateInPortrait;
			} else {
				if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE){
					float _windowWidth = mSizeWindow.x;
					float _windowHeight = mSizeWindow.y;

					// Map the stored portrait position onto the landscape window
					double _rate = _windowWidth / (_windowHeight - getStatusBarHeight());

					// In landscape, _windowHeight is the portrait width, so half of it is the
					// portrait centre that decides the side.
					if (mLastXInCloseStateInPortrait > _windowHeight / 2){
						_point.x = (int)(_windowWidth - mChatHeadSize * 0.85);
					} else {
						_point.x = (int)(-mChatHeadSize * 0.15);
					}

					// Reverses the portrait scaling: a stored y of 955 with rate 1.91 lands at
					// about 500.
					_point.y = (int)(mLastYInCloseStateInPortrait / _rate);
				}
			}
		}

		return _point;
	}

	/**
	 * Example: 1080x1920 window, 200 px target, 75 px status bar give x = 440 and y = 1920 - (150
	 * + 200) = 1570.
	 */
	private Point getRemoveViewPosition(){
		Point _pos = new Point();

		int _removeViewSize = mContext.getResources().getDimensionPixelSize(R.dimen.remove_size_in_bound);

		_pos.x = (mSizeWindow.x - _removeViewSize) / 2;
		_pos.y = mSizeWindow.y - (getStatusBarHeight() * 2 + _removeViewSize);

		return _pos;
	}

	/**
	 * The window size must be refreshed before the nub and head positions are recomputed, since
	 * both read it.
	 */
	public void orientationChange(int pOrientation){
		ViewGroup.MarginLayoutParams _params = (ViewGroup.MarginLayoutParams)mContentContainer.getLayoutParams();

		if (pOrientation == Configuration.ORIENTATION_PORTRAIT){
			_params.setMargins(0, mChatHeadSize, 0, 0);
		} else {
			if (pOrientation == Configuration.ORIENTATION_LANDSCAPE){
				_params.setMargins(0, 0, mChatHeadSize, 0);
			}
		}

		mContentContainer.setLayoutParams(_params);

		updateSizeWindow();
		updateNubChatHead();
		updateChatHeadsPositionAfterOrientationChanged();
	}

	private int getCurrentOrientation(){
		return mContext.getResources().getConfiguration().orientation;
	}

	/**
	 * A small window at top-left gravity, so its x and y params are absolute screen offsets. It is
	 * touchable, unlike the closed container.
	 */
	private void addFakeItem(){
		mFakeItem = (RelativeLayout)mInflate.inflate(R.layout.fake_item, null);

		WindowManager.LayoutParams _param = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

        _param.gravity = Gravity.TOP | Gravity.LEFT;
        _param.x = 0;
        _param.y = 0;

        mWindowManager.addView(mFakeItem, _param);

        mFakeItem.setOnTouchListener(new View.OnTouchListener() {
			private int mXInitCord, mYInitCord;
			private int mXInitMargin, mYInitMargin;

			private boolean _isMoved = false;
			private boolean _isReleased = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While open, the heads handle their own touches and this window does nothing.
				if (mIsOpen){
					return false;
				}

				int _xCord = (int)event.getRawX();
				int _yCord = (int)event.getRawY();

				int _xCordDestination, _yCordDestination;

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:{
					_isReleased = false;

					mXInitCord = _xCord;
					mYInitCord = _yCord;
					// The start position comes from the window params, since this view moves by
					// updating its own window.
					mXInitMargin = ((WindowManager.LayoutParams)mFakeItem.getLayoutParams()).x;
					mYInitMargin = ((WindowManager.LayoutParams)mFakeItem.getLayoutParams()).y;

					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:{
					if (!_isReleased){
						_isReleased = true;

						// A drop on the remove target reports the current head with count 0, which
						// ends all the heads.
						if (mIsInBound){
							if (mOnChatHeadRemoveListener != null){
								mOnChatHeadRemoveListener.onRemove(mChatHeadItemList.get(mCurrentPosition).name(), 0);
							}
						} else {
							// The same edge snapping as the head listener, plus the fake item
							// window moves to the snapped spot so it keeps covering the pile.
							if (_isMoved){
								int _y = (int) mChatHeadItemList.get(mCurrentPosition).chatHeadView().getY();
								if (_y < 0){
									_y = 0;
								} else if (_y > (mSizeWindow.y - mChatHeadSize - getStatusBarHeight())){
									_y = (mSizeWindow.y - mChatHeadSize - getStatusBarHeight());
								}

								if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT){
									if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() > ((mSizeWindow.x - mChatHeadSize) / 2)){
										mLastXInCloseStateInPortrait =  (int)(mSizeWindow.x - mChatHeadSize * 0.85);
									} else {
										mLastXInCloseStateInPortrait =  (int)(-mChatHeadSize * 0.15);
									}

									mLastYInCloseStateInPortrait = _y;
								} else {
									if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() > ((mSizeWindow.x - mChatHeadSize) / 2)){
										mLastXInCloseStateInPortrait =  (int)(mSizeWindow.y - mChatHeadSize * 0.85);
									} else {
										mLastXInCloseStateInPortrait =  (int)(-mChatHeadSize * 0.15);
									}

									float _windowWidth = mSizeWindow.x;
									float _windowHeight = mSizeWindow.y;

									float _rate = _windowWidth / (_windowHeight - getStatusBarHeight());

									mLastYInCloseStateInPortrait = _y * _rate;
								}

								if (mChatHeadItemList.get(mCurrentPosition).chatHeadView().getX() < ((mSizeWindow.x - mChatHeadSize) / 2)){
									if (mFakeItem != null){
										WindowManager.LayoutParams _fakeItemParams = (WindowManager.LayoutParams)mFakeItem.getLayoutParams();
										_fakeItemParams.x = (int)(-mChatHeadSize * 0.15);
										_fakeItemParams.y = _y;

										mWindowManager.updateViewLayout(mFakeItem, _fakeItemParams);
									}

									for (int i = 0; i < mChatHeadItemList.size(); i++){
										mChatHeadItemList.get(i).setPosition((float)(-mChatHeadSize * 0.15), _y, true, 60, 7, null);
									}
								} else {
									if (mFakeItem != null){
										WindowManager.LayoutParams _fakeItemParams = (WindowManager.LayoutParams)mFakeItem.getLayoutParams();
										_fakeItemParams.x = (int)(mSizeWindow.x - mChatHeadSize * 0.85);
										_fakeItemParams.y = _y;

										mWindowManager.updateViewLayout(mFakeItem, _fakeItemParams);
									}

									for (int i = 0; i < mChatHeadItemList.size(); i++){
										mChatHeadItemList.get(i).setPosition((float)(mSizeWindow.x - mChatHeadSize * 0.85), _y, true, 60, 7, null);
									}
								}

							}

						}

						// A tap without dragging opens the stack.
						if (!_isMoved){
							changeState();

							updateNubChatHead();
						}

						_isMoved = false;

						if (mIsInBound){
							mIsInBound = false;
							chatHeadOutBound();
						}

						hideRemoveView();
					}
					break;
				}
				// Unlike a head drag, any move here shows the remove target at once. Only the
				// heads follow the finger; this window stays put until release.
				case MotionEvent.ACTION_MOVE:{
					int _xDiffMove = _xCord - mXInitCord;
					int _yDiffMove = _yCord - mYInitCord;

					_xCordDestination = mXInitMargin + _xDiffMove;
					_yCordDestination = mYInitMargin + _yDiffMove;

					showRemoveView();

					if (Math.abs(_xDiffMove) > 15 || Math.abs(_yDiffMove) > 15){
						_isMoved = true;
					}

					if (_isMoved && !mIsInBound){
						mChatHeadItemList.get(mCurrentPosition).setPosition(_xCordDestination, _yCordDestination, false, 0, 0, null);
					}

					if (!mIsInBound){
						// The other heads trail the dragged one with progressively softer springs
						int _chatHeadCount = mChatHeadItemList.size();
						for (int i = 0; i < mChatHeadItemList.size(); i++){
							if (i != mCurrentPosition){
								// With three heads and the current at index 2, index 0 gets 1800
								// and 200, and index 1 gets 2200 and 180.
								mChatHeadItemList.get(i).setPosition(_xCordDestination, _yCordDestination, true, 3000 - (_chatHeadCount - i)*400, (_chatHeadCount - i)*20 + 140, null);
							}
						}
					}

					if (mRemoveView != null){
						int _removeSize = mContext.getResources().getDimensionPixelSize(R.dimen.remove_size_in_bound);

						// Same bound test as the head listener. Here the whole pile always snaps,
						// since the closed stack moves as one.
						if (_xCordDestination > mRemoveView.getX() - mChatHeadSize && _xCordDestination < mRemoveView.getX() + _removeSize
								&& _yCordDestination > mRemoveView.getY() - mChatHeadSize){
							if (!mIsInBound){
								for (int i = 0; i < mChatHeadItemList.size(); i++){
									mChatHeadItemList.get(i).setPosition((mSizeWindow.x - mChatHeadSize) / 2, (int)(mRemoveView.getY() + (_removeSize - mChatHeadSize) / 2), false, 0, 0, null);
								}


								chatHeadInBound();
							}

							break;
						} else {
							if (mIsInBound){
								chatHeadOutBound();
							}
						}
					}

					break;
				}

				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Nulling the field lets the null checks in the touch handling see that the window is gone.
	 */
	private void removeFakeItem(){
		if (mFakeItem != null){
        	mWindowManager.removeViewImmediate(mFakeItem);
		}

        mFakeItem = null;
	}

	/**
	 * mFakeItem must exist, so this only runs right after addFakeItem or while closed.
	 */
	private void moveFakeItem(float pX, float pY){
        WindowManager.LayoutParams _param = (WindowManager.LayoutParams)mFakeItem.getLayoutParams();
        _param.x = (int)pX;
        _param.y = (int)pY;

        mWindowManager.updateViewLayout(mFakeItem, _param);
	}

	/**
	 * Only while open and showing a conversation head does it mark that conversation read (with a
	 * value of 1) and cancel its notifications. Unread badges update whenever the current index is
	 * valid.
	 */
	private void refresh(){
		if (mCurrentPosition < mChatHeadItemList.size()){
			if (isOpen()){
				if (mChatHeadItemList.get(mCurrentPosition).getMessageListView() != null && mChatHeadItemList.get(mCurrentPosition).getConversationInfo() != null){
					mConversationListView.markRead(mChatHeadItemList.get(mCurrentPosition).getConversationInfo().getUri(), mChatHeadItemList.get(mCurrentPosition).getConversationInfo().getId(), 1);
					NotificationManager mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// The per-conversation new-message notification is cancelled by its conversation
					// id tag. The failed-message notification is cancelled as well.
					mNotificationMgr.cancel(String.valueOf(mChatHeadItemList.get(mCurrentPosition).getConversationInfo().getId()), SmsReceiver.NOTIFICATION_ID_NEW);
					mNotificationMgr.cancel(SmsReceiver.NOTIFICATION_ID_FAILED);
				}

			}

			updateUnreadCount();
		}
	}

	/**
	 * Each head refreshes its own badge, including the root's total.
	 */
	public void updateUnreadCount(){
		for (int i = 0; i < mChatHeadItemList.size(); i++){
			mChatHeadItemList.get(i).refreshUnreadCount();
		}
	}

	/**
	 * Listens for the system ACTION_CLOSE_SYSTEM_DIALOGS broadcast. A "homekey" reason becomes
	 * click and "recentapps" becomes longPress; other reasons are ignored.
	 * setOnHomePressedListener must come before startWatch, because the receiver is created there.
	 */
	public class HomeWatcher {
	    static final String TAG = "hg";
	    private Context mContext;
	    private IntentFilter mFilter;
	    private OnHomeListener mListener;
	    private InnerReceiver mReceiver;

	    public HomeWatcher(Context context) {
	        mContext = context;
	        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    }

	    public void setOnHomePressedListener(OnHomeListener listener) {
	        mListener = listener;
	        mReceiver = new InnerReceiver();
	    }

	    /**
	     * Does nothing until a listener is set, since there is no receiver to register yet.
	     */
	    public void startWatch() {
	        if (mReceiver != null) {
	            mContext.registerReceiver(mReceiver, mFilter);
	        }
	    }

	    /**
	     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
	     * registered, so a call needs an earlier startWatch.
	     */
	    public void stopWatch() {
	        if (mReceiver != null) {
	            mContext.unregisterReceiver(mReceiver);
	        }
	    }

	    class InnerReceiver extends BroadcastReceiver {
	        final String SYSTEM_DIALOG_REASON_KEY = "reason";
	        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	                // Broadcasts without a reason extra, or with a null reason, are dropped before
	                // the listener is consulted.
	                if (intent.hasExtra(SYSTEM_DIALOG_REASON_KEY)) {
	                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
	                    if (reason != null) {
	                        Log.e(TAG, "action:" + action + ",reason:" + reason);
	                        if (mListener != null) {
	                            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
	                                mListener.click();
	                            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
	                                mListener.longPress();
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    }
	}
}

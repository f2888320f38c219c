/*
 * Builds the app's settings screen as a LinearLayout that inflates its own layout, attaches
 * listeners to its controls, and mirrors ChatHeadManager's static fields back into those controls.
 * ChatHeadManager acts as the shared state: a listener pushes a changed value into it, and
 * updateTheme reads the values back to redraw typefaces, theme colours, labels and check states.
 * mCurrentSettingView records whether the main page or one of three sub-pages is open: the font
 * list, the theme grid or the sound list. Each show method sets that marker and the header text,
 * and the back button or a pick reverses both. Font and theme changes are announced inside the
 * process through local broadcasts.
 */
package com.apps.pvt.floatsms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.pvt.adapter.FontTypeAdapter;
import com.apps.pvt.adapter.NotificationSoundAdapter;
import com.apps.pvt.adapter.ThemeColorGridAdapter;
import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.model.NotificationSound;

import java.util.ArrayList;

/**
 * This is a view, not an Activity. Whoever hosts it learns that the user left the main page only
 * through the listener given to setOnBackListener.
 */
public class Settings extends LinearLayout {

	/**
	 * This is the Context passed to the constructor. It is used for resources, system services,
	 * ChatHeadManager calls and broadcasts.
	 */
	Context mContext;

	/**
	 * inflate is given this view as its parent, so the returned root is this Settings view itself.
	 * Every findViewById below goes through it.
	 */
	private LinearLayout mContainer;
	/**
	 * This listener receives the back-button click only while the main page is showing. If it is
	 * null, that click does nothing.
	 */
	private View.OnClickListener mOnBackClickedListener;
	/**
	 * The field only ever holds one of the literals Settings, FontType, Themecolor or Sound. The
	 * back button branches on it.
	 */
	private String mCurrentSettingView = "Settings";
	private ListView mFontTypeListView;
	private GridView mThemeColorGridView;
	private ListView mNotificationSoundList;
	/**
	 * An adapter exists only while its sub-page is open. The show methods create a fresh one, and
	 * the hide methods detach it and set it to null.
	 */
	private FontTypeAdapter mFontTypeAdapter;
	private ThemeColorGridAdapter mThemeColorGridAdapter;
	private NotificationSoundAdapter mNotificationSoundAdapter;
	/**
	 * showNotificationSoundList rebuilds this list each time the sound page opens. Index 0 is the
	 * default entry and the rest follow the ringtone cursor's order, so list positions index
	 * straight into it.
	 */
	private ArrayList<NotificationSound> mNotificationSounds = new ArrayList<NotificationSound>();
	/**
	 * This is the sound currently being previewed. It is kept so that the next pick, or leaving
	 * the sound page, can stop it first.
	 */
	private Ringtone mRingtone;
	
	/**
	 * These are the delivery-report detail boxes. Each one's listener reads the box's own state
	 * and passes it along with the other two stored values.
	 */
	private CheckBox mSound;
	private CheckBox mVibration;
	private CheckBox mToast;
	/**
	 * These boxes are fields because updateTheme sets their check states from ChatHeadManager.
	 * updateTheme dereferences them, so it must not run before the constructor assigns them.
	 */
	private CheckBox mStartAtBootCheckBox;
	private CheckBox mShowOnNotificationAreaCheckBox;
	private CheckBox mRememberLastPosition;
	private CheckBox mCloseChatHeadAfterSent;
	private CheckBox mCloseAppAfterSent;

	/**
	 * All listeners are attached before the final updateTheme. As a result, the check states it
	 * restores from ChatHeadManager reach the listeners only where they differ from the layout's
	 * initial states.
	 */
	public Settings(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContainer = (LinearLayout) inflater.inflate(R.layout.settings, this);
		mFontTypeListView = (ListView) mContainer.findViewById(R.id.settings_font_types);
		mThemeColorGridView = (GridView) mContainer.findViewById(R.id.settings_theme_colors);
		mNotificationSoundList = (ListView) mContainer.findViewById(R.id.settings_notification_sound);

		RelativeLayout header = (RelativeLayout) mContainer.findViewById(R.id.settings_header);
		// Consume touches so they don't reach views underneath the header
		header.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		RelativeLayout backButton = (RelativeLayout) mContainer.findViewById(R.id.settings_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back leaves the screen only from the main page. On a sub-page it restores the
				// header title, resets the page marker to Settings and hides that page.
				if (mCurrentSettingView == "Settings") {
					if (mOnBackClickedListener != null) {
						mOnBackClickedListener.onClick(v);
					}
				} else if (mCurrentSettingView == "FontType") {
					TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
					headerLabel.setText(mContext.getResources().getString(R.string.settings));
					mCurrentSettingView = "Settings";
					hideFontTypeList();
				} else if (mCurrentSettingView == "Themecolor") {
					TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
					headerLabel.setText(mContext.getResources().getString(R.string.settings));
					mCurrentSettingView = "Settings";
					hideThemeColorGrid();
				} else if (mCurrentSettingView == "Sound") {
					TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
					headerLabel.setText(mContext.getResources().getString(R.string.settings));
					mCurrentSettingView = "Settings";
					// Leaving the sound page refreshes the labels, so the sound name under the
					// notification settings shows the pick just made. Any preview still playing is
					// stopped as well.
					hideNotificationSoundList();
					updateTheme();
					if(mRingtone != null && mRingtone.isPlaying()){
						mRingtone.stop();
					}
				}
			}

		});

		TextView fontTypeName = (TextView) mContainer.findViewById(R.id.settings_font_type_name);
		fontTypeName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Pressing swaps in the focus background as feedback. Only up or cancel
					// reverts it.
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundResource(R.drawable.font_type_example_background_focus);
						break;
					}

					// ACTION_UP deliberately falls through into ACTION_CANCEL. Both restore the
					// normal background, and a release counts as a tap only when it lands strictly
					// inside the view's bounds; a cancel, sent when the page takes the gesture over
					// as a scroll, never does.
					case MotionEvent.ACTION_UP: {
					}
					case MotionEvent.ACTION_CANCEL: {
						v.setBackgroundResource(R.drawable.font_type_example_background_normal);
						if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
							showFontTypeList();
						}
						break;
					}
				}
				// Returning true for every event, including ACTION_DOWN, keeps this listener
				// receiving the rest of the gesture. Returning false on the down would mean no up
				// event ever arrives.
				return true;
			}
		});

		RelativeLayout themeColorContainer = (RelativeLayout) mContainer.findViewById(R.id.settings_theme_color_container);
		themeColorContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// This container has no press highlight, because only the release matters. The
				// same fall-through rule as the font row applies, so a cancelled gesture never
				// opens the grid.
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
					}
					case MotionEvent.ACTION_CANCEL: {
						// Example: for a container 300 pixels wide, a release at x = 150 opens the
						// grid, while x = 0 or x = 300 counts as outside.
						if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
							showThemeColorGrid();
						}
						break;
					}
				}
				return true;
			}
		});

		// The grid position is passed straight through as the new theme id. This works because the
		// adapter is built over ChatHeadManager.themeColors and updateTheme reads themeColors at
		// that same index.
		mThemeColorGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				newThemePicked(position);
			}
		});

		TextView themeRandom = (TextView) mContainer.findViewById(R.id.settings_theme_colors_random);
		themeRandom.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundResource(R.drawable.font_type_example_background_focus);
						break;
					}

					case MotionEvent.ACTION_UP: {
					}
					case MotionEvent.ACTION_CANCEL: {
						v.setBackgroundResource(R.drawable.font_type_example_background_normal);
						// This is the same fall-through as the font row. A release inside the row
						// picks random, and a cancel only restores the background.
						if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
							// -1 selects a random theme
							newThemePicked(-1);
						}
						break;
					}
				}
				return true;
			}
		});
		
		CheckBox deliveryCheckbox = (CheckBox) mContainer.findViewById(R.id.settings_delivery_checkbox);
		// Turning delivery reports on or off calls updateTheme, which shows or hides the detail
		// container holding the sound, vibration and toast boxes.
		deliveryCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateDeliveryReport(mContext, isChecked);
				updateTheme();
			}
		});
		
		mSound = (CheckBox) mContainer.findViewById(R.id.settings_delivery_play_sound_checkbox);
		mVibration = (CheckBox) mContainer.findViewById(R.id.settings_delivery_vibrate_checkbox);
		mToast = (CheckBox) mContainer.findViewById(R.id.settings_delivery_toast_message_checkbox);
		
		mSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// updateDeliveryReportDetail takes all three flags. Each of these three listeners
				// supplies its own box's new state and reads the other two back from
				// ChatHeadManager's stored values.
				ChatHeadManager.updateDeliveryReportDetail(mContext, mSound.isChecked(), ChatHeadManager.deliveryReportVibration, ChatHeadManager.deliveryReportToast);
			}
		});
		
		mVibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateDeliveryReportDetail(mContext, ChatHeadManager.deliveryReportSound, mVibration.isChecked(), ChatHeadManager.deliveryReportToast);
			}
		});
		
		mToast.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateDeliveryReportDetail(mContext, ChatHeadManager.deliveryReportSound, ChatHeadManager.deliveryReportVibration, mToast.isChecked());
			}
		});

		mFontTypeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list was built from ChatHeadManager.fontTypes, so the position selects the
				// matching entry. updateTheme then reapplies ChatHeadManager.typeface to every
				// label before the list is hidden.
				ChatHeadManager.updateFontTypeName(mContext, ChatHeadManager.fontTypes.get(position));
				updateTheme();
				hideFontTypeList();
				TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
				headerLabel.setText(mContext.getResources().getString(R.string.settings));
				mCurrentSettingView = "Settings";
				
				// The action string is what ties this broadcast to its receivers. Any receiver
				// elsewhere in the process must register for exactly this string.
				Intent intent = new Intent("Setting-Font-Type-Changed");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		});

		LinearLayout settingSound = (LinearLayout) mContainer.findViewById(R.id.settings_sound);
		settingSound.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundResource(R.drawable.font_type_example_background_focus);
						break;
					}

					case MotionEvent.ACTION_UP: {
					}
					case MotionEvent.ACTION_CANCEL: {
						// Unlike the font row, a release here restores a transparent background
						// rather than the normal drawable.
						v.setBackgroundColor(Color.TRANSPARENT);
						if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
							showNotificationSoundList();
						}
						break;
					}
				}
				return true;
			}
		});

		mNotificationSoundList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection is single. The loop clears the first entry marked current, then the
				// clicked one is marked, and the adapter redraws. Clicking the entry that is
				// already current clears and then sets the same flag.
				for (int i = 0; i < mNotificationSounds.size(); i++) {
					if (mNotificationSounds.get(i).getIsCurrentItem()) {
						mNotificationSounds.get(i).setIsCurrentItem(false);
						break;
					}
				}

				// position indexes mNotificationSounds directly because the adapter was built over
				// this same list.
				mNotificationSounds.get(position).setIsCurrentItem(true);
				mNotificationSoundAdapter.notifyDataSetChanged();
				
				// Both the URI and the name are stored. The default entry carries an empty URI,
				// which updateTheme and the next list build read as the system default.
				ChatHeadManager.updateNotificationSound(mContext, mNotificationSounds.get(position).getSoundUri(), mNotificationSounds.get(position).getSoundName());
				// The previous preview is stopped before mRingtone is replaced. Otherwise the old
				// Ringtone would keep playing with no reference left to stop it.
				if(mRingtone!=null && mRingtone.isPlaying()){
					mRingtone.stop();
				}
				// An empty URI stands for the system default notification sound
				if(mNotificationSounds.get(position).getSoundUri().equals("")){
					mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION));
				}else{
					mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(mNotificationSounds.get(position).getSoundUri()));
				}
				// getRingtone may return null, so a preview plays only when a ringtone was
				// obtained.
				if (mRingtone != null) {
					mRingtone.play();
				}
			}
		});
		
		// These four boxes are local here. updateTheme looks them up again by id rather than
		// keeping them in fields.
		CheckBox notificationCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_checkbox);
		CheckBox soundCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_sound_checkbox);
		CheckBox vibrationCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_vibratioin_checkbox);
		CheckBox ledCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_led_checkbox);
		
		// Besides storing the flag, this listener shows or hides the sound, vibration and LED rows
		// at once, without waiting for updateTheme.
		notificationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout notificationDetail = (LinearLayout) mContainer.findViewById(R.id.settings_notification_detail_container);
				if(isChecked){
					notificationDetail.setVisibility(View.VISIBLE);
				}else{
					notificationDetail.setVisibility(View.GONE);
				}
				// updateNotificationDetail takes every notification field. This listener and the
				// three below each pass their own box's value in its slot and the current
				// ChatHeadManager values for the rest, so one change leaves the other fields as
				// stored.
				ChatHeadManager.updateNotificationDetail(
						mContext, 
						isChecked, 
						ChatHeadManager.hasNotificationSound, 
						ChatHeadManager.hasNotificationVibration, 
						ChatHeadManager.hasNotificationLedLight, 
						ChatHeadManager.notificationSoundUri, 
						ChatHeadManager.notificationSoundName, 
						ChatHeadManager.vibrationType, 
						ChatHeadManager.ledLightColor);
			}
		});
		
		soundCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateNotificationDetail(
						mContext, 
						ChatHeadManager.hasNotification, 
						isChecked, 
						ChatHeadManager.hasNotificationVibration, 
						ChatHeadManager.hasNotificationLedLight, 
						ChatHeadManager.notificationSoundUri, 
						ChatHeadManager.notificationSoundName, 
						ChatHeadManager.vibrationType, 
						ChatHeadManager.ledLightColor);
			}
		});
		
		vibrationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateNotificationDetail(
						mContext, 
						ChatHeadManager.hasNotification, 
						ChatHeadManager.hasNotificationSound, 
						isChecked, 
						ChatHeadManager.hasNotificationLedLight, 
						ChatHeadManager.notificationSoundUri, 
						ChatHeadManager.notificationSoundName, 
						ChatHeadManager.vibrationType, 
						ChatHeadManager.ledLightColor);
			}
		});
		
		ledCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateNotificationDetail(
						mContext, 
						ChatHeadManager.hasNotification, 
						ChatHeadManager.hasNotificationSound, 
						ChatHeadManager.hasNotificationVibration, 
						isChecked, 
						ChatHeadManager.notificationSoundUri, 
						ChatHeadManager.notificationSoundName, 
						ChatHeadManager.vibrationType, 
						ChatHeadManager.ledLightColor);
			}
		});
		
		mStartAtBootCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_start_at_boot_checkbox);
		mShowOnNotificationAreaCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_show_in_notification_area_checbox);
		
		// Each of these five boxes maps straight to one ChatHeadManager update carrying the new
		// state. updateTheme is not called because no other control on this page is shown or
		// hidden by them.
		mStartAtBootCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateStartAtBoot(mContext, isChecked);
			}
		});
		
		mShowOnNotificationAreaCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateAlwaysShowOnNotification(mContext, isChecked);
			}
		});
		
		mRememberLastPosition = (CheckBox) mContainer.findViewById(R.id.settings_remember_last_position_checkbox);
		mRememberLastPosition.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateRememberLastPositionSetting(mContext, isChecked);
			}
		});
		
		mCloseChatHeadAfterSent = (CheckBox) mContainer.findViewById(R.id.settings_close_chat_head_after_send_checkbox);
		mCloseChatHeadAfterSent.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateCloseChatHeadAfterSentSetting(mContext, isChecked);
			}
		});
		
		mCloseAppAfterSent = (CheckBox) mContainer.findViewById(R.id.settings_close_app_after_send_checkbox);
		mCloseAppAfterSent.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ChatHeadManager.updateCloseAppAfterSentSetting(mContext, isChecked);
			}
		});

		// This call brings every control and label in line with ChatHeadManager once all listeners
		// are attached.
		updateTheme();
	}

	/**
	 * pNewThemeId is a grid position into themeColors, or -1 for random. After the id is stored,
	 * the header is redrawn in the new colour, the grid is hidden and the page returns to
	 * Settings. Only then is the change broadcast.
	 */
	private void newThemePicked(int pNewThemeId) {
		ChatHeadManager.updateThemeColor(mContext, pNewThemeId);
		updateTheme();
		hideThemeColorGrid();
		TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
		headerLabel.setText(mContext.getResources().getString(R.string.settings));
		mCurrentSettingView = "Settings";
		
		Intent intent = new Intent("Setting-Theme-Color-Changed");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * A replacement listener takes effect on the next back click made from the main page.
	 */
	public void setOnBackListener(View.OnClickListener pListener) {
		mOnBackClickedListener = pListener;
	}

	/**
	 * Reads every setting from ChatHeadManager's static fields and applies it: header colour,
	 * typeface on each label, theme swatches, check states, detail visibility, and the sound,
	 * vibration and LED names. Each call sets state rather than toggling it, so repeated calls
	 * give the same screen.
	 */
	private void updateTheme() {
		RelativeLayout header = (RelativeLayout) mContainer.findViewById(R.id.settings_header);

		int themeIndex = ChatHeadManager.themeId;
		// A negative themeId means random, and the header then uses randomNumber modulo
		// themeCount. Example: randomNumber 7 with themeCount 5 picks header background 2.
		if (ChatHeadManager.themeId < 0) themeIndex = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;

		header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(themeIndex));

		TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
		headerLabel.setTypeface(ChatHeadManager.typeface);

		TextView fontTypeTitle = (TextView) mContainer.findViewById(R.id.settings_font_type_title);
		fontTypeTitle.setTypeface(ChatHeadManager.typeface);

		TextView fontTypeName = (TextView) mContainer.findViewById(R.id.settings_font_type_name);
		fontTypeName.setTypeface(ChatHeadManager.typeface);
		String fontName = ChatHeadManager.getShortFontName(ChatHeadManager.fontName, mContext);
		fontTypeName.setText(fontName);

		TextView themeColorTitle = (TextView) mContainer.findViewById(R.id.settings_theme_color_title);
		themeColorTitle.setTypeface(ChatHeadManager.typeface);

		FSCircularView themeSingle = (FSCircularView) mContainer.findViewById(R.id.settings_theme_color_single);
		FSCircularView theme1 = (FSCircularView) mContainer.findViewById(R.id.settings_theme_color_1);
		FSCircularView theme2 = (FSCircularView) mContainer.findViewById(R.id.settings_theme_color_2);
		FSCircularView theme3 = (FSCircularView) mContainer.findViewById(R.id.settings_theme_color_3);
		FSCircularView theme4 = (FSCircularView) mContainer.findViewById(R.id.settings_theme_color_4);

		// In random mode, four fixed swatches stand for the choice. Otherwise a single swatch
		// takes the picked colour from themeColors at themeId.
		if (ChatHeadManager.themeId < 0) {
			theme1.setVisibility(View.VISIBLE);
			theme2.setVisibility(View.VISIBLE);
			theme3.setVisibility(View.VISIBLE);
			theme4.setVisibility(View.VISIBLE);

			theme1.setFillColor(mContext.getResources().getColor(R.color.theme_color_1));
			theme2.setFillColor(mContext.getResources().getColor(R.color.theme_color_2));
			theme3.setFillColor(mContext.getResources().getColor(R.color.theme_color_3));
			theme4.setFillColor(mContext.getResources().getColor(R.color.theme_color_4));

			themeSingle.setVisibility(View.GONE);
		} else {
			theme1.setVisibility(View.GONE);
			theme2.setVisibility(View.GONE);
			theme3.setVisibility(View.GONE);
			theme4.setVisibility(View.GONE);

			themeSingle.setVisibility(View.VISIBLE);
			themeSingle.setFillColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(ChatHeadManager.themeId)));
		}

		TextView uiSettingsTitle = (TextView) mContainer.findViewById(R.id.settings_user_interface_settings_title);
		uiSettingsTitle.setTypeface(ChatHeadManager.typeface);

		TextView notificationSettingsTitle = (TextView) mContainer.findViewById(R.id.settings_notification_settings_title);
		notificationSettingsTitle.setTypeface(ChatHeadManager.typeface);
		
		TextView advanceSettingsTitle = (TextView) mContainer.findViewById(R.id.settings_advance_settings_title);
		advanceSettingsTitle.setTypeface(ChatHeadManager.typeface);

		TextView deliveryTitle1 = (TextView) mContainer.findViewById(R.id.settings_delivery_title_1);
		deliveryTitle1.setTypeface(ChatHeadManager.typeface);
		
		TextView deliveryTitle2 = (TextView) mContainer.findViewById(R.id.settings_delivery_title_2);
		deliveryTitle2.setTypeface(ChatHeadManager.typeface);

		CheckBox deliveryCheckbox = (CheckBox) mContainer.findViewById(R.id.settings_delivery_checkbox);
		// setChecked notifies listeners only when the state actually changes. So this call can
		// trigger the delivery listener, which passes the same value back and calls updateTheme
		// again. In that nested call the box already matches, so it goes no further.
		deliveryCheckbox.setChecked(ChatHeadManager.deliveryReport);

		LinearLayout detail = (LinearLayout) mContainer.findViewById(R.id.settings_delivery_detail_container);
		// The three detail boxes are refreshed only while reports are on. When reports are off,
		// the boxes keep their previous state and are hidden.
		if (ChatHeadManager.deliveryReport) {
			detail.setVisibility(View.VISIBLE);

			CheckBox sound = (CheckBox) mContainer.findViewById(R.id.settings_delivery_play_sound_checkbox);
			CheckBox vibration = (CheckBox) mContainer.findViewById(R.id.settings_delivery_vibrate_checkbox);
			CheckBox toast = (CheckBox) mContainer.findViewById(R.id.settings_delivery_toast_message_checkbox);

			sound.setChecked(ChatHeadManager.deliveryReportSound);
			vibration.setChecked(ChatHeadManager.deliveryReportVibration);
			toast.setChecked(ChatHeadManager.deliveryReportToast);
		} else {
			detail.setVisibility(View.GONE);
		}

		TextView toastLabel = (TextView) mContainer.findViewById(R.id.settings_delivery_detail_toast_label);
		TextView deliveryVibrationLabel = (TextView) mContainer.findViewById(R.id.settings_delivery_detail_vibration_label);
		TextView deliverySoundLabel = (TextView) mContainer.findViewById(R.id.settings_delivery_detail_sound_label);

		toastLabel.setTypeface(ChatHeadManager.typeface);
		deliveryVibrationLabel.setTypeface(ChatHeadManager.typeface);
		deliverySoundLabel.setTypeface(ChatHeadManager.typeface);

		TextView notificationLabel = (TextView) mContainer.findViewById(R.id.settings_notification_label);
		TextView soundLabel = (TextView) mContainer.findViewById(R.id.settings_sound_label);
		TextView soundName = (TextView) mContainer.findViewById(R.id.settings_sound_name);
		TextView vibrationLabel = (TextView) mContainer.findViewById(R.id.settings_vibration_label);
		TextView vibrationName = (TextView) mContainer.findViewById(R.id.settings_vibration_name);
		TextView ledLabel = (TextView) mContainer.findViewById(R.id.settings_led_label);
		TextView ledName = (TextView) mContainer.findViewById(R.id.settings_led_name);

		notificationLabel.setTypeface(ChatHeadManager.typeface);
		soundLabel.setTypeface(ChatHeadManager.typeface);
		soundName.setTypeface(ChatHeadManager.typeface);
		vibrationLabel.setTypeface(ChatHeadManager.typeface);
		vibrationName.setTypeface(ChatHeadManager.typeface);
		ledLabel.setTypeface(ChatHeadManager.typeface);
		ledName.setTypeface(ChatHeadManager.typeface);

		// An empty stored URI means the system default. Its current title is looked up and the
		// default label is added in parentheses; if no ringtone resolves, only the parenthesised
		// label is shown. Otherwise the name stored by the last pick is shown as is.
		if (ChatHeadManager.notificationSoundUri.equals("")) {
			Uri notificationSoundUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(mContext, notificationSoundUri);

			if (ringtone != null) {
				soundName.setText(ringtone.getTitle(mContext) + " (" + mContext.getResources().getString(R.string.default_label) + ")");
			} else {
				soundName.setText(" (" + mContext.getResources().getString(R.string.default_label) + ")");
			}
		} else {
			soundName.setText(ChatHeadManager.notificationSoundName);
		}

		CheckBox notificationCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_checkbox);
		CheckBox soundCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_sound_checkbox);
		CheckBox vibrationCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_vibratioin_checkbox);
		CheckBox ledCheckBox = (CheckBox) mContainer.findViewById(R.id.settings_notification_led_checkbox);
		LinearLayout notificationDetail = (LinearLayout) mContainer.findViewById(R.id.settings_notification_detail_container);

		notificationCheckBox.setChecked(ChatHeadManager.hasNotification);

		if (ChatHeadManager.hasNotification) {
			notificationDetail.setVisibility(View.VISIBLE);
		} else {
			notificationDetail.setVisibility(View.GONE);
		}

		soundCheckBox.setChecked(ChatHeadManager.hasNotificationSound);
		vibrationCheckBox.setChecked(ChatHeadManager.hasNotificationVibration);
		ledCheckBox.setChecked(ChatHeadManager.hasNotificationLedLight);

		// The vibration type and LED colour follow one rule. An empty value shows the default
		// label, and anything else is shown as stored.
		if (ChatHeadManager.vibrationType.equals("")) {
			vibrationName.setText(mContext.getResources().getString(R.string.default_label));
		} else {
			vibrationName.setText(ChatHeadManager.vibrationType);
		}

		if (ChatHeadManager.ledLightColor.equals("")) {
			ledName.setText(mContext.getResources().getString(R.string.default_label));
		} else {
			ledName.setText(ChatHeadManager.ledLightColor);
		}
		
		TextView startAtBoot = (TextView)mContainer.findViewById(R.id.settings_start_at_boot_title_1);
		TextView showOnNotificationArea = (TextView) mContainer.findViewById(R.id.settings_show_in_notification_area_title_1);
		
		startAtBoot.setTypeface(ChatHeadManager.typeface);
		showOnNotificationArea.setTypeface(ChatHeadManager.typeface);
		
		mStartAtBootCheckBox.setChecked(ChatHeadManager.isStartAtBoot);
		mShowOnNotificationAreaCheckBox.setChecked(ChatHeadManager.isAlwaysShowOnNotificationArea);
		mRememberLastPosition.setChecked(ChatHeadManager.rememberLastPosition);
		TextView rememberLastPositionLabel = (TextView)mContainer.findViewById(R.id.settings_remember_last_position_label);
		rememberLastPositionLabel.setTypeface(ChatHeadManager.typeface);
		mCloseChatHeadAfterSent.setChecked(ChatHeadManager.closeChatHeadAfterSent);
		mCloseAppAfterSent.setChecked(ChatHeadManager.closeAppAfterSent);
		TextView closeChatHead = (TextView)mContainer.findViewById(R.id.settings_close_chat_head_after_send_title);
		TextView closeApp = (TextView)mContainer.findViewById(R.id.settings_close_app_after_send_title);
		closeChatHead.setTypeface(ChatHeadManager.typeface);
		closeApp.setTypeface(ChatHeadManager.typeface);
		
	}

	/**
	 * Opens the font page. It retitles the header, marks the page as FontType and builds a new
	 * adapter over ChatHeadManager.fontTypes, so the list reflects the current entries each time.
	 */
	private void showFontTypeList() {
		TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
		headerLabel.setText(mContext.getResources().getString(R.string.font_type));
		mCurrentSettingView = "FontType";

		mFontTypeAdapter = new FontTypeAdapter(mContext, ChatHeadManager.fontTypes);
		mFontTypeListView.setAdapter(mFontTypeAdapter);
		mFontTypeListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Detaching the adapter and dropping the reference means nothing of this page is held until it
	 * opens again. It does not touch the header or the page marker; both callers reset those
	 * themselves.
	 */
	private void hideFontTypeList() {
		mFontTypeListView.setAdapter(null);
		mFontTypeAdapter = null;

		mFontTypeListView.setVisibility(View.GONE);
	}

	/**
	 * Opens the theme page with a fresh adapter over ChatHeadManager.themeColors, the same list
	 * whose positions become theme ids.
	 */
	private void showThemeColorGrid() {
		TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
		headerLabel.setText(mContext.getResources().getString(R.string.theme_color));
		mCurrentSettingView = "Themecolor";

		mThemeColorGridAdapter = new ThemeColorGridAdapter(mContext, ChatHeadManager.themeColors);
		mThemeColorGridView.setAdapter(mThemeColorGridAdapter);

		LinearLayout themeContainer = (LinearLayout) mContainer.findViewById(R.id.settings_theme_colors_container);
		themeContainer.setVisibility(View.VISIBLE);

		ImageView randomCheckIcon = (ImageView) mContainer.findViewById(R.id.settings_theme_colors_random_check_icon);

		// The random row's check icon shows only when themeId is exactly -1.
		if (ChatHeadManager.themeId == -1) {
			randomCheckIcon.setVisibility(View.VISIBLE);
		} else {
			randomCheckIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors hideFontTypeList. It also hides the container that holds both the grid and the
	 * random row.
	 */
	private void hideThemeColorGrid() {
		mThemeColorGridView.setAdapter(null);
		mThemeColorGridAdapter = null;

		LinearLayout themeContainer = (LinearLayout) mContainer.findViewById(R.id.settings_theme_colors_container);
		themeContainer.setVisibility(View.GONE);
	}

	/**
	 * Queries the notification ringtones and rebuilds mNotificationSounds from scratch. It flags
	 * as current whichever entry's URI equals the stored one.
	 */
	private void showNotificationSoundList() {
		TextView headerLabel = (TextView) mContainer.findViewById(R.id.settings_header_text_view);
		headerLabel.setText(mContext.getResources().getString(R.string.sound));

		mCurrentSettingView = "Sound";

		RingtoneManager manager = new RingtoneManager(mContext);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = manager.getCursor();
		// The list is cleared before the query so that reopening the page does not repeat entries.
		// If the cursor is null or has no rows, the list stays empty, without even the default
		// entry.
		mNotificationSounds.clear();

		if (cursor != null && cursor.moveToFirst()) {
			// First entry is the system default, stored with an empty URI
			NotificationSound defaultSound = new NotificationSound();
			Uri notificationSoundUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(mContext, notificationSoundUri);
			if (ringtone != null) {
				defaultSound.setSoundName(mContext.getResources().getString(R.string.default_label) + " (" + ringtone.getTitle(mContext) + ")");
			} else {
				defaultSound.setSoundName(mContext.getResources().getString(R.string.default_label));
			}
			defaultSound.setSoundUri("");
			if (ChatHeadManager.notificationSoundUri.equals("")) {
				defaultSound.setIsCurrentItem(true);
			}
			mNotificationSounds.add(defaultSound);

			// Each row's URI comes from the manager by cursor position. A row whose URI string
			// equals the stored one is flagged current, so when the stored URI is empty only the
			// default entry is flagged.
			while (!cursor.isAfterLast()) {
				NotificationSound sound = new NotificationSound();
				sound.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
				
				Log.d("test", "sound uri ===="+manager.getRingtoneUri(cursor.getPosition()));
				
				sound.setSoundUri(manager.getRingtoneUri(cursor.getPosition()).toString());
				if (sound.getSoundUri().equals(ChatHeadManager.notificationSoundUri)) {
					sound.setIsCurrentItem(true);
				}
				mNotificationSounds.add(sound);
				cursor.moveToNext();
			}

			// The cursor is closed once every row has been copied into the list. The adapter works
			// from the list, not the cursor.
			cursor.close();
		}

		mNotificationSoundAdapter = new NotificationSoundAdapter(mContext, mNotificationSounds);
		mNotificationSoundList.setAdapter(mNotificationSoundAdapter);
		mNotificationSoundList.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirrors hideFontTypeList. The built entries stay in mNotificationSounds until the next open
	 * clears them.
	 */
	private void hideNotificationSoundList() {
		mNotificationSoundList.setAdapter(null);
		mNotificationSoundAdapter = null;

		mNotificationSoundList.setVisibility(View.GONE);
	}

}

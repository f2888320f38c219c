/*
 * Shows one conversation's notification and spam settings as a panel, inflated into this
 * LinearLayout. The constructor wires every listener, then calls updateTheme and init; init loads
 * the stored ConvSettingsModel for phoneNumber into mSettings and sets the checkboxes from it. A
 * click on a notification checkbox writes one column through ConvSettingsDataSource, opening and
 * closing it around the call, and replaces mSettings with the row it returns. The back button and
 * the sound row switch the panel between a "Settings" mode and a "Sound" mode, tracked in
 * mCurrentSettingView. The sound list is built from RingtoneManager, with the default sound as its
 * first entry.
 */
package com.apps.pvt.floatsms;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.pvt.adapter.NotificationSoundAdapter;
import com.apps.pvt.database.ConvSettingsDataSource;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.model.ConvSettingsModel;
import com.apps.pvt.model.NotificationSound;

import java.sql.SQLException;
import java.util.ArrayList;

public class ConversationSettings extends LinearLayout {

	private ConvSettingsDataSource mConvSettingsDataSource;
	private SpamDataSource mSpamDataSource;
	/**
	 * Holds either "Settings" or "Sound"; the back button chooses between leaving the panel and
	 * returning from the sound list based on it.
	 */
	private String mCurrentSettingView = "Settings";
	/**
	 * The sound preview started from the list. It is stopped before a new preview starts and when
	 * the back button leaves the sound list.
	 */
	private Ringtone mRingtone;
	/**
	 * The last row read by init or returned by updateSettings. It is null when no row exists for
	 * the number, and init treats that as notifications off.
	 */
	private ConvSettingsModel mSettings;
	private NotificationSoundAdapter mNotificationSoundAdapter;
	private View.OnClickListener mOnBackClickedListener;
	private LinearLayout mContainer;
	/**
	 * Backing list for the sound adapter. Index 0 is the default-sound entry and the rest follow
	 * the ringtone cursor order, so list positions match adapter positions.
	 */
	private ArrayList<NotificationSound> mNotificationSounds = new ArrayList<NotificationSound>();
	private ListView mNotificationSoundList;

	Context mContext;
	public String phoneNumber;

	public ConversationSettings(Context context, final String pPhoneNumber) {
		super(context);
		this.mContext = context;
		phoneNumber = pPhoneNumber;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout and returns this view, so mContainer
		// refers to the panel itself.
		mContainer = (LinearLayout) inflater.inflate(R.layout.conversation_settings, this);
		mConvSettingsDataSource = new ConvSettingsDataSource(context);
		mSpamDataSource = new SpamDataSource(context);
		mNotificationSoundList = (ListView) mContainer.findViewById(R.id.conversation_settings_notification_sound);
		
		RelativeLayout _header = (RelativeLayout) mContainer.findViewById(R.id.conversation_settings_header);
		// Consume touches so they don't reach views underneath the header
		_header.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		RelativeLayout _backBtn = (RelativeLayout) mContainer.findViewById(R.id.conversation_settings_back);
		_backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In Settings mode the click is passed to the outer listener. In Sound mode it
				// restores the header text, hides the list, re-applies the theme and stops any
				// preview.
				if(mCurrentSettingView == "Settings") {
					if(mOnBackClickedListener != null) {
						mOnBackClickedListener.onClick(v);
					}
				}else if(mCurrentSettingView == "Sound") {
					TextView _headerLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_header_text_view);
					_headerLabel.setText(mContext.getResources().getString(R.string.settings));
					mCurrentSettingView = "Settings";
					hideNotificationSoundList();
					updateTheme();
					if(mRingtone != null && mRingtone.isPlaying()) {
						mRingtone.stop();
					}
				}
			}
		});
		
		LinearLayout _settingSound = (LinearLayout) mContainer.findViewById(R.id.conversation_settings_sound);
		// The row uses a touch listener so it can show a pressed background. Returning true on
		// ACTION_DOWN keeps the rest of the gesture coming to this listener.
		_settingSound.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.font_type_example_background_focus);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.WHITE);
					// A release inside the row's bounds counts as a tap; sliding off the row and
					// releasing outside, or a cancel from the scrolling page, only restores the
					// background.
					if(event.getAction() == MotionEvent.ACTION_UP && event.getX() > 0 && event.getX() < v.getWidth()
							&& event.getY() > 0 && event.getY() < v.getHeight()) {
						showNotificationSoundList();
					}
					break;
				}
				return true;
			}
		});
		
		mNotificationSoundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Clears the previous current marker before marking the tapped row. The loop stops
				// at the first marked entry it finds.
				for (int i = 0; i < mNotificationSounds.size(); i++) {
					if(mNotificationSounds.get(i).getIsCurrentItem()) {
						mNotificationSounds.get(i).setIsCurrentItem(false);
						break;
					}
				}
				mNotificationSounds.get(position).setIsCurrentItem(true);
				mNotificationSoundAdapter.notifyDataSetChanged();
				
				String selectedSoundUriString = mNotificationSounds.get(position).getSoundUri();
				String selectedSoundName = mNotificationSounds.get(position).getSoundName();
				
				// Writes only when the tapped URI differs from the stored one, and never when
				// mSettings is null. The default row holds the resolved URI rather than the empty
				// string, so tapping it while the stored URI is empty still writes, storing empty
				// values again.
				if(mSettings != null && !mSettings.getSoundUri().equals(selectedSoundUriString)) {
					ContentValues values = new ContentValues();
					// The first item is the default sound, stored as empty values
					if(position == 0) {
						values.put("noti_sound_uri", "");
						values.put("noti_sound_name", "");
					}
					else {
						values.put("noti_sound_uri", selectedSoundUriString);
						values.put("noti_sound_name", selectedSoundName);
					}
					try {
						mConvSettingsDataSource.open();
						mSettings = mConvSettingsDataSource.updateSettings(pPhoneNumber, values);
						// Refreshes the sound-name label from the new mSettings before the data
						// source is closed.
						updateSoundName();
						mConvSettingsDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
				if(mRingtone != null && mRingtone.isPlaying()) {
					mRingtone.stop();
				}
				// Previews the chosen row's URI; the default row holds the resolved default sound.
				mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(selectedSoundUriString));
				if (mRingtone != null) {
					mRingtone.play();
				}
				
			}
		});

		final CheckBox _notificationCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_checkbox);
		final CheckBox _soundCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_sound_checkbox);
		final CheckBox _vibrationCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_vibratioin_checkbox);
		final CheckBox _ledCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_led_checkbox);
		
		_notificationCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout _notificationDetail = (LinearLayout) mContainer.findViewById(R.id.conversation_settings_notification_detail_container);
				ContentValues values = new ContentValues();
				CheckBox _checkBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_checkbox);
				// Checked means this conversation uses its own settings, stored as
				// use_default_notification 0. Unchecked hides the details and stores 1.
				if(_checkBox.isChecked()) {
					_notificationDetail.setVisibility(View.VISIBLE);
					values.put("use_default_notification", 0);
				}else {
					_notificationDetail.setVisibility(View.GONE);
					values.put("use_default_notification", 1);
				}
				
				// Writes when there is no row yet, or when the stored flag differs from the new
				// value.
				if(mSettings == null || (mSettings != null && mSettings.isUseDefaultNotification() != values.getAsInteger("use_default_notification"))) {
					try {
						mConvSettingsDataSource.open();
						mSettings = mConvSettingsDataSource.updateSettings(phoneNumber, values);
						mConvSettingsDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// The sub-checkboxes are reloaded from mSettings after enabling. This needs
				// mSettings to be non-null here, so updateSettings must have returned a row.
				if(_checkBox.isChecked()) {
					final CheckBox _soundCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_sound_checkbox);
					final CheckBox _vibrationCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_vibratioin_checkbox);
					final CheckBox _ledCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_led_checkbox);
					_soundCheckBox.setChecked(mSettings.isHasSound() == 1);
					_vibrationCheckBox.setChecked(mSettings.isHasVibration() == 1);
					_ledCheckBox.setChecked(mSettings.isHasLED() == 1);
					updateSoundName();
				}

			}
		});

		// The sound, vibration and LED boxes follow the same pattern. Each maps checked to 1 and
		// unchecked to 0 in a single column, and writes only when there is no row or the stored
		// flag differs.
		_soundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues();
				CheckBox _checkBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_sound_checkbox);
				if(_checkBox.isChecked()) {
					values.put("noti_has_sound", 1);
				}else {
					values.put("noti_has_sound", 0);
				}

				if(mSettings == null || (mSettings != null && mSettings.isHasSound() != values.getAsInteger("noti_has_sound"))) {
                    try {
						mConvSettingsDataSource.open();
						mSettings = mConvSettingsDataSource.updateSettings(phoneNumber, values);
						mConvSettingsDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

			}
		});

		_vibrationCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues();
				CheckBox _checkBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_vibratioin_checkbox);
				if(_checkBox.isChecked()) {
					values.put("noti_has_vibration", 1);
				}else {
					values.put("noti_has_vibration", 0);
				}
				
				if(mSettings == null || (mSettings != null && mSettings.isHasVibration() != values.getAsInteger("noti_has_vibration"))) {
					try {
						mConvSettingsDataSource.open();
						mSettings = mConvSettingsDataSource.updateSettings(phoneNumber, values);
						mConvSettingsDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});

		_ledCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues();
				CheckBox _checkBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_led_checkbox);
				if(_checkBox.isChecked()) {
					values.put("noti_has_led", 1);
				}else {
					values.put("noti_has_led", 0);
				}
				
				if(mSettings == null || (mSettings != null && mSettings.isHasLED() != values.getAsInteger("noti_has_led"))) {
					try {
						mConvSettingsDataSource.open();
						mSettings = mConvSettingsDataSource.updateSettings(phoneNumber, values);
						mConvSettingsDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		final CheckBox _markSpam = (CheckBox) mContainer.findViewById(R.id.conversation_settings_mark_spam_checkbox);
		// Adds or removes the number in the spam table on every click, without comparing against
		// its stored state first.
		_markSpam.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox _markSpam = (CheckBox) mContainer.findViewById(R.id.conversation_settings_mark_spam_checkbox);
				try {
					mSpamDataSource.open();
					if(_markSpam.isChecked()) {
						mSpamDataSource.addSpamNumber(phoneNumber);
					}else {
						mSpamDataSource.removeSpamNumber(phoneNumber);
					}
					mSpamDataSource.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Styling comes first, then init loads the stored state. If init throws SQLException, the
		// checkboxes keep whatever states the layout gave them.
		updateTheme();
		try {
			init();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void setOnBackListener(View.OnClickListener pListener) {
		mOnBackClickedListener = pListener;
	}
	
	/**
	 * Picks the header background from ChatHeadManager.headerBackgrounds. A negative themeId
	 * selects randomNumber % themeCount instead; for example, themeId -1, randomNumber 7 and
	 * themeCount 5 give index 2. The shared typeface is then applied to the header and every
	 * label.
	 */
	private void updateTheme() {
		RelativeLayout _header = (RelativeLayout) mContainer.findViewById(R.id.conversation_settings_header);
		int _themeId = ChatHeadManager.themeId;
		if(ChatHeadManager.themeId < 0) 
			_themeId = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;
		_header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
		
		TextView _headerLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_header_text_view);
		_headerLabel.setTypeface(ChatHeadManager.typeface);

        // Notification setting and sound setting
		TextView _notificationLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_notification_label);
		TextView _soundLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_sound_label);
		TextView _soundName = (TextView) mContainer.findViewById(R.id.conversation_settings_sound_name);
		TextView _vibrationLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_vibration_label);
		TextView _vibrationName = (TextView) mContainer.findViewById(R.id.conversation_settings_vibration_name);
		TextView _ledLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_led_label);
		TextView _ledName = (TextView) mContainer.findViewById(R.id.conversation_settings_led_name);

		_notificationLabel.setTypeface(ChatHeadManager.typeface);
		_soundLabel.setTypeface(ChatHeadManager.typeface);
		_soundName.setTypeface(ChatHeadManager.typeface);
		_vibrationLabel.setTypeface(ChatHeadManager.typeface);
		_vibrationName.setTypeface(ChatHeadManager.typeface);
		_ledLabel.setTypeface(ChatHeadManager.typeface);
		_ledName.setTypeface(ChatHeadManager.typeface);

		// Section titles and spam setting
		TextView _notificationSettingTitle = (TextView) mContainer.findViewById(R.id.conversation_settings_notification_settings_title);
		_notificationSettingTitle.setTypeface(ChatHeadManager.typeface);
		TextView _spamSettingTitle = (TextView) mContainer.findViewById(R.id.conversation_settings_spam_title);
		_spamSettingTitle.setTypeface(ChatHeadManager.typeface);
		TextView _markAsSpam = (TextView) mContainer.findViewById(R.id.conversation_settings_mark_spam);
		_markAsSpam.setTypeface(ChatHeadManager.typeface);
	}

	/**
	 * Reads the row once and sets the notification and spam checkboxes from it. Each data source
	 * is opened only around its own query.
	 */
	private void init() throws SQLException {
		mConvSettingsDataSource.open();
		mSettings = mConvSettingsDataSource.getSettings(phoneNumber);
		mConvSettingsDataSource.close();
		CheckBox _notificationCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_checkbox);
		CheckBox _soundCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_sound_checkbox);
		CheckBox _vibrationCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_vibratioin_checkbox);
		CheckBox _ledCheckBox = (CheckBox) mContainer.findViewById(R.id.conversation_settings_notification_led_checkbox);
		LinearLayout _notificationDetail = (LinearLayout) mContainer.findViewById(R.id.conversation_settings_notification_detail_container);
		_notificationCheckBox.setChecked(ChatHeadManager.hasNotification);
		// No stored row is shown the same way as "use default": the box is unchecked and the
		// details are hidden.
		if(mSettings == null) {
			_notificationCheckBox.setChecked(false);
			_notificationDetail.setVisibility(View.GONE);
		}else if(mSettings.isUseDefaultNotification() == 0) {
			_notificationDetail.setVisibility(View.VISIBLE);
			_notificationCheckBox.setChecked(true);
			updateSoundName();
			if(mSettings.isHasSound() == 1) {
				_soundCheckBox.setChecked(true);
			}else {
				_soundCheckBox.setChecked(false);
			}

			if(mSettings.isHasVibration() == 1) {
				_vibrationCheckBox.setChecked(true);
			}else {
				_vibrationCheckBox.setChecked(false);
			}

			if(mSettings.isHasLED() == 1) {
				_ledCheckBox.setChecked(true);
			}else {
				_ledCheckBox.setChecked(false);
			}
		}else {
			_notificationDetail.setVisibility(View.GONE);
			_notificationCheckBox.setChecked(false);
		}
		
		// Spam state comes from a separate table keyed by the same phone number.
		mSpamDataSource.open();
		final boolean isSpamNumber = mSpamDataSource.isSpamNumber(phoneNumber);
		
		CheckBox _markSpam = (CheckBox) mContainer.findViewById(R.id.conversation_settings_mark_spam_checkbox);
		_markSpam.setChecked(isSpamNumber);
		mSpamDataSource.close();
	}
	
	/**
	 * Switches to Sound mode and rebuilds mNotificationSounds from the system notification sounds.
	 * It reads mSettings.getSoundUri, so mSettings must be non-null when the sound row is tapped.
	 */
	private void showNotificationSoundList() {
		TextView _headerLabel = (TextView) mContainer.findViewById(R.id.conversation_settings_header_text_view);
		_headerLabel.setText(mContext.getResources().getString(R.string.sound));
		mCurrentSettingView = "Sound";
		RingtoneManager manager = new RingtoneManager(mContext);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = manager.getCursor();
		mNotificationSounds.clear();
		// The list is filled only when the cursor has at least one row. With no system sounds,
		// even the default entry is left out and the list is empty.
		if(cursor != null && cursor.moveToFirst()) {
			NotificationSound _defaultSound = getDefaultSound();
			// An empty stored URI means the conversation uses the default, so the default entry is
			// marked current.
			if(mSettings.getSoundUri().equals("")) {
				_defaultSound.setIsCurrentItem(true);
			}
			mNotificationSounds.add(_defaultSound);
			while(!cursor.isAfterLast()) {
				NotificationSound _sound = new NotificationSound();
				_sound.setSoundName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
				// The URI for each row is taken from the manager at the cursor's current position.
				// It is compared as a string against the stored URI to mark the current item.
				_sound.setSoundUri(manager.getRingtoneUri(cursor.getPosition()).toString());
				if(_sound.getSoundUri().equals(mSettings.getSoundUri())) {
					_sound.setIsCurrentItem(true);
				}
				mNotificationSounds.add(_sound);
				cursor.moveToNext();
			}
			cursor.close();
		}
		// A fresh adapter is created on every show, since hideNotificationSoundList drops the old
		// one.
		mNotificationSoundAdapter = new NotificationSoundAdapter(mContext, mNotificationSounds);
		mNotificationSoundList.setAdapter(mNotificationSoundAdapter);
		mNotificationSoundList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Detaches the adapter and hides the list. The next showNotificationSoundList rebuilds both.
	 */
	private void hideNotificationSoundList() {
		mNotificationSoundList.setAdapter(null);
		mNotificationSoundAdapter = null;
		mNotificationSoundList.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the default entry from the app-wide sound saved in shared preferences, with the
	 * default_label string appended in parentheses. For example, a saved name "Chime" becomes
	 * "Chime(" + label + ")". When no URI is saved, it uses the system default notification sound
	 * and that sound's title instead.
	 */
	private NotificationSound getDefaultSound() {
		NotificationSound _defaultSound = new NotificationSound();
		SharedPreferences _pref = mContext.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
		String _soundUri = _pref.getString("com.apps.pvt.floatsms.notification_sound_uri", "");
		String _soundName = _pref.getString("com.apps.pvt.floatsms.notification_sound_name", "") + "(" + mContext.getResources().getString(R.string.default_label) + ")";
		// Fall back to the system default notification sound
		if(_soundUri.equals("")) {
			Uri _notificationSoundUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
			Ringtone _r = RingtoneManager.getRingtone(mContext, _notificationSoundUri);
			// A silent system default has no URI.
			_soundUri = _notificationSoundUri == null ? "" : _notificationSoundUri.toString();
			_soundName = (_r == null ? "" : _r.getTitle(mContext)) + "(" + mContext.getResources().getString(R.string.default_label) + ")";
		}
		_defaultSound.setSoundUri(_soundUri);
		_defaultSound.setSoundName(_soundName);
		return _defaultSound;
	}
	
	/**
	 * An empty stored URI shows the default entry's name, which is computed on every call.
	 * Otherwise the label shows the sound name stored in the row.
	 */
	private void updateSoundName() {
		TextView _soundName = (TextView) mContainer.findViewById(R.id.conversation_settings_sound_name);
		NotificationSound _defaultSound = getDefaultSound();
		if(mSettings != null && mSettings.getSoundUri().equals("")) {
			_soundName.setText(_defaultSound.getSoundName());
		}
		else {
			_soundName.setText(mSettings.getSoundName());
		}
	}

}

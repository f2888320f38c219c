/*
 * Drives the Settings and spam-list panels through the UI under Robolectric. It checks that each
 * choice lands in the app's shared preferences or its database. Each test starts the app with
 * ACTION_MAIN, opens the panel from the conversation list menu, then taps views found by id.
 * Preference keys are KEY followed by the stored name. The checkbox test then destroys the service
 * and reopens Settings to prove the values are read back. The spam test seeds SpamDataSource
 * before launch so that the list loads those numbers.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.database.SpamDataSource;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

public class SettingsTest extends AppTest {
	/**
	 * Prefix of every preference key the app writes; the tests append the stored name to it.
	 */
	private static final String KEY = "com.apps.pvt.floatsms.";
	/** Each checkbox of the Settings panel and the preference it stores. */
	private static final Object[][] BOXES = {
			{ R.id.settings_delivery_checkbox, "deliver_report" },
			{ R.id.settings_delivery_play_sound_checkbox, "deliver_report_sound" },
			{ R.id.settings_delivery_vibrate_checkbox, "deliver_report_vibration" },
			{ R.id.settings_delivery_toast_message_checkbox, "deliver_report_toast" },
			{ R.id.settings_notification_sound_checkbox, "has_notification_sound" },
			{ R.id.settings_notification_vibratioin_checkbox, "has_notification_vibration" },
			{ R.id.settings_notification_led_checkbox, "has_notification_led" },
			{ R.id.settings_notification_checkbox, "has_notification" },
			{ R.id.settings_start_at_boot_checkbox, "start_at_boot" },
			{ R.id.settings_show_in_notification_area_checbox, "always_show_on_notification_area" },
			{ R.id.settings_remember_last_position_checkbox, "remember_last_position" },
			{ R.id.settings_close_chat_head_after_send_checkbox, "close_chat_head_after_sent" },
			{ R.id.settings_close_app_after_send_checkbox, "close_app_after_sent" } };

	/** Settings' font list (applied to the list's views), theme grid, random theme and sound picker store their choice. */
	@Test
	public void fontThemeAndSoundAreStored() {
		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_settings);

		scrollOff(find(R.id.settings_font_type_name)); // a scroll starting on a row opens or picks nothing
		// The font list is only created once its row is tapped, so find gives null until then.
		assertNull(find(R.id.settings_font_types));
		tap(find(R.id.settings_font_type_name));
		ListView _fonts = find(R.id.settings_font_types);
		assertEquals(Arrays.asList("Default", "DejaVuSansMono", "DejaVuSerif"), texts(_fonts));
		// Position 2 is the third row, so the serif font is chosen, and it is stored under its
		// .ttf file name.
		_fonts.performItemClick(_fonts.getChildAt(2), 2, 2);
		// Lets pending work run before the header and the head are read.
		idle();
		assertEquals("DejaVuSerif.ttf", prefs().getString(KEY + "font_name", null));
		TextView _header = find(R.id.conversation_list_header_name);
		// The typeface is checked by the asset path it was loaded from, which is the stored file
		// name under fonts/.
		assertEquals("fonts/DejaVuSerif.ttf", shadowOf(_header.getTypeface()).getFontDescription().getFamilyName());
		TextView _headLetter = find(R.id.chat_head_item_first_character); // the open list head follows too
		assertEquals("fonts/DejaVuSerif.ttf", shadowOf(_headLetter.getTypeface()).getFontDescription().getFamilyName());

		// Same guard for the theme row: a scroll must not open the colour grid.
		scrollOff(find(R.id.settings_theme_color_container));
		assertNull(find(R.id.settings_theme_colors));
		tap(find(R.id.settings_theme_color_container));
		GridView _grid = find(R.id.settings_theme_colors);
		assertEquals(13, _grid.getCount());
		// Grid position 3 is stored as theme id 3, while the head colour then matches
		// theme_color_4, so the resource number is the id plus one.
		_grid.performItemClick(_grid.getChildAt(3), 3, 3);
		assertEquals(3, prefs().getInt(KEY + "theme_color_id", 0));
		idle();
		// The avatar background keeps its colour in a private Paint field, read here by
		// reflection.
		Paint _headColour = ReflectionHelpers.getField(find(R.id.chat_head_item_avatar_bgr), "mPaint");
		assertEquals(mApp.getColor(R.color.theme_color_4), _headColour.getColor());
		// The grid is reopened, and a scroll from the random button must leave the stored id at 3.
		tap(find(R.id.settings_theme_color_container));
		scrollOff(find(R.id.settings_theme_colors_random));
		assertEquals(3, prefs().getInt(KEY + "theme_color_id", 0));
		tap(find(R.id.settings_theme_colors_random));
		// The random choice is stored as -1, which is no grid position.
		assertEquals(-1, prefs().getInt(KEY + "theme_color_id", 0));

		scrollOff(find(R.id.settings_sound));
		assertNull(find(R.id.settings_notification_sound));
		tap(find(R.id.settings_sound));
		ListView _sounds = find(R.id.settings_notification_sound);
		// The first row names the default sound in brackets; the available notification sounds
		// follow.
		assertEquals(Arrays.asList("Default (Chime)", "Chime", "Ding", "Pop"), texts(_sounds));
		_sounds.performItemClick(_sounds.getChildAt(2), 2, 2);
		assertEquals("Ding", prefs().getString(KEY + "notification_sound_name", null));
		// The stored uri must resolve through the content resolver to a row whose title is the
		// chosen sound's name.
		Cursor _sound = mApp.getContentResolver().query(Uri.parse(prefs().getString(KEY + "notification_sound_uri", "")),
				new String[] { "title" }, null, null, null);
		assertTrue(_sound.moveToFirst());
		assertEquals("Ding", _sound.getString(0));
		_sound.close();
	}

	/** Each checkbox of Settings stores its preference, and a new start reads them back. */
	@Test
	public void checkboxesAreStoredAndReadBack() {
		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_settings);
		// The state each box was flipped to, checked again after the restart.
		boolean[] _set = new boolean[BOXES.length];
		for (int i = 0; i < BOXES.length; i++) {
			CheckBox _box = find((Integer) BOXES[i][0]);
			// Each box is flipped from whatever its starting state is, so the test holds for any
			// default.
			_set[i] = !_box.isChecked();
			tap(_box);
			assertEquals(BOXES[i][1].toString(), _set[i], _box.isChecked());
			// The default given to getBoolean is the opposite of the expected value, so a missing
			// key fails the check instead of passing by chance.
			assertEquals(BOXES[i][1].toString(), _set[i], prefs().getBoolean(KEY + BOXES[i][1], !_set[i]));
		}

		// Destroying the service and clearing the field makes the next launch start afresh, so the
		// boxes can only take their state from the stored preferences.
		mService.destroy();
		mService = null;
		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_settings);
		// Lookups go through the settings container of the newly opened panel.
		View _settings = find(R.id.conversation_list_settings_container);
		for (int i = 0; i < BOXES.length; i++)
			assertEquals(BOXES[i][1].toString(), _set[i], ((CheckBox) _settings.findViewById((Integer) BOXES[i][0])).isChecked());
	}

	/** The spam list shows the stored numbers with their contact names; remove deletes one. */
	@Test
	public void spamListShowsAndRemovesNumbers() throws Exception {
		// This number has a contact, so its name line is filled; the other number has none and
		// shows an empty name line.
		Host.addContact("Alice Martin", "+15550101");
		SpamDataSource _spam = new SpamDataSource(mApp);
		_spam.open();
		_spam.addSpamNumber("+15550101");
		_spam.addSpamNumber("+15550177");
		launch(new Intent(Intent.ACTION_MAIN));
		listMenu(R.id.conversation_list_menu_item_spam_list);

		ListView _list = find(R.id.spam_number_list_view);
		// texts flattens each row into its name and number, so two rows give four strings.
		assertEquals(Arrays.asList("Alice Martin", "+15550101", "", "+15550177"), texts(_list));
		// Removing the first row deletes its number from the database as well as from the list, as
		// the isSpamNumber checks confirm.
		tap(_list.getChildAt(0).findViewById(R.id.remove_spam_button));
		assertEquals(Arrays.asList("", "+15550177"), texts(_list));
		assertFalse(_spam.isSpamNumber("+15550101"));
		assertTrue(_spam.isSpamNumber("+15550177"));
		_spam.close();
	}

	/** The texts the list's shown rows show, row by row. */
	private static List<String> texts(View pView) {
		List<String> _texts = new ArrayList<String>();
		// Depth-first walk: a TextView adds its text, including an empty one, a ViewGroup recurses
		// into its children in order, and any other view adds nothing.
		if (pView instanceof TextView)
			_texts.add(((TextView) pView).getText().toString());
		else if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
				_texts.addAll(texts(((ViewGroup) pView).getChildAt(i)));
		return _texts;
	}
}

/*
 * Binds thread rows from the telephony conversations provider into the conversation list, and
 * turns single thread rows into SMSConversationModel objects for other callers.
 * getConversationFromCursor is the one builder. The list's bindView calls it with the
 * ConversationListView caches on and no numbers in names. getConversation, getConversationByNumber
 * and getConversationFromThreadId call it without caches, so names, numbers and thumbnail are read
 * fresh from the canonical-address table and the contacts provider. mThemeId picks every row's
 * avatar colour, and mDismissingId keeps the thread id of a row about to be dismissed.
 */
package com.apps.pvt.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.ConversationListView;
import com.apps.pvt.floatsms.R;
import com.apps.pvt.floatsms.SmsReceiver;
import com.apps.pvt.model.SMSConversationModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

/**
 * Lists the threads of ConversationListView.getConversationCursor and builds SMSConversationModel
 * objects from thread rows.
 */
public class ConversationAdapter extends ResourceCursorAdapter {
	/**
	 * Base of every thread uri built here; getConversationFromThreadId adds ?simple=true to it to
	 * query one thread.
	 */
	public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
	/**
	 * Maps one id from a thread's recipient_ids to its address; getAddress appends the id as a
	 * path segment.
	 */
	private static final Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");

	/**
	 * Index into ChatHeadManager.themeColors used for every row's avatar background; 0 until
	 * setThemeId is called.
	 */
	private int mThemeId = 0;
	/**
	 * Holds a thread id rather than a list position, so it stays right when rows move; -1 means no
	 * row is being dismissed.
	 */
	private int mDismissingId = -1;

	public ConversationAdapter(Context pContext, Cursor pCursor) {
		// The final true is autoRequery, so the adapter requeries its cursor when the content
		// changes.
		super(pContext, R.layout.conversation_list_item, pCursor, true);
	}

	public void setThemeId(int pThemeId) {
		mThemeId = pThemeId;
	}

	/**
	 * A list that comes back to the window registers again: rebind its rows, as the threads may have
	 * changed (a row read) while it was away.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver pObserver) {
		super.registerDataSetObserver(pObserver);
		// Called after super so that the newly registered observer also receives this change.
		notifyDataSetChanged();
	}

	public int getThreadIdByPosition(int pPosition) {
		// A CursorAdapter's item id is the row's _id column, which for conversation rows is the
		// thread id; it is narrowed to int because the models hold ids as int.
		return (int) getItemId(pPosition);
	}

	public int getDismissingId() {
		return mDismissingId;
	}

	public void setPreparingToDismiss(int pPosition) {
		mDismissingId = getThreadIdByPosition(pPosition);
	}

	public SMSConversationModel getConversation(int pPosition, boolean pUseNameWithNumber) {
		// getItem moves the adapter's shared cursor to the row and returns it. Caches are
		// bypassed, so the recipient numbers are filled in as well.
		return getConversationFromCursor(mContext, (Cursor) getItem(pPosition), pUseNameWithNumber, false);
	}

	/**
	 * Returns the thread whose only recipient matches the number, or null.
	 */
	public static SMSConversationModel getConversationByNumber(Context pContext, String pNumber, boolean pUseNameWithNumber) {
		SMSConversationModel _res = null;
		// Walks the thread rows and stops at the first match; the cursor is closed whether or not
		// one matched.
		Cursor _c = ConversationListView.getConversationCursor(pContext);
		if (_c != null) {
			while (_res == null && _c.moveToNext()) {
				String _ids = _c.getString(_c.getColumnIndex("recipient_ids")).trim();
				// recipient_ids holds space-separated ids, so a value with no space is a
				// one-recipient thread. For example "12" is tested, while the group "12 15" is
				// skipped.
				if (!_ids.contains(" ")) {
					String _address = getAddress(pContext.getContentResolver(), _ids);
					// PhoneNumberUtils.compare matches loosely, so differently formatted forms of
					// one number can still match.
					if (_address != null && PhoneNumberUtils.compare(pNumber, _address)) {
						_res = getConversationFromCursor(pContext, _c, pUseNameWithNumber, false);
					}
				}
			}
			_c.close();
		}
		return _res;
	}

	public static SMSConversationModel getConversationFromThreadId(Context pContext, long pId, boolean pUseNameWithNumber) {
		SMSConversationModel _res = null;
		// The ?simple=true form returns thread-table rows, which carry the recipient_ids, snippet
		// and read columns the builder reads; the selection keeps only the thread whose _id is
		// pId.
		Cursor _c = pContext.getContentResolver().query(
				Uri.parse(CONTENT_CONVERSATIONS_URI + "?simple=true"), null, "_id = ?",
				new String[] { String.valueOf(pId) }, null);
		if (_c != null) {
			// An unknown id gives no row, and the method returns null.
			if (_c.moveToFirst()) {
				_res = getConversationFromCursor(pContext, _c, pUseNameWithNumber, false);
			}
			_c.close();
		}
		return _res;
	}

	/**
	 * Today's dates give the time, older ones the date (and the time too when pFull).
	 */
	public static String composeDateTimeInfo(Context pContext, Date pDate, boolean pFull) {
		String _time = DateFormat.getTimeFormat(pContext).format(pDate);
		String _date = DateFormat.getDateFormat(pContext).format(pDate);
		// Equal formatted dates mean the same calendar day as now. For example, a message from
		// 09:05 today yields only the time, and one from yesterday only the date.
		if (_date.equals(DateFormat.getDateFormat(pContext).format(new Date()))) {
			return _time;
		}
		return pFull ? _date + " " + _time : _date;
	}

	private static String getAddress(ContentResolver pResolver, String pRecipientId) {
		String _address = null;
		// Reads the single address column of canonical-address/ID; returns null when the id has no
		// row or the query returns no cursor.
		Cursor _c = pResolver.query(Uri.withAppendedPath(CANONICAL_ADDRESS_URI, pRecipientId),
				new String[] { "address" }, null, null, null);
		if (_c != null) {
			if (_c.moveToFirst()) {
				_address = _c.getString(0);
			}
			_c.close();
		}
		return _address;
	}

	/**
	 * Builds the model of the thread row at the cursor's position. Recipients are looked up as in
	 * ConversationListView.updateCacheByCursor; with pUseCache, the ConversationListView caches
	 * supply names, count and thumbnail when they hold the thread. The unread count is always fresh.
	 */
	private static SMSConversationModel getConversationFromCursor(Context pContext, Cursor pCursor,
			boolean pUseNameWithNumber, boolean pUseCache) {
		ContentResolver _cr = pContext.getContentResolver();
		SMSConversationModel _c = new SMSConversationModel();
		// The thread id keys the ConversationListView caches and the conversation uri below.
		int _id = pCursor.getInt(pCursor.getColumnIndex("_id"));
		_c.setId(_id);
		_c.setDate(new Date(pCursor.getLong(pCursor.getColumnIndex("date"))));
		_c.setSnippet(pCursor.getString(pCursor.getColumnIndex("snippet")));
		_c.setRead(pCursor.getInt(pCursor.getColumnIndex("read")));
		_c.setUri(Uri.withAppendedPath(CONTENT_CONVERSATIONS_URI, String.valueOf(_id)));
		// Queried on every build, so the count is current even when the cache path returns early.
		_c.setUnreadMessageCount(SmsReceiver.getUnreadByThreadId(_cr, _id));

		// Both cache writers put the thumbnail last, so its entry means names and count are there.
		if (pUseCache && ConversationListView.mConversationThumbnailUriCache.containsKey(_id)) {
			_c.setRecipientNames(ConversationListView.mConversationRecipientNameCache.get(_id));
			_c.setRecipientCount(ConversationListView.mConversationRecipientCountCache.get(_id));
			_c.setContactThumbnailUri(ConversationListView.mConversationThumbnailUriCache.get(_id));
			// The cache path leaves the recipient numbers unset, and bindView is the only caller
			// that turns it on.
			return _c;
		}

		String _names = "";
		String _numbers = "";
		Uri _thumbnail = null;
		int _count = 0;
		// Every numeric token counts as a recipient even when its address is missing, so the count
		// can exceed the number of names. For example, "3 7" with no address for 7 gives a count
		// of 2 and one name.
		for (String _recipientId : pCursor.getString(pCursor.getColumnIndex("recipient_ids")).split(" ")) {
			// Skips the empty tokens left by repeated spaces, and anything that is not all digits.
			if (!_recipientId.matches("\\d+")) {
				continue;
			}
			_count++;
			String _number = getAddress(_cr, _recipientId);
			if (_number == null || _number.trim().length() == 0) {
				continue;
			}
			// A number with no contact match is shown as the number itself.
			String _name = _number;
			Cursor _nameCursor = _cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(_number)), null, null, null, null);
			if (_nameCursor != null) {
				if (_nameCursor.moveToFirst()) {
					_name = _nameCursor.getString(_nameCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					if (pUseNameWithNumber) {
						// For example "Ann<5550100>", the same Name<number> form that
						// MobilePhoneAdapter.convertToString produces.
						_name += "<" + _number + ">";
					}
					String _photo = _nameCursor.getString(
							_nameCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
					if (_photo != null) {
						// Each matched contact with a photo overwrites the thumbnail, so with
						// several recipients the last one found wins.
						_thumbnail = Uri.parse(_photo);
					}
				}
				_nameCursor.close();
			}
			// Names are joined by ", " and numbers by "," with no space.
			_names += (_names.length() == 0 ? "" : ", ") + _name;
			_numbers += (_numbers.length() == 0 ? "" : ",") + _number;
		}
		_c.setRecipientNames(_names);
		_c.setRecipientNumbers(_numbers);
		_c.setRecipientCount(_count);
		_c.setContactThumbnailUri(_thumbnail);
		return _c;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is kept in the row's tag, so the view lookups and typeface setup run once per
		// recycled view.
		ViewHolder _holder = (ViewHolder) view.getTag();
		if (_holder == null) {
			_holder = new ViewHolder();
			_holder.avatarBgr = (FSCircularView) view.findViewById(R.id.conversation_list_item_avatar_bgr);
			_holder.avatar = (CircleImageView) view.findViewById(R.id.conversation_list_item_avatar);
			_holder.firstCharacter = (TextView) view.findViewById(R.id.conversation_list_item_first_character);
			_holder.name = (TextView) view.findViewById(R.id.conversation_list_item_name);
			_holder.snippet = (TextView) view.findViewById(R.id.conversation_list_item_snippet);
			_holder.date = (TextView) view.findViewById(R.id.conversation_list_item_date);
			_holder.unreadCount = (TextView) view.findViewById(R.id.conversation_list_item_unread_count);
			_holder.firstCharacter.setTypeface(ChatHeadManager.typeface);
			_holder.snippet.setTypeface(ChatHeadManager.typeface);
			_holder.date.setTypeface(ChatHeadManager.typeface);
			_holder.unreadCount.setTypeface(ChatHeadManager.typeface);
			view.setTag(_holder);
		}

		// Built with the caches and without numbers, so a thread that is already cached costs only
		// the unread-count query.
		SMSConversationModel _c = getConversationFromCursor(context, cursor, false, true);
		String _names = _c.getRecipientNames();
		int _unread = _c.getUnreadMessageCount();

		_holder.name.setText(_names);
		// Bold marks threads that have unread messages.
		_holder.name.setTypeface(ChatHeadManager.typeface, _unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
		_holder.snippet.setText(_c.getSnippet());
		_holder.date.setText(composeDateTimeInfo(context, _c.getDate(), false));
		_holder.unreadCount.setText(String.valueOf(_unread));
		_holder.unreadCount.setVisibility(_unread > 0 ? View.VISIBLE : View.GONE);

		// Photo for a single contact, group icon, first letter of a name, or the person icon.
		_holder.avatarBgr.setFillColor(context.getResources().getColor(ChatHeadManager.themeColors.get(mThemeId)));
		// Reset first because rows are recycled; otherwise a view that last showed a letter would
		// keep its avatar hidden and its old letter.
		_holder.avatar.setVisibility(View.VISIBLE);
		_holder.firstCharacter.setText("");
		// A thumbnail is used only for exactly one recipient; a group gets the group icon even
		// when a thumbnail was found.
		if (_c.getContactThumbnailUri() != null && _c.getRecipientCount() == 1) {
			_holder.avatar.setImageURI(_c.getContactThumbnailUri());
		} else if (_c.getRecipientCount() > 1) {
			_holder.avatar.setImageResource(R.drawable.ic_group_light_large);
		} else if (_names.length() > 0 && Character.isLetter(_names.charAt(0))) {
			_holder.avatar.setVisibility(View.GONE);
			_holder.firstCharacter.setText(_names.substring(0, 1).toUpperCase());
		} else {
			_holder.avatar.setImageResource(R.drawable.ic_person_light_large);
		}
	}

	/**
	 * Row views found once per recycled row and kept in the row's tag.
	 */
	private static class ViewHolder {
		FSCircularView avatarBgr;
		CircleImageView avatar;
		TextView firstCharacter, name, snippet, date, unreadCount;
	}
}

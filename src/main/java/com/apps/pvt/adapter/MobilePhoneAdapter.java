/*
 * Backs a filtering list of contact phone numbers. The framework's filter passes the typed text to
 * runQueryOnBackgroundThread and swaps in the returned cursor, and bindView shows the name and
 * number on each row. When a row is picked, convertToString supplies the text placed in the field.
 * The adapter starts with no cursor, so it shows nothing until the first filter runs.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.R;

/**
 * Lists the contacts' phone numbers for the recipient suggestions and the add-contact search.
 */
public class MobilePhoneAdapter extends ResourceCursorAdapter {
	private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
	/**
	 * Matches either column, so typing part of a name or part of a number finds the row.
	 */
	private static final String SELECTION = Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?";

	public MobilePhoneAdapter(Context pContext) {
		// Flags 0 means no auto-requery and no content observer; cursors arrive only through
		// filtering.
		super(pContext, R.layout.mobile_phone_list_item, null, 0);
	}

	/**
	 * Rows whose name or number contains the text; "" gives every row.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence pConstraint) {
		// The text goes in as a selection argument wrapped in wildcards. For example "an" becomes
		// "%an%", which matches both "Ann" and "Dana".
		String _like = "%" + pConstraint + "%";
		return mContext.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, SELECTION,
				new String[] { _like, _like }, Phone.DISPLAY_NAME + " ASC");
	}

	/**
	 * "Name<number>", the form the recipient box parses.
	 */
	@Override
	public String convertToString(Cursor pCursor) {
		return pCursor.getString(pCursor.getColumnIndex(Phone.DISPLAY_NAME)) + "<"
				+ pCursor.getString(pCursor.getColumnIndex(Phone.NUMBER)) + ">";
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView _name = (TextView) view.findViewById(R.id.mobile_phone_list_item_name);
		TextView _number = (TextView) view.findViewById(R.id.mobile_phone_list_item_number);
		// The typeface is applied on every bind, so a recycled row picks up a font changed since
		// it was created.
		_name.setTypeface(ChatHeadManager.typeface);
		_number.setTypeface(ChatHeadManager.typeface);
		_name.setText(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
		_number.setText(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
	}
}

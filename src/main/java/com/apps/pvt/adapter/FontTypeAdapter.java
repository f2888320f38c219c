/*
 * Fills a font picker list where each row shows ChatHeadManager's short name for a font, drawn in
 * that same font, so the list previews every choice.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.R;

import java.util.ArrayList;

/**
 * Font list: each row shows the short font name in that font.
 */
public class FontTypeAdapter extends ArrayAdapter<String> {
	Context mContext;

	public FontTypeAdapter(Context context, ArrayList<String> pFontTypes) {
		super(context, R.layout.font_type_list_item, pFontTypes);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and sets the full item text, which is then
		// replaced. The cast requires font_type_list_item to be a bare TextView.
		TextView _name = (TextView) super.getView(position, convertView, parent);
		_name.setText(ChatHeadManager.getShortFontName(getItem(position), mContext));
		_name.setTypeface(ChatHeadManager.getTypefaceFromFontName(getItem(position), mContext));
		return _name;
	}
}

/*
 * Lists notification sounds by name and highlights the entry whose isCurrentItem flag is set. Each
 * row view is inflated once, and its views are cached in a ViewHolder kept in the view's tag; when
 * a view is reused, only its background and name are rewritten.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.R;
import com.apps.pvt.model.NotificationSound;

import java.util.ArrayList;

public class NotificationSoundAdapter extends ArrayAdapter<NotificationSound> {
	Context mContext;
	/**
	 * Same list object the superclass holds, so changes made through add, remove or clear are seen
	 * here as well.
	 */
	ArrayList<NotificationSound> mSounds;

	public NotificationSoundAdapter(
			Context pContext, ArrayList<NotificationSound> pSounds) {
		super(pContext, R.layout.notification_sound_list_item, pSounds);
		mContext = pContext;
		mSounds = pSounds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.notification_sound_list_item, parent, false);

			holder.container = (LinearLayout) convertView.findViewById(
					R.id.notification_sound_list_item_container);
			holder.name = (TextView) convertView.findViewById(
					R.id.notification_sound_list_item_name);
			// The typeface is set only at inflation, and recycled views keep it.
			holder.name.setTypeface(ChatHeadManager.typeface);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set a background, because a recycled view may still carry the highlight
		// from another row.
		if (mSounds.get(position).getIsCurrentItem()) {
			holder.container.setBackgroundResource(R.color.sound_highlight);
		} else {
			holder.container.setBackgroundResource(R.color.white);
		}
		holder.name.setText(mSounds.get(position).getSoundName());
		return convertView;
	}

	public static class ViewHolder {
		public LinearLayout container;
		public TextView name;
	}
}

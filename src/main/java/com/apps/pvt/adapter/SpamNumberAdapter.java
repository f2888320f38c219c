/*
 * Shows blocked numbers with a name, a number and a remove button, and passes the id of the entry
 * whose button is tapped to an OnSpamRemoveListener. Rows are inflated once and their views cached
 * in a ViewHolder stored in the tag; each bind rewrites the texts, the button's tag and its click
 * listener.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.apps.pvt.floatsms.R;
import com.apps.pvt.listener.OnSpamRemoveListener;
import com.apps.pvt.model.SpamModel;

import java.util.ArrayList;

public class SpamNumberAdapter extends ArrayAdapter<SpamModel> {
	Context mContext;
	ArrayList<SpamModel> mSpam;
	OnSpamRemoveListener mOnRemoveSpamListener;

	public SpamNumberAdapter(
			Context context, ArrayList<SpamModel> pSpams) {
		super(context, R.layout.spam_number_list_item, pSpams);
		mContext = context;
		mSpam = pSpams;
	}

	/**
	 * May be set or replaced at any time; a tap made while it is null is ignored.
	 */
	public void setOnRemoveSpamListener(OnSpamRemoveListener pListener) {
		mOnRemoveSpamListener = pListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spam_number_list_item, parent, false);
			holder.mName = (TextView) convertView.findViewById(R.id.spam_name);
			holder.mNumber = (TextView) convertView.findViewById(R.id.spam_number);
			holder.mRemoveButton = (ImageButton) convertView.findViewById(R.id.remove_spam_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mName.setText(mSpam.get(position).getName());
		holder.mNumber.setText(mSpam.get(position).getPhoneNumber());
		// The id travels in the button's tag as a Long, so the click handler reads the entry this
		// view shows now rather than the position it was created for.
		holder.mRemoveButton.setTag(Long.valueOf(mSpam.get(position).getId()));

		// A new listener is created on each bind, and it reads mOnRemoveSpamListener at click
		// time, not at bind time.
		holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnRemoveSpamListener != null) {
					mOnRemoveSpamListener.removeSpamNumber((Long) v.getTag());
				}
			}
		});
		return convertView;
	}

	public static class ViewHolder {
		public TextView mName;
		public TextView mNumber;
		public ImageButton mRemoveButton;
	}
}

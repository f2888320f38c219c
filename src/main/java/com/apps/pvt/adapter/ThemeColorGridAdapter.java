/*
 * Draws a grid of theme colors, one filled circle per color resource id, with a check mark on the
 * cell whose position equals ChatHeadManager.themeId. Cells are inflated once and their views
 * cached in a ViewHolder in the tag; each bind sets the color and the check mark's visibility
 * again.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.R;

import java.util.ArrayList;

public class ThemeColorGridAdapter extends ArrayAdapter<Integer> {
	Context mContext;
	/**
	 * Entries are color resource ids, not color values; getColor resolves them on every bind.
	 */
	ArrayList<Integer> mThemeColors;

	public ThemeColorGridAdapter(
			Context context, ArrayList<Integer> pThemes) {
		super(context, R.layout.theme_color_grid_item, pThemes);
		mContext = context;
		mThemeColors = pThemes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.theme_color_grid_item, parent, false);
			holder.mContainer = (FSCircularView) convertView.findViewById(R.id.theme_color_grid_item_container);
			holder.mCheckIcon = (ImageView) convertView.findViewById(R.id.theme_color_grid_item_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mContainer.setFillColor(mContext.getResources().getColor(mThemeColors.get(position)));
		// The position is compared directly with the global themeId, so grid order has to match
		// the theme indices; a negative themeId puts a check on no cell.
		if (position != ChatHeadManager.themeId) {
			holder.mCheckIcon.setVisibility(View.GONE);
		} else {
			holder.mCheckIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	public static class ViewHolder {
		public FSCircularView mContainer;
		public ImageView mCheckIcon;
	}	
}

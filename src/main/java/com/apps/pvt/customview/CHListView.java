/*
 * Plain ListView subclass that adds no behaviour of its own. Its three constructors mirror
 * ListView's, so it can be created in code or inflated from layout XML, with or without a default
 * style.
 */
package com.apps.pvt.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message list of a conversation view.
 */
public class CHListView extends ListView {

	public CHListView(Context context) {
		super(context);
	}

	public CHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CHListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

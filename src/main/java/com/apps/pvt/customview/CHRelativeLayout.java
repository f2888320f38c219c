/*
 * A RelativeLayout that inflates its own child layout, consumes every touch it receives, and sends
 * back and menu key releases to optional listeners before the input method sees them. In
 * dispatchKeyEventPreIme, a key-up of BACK or MENU goes to the matching listener, and that
 * listener's boolean becomes the dispatch result. With no listener set, or for any other key or
 * action, the event falls through to the superclass. Call init after construction to attach the
 * children and layout params.
 */
package com.apps.pvt.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.apps.pvt.floatsms.R;
import com.apps.pvt.listener.OnKeyBackUpListener;
import com.apps.pvt.listener.OnMenuUpListener;

public class CHRelativeLayout extends RelativeLayout {

	private OnKeyBackUpListener mBackListener;
	private OnMenuUpListener mMenuListener;

	public CHRelativeLayout(Context context) {
		super(context);
	}

	public CHRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CHRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflating with this view as root attaches the layout's views as its children. The passed
	 * params then replace whatever layout params the view had.
	 */
	public void init(LayoutParams layoutParams) {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.ch_relativelayout, this);
		setLayoutParams(layoutParams);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("test", "touching on x = " + event.getX() + " and y =" + event.getY());
		// Returning true marks every touch as handled, so the event is not passed back up to the
		// parent.
		return true;
	}

	public void setOnBackListener(OnKeyBackUpListener listener) {
		mBackListener = listener;
	}

	public void setOnMenuListener(OnMenuUpListener listener) {
		mMenuListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		Log.d("test", "aaaaaaaaabbbbcccc===" + event.getKeyCode());
		// Only ACTION_UP is matched, so the ACTION_DOWN of the same key still goes through the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mBackListener != null) {
				return mBackListener.back();
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {//menu key
			if (mMenuListener != null) {
				return mMenuListener.menu();
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.d("test", "long presssssss");
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("test", "Long press homeeeeee");
		}
		return super.onKeyLongPress(keyCode, event);
	}

}

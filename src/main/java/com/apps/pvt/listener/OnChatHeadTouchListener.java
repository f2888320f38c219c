/*
 * Callback that passes a MotionEvent together with a chat head id string.
 */
package com.apps.pvt.listener;

import android.view.MotionEvent;

public interface OnChatHeadTouchListener {
	public void onTouch(String chatHeadId, MotionEvent event);
}

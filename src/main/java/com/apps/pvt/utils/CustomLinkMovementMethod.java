/*
 * Routes taps on URL spans in a TextView to one listener held by a process-wide instance. A finger
 * lifted over a link passes that link's URL to the listener and consumes the event. Every other
 * event, and any event while no listener is set, goes to LinkMovementMethod's own handling.
 */
package com.apps.pvt.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.apps.pvt.listener.OnLinkClickedListener;

/**
 * Shared link movement method: a tap on a link goes to the one listener set, with the link's URL,
 * instead of the link's own click.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
	private static CustomLinkMovementMethod sInstance;
	/**
	 * One listener serves every TextView that uses the shared instance, and a later
	 * setLinkClickedListener call replaces the earlier one.
	 */
	private OnLinkClickedListener mLinkClickedListener;

	public static CustomLinkMovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new CustomLinkMovementMethod();
		return sInstance;
	}

	public void setLinkClickedListener(OnLinkClickedListener pListener) {
		mLinkClickedListener = pListener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mLinkClickedListener != null) {
			// Turns the touch point into layout coordinates by removing padding and adding scroll:
			// x 50 with 10 px of left padding and no scroll gives 40.
			int _x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int _y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout _layout = widget.getLayout();
			int _offset = _layout.getOffsetForHorizontal(_layout.getLineForVertical(_y), _x);
			// When several URL spans cover the offset, only the first goes to the listener.
			URLSpan[] _links = buffer.getSpans(_offset, _offset, URLSpan.class);
			if (_links.length != 0) {
				mLinkClickedListener.onLinkClicked(_links[0].getURL());
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}

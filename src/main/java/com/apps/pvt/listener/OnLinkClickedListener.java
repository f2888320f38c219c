/*
 * Callback that receives a link string through onLinkClicked.
 */
package com.apps.pvt.listener;

public interface OnLinkClickedListener {
	public void onLinkClicked(String link);
}

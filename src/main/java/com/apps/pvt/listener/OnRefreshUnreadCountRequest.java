/*
 * Single no-argument callback, refresh, with no return value.
 */
package com.apps.pvt.listener;

public interface OnRefreshUnreadCountRequest {
	public void refresh();
}

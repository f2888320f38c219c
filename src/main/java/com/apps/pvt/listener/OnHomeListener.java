/*
 * Two callbacks, click and longPress, each returning a boolean to the caller.
 */
package com.apps.pvt.listener;

public interface OnHomeListener {
	public boolean click();
	public boolean longPress();
}

/*
 * Single no-argument callback, back, returning a boolean to the caller.
 */
package com.apps.pvt.listener;

public interface OnKeyBackUpListener {
	public boolean back();
}

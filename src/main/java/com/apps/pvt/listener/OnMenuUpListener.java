/*
 * Single no-argument callback, menu, returning a boolean to the caller.
 */
package com.apps.pvt.listener;

public interface OnMenuUpListener {
	public boolean menu();
}

/*
 * Single no-argument callback, onRequestChangeStateToClose, with no return value.
 */
package com.apps.pvt.listener;

public interface OnRequestChangeStateToClose {
	public void onRequestChangeStateToClose();
}

package com.apps.pvt.listener;

/**
 * Gives the number and the order of the chat head item being removed.
 */
public interface OnChatHeadItemRemoveListener {
	public void OnRemove(String mobileNumber, int order);
}

package com.apps.pvt.listener;

/**
 * Gives the name of the chat head item being removed and the number of items that remain.
 */
public interface OnChatHeadItemRemoveListener {
	public void onRemove(String chatHeadName, int remainingCount);
}

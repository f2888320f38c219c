/*
 * Two callbacks: one receives an int conversation index, the other takes no arguments.
 */
package com.apps.pvt.listener;

public interface OnRequestOpenMessageListView {
	public void onConversationItemClicked(int pConversationIndex);
	public void onNewConversationButtonClicked();
}

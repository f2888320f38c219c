/*
 * Callback carrying a spam entry's long id; SpamNumberList implements it to delete that entry.
 */
package com.apps.pvt.listener;

public interface OnSpamRemoveListener {
	public void removeSpamNumber(long pSpamId);
}

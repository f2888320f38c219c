/*
 * Callback that hands a changed draft Message to its implementer.
 */
package com.apps.pvt.listener;

import com.apps.pvt.model.Message;

public interface OnDraftMessageChangeListener {
	public void onDraftMessageChanged(Message pMessage);
}

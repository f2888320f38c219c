/*
 * Callback that passes an SMSConversationModel, named as the old info, to its implementer.
 */
package com.apps.pvt.listener;

import com.apps.pvt.model.SMSConversationModel;

public interface OnUpdateConversationInfo {
	public void updateConversationInfo( SMSConversationModel pOldInfo );
}

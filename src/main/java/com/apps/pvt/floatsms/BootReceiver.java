/*
 * Handles only the boot-completed broadcast. It reads the start-at-boot flag from the app's
 * private preferences and, when the flag is set, starts ChatHeadService with the
 * init-chat-head-manager extra set to true; any other action is ignored.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the chat head service after boot when the start-at-boot setting is on (default on, as
 * in ChatHeadManager.loadSettings).
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is checked first, so other broadcasts delivered here never read the
		// preferences.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& context.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE).getBoolean("com.apps.pvt.floatsms.start_at_boot", true)) {
			Intent _intent = new Intent(context, ChatHeadService.class);
			_intent.putExtra("init-chat-head-manager", true);
			context.startService(_intent);
		}
	}
}

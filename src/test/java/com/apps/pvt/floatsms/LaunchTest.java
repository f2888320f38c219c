/*
 * Robolectric test that launching from the home screen makes ChatHeadService a foreground service
 * with its ongoing notification, and shows the conversation list's header in the overlay.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class LaunchTest extends AppTest {

	/** The launcher's intent starts the service in the foreground and opens the overlay on the list. */
	@Test
	public void launcherOpensTheConversationList() {
		// The launcher category makes the intent match what a home screen sends.
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		Notification _notification = shadowOf(mService.get()).getLastForegroundNotification();
		// The id the service gives its foreground notification.
		assertEquals(86, shadowOf(mService.get()).getLastForegroundNotificationId());
		assertEquals("Tap to open", shadowOf(_notification).getContentText());
		TextView _header = find(R.id.conversation_list_header_name);
		assertNotNull(_header);
		assertTrue(_header.isShown());
	}
}

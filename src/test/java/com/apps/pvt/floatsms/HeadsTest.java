/*
 * Robolectric tests of the overlay's chat heads. They drive the heads only through touches, keys,
 * broadcasts and rotations on the screen described below, and read the results back from the
 * window manager's windows. The overlay is found as the CHRelativeLayout window, and the closed
 * stack's touch window as the one window of WRAP_CONTENT width. Heads are the container's children
 * that hold an avatar, each told apart by the letter it shows. Position checks compare each head's
 * own x and y with the touch window's layout x and y, and the two must agree.
 */
package com.apps.pvt.floatsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.customview.CHRelativeLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.Host;

/** Chat heads on a 320x470 px screen: 60 px heads, a 25 px status bar, the remove target at (120, 340). */
public class HeadsTest extends AppTest {

	/** A tap on the current head closes the overlay, and a tap on the closed stack opens it again. */
	@Test
	public void tapTogglesOpenAndClosed() {
		launch(new Intent(Intent.ACTION_MAIN));

		// A fresh launch opens on the list, so the first head is the current one and a tap on it
		// closes.
		tap(heads().get(0));
		assertOpen(false);
		tap(fake());
		assertOpen(true);
	}

	/** A drag of the closed stack moves it, and on release it snaps to the nearer edge. */
	@Test
	public void dragSnapsToTheNearerEdge() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(heads().get(0));

		drag(fake(), -200, 150);
		// x snaps to the left edge at -9, and y keeps the 150 it was moved.
		assertStackAt(-9, 150);
		drag(fake(), 160, 60);
		// From (-9, 150) the stack moves to (151, 210). The head's centre, at 181, lies right of
		// 160, the middle of 320, so x goes to 269. The two edges mirror each other: -9 + 269 =
		// 320 - 60.
		assertStackAt(269, 210);
	}

	/** With "remember last position" on, the heads removed from the remove target keep their place for the next start; the service stays. */
	@Test
	public void rememberedPositionOutlivesTheHeads() {
		prefs().edit().putBoolean("com.apps.pvt.floatsms.remember_last_position", true).commit();
		launch(new Intent(Intent.ACTION_MAIN));
		tap(heads().get(0));
		drag(fake(), -200, 150);

		// From (-9, 150), a move by (139, 200) ends at (130, 350), near the remove target at (120,
		// 340).
		drag(fake(), 139, 200);
		assertNull(container());
		assertNull(fake());
		assertFalse(shadowOf(mService.get()).isStoppedBySelf());
		// The saved place is where the stack rested before the remove drag, not where it was
		// dropped.
		assertEquals(-9, prefs().getFloat("com.apps.pvt.floatsms.last_x", 0), 0);
		assertEquals(150, prefs().getFloat("com.apps.pvt.floatsms.last_y", 0), 0);

		// The service survived, so this launch reuses it, and the stack comes back at the saved
		// place.
		launch(new Intent(Intent.ACTION_MAIN));
		tap(heads().get(0));
		assertStackAt(-9, 150);
	}

	/** With "show in notification area" off, dropping the closed stack on the remove target stops the service. */
	@Test
	public void removingAllStopsTheServiceWhenNotKeptInTheNotificationArea() {
		prefs().edit().putBoolean("com.apps.pvt.floatsms.always_show_on_notification_area", false).commit();
		launch(new Intent(Intent.ACTION_MAIN));
		tap(heads().get(0));

		drag(fake(), -139, 350);
		assertTrue(shadowOf(mService.get()).isStoppedBySelf());
	}

	/** While open, a head dropped on the remove target goes alone; the list stays open. */
	@Test
	public void dropWhileOpenRemovesOneHead() throws Exception {
		Host.seed();
		launch(new Intent(Intent.ACTION_MAIN));
		openRow(0);
		assertEquals(2, heads().size());

		View _head = head("B");
		// Moves the head to x 130 from wherever it starts, and 350 down, onto the remove target.
		drag(_head, 130 - _head.getX(), 350);
		assertEquals(1, heads().size());
		// The root head, which shows no letter, is the one left.
		assertEquals("", letter(heads().get(0)));
		assertOpen(true);
		assertFalse(shadowOf(mService.get()).isStoppedBySelf());
	}

	/** Home (the system's close-dialogs broadcast) and Back (key-up on the overlay window) close the overlay. */
	@Test
	public void homeAndBackClose() {
		launch(new Intent(Intent.ACTION_MAIN));

		mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertOpen(false);
		// Reopens the overlay first, so that Back has something to close.
		tap(fake());
		key(KeyEvent.KEYCODE_BACK);
		assertOpen(false);
	}

	/** The Menu key opens the menu of the current view; a new message, with no menu button, gets none. */
	@Test
	public void menuKeyOpensTheCurrentViewsMenu() throws Exception {
		Host.seed();
		launch(new Intent(Intent.ACTION_MAIN));
		openRow(0);

		key(KeyEvent.KEYCODE_MENU);
		assertNotNull(find(R.id.message_list_menu_container));
		// The root head leads back to the list, where the new-message button is.
		tap(head(""));
		tap(find(R.id.conversation_list_new_btn));
		key(KeyEvent.KEYCODE_MENU);
		assertNull(find(R.id.message_list_menu_container));
	}

	/** Rotating to landscape relays the open heads out in a column at the right edge. */
	@Test
	public void rotationRelaysTheHeads() throws Exception {
		Host.seed();
		launch(new Intent(Intent.ACTION_MAIN));
		openRow(0);

		rotate("+land");
		// In landscape the screen is 470 px wide, so the column sits at x 410 = 470 - 60, with B
		// on top at y 0 and the root head under it at y 60.
		assertEquals(410, head("").getX(), 0);
		assertEquals(60, head("").getY(), 0);
		assertEquals(410, head("B").getX(), 0);
		assertEquals(0, head("B").getY(), 0);
	}

	/** Rule: a full row (4 heads on this screen) drops the conversation head opened longest ago, never the list head. */
	@Test
	public void fullRowDropsTheHeadOpenedLongestAgo() {
		for (int i = 0; i < 4; i++) {
			// The names start with A to D, so each head shows its own letter. The timestamps are
			// one minute apart, which makes D the newest thread at row 0 of the list and A the
			// oldest at row 3.
			Host.addContact("ABCD".charAt(i) + "name", "+1555010" + i);
			Host.addSms("+1555010" + i, 1, 1000000 + i * 60000, true, "Hi");
		}
		launch(new Intent(Intent.ACTION_MAIN));
		// Rows 3, 2, 1 and 3 open A, B, C and A again, each followed by a tap on the root head
		// back to the list, which leaves B as the conversation head opened longest ago.
		for (int _row : new int[] { 3, 2, 1, 3 }) {
			openRow(_row);
			tap(head(""));
		}
		openRow(0);
		// Opening D at row 0 would make five heads, one more than fit, so B goes.
		assertEquals("[, A, C, D]", letters());

		// Closed, new messages open heads while the list head stays the one opened longest ago: it stays.
		tap(head("D"));
		// Each intent names the thread of A, B or C. The expected result has B back and D gone,
		// while the root head stays.
		for (int i = 0; i < 3; i++)
			run(new Intent("FLOAT.SMS.ACTION_NEW_MESSAGE").putExtra("init-chat-head-manager", true)
					.putExtra("thread_id", (int) Telephony.Threads.getOrCreateThreadId(mApp, "+1555010" + i)));
		assertEquals("[, A, B, C]", letters());
	}

	/** Rule: the closed stack's place maps between landscape and portrait, and back to where it was dropped. */
	@Test
	public void closedPositionMapsBetweenOrientations() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(heads().get(0));

		rotate("+land");
		// In landscape, a move by -300 from the start puts the stack on the left edge at y 100.
		drag(fake(), -300, 100);
		assertStackAt(-9, 100);
		rotate("+port");
		// y × 470 / (320 - 25)
		assertStackAt(-9, 159);
		rotate("+land");
		// Landscape again gives 100, the y it was dropped at, not 159 mapped back.
		assertStackAt(-9, 100);

		rotate("+port");
		drag(fake(), 260, 100);
		// From (-9, 159), a move by (260, 100) lands at (251, 259), past the middle, so x snaps to
		// 269.
		assertStackAt(269, 259);
		rotate("+land");
		// 419 = 470 - 60 + 9 is the landscape right edge, and 259 × 295 / 470 = 162.6, placed at
		// 162.
		assertStackAt(419, 162);
		rotate("+port");
		assertStackAt(269, 259);
	}

	/** A tap on a row of the conversation list. */
	private void openRow(int pRow) {
		ListView _list = find(R.id.conversation_list_list_view);
		// The child index is used as the position, so the row must be among the visible children
		// counted from the top of the list.
		_list.performItemClick(_list.getChildAt(pRow), pRow, _list.getItemIdAtPosition(pRow));
		idle();
	}

	private void assertOpen(boolean pOpen) {
		int _flags = ((WindowManager.LayoutParams) container().getLayoutParams()).flags;
		// Closed, the container lets touches through and the content is scaled to 0; open, it is
		// touchable at scale 1. The closed stack's touch window exists only while the overlay is
		// closed.
		assertEquals(!pOpen, (_flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(pOpen ? 1 : 0, container().findViewById(R.id.container_content_container).getScaleX(), 0);
		assertEquals(!pOpen, fake() != null);
	}

	/** Every head and the closed stack's touch window at (x, y). */
	private void assertStackAt(int pX, int pY) {
		for (View _head : heads()) {
			assertEquals(pX, _head.getX(), 0);
			assertEquals(pY, _head.getY(), 0);
		}
		WindowManager.LayoutParams _params = (WindowManager.LayoutParams) fake().getLayoutParams();
		assertEquals(pX, _params.x);
		assertEquals(pY, _params.y);
	}

	private void key(int pCode) {
		// Only a key-up goes to the container's view root; no key-down precedes it.
		container().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, pCode));
		idle();
	}

	/** A finger put down on the view, held, moved by (dx, dy) and lifted. */
	private void drag(View pView, float pDx, float pDy) {
		// The finger goes down at the view's own (0, 0), so the move and up points equal the drag
		// distance; the idle between steps lets the app see a finger held, then moved.
		touch(pView, MotionEvent.ACTION_DOWN, 0, 0);
		idle();
		touch(pView, MotionEvent.ACTION_MOVE, pDx, pDy);
		idle();
		touch(pView, MotionEvent.ACTION_UP, pDx, pDy);
		idle();
	}

	/** The overlay window that holds the heads and the open content. */
	private CHRelativeLayout container() {
		// Null once no such window is left, as after all heads are removed.
		for (View _window : windows())
			if (_window instanceof CHRelativeLayout)
				return (CHRelativeLayout) _window;
		return null;
	}

	/** The small window that takes the touches of the closed stack. */
	private View fake() {
		// Only the closed stack's window is WRAP_CONTENT wide, so the first match is that window,
		// and there is none while the overlay is open.
		for (View _window : windows())
			if (_window.getLayoutParams().width == WindowManager.LayoutParams.WRAP_CONTENT)
				return _window;
		return null;
	}

	private List<View> heads() {
		List<View> _heads = new ArrayList<>();
		ViewGroup _container = container();
		// Only children that contain an avatar count, which leaves the content and other children
		// out.
		for (int i = 0; i < _container.getChildCount(); i++)
			if (_container.getChildAt(i).findViewById(R.id.chat_head_item_avatar) != null)
				_heads.add(_container.getChildAt(i));
		return _heads;
	}

	/** The head showing this letter ("" for the root or a person icon). */
	private View head(String pLetter) {
		for (View _head : heads())
			if (letter(_head).equals(pLetter))
				return _head;
		return null;
	}

	/** The letters of all heads, sorted. */
	private String letters() {
		// A TreeSet sorts and drops repeats, and "" sorts first, so the result reads like "[, A,
		// C, D]".
		Set<String> _letters = new TreeSet<>();
		for (View _head : heads())
			_letters.add(letter(_head));
		return _letters.toString();
	}

	private static String letter(View pHead) {
		// The first-character TextView, which is empty for the root head.
		return ((TextView) pHead.findViewById(R.id.chat_head_item_first_character)).getText().toString();
	}
}

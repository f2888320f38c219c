/*
 * Base for the Robolectric tests: each test installs the Host stubs, and the helpers drive the app
 * from outside. They launch MainActivity, feed intents to one ChatHeadService whose controller
 * lives in mService, let simulated time run, and find and touch views in the window manager's
 * windows. Every input helper ends in idle(), so an assertion after it sees the settled screen.
 * rotate() and anything that reads mService need an earlier launch() or run(), and a test that
 * destroys the service must set mService to null so that the next run() builds a new one.
 */
package com.apps.pvt.floatsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.apps.pvt.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import stubs.Host;

/**
 * Base of the app's tests: the stand-ins from stubs/ play the phone's part, and the helpers below do only what
 * the system or the user would (launch, run a started service, let time pass, find what is on screen, tap).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application mApp;
	/**
	 * Null until the first run(); tearDownApp destroys it.
	 */
	protected ServiceController<ChatHeadService> mService;

	@Before
	public void setUpHost() throws Exception {
		// AsyncTasks run on the calling thread; their results still come back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = RuntimeEnvironment.getApplication();
		Host.install(mApp);
		Message.flushCache();
	}

	@After
	public void tearDownApp() {
		// A test that never launched has no service to destroy.
		if (mService != null)
			mService.destroy();
		// The support library keeps its instance, and the receivers registered on it, in a static field.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Opens MainActivity with the intent, as the launcher or another app would, and runs the service it starts. */
	protected void launch(Intent pIntent) {
		Robolectric.buildActivity(MainActivity.class, pIntent.setClass(mApp, MainActivity.class)).setup();
		// The activity's setup is expected to start the service, and the intent it started is then
		// run on it as the system would.
		run(shadowOf(mApp).getNextStartedService());
	}

	/** Runs an intent on ChatHeadService as the system does: one service, created on its first start. */
	protected void run(Intent pIntent) {
		// Later intents reuse the created service, so only startCommand runs again, as repeated
		// starts reach one instance.
		if (mService == null)
			mService = Robolectric.buildService(ChatHeadService.class, pIntent).create();
		mService.withIntent(pIntent).startCommand(0, 1);
		idle();
	}

	/** Lets time pass: the looper, springs, layouts and the app's background threads settle. */
	protected void idle() {
		// Four rounds of 500 ms advance the main looper by 2 s of fake time; the 20 ms real sleep
		// gives background threads time to post their results, which the next round then runs.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			SystemClock.sleep(20);
		}
		// A last idle runs what the final sleep posted, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The overlay's windows, as the window manager holds them. */
	protected List<View> windows() {
		return WindowManagerGlobal.getInstance().getWindowViews();
	}

	/** The view with this id on screen (attached and shown), or null. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T find(int pId) {
		List<View> _windows = windows();
		// Searches from the end of the window list backward, so a view in a later window wins over
		// one with the same id in an earlier window; views that exist but are hidden are skipped.
		for (int i = _windows.size() - 1; i >= 0; i--) {
			View _view = _windows.get(i).findViewById(pId);
			if (_view != null && _view.isShown())
				return (T) _view;
		}
		return null;
	}

	/** A finger down and up in the middle of the view. */
	protected void tap(View pView) {
		// Both events hit the view's centre in its own coordinates: a 60 px wide view is touched
		// at x 30.
		touch(pView, MotionEvent.ACTION_DOWN, pView.getWidth() / 2f, pView.getHeight() / 2f);
		touch(pView, MotionEvent.ACTION_UP, pView.getWidth() / 2f, pView.getHeight() / 2f);
		idle();
	}

	/** A finger down in the middle of the view, then the cancel that a scrolling parent sends when it takes the gesture over. */
	protected void scrollOff(View pView) {
		touch(pView, MotionEvent.ACTION_DOWN, pView.getWidth() / 2f, pView.getHeight() / 2f);
		touch(pView, MotionEvent.ACTION_CANCEL, pView.getWidth() / 2f, pView.getHeight() / 2f);
		idle();
	}

	/** One touch event at (x, y) in the view's own coordinates (raw coordinates are the same). */
	protected void touch(View pView, int pAction, float pX, float pY) {
		long _now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, with no meta state.
		MotionEvent _event = MotionEvent.obtain(_now, _now, pAction, pX, pY, 0);
		pView.dispatchTouchEvent(_event);
		_event.recycle();
	}

	/** The app's preferences. */
	protected SharedPreferences prefs() {
		return mApp.getSharedPreferences("com.apps.pvt.floatsms", Context.MODE_PRIVATE);
	}

	/** A finger tap on the list's row at this position. */
	protected void tapRow(ListView pList, int pPosition) {
		// The child index is the position minus the first visible position: position 5 with 3
		// first visible is child 2, so the row must be on screen.
		View _row = pList.getChildAt(pPosition - pList.getFirstVisiblePosition());
		// Coordinates are in the list's space, so the row's top is added: a row at top 120 and 60
		// px high is touched at y 150.
		touch(pList, MotionEvent.ACTION_DOWN, _row.getWidth() / 2f, _row.getTop() + _row.getHeight() / 2f);
		touch(pList, MotionEvent.ACTION_UP, _row.getWidth() / 2f, _row.getTop() + _row.getHeight() / 2f);
		idle();
	}

	/** Opens the conversation list's menu with its button and taps the item. */
	protected void listMenu(int pItem) {
		// The item is looked up only after the first tap's idle, once the menu is on screen.
		tap(find(R.id.conversation_list_menu_btn));
		tap(find(pItem));
	}

	/** Turns the phone ("+land", "+port"): the system gives the running service the new configuration. */
	protected void rotate(String pQualifiers) {
		RuntimeEnvironment.setQualifiers(pQualifiers);
		// Reads mService, so rotate works only after launch or run.
		mService.get().onConfigurationChanged(mApp.getResources().getConfiguration());
		idle();
	}
}

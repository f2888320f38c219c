// Stands in for the phone starting the app: the launcher opens MainActivity, the system runs the service it
// starts; then prints what the overlay's conversation list shows. Run: see README.md ("Start").
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.pvt.floatsms.ChatHeadService;
import com.apps.pvt.floatsms.MainActivity;
import com.apps.pvt.floatsms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application _app = RuntimeEnvironment.getApplication();
		Host.install(_app);
		Host.seed();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(_app, MainActivity.class)).setup();
		Intent _service = shadowOf(_app).getNextStartedService();
		// Only the first service the activity started is created and started, once, with flags 0
		// and start id 1; a phone would also run any further ones.
		Robolectric.buildService(ChatHeadService.class, _service).create().startCommand(0, 1);
		// The app loads its caches on background threads: let them and the main looper settle.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		for (View _window : WindowManagerGlobal.getInstance().getWindowViews()) {
			ListView _list = _window.findViewById(R.id.conversation_list_list_view);
			if (_list == null)
				continue;
			System.out.println("== " + text(_window, R.id.conversation_list_header_name) + " ==");
			ListAdapter _adapter = _list.getAdapter();
			for (int i = 0; i < _adapter.getCount(); i++) {
				View _row = _adapter.getView(i, null, _list);
				System.out.println(text(_row, R.id.conversation_list_item_name) + " | "
						+ text(_row, R.id.conversation_list_item_snippet) + " | "
						+ text(_row, R.id.conversation_list_item_date) + " | unread: "
						+ text(_row, R.id.conversation_list_item_unread_count));
			}
		}
	}

	/** The view's text, "" when hidden. */
	private static String text(View pParent, int pId) {
		TextView _view = pParent.findViewById(pId);
		return _view.getVisibility() == View.VISIBLE ? _view.getText().toString() : "";
	}
}

/*
 * Builds the Settings screen over a reset DB and treats the first two children of v_settings as
 * the extension server section and the app update section. Clicking a section caption expands that
 * section and collapses the other. Saving checks the input, stores the URL and interval under
 * "ExtServer" and "AppServer", and finishes the screen; an invalid entry keeps the screen open.
 * Resuming the screen starts the core service.
 */
package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.core.DB;
import rs.core.R;
import rs.core.SettingsProviderTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityController<Settings> controller;
	private Settings s;
	private View ext, app;

	@Before
	public void setUp() throws Exception {
		// Resetting the DB restores its stored defaults, so the values the sections show are known
		// to every test.
		SettingsProviderTest.resetDB();
		controller = Robolectric.buildActivity(Settings.class).setup();
		s = controller.get();
		LinearLayout content = (LinearLayout) s.findViewById(R.id.v_settings);
		// The tests depend on this child order: extension server first, app server second.
		ext = content.getChildAt(0);
		app = content.getChildAt(1);
	}

	private static String text(View section, int id) {
		return ((TextView) section.findViewById(id)).getText().toString();
	}

	private static boolean open(View section) {
		// A section counts as open when its details view is visible.
		return section.findViewById(R.id.v_details).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsStoredServers() {
		assertEquals(s.getString(R.string.extension_server_url), text(ext, R.id.lbl_caption));
		assertEquals("http://updates.vendor.example:7070/core/", text(ext, R.id.ed_url));
		assertEquals(s.getString(R.string.update_server), text(app, R.id.lbl_caption));
		assertEquals("http://updates.vendor.example:7070/", text(app, R.id.ed_url));
		assertEquals("1", text(app, R.id.ed_interval));
		assertTrue(((CompoundButton) app.findViewById(R.id.sw_wifi)).isChecked());
		assertTrue(((CompoundButton) app.findViewById(R.id.sw_enabled)).isChecked());
	}

	@Test
	public void headerOpensItsSectionOnly() {
		app.findViewById(R.id.lbl_caption).performClick();
		assertTrue(open(app));
		assertFalse(open(ext));
		ext.findViewById(R.id.lbl_caption).performClick();
		assertTrue(open(ext));
		assertFalse(open(app));
	}

	@Test
	public void savesOnlyValidInput() {
		((EditText) ext.findViewById(R.id.ed_url)).setText("");
		shadowOf(s).clickMenuItem(R.id.mi_save);
		assertFalse(s.isFinishing());
		assertTrue(open(ext));
		assertEquals("http://updates.vendor.example:7070/core/", DB.getInstance(s).getValue("ExtServer").getString(DB.URL_KEY));

		((EditText) ext.findViewById(R.id.ed_url)).setText("http://127.0.0.1:8080/core/");
		((EditText) app.findViewById(R.id.ed_interval)).setText("6");
		shadowOf(s).clickMenuItem(R.id.mi_save);
		assertTrue(s.isFinishing());
		assertEquals("http://127.0.0.1:8080/core/", DB.getInstance(s).getValue("ExtServer").getString(DB.URL_KEY));
		// The interval is stored as a number, so it is read back with getInt.
		assertEquals(6, DB.getInstance(s).getValue("AppServer").getInt("interval"));
	}

	@Test
	public void resumeStartsService() {
		// The earlier record of started services is cleared so that only the start caused by
		// resume is seen.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		controller.pause().resume();
		// The service is started through its action string "rs.core.service".
		assertEquals("rs.core.service", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}
}

package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.core.DB;
import rs.core.R;
import rs.core.ui.views.SettingsProps;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void savesServersOnlyWhenValid() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		LinearLayout content = (LinearLayout) s.findViewById(R.id.v_settings);
		SettingsProps ext = (SettingsProps) content.getChildAt(0);
		SettingsProps app = (SettingsProps) content.getChildAt(1);
		// the header opens its own section and closes the others
		app.findViewById(R.id.lbl_caption).performClick();
		assertEquals(View.GONE, ext.findViewById(R.id.v_details).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.v_details).getVisibility());

		((EditText) ext.findViewById(R.id.ed_url)).setText("no url");
		shadowOf(s).clickMenuItem(R.id.mi_save);
		assertFalse(s.isFinishing());
		assertEquals(View.VISIBLE, ext.findViewById(R.id.v_details).getVisibility());

		((EditText) ext.findViewById(R.id.ed_url)).setText("http://localhost:8080/core/");
		((EditText) app.findViewById(R.id.ed_interval)).setText("0");
		shadowOf(s).clickMenuItem(R.id.mi_save);
		assertFalse(s.isFinishing());

		((EditText) app.findViewById(R.id.ed_interval)).setText("6");
		shadowOf(s).clickMenuItem(R.id.mi_save);
		assertTrue(s.isFinishing());
		assertEquals("http://localhost:8080/core/", DB.getInstance(s).getValue("ExtServer").getString(DB.URL_KEY));
		assertEquals(6, DB.getInstance(s).getValue("AppServer").getInt("interval"));
	}
}

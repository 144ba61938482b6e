/*
 * Drives the Devices screen in Robolectric after the core service starts with the keyboard
 * disabled. Once the main looper is idle, it checks that the screen has hidden its progress view
 * and has handed a network name to UROVOService. It then checks that the DEV tab lists the barcode
 * reader and the keyboard as switches that both mirror and set each device's enabled state.
 */
package rs.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rs.core.Application;
import rs.core.R;
import rs.core.Start;
import rs.core.hw.HWDevice;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	@Test
	public void listsDevicesAsSwitchesOfTheirStateAfterScenario() throws Exception {
		Start.startService();
		// Disabling the keyboard before the screen is built makes the two switches start in
		// opposite states: the reader's checked and the keyboard's not, which the loop relies on.
		Application.getInstance().driver().keyboard().setEnabled(false);
		Devices screen = Robolectric.buildActivity(Devices.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.v_progress).getVisibility());
		// UROVOService keeps the network name in a private static field with no getter, so the
		// test reads it by reflection; the class is in the default package, hence the bare name.
		Field ssid = Class.forName("UROVOService").getDeclaredField("sSsid");
		ssid.setAccessible(true);
		assertEquals("RSwifi", ssid.get(null));
		ListView list = (ListView) screen.createTabContent("DEV");
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			Switch sw = (Switch) adapter.getView(i, null, list);
			// The tag on each switch tells which device its row stands for, so the loop does not
			// depend on row order.
			boolean reader = "barcodeReader".equals(sw.getTag());
			HWDevice device = reader ? Application.getInstance().driver().barcodeReader()
					: Application.getInstance().driver().keyboard();
			assertEquals(screen.getString(reader ? R.string.barcode : R.string.keyboard), sw.getText().toString());
			assertEquals(reader, sw.isChecked());
			// Flipping each switch must reach the driver: afterwards the reader is disabled and
			// the keyboard enabled.
			sw.setChecked(!reader);
			assertEquals(!reader, device.isEnabled());
		}
	}
}

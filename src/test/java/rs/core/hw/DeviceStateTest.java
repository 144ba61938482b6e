/*
 * Uses the service's binder interface to list devices, switch them off and on, and toggle barcode
 * symbologies. It then starts the service again to show that switched-off devices stay off. NFC is
 * declared as a system feature and enabled on its adapter before the start so that it appears in
 * the list.
 */
package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.Start;
import rs.core.Utils;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

	/**
	 * Starts the service on the given device and wraps its binder in the client-side interface, as
	 * a bound client would see it.
	 */
	private CoreInterface start(String manufacturer, String model) {
		return CoreInterface.Stub.asInterface(Start.startService(manufacturer, model).onBind(Utils.CORE_SERVICE_INTENT));
	}

	@Test
	public void devicesSwitchedThroughServiceKeepStateAcrossRestart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
		CoreInterface core = start("Zebra Technologies", "TC52");
		// Devices are reported as one comma-joined string in this order, and an unknown name such
		// as voice reports as unavailable.
		assertEquals("barcodeReader,keyboard,NFC", core.availableDevices());
		assertFalse(core.isDeviceAvailable("voice"));
		String[] names = { "barcodeReader", "keyboard", "NFC" };
		for (String name : names) {
			assertTrue(name, core.isDeviceAvailable(name));
			assertTrue(name, core.isDeviceEnable(name));
			core.setDeviceEnabled(name, false);
			assertFalse(name, core.isDeviceEnable(name));
		}
		// The second start picks up the stored off state, so every device begins disabled.
		core = start("Zebra Technologies", "TC52");
		for (String name : names)
			assertFalse(name, core.isDeviceEnable(name));
		core.setDeviceEnabled("NFC", true);
		assertTrue(Application.getInstance().driver().NFC().isEnabled());
		// Releasing the reader drops it from the available list, while the keyboard and NFC
		// remain.
		Application.getInstance().driver().releaseReader();
		assertEquals("keyboard,NFC", core.availableDevices());
	}

	@Test
	public void urovoSymbologiesSwitchThroughService() throws Exception {
		CoreInterface core = start("UBX", "i6200");
		// Symbologies cross the interface as enum ordinals, and the service call agrees with the
		// reader's own check.
		int qr = Barcode.BarcodeTypes.qr.ordinal();
		assertTrue(core.isSymbologyEnabled(qr));
		core.setSymbologyEnabled(qr, false);
		assertFalse(Application.getInstance().driver().barcodeReader().isSymbologyEnabled(Barcode.BarcodeTypes.qr));
		assertTrue(core.isSymbologyEnabled(Barcode.BarcodeTypes.ean13.ordinal()));
		core.setSymbologyEnabled(qr, true);
		assertTrue(core.isSymbologyEnabled(qr));
	}
}

/*
 * Starts the service once for each manufacturer and model pair and checks which barcode reader the
 * driver picks. It also checks that a keyboard and an NFC device exist and which model name the
 * bound service reports. Each pair is set as system properties before its start.
 */
package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.DeviceDriver;
import rs.core.Start;
import rs.core.Utils;

@RunWith(RobolectricTestRunner.class)
public class DeviceDriverTest {

	@Test
	public void picksReaderKeyboardAndNfcByManufacturerAndModel() throws Exception {
		// Each row holds the manufacturer, the model, the expected reader id and the expected
		// reported model. Two different pairs map to the same reader.
		String[][] devices = { { "UBX", "i6200", "Urovo", "Urovo" }, { "alps", "V5000S", "Urovo", "Urovo" },
				{ "IDZOR", "IDZ3000", "Idzor", "IDZOR" }, { "Zebra Technologies", "TC52", "Zebra", "Zebra" },
				{ "Honeywell", "CT60", "Honeywell", "Honeywell" } };
		for (String[] d : devices) {
			CoreInterface core = CoreInterface.Stub.asInterface(Start.startService(d[0], d[1]).onBind(Utils.CORE_SERVICE_INTENT));
			DeviceDriver driver = Application.getInstance().driver();
			assertEquals(d[2], driver.barcodeReader().id());
			assertNotNull(driver.keyboard());
			assertNotNull(driver.NFC());
			assertEquals(d[3], core.getDeviceModel());
		}
		// After the loop, the reader class from the barcode library is expected to report a
		// claimed reader.
		assertNotNull(com.honeywell.aidc.BarcodeReader.claimed());
	}
}

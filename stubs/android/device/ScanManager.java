// Stand-in for the Urovo scanner SDK class android.device.ScanManager (a device library, not served on
// Maven Central). It keeps the state of the device's one scanner (open, trigger lock, output mode,
// symbologies, output parameters such as 7 = scan engine head) for every ScanManager, and sends decoded
// barcodes as the device does, in the android.intent.ACTION_DECODE_DATA broadcast. A test plays the user:
//   ScanManager.setOutputParameter(7, 13);                      // before the reader is made: engine head
//   ScanManager.scan(context, "4600000000000".getBytes(), (byte) 11);  // trigger pressed over a barcode
package android.device;

import android.content.Context;
import android.content.Intent;
import android.device.scanner.configuration.Symbology;
import android.util.SparseIntArray;

import java.util.EnumSet;
import java.util.Set;

public class ScanManager {

	public static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";

	private static boolean sOpen = true;
	private static boolean sTriggerLocked = false;
	private static int sOutputMode = 0;
	private static final SparseIntArray sOutputParameters = new SparseIntArray();
	private static final Set<Symbology> sEnabled = EnumSet.allOf(Symbology.class);

	public ScanManager() {
	}

	/**
	 * Sets an output parameter of the device (7 is the scan engine head).
	 */
	public static synchronized void setOutputParameter(int index, int value) {
		sOutputParameters.put(index, value);
	}

	public synchronized int getOutputParameter(int index) {
		return sOutputParameters.get(index, 0);
	}

	public synchronized boolean openScanner() {
		sOpen = true;
		return true;
	}

	public synchronized boolean closeScanner() {
		sOpen = false;
		return true;
	}

	public synchronized boolean getScannerState() {
		return sOpen;
	}

	public synchronized boolean lockTrigger() {
		sTriggerLocked = true;
		return true;
	}

	public synchronized boolean unlockTrigger() {
		sTriggerLocked = false;
		return true;
	}

	public synchronized boolean getTriggerLockState() {
		return sTriggerLocked;
	}

	/**
	 * @param mode 0 - barcodes go out as a broadcast, 1 - typed into the focused field
	 */
	public synchronized boolean switchOutputMode(int mode) {
		sOutputMode = mode;
		return true;
	}

	public synchronized boolean stopDecode() {
		return true;
	}

	public synchronized boolean isSymbologyEnabled(Symbology symbology) {
		return sEnabled.contains(symbology);
	}

	public synchronized void enableSymbology(Symbology symbology, boolean enable) {
		if (enable) {
			sEnabled.add(symbology);
		} else {
			sEnabled.remove(symbology);
		}
	}

	/**
	 * The user pulls the trigger over a barcode: with the scanner open, the trigger
	 * unlocked and broadcast output, the barcode goes out as the decode broadcast.
	 *
	 * @return true when the barcode was sent
	 */
	public static boolean scan(Context context, byte[] barcode, byte type) {
		synchronized (ScanManager.class) {
			if (!sOpen || sTriggerLocked || sOutputMode != 0) {
				return false;
			}
		}
		Intent intent = new Intent(ACTION_DECODE);
		intent.putExtra("barcode", barcode);
		intent.putExtra("length", barcode.length);
		intent.putExtra("barcodeType", type);
		intent.putExtra("barcode_string", new String(barcode));
		context.sendBroadcast(intent);
		return true;
	}
}

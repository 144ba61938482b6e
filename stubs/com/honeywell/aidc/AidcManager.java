// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.AidcManager (not served on Maven Central):
// connects at once (no scanner service here) and makes readers of the device's one internal scanner.
package com.honeywell.aidc;

import android.content.Context;

public class AidcManager {

	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	private AidcManager() {
	}

	/**
	 * Connects to the scanner service and hands the manager to the callback.
	 */
	public static void create(Context context, CreatedCallback callback) {
		// The callback runs before create returns, unlike the SDK, which calls it once the service
		// connects.
		callback.onCreated(new AidcManager());
	}

	/**
	 * @return a reader of the internal scanner; it must claim the scanner before use
	 */
	public BarcodeReader createBarcodeReader() throws InvalidScannerNameException {
		return new BarcodeReader();
	}
}

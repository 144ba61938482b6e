// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.BarcodeReadEvent (not served on Maven Central).
package com.honeywell.aidc;

import java.util.EventObject;

/**
 * A barcode decoded by the scanner: its code id (symbology) and data.
 */
public class BarcodeReadEvent extends EventObject {

	private final String _codeId;
	private final String _data;

	public BarcodeReadEvent(Object source, String codeId, String data) {
		super(source);
		_codeId = codeId;
		_data = data;
	}

	public String getCodeId() {
		return _codeId;
	}

	public String getBarcodeData() {
		return _data;
	}
}

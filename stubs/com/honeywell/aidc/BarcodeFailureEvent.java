// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.BarcodeFailureEvent (not served on Maven Central).
package com.honeywell.aidc;

import java.util.EventObject;

/**
 * A decode session that ended without a barcode.
 */
public class BarcodeFailureEvent extends EventObject {

	public BarcodeFailureEvent(Object source) {
		super(source);
	}
}

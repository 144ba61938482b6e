// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.InvalidScannerNameException (not served on Maven Central).
package com.honeywell.aidc;

/**
 * Thrown for a scanner name the device does not know.
 */
public class InvalidScannerNameException extends Exception {

	public InvalidScannerNameException(String message) {
		super(message);
	}
}

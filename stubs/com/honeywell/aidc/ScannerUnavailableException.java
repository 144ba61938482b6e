// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.ScannerUnavailableException (not served on Maven Central).
package com.honeywell.aidc;

/**
 * Thrown when the scanner cannot be reached.
 */
public class ScannerUnavailableException extends Exception {

	public ScannerUnavailableException(String message) {
		super(message);
	}
}

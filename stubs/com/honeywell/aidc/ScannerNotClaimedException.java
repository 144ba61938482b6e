// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.ScannerNotClaimedException (not served on Maven Central).
package com.honeywell.aidc;

/**
 * Thrown for a scanner call made by a reader that has not claimed the scanner.
 */
public class ScannerNotClaimedException extends Exception {

	public ScannerNotClaimedException(String message) {
		super(message);
	}
}

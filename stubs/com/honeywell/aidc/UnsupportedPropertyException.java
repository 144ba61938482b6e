// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.UnsupportedPropertyException (not served on Maven Central).
package com.honeywell.aidc;

/**
 * Thrown for a property the scanner does not have.
 */
public class UnsupportedPropertyException extends Exception {

	public UnsupportedPropertyException(String message) {
		super(message);
	}
}

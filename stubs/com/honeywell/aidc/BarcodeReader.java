// Stand-in for the Honeywell AIDC SDK class com.honeywell.aidc.BarcodeReader (not served on Maven Central).
// The device has one scanner; the reader that claimed it last holds it. A test plays the user:
//   BarcodeReader r = BarcodeReader.claimed();
//   r.trigger(true);            // trigger listeners get the press; decodes in autoControl mode
//   r.scan("j", "0123456789");  // while decoding: barcode listeners get a BarcodeReadEvent
//   r.trigger(false);
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {

	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener {
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	private static BarcodeReader sClaimed;

	private final List<BarcodeListener> _barcodeListeners = new CopyOnWriteArrayList<BarcodeListener>();
	private final List<TriggerListener> _triggerListeners = new CopyOnWriteArrayList<TriggerListener>();
	private final Map<String, Object> _properties = new HashMap<String, Object>();
	private boolean _aiming;
	private boolean _light;
	private boolean _decoding;

	BarcodeReader() {
		_properties.put("TRIG_CONTROL_MODE", "autoControl");
	}

	/**
	 * @return the reader holding the scanner, null when none claimed it
	 */
	public static synchronized BarcodeReader claimed() {
		return sClaimed;
	}

	public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
		// Any name is stored here, unlike the SDK, which throws UnsupportedPropertyException for a
		// property the scanner lacks.
		_properties.put(name, value);
	}

	public void setProperty(String name, String value) throws UnsupportedPropertyException {
		_properties.put(name, value);
	}

	/**
	 * Takes the scanner for this reader.
	 */
	public void claim() throws ScannerUnavailableException {
		synchronized (BarcodeReader.class) {
			if (sClaimed != this) {
				if (sClaimed != null) {
					sClaimed._aiming = sClaimed._light = sClaimed._decoding = false;
				}
				sClaimed = this;
			}
		}
	}

	public void addBarcodeListener(BarcodeListener listener) {
		_barcodeListeners.add(listener);
	}

	public void addTriggerListener(TriggerListener listener) {
		_triggerListeners.add(listener);
	}

	public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
		_aiming = on;
	}

	public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
		_light = on;
	}

	/**
	 * Starts (true) or ends (false) a decode session; a session ended without a
	 * barcode gives listeners a failure event.
	 */
	public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
		checkClaimed();
		boolean failed = _decoding && !on;
		_decoding = on;
		if (failed) {
			for (BarcodeListener l : _barcodeListeners) {
				l.onFailureEvent(new BarcodeFailureEvent(this));
			}
		}
	}

	public boolean isAiming() {
		return _aiming;
	}

	public boolean isLightOn() {
		return _light;
	}

	public boolean isDecoding() {
		return _decoding;
	}

	/**
	 * The user presses or releases the scan trigger: trigger listeners are told; in
	 * any TRIG_CONTROL_MODE but clientControl the trigger itself decodes.
	 */
	public void trigger(boolean pressed) throws ScannerNotClaimedException, ScannerUnavailableException {
		for (TriggerListener l : _triggerListeners) {
			l.onTriggerEvent(new TriggerStateChangeEvent(this, pressed));
		}
		if (!"clientControl".equals(_properties.get("TRIG_CONTROL_MODE"))) {
			_aiming = _light = pressed;
			decode(pressed);
		}
	}

	/**
	 * A barcode comes before the scanner: decoded only while a decode session runs,
	 * which it ends.
	 *
	 * @return true when the barcode was decoded and handed to the listeners
	 */
	public boolean scan(String codeId, String data) {
		if (sClaimed != this || !_decoding) {
			return false;
		}
		_decoding = false;
		for (BarcodeListener l : _barcodeListeners) {
			// Listeners run on the caller's thread before scan returns, unlike the SDK, which
			// delivers events from its own thread.
			l.onBarcodeEvent(new BarcodeReadEvent(this, codeId, data));
		}
		return true;
	}

	private void checkClaimed() throws ScannerNotClaimedException {
		if (claimed() != this) {
			throw new ScannerNotClaimedException("Scanner is not claimed by this reader");
		}
	}
}

/*
 * Detects the device maker from Android system properties and builds the matching barcode reader,
 * keyboard and NFC objects, then exposes them through getters. The constructor reads the
 * properties by reflection and picks one branch by manufacturer. Each branch records a library
 * name, stores its reader in _readers and makes it the current reader. fire() sends a value to
 * every subscriber name added with registerReceiver as a broadcast. The printer is created on
 * first request, and LocalFileSystem is a device that is always present.
 */
package rs.core;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.BarcodeReader;
import rs.core.hw.HWDevice;
import rs.core.hw.Keyboard;
import rs.core.hw.Nfc;
import rs.core.hw.Printer;
import rs.core.hw.honeywell.HoneywellBarcode;
import rs.core.hw.idzor.IdzorBarcode;
import rs.core.hw.urovo.UrovoBarcode;
import rs.core.hw.zebra.ZebraBarcode;

public class DeviceDriver {

	/**
	 * These are static but set by the constructor, so each new DeviceDriver overwrites the values
	 * every instance reports.
	 */
	private static String LIBRARY;
	private static String MANUFACTURER;
	private static String MODEL;

	/**
	 * Reflective handle to SystemProperties.get, set by the constructor; getBuildProperty returns
	 * null until it is set.
	 */
	private static Method _getProp;

	public static final LocalFileSystem LOCAL_FILE_SYSTEM = new LocalFileSystem();

	private BarcodeReader _reader;
	private Printer _printer;
	private Nfc _nfc;
	private Keyboard _keyboard;

	/**
	 * Readers keyed by their id(); each branch of the constructor adds only one.
	 */
	private Map<String, BarcodeReader> _readers = new HashMap<>();

	public BarcodeReader barcodeReader() {
		return _reader;
	}

	/**
	 * Clears only the current reference; the reader stays in _readers.
	 */
	public void releaseReader() {
		_reader = null;
	}

	private Context _ctx;

	/**
	 * Subscriber names, used as broadcast actions by fire(); being a set, registering the same
	 * name twice still sends one broadcast per event.
	 */
	private Set<String> RECEIVERS = Collections.synchronizedSet(new HashSet<String>());

	public DeviceDriver(Context ctx) {

		_ctx = ctx;

		try {
			final Class<?> propertyClass = Class.forName("android.os.SystemProperties");

			_getProp = propertyClass.getDeclaredMethod("get", String.class);

			// Lower-cased so the checks below can compare with lower-case literals; a null
			// property throws here and ends in the catch, leaving every device null.
			MANUFACTURER = getBuildProperty("ro.product.manufacturer").toLowerCase();
			// A multi-word maker keeps only its first word, e.g. "zebra technologies" becomes
			// "zebra".
			String[] tmp = MANUFACTURER.split(" ");

			if (tmp.length > 1) {
				MANUFACTURER = tmp[0];
			}

			MODEL = getBuildProperty("ro.product.model").toLowerCase();

			// MODEL is already lower case, so equalsIgnoreCase is what lets it match "V5000S".
			if ("urovo".equals(MANUFACTURER) || "ubx".equals(MANUFACTURER) || "qualcomm".equals(MANUFACTURER) || ("alps".equals(MANUFACTURER) && "V5000S".equalsIgnoreCase(MODEL))) {

				LIBRARY = "Urovo";

				UrovoBarcode urovoBarcode = new UrovoBarcode(_ctx);
				_readers.put(urovoBarcode.id(), urovoBarcode);
				_reader = urovoBarcode;
				_keyboard = new Keyboard(_ctx);
				_nfc = new Nfc(_ctx);

				// Only the Urovo and IDZOR branches enable the keyboard; the Zebra and Honeywell
				// branches leave it as created.
				keyboard().setEnabled(true);

			} else if ("idzor".equals(MANUFACTURER)) {
				LIBRARY = "IDZOR";

				IdzorBarcode idzorBarcode = new IdzorBarcode(_ctx);
				_readers.put(idzorBarcode.id(), idzorBarcode);
				_reader = idzorBarcode;

				// The IDZOR keyboard is built with the IDZOR reader.
				_keyboard = new Keyboard(_ctx, idzorBarcode);
				_nfc = new Nfc(_ctx);

				keyboard().setEnabled(true);

			} else if ("zebra".equals(MANUFACTURER)) {
				LIBRARY = "Zebra";

				ZebraBarcode zebraBarcode = new ZebraBarcode(_ctx);
				_readers.put(zebraBarcode.id(), zebraBarcode);
				_reader = zebraBarcode;

				_keyboard = new Keyboard(_ctx);
				_nfc = new Nfc(_ctx);

			} else if ("honeywell".equals(MANUFACTURER)) {
				LIBRARY = "Honeywell";

				HoneywellBarcode barcode = new HoneywellBarcode(_ctx);
				_readers.put(barcode.id(), barcode);
				_reader = barcode;

				_keyboard = new Keyboard(_ctx);
				_nfc = new Nfc(_ctx);
			}

			// When no branch matched, LIBRARY is still null and this logs "Support library null".
			RSCoreLog.d("Support library " + LIBRARY);

		} catch (Exception ex) {

			RSCoreLog.e("Error loading library", ex);
		}
	}

	public Nfc NFC() {
		return _nfc;
	}

	/**
	 * @return voice device, null where the driver has none
	 */
	public HWDevice voice() {
		return null;
	}

	/**
	 * @return HW Keyboard object
	 */
	public Keyboard keyboard() {
		return _keyboard;
	}

	public String getModel() {
		return MODEL;
	}

	/**
	 * Get build property
	 *
	 * @param propName
	 * Property name
	 * @return String property value
	 */
	public static String getBuildProperty(String propName) {
		try {
			// SystemProperties.get is static, so the receiver is null; any reflection failure
			// gives null.
			return (String) _getProp.invoke(null, propName);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Get printer device interface, created on first access.
	 *
	 * @return Printer object
	 */
	public Printer printer() {
		// Created on first call and reused afterwards.
		if (_printer == null) {
			_printer = new Printer(_ctx);
		}
		return _printer;
	}

	/**
	 * Register broadcast receiver for system event, such barcode, NFC and other ...
	 *
	 * @param subscriber
	 * Receiver name
	 */
	public void registerReceiver(String subscriber) {
		RECEIVERS.add(subscriber);
	}

	/**
	 * Unregister broadcast receiver
	 *
	 * @param subscriber
	 * Receiver name
	 */
	public void unregisterReceiver(String subscriber) {
		RECEIVERS.remove(subscriber);
	}

	/**
	 * Fire event to all receivers
	 *
	 * @param reader
	 * @param value
	 */
	public void fire(String reader, Object value) {

		// Values that are not Parcelable are dropped without a broadcast.
		if (value instanceof Parcelable) {
			// A synchronized set must be locked by hand while iterating, so registration cannot
			// change it mid-loop.
			synchronized (RECEIVERS) {
				for (String subscriber : RECEIVERS) {
					// The subscriber name is the intent action; the reader name goes in "Sender"
					// and the value in "Data".
					Intent intent = new Intent(subscriber);
					intent.putExtra("Sender", reader);
					intent.putExtra("Data", (Parcelable) value);
					_ctx.sendBroadcast(intent);
					RSCoreLog.d("Event fired to subscriber " + subscriber + ": "+intent);
				}
			}
		}
	}

	public String getLibraryName() {
		return LIBRARY;
	}

	/**
	 * A device that always reports available and enabled, ignores setEnabled and handler
	 * registration.
	 */
	public static class LocalFileSystem extends HWDevice {

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void setEnabled(boolean enable) {
		}

		@Override
		public void read(RSEventHandler event, long timeout) {
			// Answers a read at once with onTimeout, whatever timeout is given.
			if (event != null) {
				event.onTimeout(this);
			}
		}

		@Override
		public void registerHandler(RSEventHandler eventHandler) {
		}
	}
}

/*
 * Injects key events and text into the focused window, and passes incoming key broadcasts on to
 * listeners. Each constructor picks a device-specific KeyMapper, then restores the enabled flag
 * from default shared preferences. Through setEnabled, that flag registers or unregisters a
 * receiver for the internal key broadcast. The receiver translates each received code with the
 * mapper and fires it as a key-up event. Outgoing events flow from sendSpecialCharacters or
 * sendText down to sendKeyEvent, which hands them to one shared background thread so they reach
 * the window in call order.
 */
package rs.core.hw;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;

import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.core.api.RSEventHandler;
import rs.core.hw.devices.DT40Mapper;
import rs.core.hw.devices.I6200Mapper;
import rs.core.hw.devices.IDZ3000Mapper;
import rs.core.hw.devices.UnknownMapper;
import rs.core.hw.devices.V5000Mapper;
import rs.core.hw.idzor.IdzorBarcode;
import rs.core.utils.KeyboardHelper;

public class Keyboard extends HWDevice {

	protected Context _ctx;
	private boolean _enabled;
	private KeyMapper _mapper;

	private static final String KEY_INTENT = "rs.core.key.internal";
	private SharedPreferences _sp;
	private KeyCharacterMap _keyChars;
	private KeyReceiver _rcvr;
	/**
	 * One thread is shared by all instances, so queued events run strictly in submission order.
	 */
	private static final ExecutorService KEY_SENDER = Executors.newSingleThreadExecutor();

	public Keyboard(Context ctx) {
		if (KeyboardHelper.getModel() == KeyboardHelper.V5000) {
			_mapper = new V5000Mapper();
		} else if (KeyboardHelper.getModel() == KeyboardHelper.I6200) {
			_mapper = new I6200Mapper();
		} else if (KeyboardHelper.getModel() == KeyboardHelper.DT40) {
			_mapper = new DT40Mapper();
		} else {
			_mapper = new UnknownMapper();
		}
		_ctx = ctx;
		_keyChars = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

		// isAvailable always returns true here, so this only seeds the flag that setEnabled then
		// overwrites from preferences.
		_enabled = isAvailable();

		_sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
		// The preference key is the runtime class name, so a subclass keeps its own stored flag.
		// On first start it defaults to enabled, which registers the receiver.
		setEnabled(_sp.getBoolean(getClass().getName(), true));
	}

	/**
	 * This variant is for an IDZ3000 device, whose mapper needs the barcode object; any other
	 * model gets the unknown mapper.
	 */
	public Keyboard(Context ctx, IdzorBarcode idz) {
		if (KeyboardHelper.getModel() == KeyboardHelper.IDZ3000) {
			_mapper = new IDZ3000Mapper(idz);
		} else {
			_mapper = new UnknownMapper();
		}

		_ctx = ctx;
		_keyChars = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		_enabled = isAvailable();
		_sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
		setEnabled(_sp.getBoolean(getClass().getName(), true));
	}

	/**
	 * Send single key event with meta state 0
	 * 
	 * @param key
	 *            key code
	 * @param down
	 *            true - Down, false - Up
	 */
	public void sendKeyEvent(int key, boolean down) {
		sendKeyEvent(key, down, 0);
	}

	/**
	 * Sends text with a delay of 5 ms between key events.
	 */
	public void sendText(String text, int shiftState) {
		sendText(text, shiftState, 5);
	}

	public void sendText(String text, int shiftState, long delay) {
		if (text == null || text.isEmpty()) {
			return;
		}

		android.view.KeyEvent[] ev;
		while (text.length() > 0) {
			// Text is converted in chunks of at most six characters: "abcdefgh" becomes "abcdef"
			// and then "gh".
			String part = text.substring(0, text.length() > 6 ? 6 : text.length());
			text = text.substring(part.length());
			// getEvents returns null when the virtual key map cannot type the chunk. That whole
			// chunk is then dropped and the loop goes on with the rest.
			if ((ev = _keyChars.getEvents(part.toCharArray())) == null)
				continue;
			for (android.view.KeyEvent e : ev) {
				// The caller's shiftState is OR-ed onto each event's own meta state, so it adds to
				// the modifiers the key map already needs.
				sendKeyEvent(e.getKeyCode(), e.getAction() == android.view.KeyEvent.ACTION_DOWN, e.getMetaState()
						| shiftState);
				// The sleep runs on the calling thread and only spaces out submissions to the
				// sender queue, not their delivery.
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}

	public void sendText(String text) {
		sendText(text, 0);
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void read(RSEventHandler handler, long timeout) {

	}

	@Override
	public void setEnabled(boolean enabled) {
		if (isAvailable()) {
			_enabled = enabled;
		}
		// The requested value is stored even when the device is unavailable and _enabled was left
		// unchanged.
		_sp.edit().putBoolean(getClass().getName(), enabled).commit();
		// The receiver field prevents registering twice and prevents unregistering a receiver that
		// was never registered.
		if (_enabled && _rcvr == null) {
			_rcvr = new KeyReceiver();
			_ctx.registerReceiver(_rcvr, new IntentFilter(KEY_INTENT));
		} else if (!_enabled && _rcvr != null) {
			_ctx.unregisterReceiver(_rcvr);
			_rcvr = null;
		}
	}

	private class KeyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "Key" extra yields 0, which is still passed through the mapper and fired.
			int code = intent.getIntExtra("Key", 0);
			if (_mapper != null) {
				fire(new KeyEvent(KeyEvent.ACTION_UP, _mapper.toKeyCode(code)));
			}
		}
	}

	/**
	 * Sends the key event to the focused window, in the order of the calls
	 */
	public void sendKeyEvent(int key, boolean down, int metaState) {
		// The timestamp is taken when the call is made, not when the queued event is delivered.
		long now = SystemClock.uptimeMillis();
		final android.view.KeyEvent event = new android.view.KeyEvent(now, now, down ? android.view.KeyEvent.ACTION_DOWN
				: android.view.KeyEvent.ACTION_UP, key, 0, metaState);
		KEY_SENDER.execute(new Runnable() {

			@Override
			public void run() {
				// sendKeySync blocks until the event is handled and cannot run on the main thread,
				// so it runs on the sender thread.
				new Instrumentation().sendKeySync(event);
			}
		});
	}

	public void sendSpecialCharacters(String texte) {
		this.sendSpecialCharacters(texte, 3);
	}

	/**
	 * Parses a small markup. "[name]" sends the named key, or for shift, alt, ctrl or win adds
	 * that modifier; "{...}" after a modifier scopes it. For "[shift]{ab}c", "ab" is sent with
	 * shift and "c" without, while in "[ctrl]a" the modifier stays on for the rest of the text.
	 */
	public void sendSpecialCharacters(String texte, int delayBetweenTouches) {
		Stack<Integer> metaStates = new Stack<Integer>();
		String chars = "";
		String touche = null;
		int metaState = 0;

		while (!texte.isEmpty()) {
			char c = texte.charAt(0);
			texte = texte.substring(1);

			switch (c) {
			// An opening bracket flushes pending plain text (using the default 5 ms delay) and
			// starts collecting a key name.
			case '[':
				if (!chars.isEmpty()) {
					sendText(chars, metaState);
				}
				touche = "";
				chars = "";
				break;
			case ']':
				// A "]" with no open bracket, or with an empty name, is kept as literal text.
				if (touche != null && !touche.isEmpty()) {
					if ("shift".equalsIgnoreCase(touche)) {
						metaState |= android.view.KeyEvent.META_SHIFT_ON | android.view.KeyEvent.META_SHIFT_LEFT_ON;
					} else if ("alt".equalsIgnoreCase(touche)) {
						metaState |= android.view.KeyEvent.META_ALT_ON | android.view.KeyEvent.META_ALT_LEFT_ON;
					} else if ("ctrl".equalsIgnoreCase(touche)) {
						metaState |= android.view.KeyEvent.META_CTRL_ON | android.view.KeyEvent.META_CTRL_LEFT_ON;
					} else if ("win".equalsIgnoreCase(touche)) {
						metaState |= android.view.KeyEvent.META_META_ON | android.view.KeyEvent.META_META_LEFT_ON;
					} else {
						// Any other name is looked up as a key code, so "enter" becomes
						// KEYCODE_ENTER; unknown names send nothing.
						touche = "KEYCODE_" + touche.toUpperCase();
						int code = android.view.KeyEvent.keyCodeFromString(touche);

						if (code != android.view.KeyEvent.KEYCODE_UNKNOWN) {
							sendKeyEvent(code, true, metaState);
							this.sendKeyEvent(code, false, metaState);

							if (delayBetweenTouches > 0) {
								try {
									Thread.sleep(delayBetweenTouches);
								} catch (InterruptedException e) {
								}
							}
						}
					}

					touche = null;
				} else {
					chars += c;
				}
				break;
			case '{':
				// A "{" only opens a scope while a modifier is active; otherwise it is literal
				// text.
				if (metaState != 0) {
					metaStates.push(metaState);
				} else {
					chars += c;
				}
				break;
			case '}':
				if (!metaStates.isEmpty()) {
					if (!chars.isEmpty()) {
						sendText(chars, metaState, delayBetweenTouches);
					}
					chars = "";
					metaStates.pop();
					// Popping restores the enclosing scope's modifiers: in "[shift]{[ctrl]{x}y}",
					// x is sent with shift and ctrl, and y with shift only.
					metaState = metaStates.isEmpty() ? 0 : metaStates.peek();
				} else {
					chars += c;
				}
				break;
			default:
				if (touche != null) {
					touche += c;
				} else {
					chars += c;
				}
				break;
			}
		}

		// Text left after the last scope is sent with whatever modifiers are still active.
		if (!chars.isEmpty()) {
			sendText(chars, metaState, delayBetweenTouches);
		}
	}

}

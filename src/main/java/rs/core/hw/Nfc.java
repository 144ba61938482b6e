/*
 * Reads NFC tags handed in through onNewTag and coordinates tag writes with a status dialog.
 * onNewTag shows a dialog, builds an NfcTag with the configured MIFARE keys and fires it to
 * listeners. write only records the requested map and listener; getWriteMap exposes that map, and
 * writeDone clears it and reports the outcome. The enabled flag is persisted in default shared
 * preferences and gates onNewTag. All dialog work is posted to the main looper, so calls from any
 * thread stay in order there.
 */
package rs.core.hw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.core.R;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;

/**
 * Class for processing nfc tags passed in by the current activity through
 * onNewTag.
 */
public class Nfc extends HWDevice {

	private static final String STATE_KEY = "Nfc.State";
	private boolean _enabled;
	private Context _ctx;
	private Handler _handler;
	private NfcAdapter _adapter;
	private SharedPreferences _SP;
	private WriteNotifyListener _listener;
	private NfcDialog _nfcDialog = new NfcDialog();
	/**
	 * Null means no keys are passed to NfcTag; otherwise there is one array per key, and an entry
	 * may itself be null.
	 */
	private byte[][] MIFARE_KEY = null;
	private String _nfcMap;

	public Nfc(Context ctx) {
		_ctx = ctx;

		_SP = PreferenceManager.getDefaultSharedPreferences(ctx);
		_handler = new Handler(ctx.getMainLooper());

		_adapter = NfcAdapter.getDefaultAdapter(_ctx);

		// Enabling requires an adapter, NFC switched on in the system, and a stored flag that
		// defaults to true.
		_enabled = _adapter != null && _adapter.isEnabled() && _SP.getBoolean(STATE_KEY, true);
	}

	@Override
	public boolean isAvailable() {
		return _adapter != null;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			// Enabling fails quietly when NFC is absent or off. The stored value is the resulting
			// flag, so a failed enable persists false.
			if (_adapter != null && _adapter.isEnabled()) {
				_enabled = true;
			}
		} else {
			_enabled = false;
		}

		_SP.edit().putBoolean(STATE_KEY, _enabled).commit();
	}

	@Override
	public void read(RSEventHandler handler, long timeout) {

	}

	public void onNewTag(Tag tag) {
		if (tag == null || !_enabled) {
			return;
		}
		RSCoreLog.d("TAG found ");
		for (String s : tag.getTechList()) {
			RSCoreLog.d("Tech supprted " + s);
		}
		// The read dialog has no cancel button. init and dismiss are both posted to the main
		// handler, so the dismiss in finally runs after the show.
		_nfcDialog.init(R.string.reading_nfc, false);
		NfcTag atag = null;
		try {
			RSCoreLog.d("Reading NFC " + MIFARE_KEY);
			atag = new NfcTag(tag, MIFARE_KEY);
			RSCoreLog.d("NFC read succesfully " + atag.toString());
		} catch (Exception e) {
			RSCoreLog.e("Error while reading NFC", e);
		} finally {
			_nfcDialog.dismiss();
		}

		if (atag != null) {
			// Nothing is fired when construction threw, so listeners only ever see tags that were
			// built.
			fire(atag);
		}
	}

	public void write(String nfcMap, WriteNotifyListener listener) {
		_nfcDialog.init(R.string.write_nfc, true);
		// The map stays pending until writeDone or the dialog's cancel button clears it.
		_nfcMap = nfcMap;
		_listener = listener;
	}

	public void write(String nfcMap) {
		write(nfcMap, null);
	}

	public void showSettings() {
		try {
			_ctx.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (RuntimeException e) {

		}
	}

	public String getWriteMap() {
		return _nfcMap;
	}

	public void writeDone(String map, String error) {
		_nfcMap = null;
		if (error == null) {
			_nfcDialog.dismiss();
		} else {
			// On error the dialog stays open showing the message, and setMessage turns its button
			// into OK.
			_nfcDialog.setMessage(_ctx.getString(R.string.nfc_write_error, error));
		}
		if (_listener != null) {
			if (error == null)
				_listener.onWriteSuccess(map);
			else
				_listener.onWriteFail(map);
		}
		// The listener serves one write only and must be passed again for the next.
		_listener = null;
	}

	public interface WriteNotifyListener {
		public void onWriteSuccess(String value);

		public void onWriteFail(String value);

	}

	private class NfcDialog implements DialogInterface.OnClickListener {

		private AlertDialog _dialog;
		private TextView _message;

		public void init(final int msg, final boolean nonClose) {
			_handler.post(new Runnable() {

				public void run() {
					// One dialog is reused while it is shown. The dismiss listener clears it, so
					// the next init builds a fresh one with the new message.
					if (_dialog == null) {
						AlertDialog.Builder b = new AlertDialog.Builder(_ctx);
						View v = LayoutInflater.from(_ctx).inflate(R.layout.nfc_reading, null, false);
						_message = (TextView) v.findViewById(R.id.lbl_nfc_message);
						_message.setText(msg);
						b.setView(v);
						if (nonClose) {
							b.setPositiveButton(android.R.string.cancel, NfcDialog.this);
						}
						_dialog = b.create();
						// A system alert window type lets the dialog appear from a non-activity
						// context.
						_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							public void onDismiss(DialogInterface dialog) {
								_dialog = null;
								_message = null;
							}
						});
					}
					_dialog.show();
				}
			});
		}

		public void dismiss() {
			_handler.post(new Runnable() {

				public void run() {
					if (_dialog != null)
						_dialog.dismiss();
				}
			});
		}

		public void setMessage(final String text) {
			// Does nothing when no dialog exists at call time.
			if (_dialog == null)
				return;
			_handler.post(new Runnable() {

				public void run() {
					_message.setText(text);
					// The positive button exists only on dialogs built with nonClose set, which
					// write dialogs are.
					_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(android.R.string.ok);
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancelling drops the pending map, so getWriteMap returns null afterwards.
			_dialog = null;
			_message = null;
			_nfcMap = null;
		}
	}

	public void setMifareKeyBytes(byte[][] arrays) {
		MIFARE_KEY = arrays;
	}

	/**
	 * Hex bytes separated by ',', keys separated by ';', like
	 * 00,00,00,00,00;00,00,00,00,00
	 */
	public boolean setMifareKey(String key) {
		// Null, empty or blank text clears the keys and counts as success.
		if (key == null || key.isEmpty() || key.trim().isEmpty()) {
			setMifareKeyBytes(null);
			return true;
		}
		List<byte[]> mifare_key = new ArrayList<byte[]>();
		// split drops trailing empty parts but keeps inner ones, so "0A,ff;;1" gives {0x0A,0xFF},
		// null, {0x01}.
		for (String p : key.trim().split(";")) {
			byte[] p_b = null;
			if (p.length() > 0) {
				String[] bb = p.split(",");
				p_b = new byte[bb.length];
				for (int i = 0; i < bb.length; i++) {
					try {
						// parseInt does not trim, so " ff" fails; a wider value such as "1FF" is
						// masked down to 0xFF.
						p_b[i] = (byte) (Integer.parseInt(bb[i], 16) & 0xFF);
					} catch (NumberFormatException e) {
						RSCoreLog.e("Incorrect number ", e);
						// Any bad byte clears every key, not just the one being parsed, and the
						// method returns false.
						setMifareKeyBytes(null);
						return false;
					}
				}
				mifare_key.add(p_b);
			} else {
				mifare_key.add(p_b);
			}
		}
		setMifareKeyBytes(mifare_key.toArray(new byte[mifare_key.size()][]));
		return true;
	}
}

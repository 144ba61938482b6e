/*
 * Dialog that captures a key for a configuration node. show() reads the node's current key code
 * from its value, with 0 or a non-number meaning not assigned. While the dialog is shown, it is
 * registered with the keyboard driver, and each key event it receives updates the code shown. OK
 * writes the code back to the node and to the given TextView. Clear only resets the code in the
 * dialog. Dismissing the dialog unregisters the handler and drops pending UI updates.
 */
package rs.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import rs.core.Application;
import rs.core.R;
import rs.core.api.CoreExtension;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;

public class KeyDialog implements DialogInterface.OnShowListener, DialogInterface.OnKeyListener, RSEventHandler, DialogInterface.OnDismissListener {

	private CoreExtension.ConfigNode _node;
	private TextView _text;
	private int _keycode;
	private EditText _keys;
	private Handler _h;

	public KeyDialog(CoreExtension.ConfigNode node, TextView text) {
		_node = node;
		_text = text;
	}
	public void show() {
		try {
			_keycode = Integer.parseInt(_node.value);
		} catch (NumberFormatException nfe){
			_keycode = 0;
		}
		Context context = _text.getContext();
		// Events from the driver are posted to the main looper so the text field is changed on the
		// UI thread.
		_h = new Handler(context.getMainLooper());
		View v = LayoutInflater.from(context).inflate(R.layout.key_dialog, null, false);
		_keys = (EditText) v.findViewById(R.id.ed_key);
		if (_keycode == 0){
			_keys.setText(R.string.not_assigned);
		} else{
			_keys.setText(KeyEvent.keyCodeToString(_keycode));
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(context.getString(R.string.key_assigment));
		dlg.setView(v);
		dlg.setPositiveButton(android.R.string.ok, null);
		dlg.setNegativeButton(R.string.clear, null);
		AlertDialog dialog = dlg.create();
		dialog.setOnShowListener(this);
		dialog.setOnKeyListener(this);
		dialog.setOnDismissListener(this);
		// When the context is not an Activity, the window is made a system alert so the dialog can
		// still be shown.
		if (!(context instanceof Activity)){
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.show();
	}
	@Override
	public void onShow(final DialogInterface dialog) {
		Application.getInstance().driver().keyboard().registerHandler(this);
		AlertDialog alertDialog = (AlertDialog) dialog;
		// Listeners set after show replace the default ones, so Clear leaves the dialog open and
		// OK dismisses it only after saving.
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_keycode = 0;
				_keys.setText(R.string.not_assigned);
			}
		});
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_node.value = String.valueOf(_keycode);
				if (_keycode==0){
					_text.setText(R.string.not_assigned);
				} else {
					_text.setText(KeyEvent.keyCodeToString(_keycode));
				}
				dialog.dismiss();
			}
		});
	}
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Consumes every key except Back, so key presses do not act on the dialog's widgets; Back
		// still closes it without saving.
		return keyCode != KeyEvent.KEYCODE_BACK;
	}
	@Override
	public void onTimeout(HWDevice source) {
	}
	@Override
	public void onEvent(HWDevice source, final Object data) {
		// The event data is treated as a KeyEvent, and its key code replaces the pending one.
		_h.post(new Runnable() {
			@Override
			public void run() {
				_keycode = ((KeyEvent)data).getKeyCode();
				if (_keycode==0){
					_keys.setText(R.string.not_assigned);
				} else{
					_keys.setText(KeyEvent.keyCodeToString(_keycode));
				}
			}
		});
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		Application.getInstance().driver().keyboard().unregisterHandler(this);
		// Drops posted updates so none touches _keys after it is cleared below.
		_h.removeCallbacksAndMessages(null);
		_h = null;
		_keys = null;
	}
}

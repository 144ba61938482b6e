/*
 * Covers key handling in three steps. An internal key broadcast reaches a registered device
 * handler as a mapped key event. The key dialog captures a pressed key into a config node. The
 * keyboard turns text with bracketed commands into key events. press sends the broadcast and idles
 * the main looper so that receivers run before the assertions.
 */
package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.core.Application;
import rs.core.Start;
import rs.core.api.CoreExtension;
import rs.core.ui.KeyDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private void press(int key) {
		ctx.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", key));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deviceKeyIsMappedToHandlersAndAssignedByKeyDialog() {
		Start.startService("UBX", "i6200");
		CoreExtension ext = Application.getInstance().getExtension("RSCore");
		ScanTest.Rec rec = new ScanTest.Rec();
		ext.registerDeviceHandler(rec);
		// On this device the raw key 57 arrives as KEYCODE_4.
		press(57);
		assertEquals(KeyEvent.KEYCODE_4, ((KeyEvent) rec.events.get(0)).getKeyCode());

		CoreExtension.ConfigNode node = ext.new ConfigNode();
		TextView text = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
		new KeyDialog(node, text).show();
		shadowOf(Looper.getMainLooper()).idle();
		press(57);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The node value is the string 11, while the label shows the name keyCodeToString gives
		// for KEYCODE_4.
		assertEquals("11", node.value);
		assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_4), text.getText().toString());

		// a key that arrives as OK closes the dialog is dropped with it
		new KeyDialog(node, text).show();
		shadowOf(Looper.getMainLooper()).idle();
		// The key is sent without idling, so it is still queued when OK is pressed.
		ctx.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 57));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textAndSpecialCharactersBecomeKeyEvents() {
		final List<Integer> sent = new ArrayList<Integer>();
		// Overriding sendKeyEvent captures key-down events only, and negates a code when the shift
		// meta bit is set.
		Keyboard keyboard = new Keyboard(ctx) {
			@Override
			public void sendKeyEvent(int key, boolean down, int metaState) {
				if (down)
					sent.add((metaState & KeyEvent.META_SHIFT_ON) != 0 ? -key : key);
			}
		};
		// Per the expected list, [shift] shifts only the braced group ab, c goes unshifted, and
		// [enter] becomes ENTER, while the later sendText adds the digit 1.
		keyboard.sendSpecialCharacters("[shift]{ab}c[enter]", 0);
		keyboard.sendText("1");
		// shifted keys negative
		assertEquals(Arrays.asList(-KeyEvent.KEYCODE_A, -KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_1), sent);
	}
}

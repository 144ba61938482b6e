/*
 * Tests NfcActivity against the fake card from NfcTest. A map is queued through Nfc.write or the
 * core interface, then the activity opens with a tag-discovered intent as the system would deliver
 * it. The map XML gives an optional tag id, sectors with keys, and blocks of comma-separated
 * bytes. The tests check the card's blocks, what the write listener heard, the core's pending map,
 * the dialog text and whether the activity finishes. A tag that arrives with no pending map is
 * read and passed to registered handlers instead.
 */
package rs.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.R;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.hw.Nfc;
import rs.core.hw.NfcTag;
import rs.core.hw.NfcTest;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {

	/**
	 * On a MIFARE card, sector 1 block 1 is card block 5 (1 × 4 + 1); its bytes 1, 2 and 0x10
	 * replace the first three bytes of that block.
	 */
	private static final String MAP = "<tag id=\"01020304\">\n <sector id=\"1\">\n  <key>0xa0,0xa1,0xa2,0xa3,0xa4,0xa5</key>\n"
			+ "  <block id=\"1\">1,2,0x10</block>\n </sector>\n</tag>";

	/**
	 * Each test gets a fresh card, and heard collects listener results as "ok <uid>" or "fail
	 * <uid>" in the order they arrive.
	 */
	private final NfcTest.Card card = new NfcTest.Card();
	private final List<String> heard = new ArrayList<String>();
	private CoreInterface core;
	private Nfc nfc;

	@Before
	public void start() {
		core = NfcTest.start(true);
		nfc = Application.getInstance().driver().NFC();
	}

	private void write(String map) {
		nfc.write(map, new Nfc.WriteNotifyListener() {
			public void onWriteSuccess(String value) {
				heard.add("ok " + value);
			}

			public void onWriteFail(String value) {
				heard.add("fail " + value);
			}
		});
		// Idling runs the listener callbacks and dialog updates posted to the main looper, so
		// callers can assert right away.
		idle();
	}

	private static ActivityController<NfcActivity> open(Tag tag) {
		ActivityController<NfcActivity> c = Robolectric.buildActivity(NfcActivity.class, discovered(tag)).setup();
		idle();
		return c;
	}

	private static Intent discovered(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null once the dialog is dismissed, which lets tests assert that it closed.
		return d.isShowing() ? ((TextView) d.findViewById(R.id.lbl_nfc_message)).getText().toString() : null;
	}

	@Test
	public void writesPendingMapToMifareTag() throws Exception {
		// Block 5 is pre-filled with nines to show that the write changes only the three bytes the
		// map gives and keeps the other thirteen.
		card.blocks[5] = new byte[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
		write(MAP);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.write_nfc), dialogText());
		// The core reports the pending map until a tag has been written, then null.
		assertEquals(MAP, core.nfcWriteMap());

		NfcActivity screen = open(card.mifare(1, 2, 3, 4)).get();

		assertArrayEquals(new byte[] { 1, 2, 16, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 }, card.blocks[5]);
		assertEquals("[ok 01020304]", heard.toString());
		assertNull(core.nfcWriteMap());
		assertNull(dialogText());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void otherTagLeftAloneAndNewTagWritten() throws Exception {
		NfcTest.Card other = new NfcTest.Card();
		core.nfcWrite(MAP);
		// The tag's uid 09090909 does not match the map's id, so nothing is sent to it and the
		// activity stays open for the right tag.
		ActivityController<NfcActivity> c = open(other.mifare(9, 9, 9, 9));
		assertTrue(other.sent.isEmpty());
		assertFalse(c.get().isFinishing());

		// The matching tag reaches the same activity as a new intent, which writes it and then
		// finishes.
		c.newIntent(discovered(card.mifare(1, 2, 3, 4)));
		idle();

		assertEquals(1, card.blocks[5][0]);
		assertNull(core.nfcWriteMap());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void failedNfcVWriteShownAndHeard() throws Exception {
		core.fireNfc(card.mifare(1, 2, 3, 4));
		idle();
		// Status 1 makes the card report a failed write with code 1.
		card.status = 1;
		// This map has no tag id, and the NfcV tag with a different uid is still written, so a map
		// without an id is not tied to one tag.
		write("<tag><sector id=\"3\"><block id=\"0\">0x41,66</block></sector></tag>");

		open(card.nfcV(1, 2, 3, 4, 5, 6, 7, 8));

		// The NfcV block is four bytes long; the two given bytes land in block 3 and the rest stay
		// zero, even though the write is reported as failed.
		assertArrayEquals(new byte[] { 0x41, 66, 0, 0 }, card.blocks[3]);
		assertEquals("[fail 0102030405060708]", heard.toString());
		// The dialog shows the write-error string filled in with the card's message for code 1.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nfc_write_error, "Ошибка записи. Код 1"), dialogText());
	}

	@Test
	public void tagWithNoPendingMapIsRead() {
		final List<Object> read = new ArrayList<Object>();
		nfc.registerHandler(new RSEventHandler() {
			public void onEvent(HWDevice source, Object data) {
				read.add(data);
			}

			public void onTimeout(HWDevice source) {
			}
		});
		NfcActivity screen = open(card.mifare(1, 2, 3, 4)).get();

		// The uid is the tag's id bytes 1, 2, 3, 4 in hex: "01020304".
		assertEquals("01020304", ((NfcTag) read.get(0)).getUid());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sectorWhoseKeyFailsIsAFailedWrite() throws Exception {
		// Changing key A means the map's sector key no longer opens the sector, so block 5 stays
		// untouched and the write is heard as failed.
		card.keyA[0] = 0;
		write(MAP);
		open(card.mifare(1, 2, 3, 4));
		assertEquals(0, card.blocks[5][0]);
		assertEquals("[fail 01020304]", heard.toString());
	}
}

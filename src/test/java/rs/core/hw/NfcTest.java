package rs.core.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.Start;
import rs.core.Utils;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	/**
	 * The tag service of a MifareClassic 1K card (64 blocks, sector 1 opened by keyA or keyB, the others by
	 * no key) or of an NfcV tag (write single block answered with status).
	 */
	public static class Card extends INfcTag.Default {
		public final byte[][] blocks = new byte[64][16];
		public final List<byte[]> sent = new ArrayList<byte[]>();
		public byte[] keyA = { (byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) 0xa5 };
		public byte[] keyB = { (byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0xb4, (byte) 0xb5 };
		public byte status;
		private int authed = -1;

		@Override
		public int connect(int handle, int tech) {
			return 0;
		}

		@Override
		public boolean isTagUpToDate(long cookie) {
			return true;
		}

		@Override
		public TransceiveResult transceive(int handle, byte[] d, boolean raw) {
			sent.add(d);
			int cmd = d[0] & 0xff, block = d[1] & 0xff;
			if (cmd == 0x20 && block == 0x21) {
				blocks[d[10]] = Arrays.copyOfRange(d, 11, 15);
				return new TransceiveResult(0, new byte[] { status });
			}
			if (cmd == 0x60 || cmd == 0x61) {
				authed = block / 4 == 1 && Arrays.equals(Arrays.copyOfRange(d, 6, 12), cmd == 0x60 ? keyA : keyB) ? 1 : -1;
			} else if (authed != block / 4) {
				return new TransceiveResult(1, null);
			} else if (cmd == 0x30) {
				return new TransceiveResult(0, blocks[block].clone());
			} else if (cmd == 0xa0) {
				blocks[block] = Arrays.copyOfRange(d, 2, 18);
			}
			return new TransceiveResult(authed < 0 ? 1 : 0, new byte[0]);
		}

		public Tag mifare(int... id) {
			Bundle a = new Bundle();
			a.putShort("sak", (short) 0x08);
			a.putByteArray("atqa", new byte[] { 4, 0 });
			return tag(new Tag(bytes(id), new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC }, new Bundle[] { a, new Bundle() }, 1, 0, this), TagTechnology.MIFARE_CLASSIC);
		}

		public Tag nfcV(int... id) {
			return tag(new Tag(bytes(id), new int[] { TagTechnology.NFC_V }, new Bundle[] { new Bundle() }, 1, 0, this), TagTechnology.NFC_V);
		}

		private static byte[] bytes(int[] id) {
			byte[] b = new byte[id.length];
			for (int i = 0; i < id.length; i++) {
				b[i] = (byte) id[i];
			}
			return b;
		}

		/** Robolectric's connect() does not mark the tag connected. */
		private static Tag tag(Tag tag, int tech) {
			ReflectionHelpers.setField(tag, "mConnectedTechnology", tech);
			return tag;
		}
	}

	/** Starts the core service with the device's NFC on or off and returns its binder. */
	public static CoreInterface start(boolean nfcOn) {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfcOn);
		return CoreInterface.Stub.asInterface(Start.startService().onBind(Utils.CORE_SERVICE_INTENT));
	}

	private final ScanTest.Rec rec = new ScanTest.Rec();
	private final Card card = new Card();

	@Before
	public void fill() {
		for (int i = 0; i < 64; i++) {
			Arrays.fill(card.blocks[i], (byte) i);
		}
	}

	private CoreInterface start(boolean nfcOn, String subscriber) throws Exception {
		CoreInterface core = start(nfcOn);
		Application.getInstance().driver().NFC().registerHandler(rec);
		core.subscribe(subscriber);
		return core;
	}

	@Test
	public void firesReadTagToHandlersAndSubscribers() throws Exception {
		CoreInterface core = start(true, "test.nfc");
		assertTrue(core.setNFCKey("ff,ff,ff,ff,ff,ff;b0,b1,b2,b3,b4,b5"));
		core.fireNfc(card.mifare(1, 2, 3, 0xab));
		shadowOf(Looper.getMainLooper()).idle();

		NfcTag tag = (NfcTag) rec.events.get(0);
		assertEquals("010203AB", tag.getUid());
		assertEquals(16, tag.getSectorCount());
		assertNull(tag.getSector(0));
		assertArrayEquals(card.blocks[6], Arrays.copyOfRange(tag.getSector(1), 32, 48));
		List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent sent = all.get(all.size() - 1);
		assertEquals("test.nfc", sent.getAction());
		assertEquals("Nfc", sent.getStringExtra("Sender"));
		assertEquals("010203AB", ((NfcTag) sent.getParcelableExtra("Data")).getUid());
	}

	@Test
	public void badKeyStringClearsKeys() throws Exception {
		CoreInterface core = start(true, "test.nfc");
		assertTrue(core.setNFCKey("b0,b1,b2,b3,b4,b5"));
		assertFalse(core.setNFCKey("b0,b1,zz"));
		core.fireNfc(card.mifare(1, 2, 3, 4));

		assertEquals(0, ((NfcTag) rec.events.get(0)).getSectorCount());
		assertTrue(card.sent.isEmpty());
	}

	@Test
	public void disabledNfcFiresNothing() throws Exception {
		CoreInterface core = start(false, "test.nfc");
		core.fireNfc(card.mifare(1, 2, 3, 4));
		Application.getInstance().driver().NFC().setEnabled(true);
		core.fireNfc(card.mifare(1, 2, 3, 4));

		assertTrue(rec.events.isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}

package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.core.Application;
import rs.core.CoreInterface;
import rs.core.Start;
import rs.core.Utils;
import rs.core.api.RSEventHandler;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** Handler of an extension: keeps what it gets. */
	static class Rec implements RSEventHandler {
		final List<Object> events = new ArrayList<Object>();
		int timeouts;

		public void onEvent(HWDevice source, Object data) {
			events.add(data);
		}

		public void onTimeout(HWDevice source) {
			timeouts++;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Rec rec = new Rec();

	private CoreInterface start(String manufacturer, String model) {
		CoreInterface core = CoreInterface.Stub.asInterface(Start.startService(manufacturer, model).onBind(Utils.CORE_SERVICE_INTENT));
		Application.getInstance().getExtension("RSCore").registerDeviceHandler(rec);
		return core;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Barcode last() {
		return (Barcode) rec.events.get(rec.events.size() - 1);
	}

	private List<Intent> sent(String action) {
		List<Intent> ret = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				ret.add(i);
		return ret;
	}

	@Test
	public void urovoScanGoesToHandlersAndSubscribersWhileEnabled() throws Exception {
		ScanManager.setOutputParameter(7, 13);
		CoreInterface core = start("UBX", "i6200");
		core.subscribe("test.scans");
		assertTrue(ScanManager.scan(ctx, "4600000000000".getBytes(), (byte) 11));
		idle();
		assertEquals(1, rec.events.size());
		assertEquals(Barcode.BarcodeTypes.ean13, last().getType());
		assertEquals("4600000000000", last().getData());
		List<Intent> got = sent("test.scans");
		assertEquals(1, got.size());
		assertEquals("Urovo", got.get(0).getStringExtra("Sender"));
		assertEquals("4600000000000", ((Barcode) got.get(0).getParcelableExtra("Data")).getData());

		core.unsubscribe("test.scans");
		core.setDeviceEnabled("barcodeReader", false);
		ScanManager.scan(ctx, "1".getBytes(), (byte) 3);
		ctx.sendBroadcast(new Intent(ScanManager.ACTION_DECODE).putExtra("barcode", "2".getBytes()).putExtra("length", 1));
		idle();
		assertEquals(1, rec.events.size());
		core.setDeviceEnabled("barcodeReader", true);
		ScanManager.scan(ctx, "3".getBytes(), (byte) 3);
		idle();
		assertEquals(2, rec.events.size());
		assertEquals(Barcode.BarcodeTypes.code128, last().getType());
		assertEquals(1, sent("test.scans").size());
	}

	@Test
	public void readGivesNextScanOrTimeout() {
		start("UBX", "i6200");
		BarcodeReader reader = Application.getInstance().driver().barcodeReader();
		Rec once = new Rec();
		reader.read(once, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, once.timeouts);
		reader.read(once, 1000);
		ScanManager.scan(ctx, "77".getBytes(), (byte) 3);
		ScanManager.scan(ctx, "78".getBytes(), (byte) 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, once.timeouts);
		assertEquals(1, once.events.size());
		assertEquals("77", once.events.get(0).toString());
	}

	@Test
	public void zebraIdzorHoneywellScansReachHandlers() throws Exception {
		start("Zebra Technologies", "TC52");
		start("Zebra Technologies", "TC52");
		int profiles = 0;
		for (Intent i : sent("com.symbol.datawedge.api.ACTION"))
			profiles += i.hasExtra("com.symbol.datawedge.api.SET_CONFIG") ? 1 : 0;
		assertEquals(1, profiles);
		ctx.sendBroadcast(new Intent("com.dwbasicintent1.ACTION").putExtra("com.symbol.datawedge.data_string", "Z1")
				.putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-CODE128"));
		idle();
		assertEquals("Z1", last().getData());

		CoreInterface core = start("IDZOR", "IDZ3000");
		ctx.sendBroadcast(new Intent("com.mobilead.tools.action.scan_result").putExtra("decode_rslt", "I1").putExtra("decode_type", "QR Code"));
		idle();
		assertEquals("I1", last().getData());
		assertEquals(Barcode.BarcodeTypes.qr, last().getType());
		core.setDeviceEnabled("barcodeReader", false);
		ctx.sendBroadcast(new Intent("com.mobilead.tools.action.scan_result").putExtra("decode_rslt", "I2").putExtra("decode_type", "QR Code"));
		idle();
		assertEquals("I1", last().getData());

		start("Honeywell", "CT60");
		com.honeywell.aidc.BarcodeReader aidc = com.honeywell.aidc.BarcodeReader.claimed();
		aidc.trigger(true);
		assertTrue(aidc.isAiming() && aidc.isLightOn() && aidc.isDecoding());
		assertTrue(aidc.scan("j", "H1"));
		aidc.trigger(false);
		assertEquals("H1", last().getData());
	}

	@Test
	public void zebraHoneywellIdzorScansKeepTheirTypes() throws Exception {
		start("Zebra Technologies", "TC52");
		for (String label : new String[] { "LABEL-TYPE-EAN13", "LABEL-TYPE-QRCODE", "LABEL-TYPE-CODE11" })
			ctx.sendBroadcast(new Intent("com.dwbasicintent1.ACTION").putExtra("com.symbol.datawedge.label_type", label));
		idle();
		start("Honeywell", "CT60");
		com.honeywell.aidc.BarcodeReader aidc = com.honeywell.aidc.BarcodeReader.claimed();
		aidc.trigger(true);
		aidc.scan("d", "H");
		CoreInterface core = start("IDZOR", "IDZ3000");
		ctx.sendBroadcast(new Intent("com.mobilead.tools.action.scan_result").putExtra("decode_type", "Code 39"));
		idle();
		String types = "";
		for (Object b : rec.events)
			types += ((Barcode) b).getType() + " ";
		assertEquals("ean13 qr unknown ean13 unknown ", types);
		assertTrue(core.isDeviceAvailable("barcodeReader"));
		assertTrue(core.availableDevices().startsWith("barcodeReader"));
	}
}

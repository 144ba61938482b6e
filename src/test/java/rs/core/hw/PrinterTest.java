package rs.core.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import rs.core.DB;
import rs.core.R;
import rs.core.Start;
import rs.core.ui.Devices;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	/** Driver of the test extension: prints lines to the socket at ADDRESS (host:port). */
	public static class SocketPrinter implements IPrinter {
		private Socket _socket;
		private Writer _out;

		public SocketPrinter(Context ctx) {
		}

		public boolean open(BasePrinterConfig config) {
			String[] a = config.ADDRESS.split(":");
			try {
				_socket = new Socket(a[0], Integer.parseInt(a[1]));
				_out = new OutputStreamWriter(_socket.getOutputStream(), "UTF-8");
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		public boolean close() {
			try {
				_out.flush();
				_socket.close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		public int printLine(String string) {
			try {
				_out.write(string + "\n");
				return string.length();
			} catch (IOException e) {
				return 0;
			}
		}

		public int printImage(Bitmap bitmap) {
			return printLine("image " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	private ServerSocket _server;
	private String _address;
	private Context _ctx;

	@Before
	public void setUp() throws IOException {
		Start.startService();
		_ctx = RuntimeEnvironment.getApplication();
		Printer.registerPrinterType("sock", SocketPrinter.class);
		DB.getInstance(_ctx).getWritableDatabase().delete("PRINTERS", null, null);
		_server = new ServerSocket(0);
		_server.setSoTimeout(5000);
		_address = "127.0.0.1:" + _server.getLocalPort();
	}

	@After
	public void tearDown() throws IOException {
		_server.close();
	}

	/** Lines printed on the first connection to the test server */
	private String printed() throws IOException {
		try (Socket s = _server.accept()) {
			s.setSoTimeout(5000);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			for (String l; (l = r.readLine()) != null;) {
				lines.add(l);
			}
			return String.join("|", lines);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the printer dialog and presses OK */
	private static void fillDialog(String name, String address) {
		idle();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.ed_name)).setText(name);
		((EditText) dlg.findViewById(R.id.ed_address)).setText(address);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void menu(ListView lv, int row, int item) {
		lv.getAdapter().getView(row, null, lv).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle();
	}

	/** The list as shown: name (* when bold) and driver line */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView t1 = (TextView) v.findViewById(android.R.id.text1);
			sb.append(t1.getText()).append(t1.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "").append(" ")
					.append(((TextView) v.findViewById(android.R.id.text2)).getText()).append(";");
		}
		return sb.toString();
	}

	@Test
	public void printersTab() throws IOException {
		Devices screen = Robolectric.buildActivity(Devices.class).create().get();
		View tab = screen.createTabContent("PRN");
		ListView lv = (ListView) tab.findViewById(R.id.v_listview);
		tab.findViewById(R.id.v_add).performClick();
		fillDialog("P1", _address);
		tab.findViewById(R.id.v_add).performClick();
		fillDialog("P2", "127.0.0.1:1");
		assertEquals("P1* sock на " + _address + ";P2 sock на 127.0.0.1:1;", rows(lv));

		menu(lv, 0, R.id.mi_test_print);
		assertEquals("Тестовая печать| ", printed());

		menu(lv, 1, R.id.mi_set_default);
		assertEquals("P1 sock на " + _address + ";P2* sock на 127.0.0.1:1;", rows(lv));

		menu(lv, 1, R.id.mi_edit);
		fillDialog("P3", "127.0.0.1:2");
		menu(lv, 0, R.id.mi_delete);
		assertEquals("P3* sock на 127.0.0.1:2;", rows(lv));
	}

	private void insert(String name, String drv, int isDefault, String address) {
		BasePrinterConfig cfg = new BasePrinterConfig();
		cfg.DRIVER = drv;
		cfg.ADDRESS = address;
		ContentValues v = new ContentValues();
		v.put("NAME", name);
		v.put("DRV", drv);
		v.put("IS_DEFAULT", isDefault);
		v.put("CONFIG", AppSettings.store(cfg, _ctx).toString());
		DB.getInstance(_ctx).getWritableDatabase().insert("PRINTERS", null, v);
	}

	@Test
	public void printsThroughRegisteredDriver() throws IOException {
		insert("A", "sock", 0, "127.0.0.1:1");
		insert("B", "sock", 1, _address);
		insert("X", "none", 0, _address);
		Printer prn = new Printer(_ctx);
		assertTrue(prn.open());
		assertEquals(3, prn.printLine("one"));
		prn.printImage(Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888));
		assertTrue(prn.close());
		assertEquals("one|image 2x3", printed());

		assertFalse(prn.open("A"));
		assertFalse(prn.open("missing"));
		assertFalse(prn.open("X"));
	}

	@Test
	public void printsBarcodeAsImage() throws IOException {
		insert("B", "sock", 1, _address);
		Printer prn = new Printer(_ctx);
		assertTrue(prn.open());
		assertEquals(12, prn.printBarcode("4600000000008", "ean13"));
		assertEquals(13, prn.printBarcode("hello", "qr"));
		assertEquals(0, prn.printBarcode("4600000000000", "ean13"));
		prn.close();
		assertEquals("image 104x72|image 280x280", printed());
	}
}

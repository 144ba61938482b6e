/*
 * Checks two helpers under Robolectric. Barcode bitmaps from encodeAsBitmap are decoded back with
 * ZXing to prove their content and size. The file browse dialog is driven through its list, from
 * the storage root into a folder and onto a file. The files are laid out on external storage
 * before the dialog opens, and the listener records the picked file for the final assertion.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Copies the bitmap's ARGB pixels row by row, with the stride equal to the width, into a
	 * luminance source and binarizes it. MultiFormatReader then detects the format, so the same
	 * helper reads both the QR and the Code 128 images.
	 */
	private static String read(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	@Test
	public void encodeAsBitmapDrawsQrAndCode128() throws Exception {
		// A null text yields null rather than a blank bitmap.
		assertNull(Utils.encodeAsBitmap(null, BarcodeFormat.QR_CODE, 100, 100));
		// The non-ASCII text shows that the QR round trip keeps characters beyond Latin-1, and the
		// width matches the requested 120.
		Bitmap qr = Utils.encodeAsBitmap("Привет, QR", BarcodeFormat.QR_CODE, 120, 120);
		assertEquals(120, qr.getWidth());
		assertEquals("Привет, QR", read(qr));
		Bitmap code = Utils.encodeAsBitmap("RS-12345", BarcodeFormat.CODE_128, 300, 50);
		assertEquals(50, code.getHeight());
		assertEquals("RS-12345", read(code));
	}

	@Test
	public void fileBrowseDialogListsFoldersAndJsonAndHandsBackChoice() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File sub = new File(root, "sub");
		sub.mkdirs();
		new File(sub, "a.json").createNewFile();
		new File(sub, "b.txt").createNewFile();
		new File(sub, "deeper").mkdir();
		final File[] chosen = new File[1];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileBrowseDialog.show(activity, new FileBrowseDialog.OnFileSelectedListener() {
			@Override
			public void onFileSelected(File file, boolean newFile) {
				chosen[0] = file;
				assertFalse(newFile);
			}
		}, false);
		// Pending main-thread work is run so that the dialog exists before getLatestAlertDialog is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dlg.findViewById(rs.corelibrary.R.id.lv_folders);
		int at = -1;
		// The order of the root listing is not assumed, so the loop finds the position of the sub
		// folder by its name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals("sub")) at = i;
		list.performItemClick(null, at, at);
		// Inside sub, the parent entry comes first and the folder comes before the file. b.txt is
		// left out of the listing, which holds only folders and .json files.
		assertEquals("[.., deeper, a.json]", names(list));
		// Position 2 is a.json in the listing above, and clicking it copies the file's name into
		// the filename field.
		list.performItemClick(null, 2, 2);
		assertEquals("a.json", ((TextView) dlg.findViewById(rs.corelibrary.R.id.ed_filename)).getText().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(new File(sub, "a.json"), chosen[0]);
	}

	/**
	 * Renders each row through the adapter and joins the row texts in the same bracketed,
	 * comma-separated form that List.toString uses, so the assertion can compare against a
	 * literal.
	 */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i > 0 ? ", " : "").append(((TextView) list.getAdapter().getView(i, null, list)).getText());
		return b.append("]").toString();
	}
}

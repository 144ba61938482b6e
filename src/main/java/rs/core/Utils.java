/*
 * Shared constants for talking to the core service and settings provider, plus two helpers.
 * encodeAsBitmap draws a barcode with ZXing as a black and white bitmap. dump turns bytes into a
 * hex string.
 */
package rs.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class Utils {

	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	public static final String FIELD_KEY = "AKEY";
	public static final String FIELD_JSON = "JSON";

	public static final Intent CORE_SERVICE_INTENT = new Intent("rs.core.service").setPackage("rs.core");

	/**
	 * These match the authority and the "get", "set" and "test" paths of SettingsProvider.
	 */
	public static final Uri CONTENT_URI_GET = Uri.parse("content://rs.core.settings/get");
	public static final Uri CONTENT_URI_SET = Uri.parse("content://rs.core.settings/set");
	public static final Uri CONTENT_URI_TEST = Uri.parse("content://rs.core.settings/test");

	public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		// UTF-8 encoding lets non-ASCII text be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;

		try {
			// A format ZXing cannot write gives null; WriterException is passed to the caller.
			result = writer.encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			Log.d("RSCore", "Barcode write fail", iae);
			return null;
		}
		// The bitmap takes the size of the matrix ZXing returns.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are stored row by row, so pixel (x, y) sits at y * w + x.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

		return bitmap;
	}

	public static String dump(byte[] data) {

		if (data == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (byte b : data) {

			// Two upper-case hex digits per byte, e.g. {0x0A, -1} gives "0AFF"; an empty array
			// gives "".
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}
}

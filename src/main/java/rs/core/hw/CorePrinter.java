package rs.core.hw;

import android.graphics.Bitmap;

/**
 * Принтер, доступный расширениям
 */
public interface CorePrinter {

	/**
	 * Открывает принтер по умолчанию
	 */
	boolean open();

	boolean close();

	boolean isAvailable();

	int printLine(String string);

	int printImage(Bitmap bitmap);

	/**
	 * Only this interface offers barcodes; IPrinter has no such method.
	 */
	int printBarcode(String code, String type);
}

package rs.core.utils;

import android.os.SystemProperties;

/**
 * Сведения об устройстве для клавиатуры
 */
public class KeyboardHelper {

	/**
	 * Values returned by getModel.
	 */
	public static final int UNKNOWN = 0;
	public static final int I6200 = 1;
	public static final int V5000 = 2;
	public static final int DT40 = 3;
	public static final int IDZ3000 = 4;

	/**
	 * @return системное свойство или пустая строка
	 */
	public static String getBuildProperty(String name) {
		String value = SystemProperties.get(name);
		return value == null ? "" : value;
	}

	/**
	 * @return код модели устройства по ro.product.model
	 */
	public static int getModel() {
		// Substring checks run in this order; the first match wins.
		String model = getBuildProperty("ro.product.model").toLowerCase();
		if (model.contains("i6200")) {
			return I6200;
		} else if (model.contains("v5000")) {
			return V5000;
		} else if (model.contains("dt40")) {
			return DT40;
		} else if (model.contains("z3000")) {
			return IDZ3000;
		}
		return UNKNOWN;
	}
}

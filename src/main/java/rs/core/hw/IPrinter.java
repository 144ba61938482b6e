package rs.core.hw;

import android.graphics.Bitmap;

import java.lang.reflect.Modifier;

/**
 * Драйвер принтера; создается конструктором (Context) и регистрируется через
 * {@link Printer#registerPrinterType(String, Class)}
 */
public interface IPrinter {

	/**
	 * Создает настройки для драйвера: его вложенный public static класс,
	 * наследник {@link BasePrinterConfig}, если он есть, иначе BasePrinterConfig
	 */
	static BasePrinterConfig createConfigFor(Class<? extends IPrinter> cls) {
		// getClasses lists only public member classes, inherited ones included; the first that
		// matches is used.
		for (Class<?> c : cls.getClasses()) {
			if (BasePrinterConfig.class.isAssignableFrom(c) && Modifier.isStatic(c.getModifiers()) && !Modifier.isAbstract(c.getModifiers())) {
				try {
					return (BasePrinterConfig) c.getConstructor().newInstance();
				} catch (Exception e) {
					// A matching class that cannot be built falls back to BasePrinterConfig and
					// does not try later classes.
					break;
				}
			}
		}
		return new BasePrinterConfig();
	}

	/**
	 * Открывает принтер
	 * @param config Настройки из {@link #createConfigFor(Class)}, заполненные сохранёнными в таблице PRINTERS
	 */
	boolean open(BasePrinterConfig config);

	boolean close();

	int printLine(String string);

	int printImage(Bitmap bitmap);
}

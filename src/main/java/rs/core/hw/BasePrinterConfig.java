package rs.core.hw;

import melvavik.annotations.JSONField;

/**
 * Настройки принтера; хранятся в JSON через settings.AppSettings
 */
public class BasePrinterConfig {

	/**
	 * Имя драйвера из {@link Printer#SUPPORTED_DEVICES}
	 */
	@JSONField
	public String DRIVER;

	/**
	 * Адрес принтера
	 */
	@JSONField
	public String ADDRESS;
}

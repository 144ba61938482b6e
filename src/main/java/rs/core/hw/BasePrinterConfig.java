package rs.core.hw;

/**
 * Настройки принтера; хранятся в JSON через settings.AppSettings
 */
public class BasePrinterConfig {

	/**
	 * Имя драйвера из {@link Printer#SUPPORTED_DEVICES}
	 */
	public String DRIVER;

	/**
	 * Адрес принтера
	 */
	public String ADDRESS;
}

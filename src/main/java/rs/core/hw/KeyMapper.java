package rs.core.hw;

/**
 * Пересчет кода клавиши устройства в код клавиши Android
 */
public interface KeyMapper {

	/**
	 * Takes the scan code sent by the device and returns an Android key code.
	 */
	int toKeyCode(int scanCode);
}

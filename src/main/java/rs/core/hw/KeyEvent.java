package rs.core.hw;

/**
 * Нажатие аппаратной клавиши, уже пересчитанное {@link KeyMapper} модели
 */
public class KeyEvent extends android.view.KeyEvent {

	/**
	 * code is an Android key code, not the device scan code.
	 */
	public KeyEvent(int action, int code) {
		super(action, code);
	}
}

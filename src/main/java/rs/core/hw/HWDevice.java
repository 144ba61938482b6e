package rs.core.hw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.core.Application;
import rs.core.DeviceDriver;
import rs.core.api.RSEventHandler;

/**
 * Устройство: сканер, клавиатура, NFC ... Данные устройства получают
 * зарегистрированные обработчики и подписчики драйвера.
 */
public abstract class HWDevice {

	/**
	 * Copy-on-write, so fire can iterate while handlers are added or removed, even from inside
	 * onEvent.
	 */
	private final List<RSEventHandler> _handlers = new CopyOnWriteArrayList<RSEventHandler>();

	public abstract boolean isAvailable();

	public abstract boolean isEnabled();

	public abstract void setEnabled(boolean enable);

	/**
	 * Передает следующие данные устройства обработчику или вызывает onTimeout,
	 * если за timeout мс данных нет
	 */
	public abstract void read(RSEventHandler handler, long timeout);

	/**
	 * @return имя устройства, с которым данные приходят подписчикам (Sender)
	 */
	public String id() {
		// Two devices of the same class share this name, so subscribers cannot tell them apart
		// unless id is overridden.
		return getClass().getSimpleName();
	}

	public void registerHandler(RSEventHandler handler) {
		// Null and duplicate handlers are ignored, so each handler gets each piece of data once.
		if (handler != null && !_handlers.contains(handler)) {
			_handlers.add(handler);
		}
	}

	public void unregisterHandler(RSEventHandler handler) {
		_handlers.remove(handler);
	}

	public void clearHandlers() {
		_handlers.clear();
	}

	/**
	 * Передает данные всем обработчикам и подписчикам драйвера; выключенное
	 * устройство ничего не передает
	 */
	protected void fire(Object data) {
		if (!isEnabled()) {
			return;
		}
		for (RSEventHandler handler : _handlers) {
			handler.onEvent(this, data);
		}
		// Without an Application instance or driver, only the registered handlers receive the
		// data.
		Application app = Application.getInstance();
		DeviceDriver driver = app == null ? null : app.driver();
		if (driver != null) {
			driver.fire(id(), data);
		}
	}
}

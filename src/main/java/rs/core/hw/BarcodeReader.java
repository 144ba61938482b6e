package rs.core.hw;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import rs.core.api.RSEventHandler;

/**
 * Сканер штрихкодов: каждый считанный {@link Barcode} уходит через fire
 */
public abstract class BarcodeReader extends HWDevice {

	protected Context _context;

	public BarcodeReader(Context context) {
		_context = context;
	}

	/**
	 * @return имя сканера (Urovo, Zebra ...)
	 */
	@Override
	public abstract String id();

	public abstract boolean isSymbologyEnabled(Barcode.BarcodeTypes type);

	public abstract void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean value);

	public abstract void startScan();

	public abstract void stopScan();

	public abstract void showSettings();

	/**
	 * Передает обработчику следующий штрихкод; если за timeout мс (больше 0)
	 * штрихкода нет, вызывает onTimeout
	 */
	@Override
	public void read(final RSEventHandler handler, long timeout) {
		if (handler == null) {
			return;
		}
		final AtomicBoolean done = new AtomicBoolean();
		final Handler timer = new Handler(_context.getMainLooper());
		final RSEventHandler once = new RSEventHandler() {

			@Override
			public void onEvent(HWDevice source, Object data) {
				if (done.compareAndSet(false, true)) {
					unregisterHandler(this);
					timer.removeCallbacksAndMessages(null);
					handler.onEvent(source, data);
				}
			}

			@Override
			public void onTimeout(HWDevice source) {
				if (done.compareAndSet(false, true)) {
					unregisterHandler(this);
					stopScan();
					handler.onTimeout(source);
				}
			}
		};
		registerHandler(once);
		if (timeout > 0) {
			timer.postDelayed(new Runnable() {

				@Override
				public void run() {
					once.onTimeout(BarcodeReader.this);
				}
			}, timeout);
		}
		startScan();
	}
}

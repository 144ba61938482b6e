package rs.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.core.R;
import rs.core.hw.BasePrinterConfig;
import rs.core.hw.Printer;

/**
 * Окно настройки принтера: имя (R.id.ed_name), драйвер из Printer#SUPPORTED_DEVICES (R.id.sp_driver)
 * и адрес (R.id.ed_address)
 */
public class PrinterConfig extends LinearLayout {
	private EditText _name;
	private Spinner _driver;
	private EditText _address;
	private List<String> _drivers = new ArrayList<String>();
	private BasePrinterConfig _config;

	public PrinterConfig(Context context) {
		super(context);
	}

	public PrinterConfig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The views are found only after inflation; setName or setConfig called before then throws
		// NullPointerException.
		_name = (EditText) findViewById(R.id.ed_name);
		_driver = (Spinner) findViewById(R.id.sp_driver);
		_address = (EditText) findViewById(R.id.ed_address);
	}

	public void setName(String name) {
		_name.setText(name);
		_name.setError(null);
	}

	public String getName() {
		return _name.getText().toString().trim();
	}

	/**
	 * Показывает настройки принтера
	 * @param config Настройки или null для нового принтера
	 */
	public void setConfig(BasePrinterConfig config) {
		_config = config;
		_drivers.clear();
		// Sorted, so the spinner order does not depend on map order. indexOf below searches this
		// same list.
		_drivers.addAll(Printer.SUPPORTED_DEVICES.keySet());
		Collections.sort(_drivers);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _drivers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_driver.setAdapter(adapter);
		// A null config, or a driver missing from the list, leaves the spinner on its current
		// item.
		int pos = config == null ? -1 : _drivers.indexOf(config.DRIVER);
		if(pos >= 0)
			_driver.setSelection(pos);
		_address.setText(config == null || config.ADDRESS == null ? "" : config.ADDRESS);
		_address.setError(null);
	}

	/**
	 * 
	 * @return Настройки, сохранённые последним удачным #store()
	 */
	public BasePrinterConfig getConfig() {
		return _config;
	}

	/**
	 * Переносит введённое в настройки принтера
	 * @return <code>false</code>, если введено неверное значение
	 */
	public boolean store() {
		String error = getContext().getString(R.string.wrong_value);
		// Checks run in the order name, address, driver. The first failure returns, and _config
		// stays as it was.
		if(getName().isEmpty()) {
			_name.setError(error);
			return false;
		}
		String address = _address.getText().toString().trim();
		if(address.isEmpty()) {
			_address.setError(error);
			return false;
		}
		// Null when no drivers are listed.
		String driver = (String) _driver.getSelectedItem();
		if(driver == null)
			return false;
		BasePrinterConfig config = _config;
		// The existing config is updated only while its driver is unchanged. Another driver gets a
		// fresh config of that driver's class, so values from the old one are dropped.
		if(config == null || !driver.equals(config.DRIVER)) {
			config = Printer.createConfigFor(driver);
			// Nothing is stored if no config can be made for the driver.
			if(config == null)
				return false;
		}
		config.ADDRESS = address;
		_config = config;
		return true;
	}
}

package rs.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.EditText;

import melvavik.json.JSONObject;

import rs.core.R;
import rs.core.SettingsProvider;

/**
 * Раздел настроек сервера обновлений программы (значение AppServer в DB):
 * адрес, интервал проверки, только через Wi-Fi, включено
 */
public class UpdateServerProps extends URLEditor {
	private static final String INTERVAL_KEY = "interval";
	private static final String WIFI_KEY = "wifi";
	private static final String ENABLED_KEY = "enabled";

	private EditText _interval;
	private CompoundButton _wifi;
	private CompoundButton _enabled;

	public UpdateServerProps(Context context) {
		super(context);
	}

	public UpdateServerProps(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_interval = (EditText) findViewById(R.id.ed_interval);
		_wifi = (CompoundButton) findViewById(R.id.sw_wifi);
		_enabled = (CompoundButton) findViewById(R.id.sw_enabled);
		// Called after the fields above are found, since setUrl calls load and the override uses
		// them; in URLEditor.onFinishInflate they would still be null.
		setUrl(R.string.update_server, SettingsProvider.APP_SERVER_KEY);
	}

	@Override
	protected void load(JSONObject value) {
		super.load(value);
		_interval.setText(value.has(INTERVAL_KEY) ? String.valueOf(value.getInt(INTERVAL_KEY)) : "");
		// Compares text, so both boolean true and the string "true" count as on.
		_wifi.setChecked(value.has(WIFI_KEY) && "true".equals(value.get(WIFI_KEY).toString()));
		_enabled.setChecked(value.has(ENABLED_KEY) && "true".equals(value.get(ENABLED_KEY).toString()));
	}

	@Override
	protected boolean save(JSONObject value) {
		if(!super.save(value))
			return false;
		int interval;
		try {
			interval = Integer.parseInt(_interval.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric input becomes 0, which the check below rejects.
			interval = 0;
		}
		// Must be positive: "15" is stored as 15, while "0" or "-5" is rejected. The URL already
		// put by super.save is not saved then, since store skips storeValue.
		if(interval <= 0) {
			_interval.setError(getContext().getString(R.string.wrong_value));
			return false;
		}
		value.put(INTERVAL_KEY, interval);
		value.put(WIFI_KEY, _wifi.isChecked());
		value.put(ENABLED_KEY, _enabled.isChecked());
		return true;
	}
}

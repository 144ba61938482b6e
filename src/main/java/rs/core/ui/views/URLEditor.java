package rs.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import melvavik.json.JSONObject;

import rs.core.DB;
import rs.core.R;

/**
 * Раздел настроек, изменяющий адрес (DB#URL_KEY) значения настроек в DB
 */
public class URLEditor extends SettingsProps {
	private TextView _caption;
	private EditText _url;
	private String _key;

	public URLEditor(Context context) {
		super(context);
	}

	public URLEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The same view whose clicks SettingsProps handles.
		_caption = (TextView) findViewById(R.id.lbl_caption);
		_url = (EditText) findViewById(R.id.ed_url);
	}

	/**
	 * Задаёт изменяемое значение настроек и заголовок раздела
	 * @param captionRes Строка заголовка
	 * @param key Имя значения в DB
	 */
	public void setUrl(int captionRes, String key) {
		_key = key;
		_caption.setText(captionRes);
		load(DB.getInstance(getContext()).getValue(key));
	}

	/**
	 * Показывает значение настроек
	 */
	protected void load(JSONObject value) {
		// A missing URL is shown as an empty field.
		_url.setText(value.has(DB.URL_KEY) ? value.getString(DB.URL_KEY) : "");
	}

	/**
	 * Переносит введённое в значение настроек
	 * @return <code>false</code>, если введено неверное значение
	 */
	protected boolean save(JSONObject value) {
		String url = _url.getText().toString().trim();
		try {
			// Only checks that java.net.URL accepts the text. An empty field fails, since it has
			// no protocol.
			new URL(url);
		} catch (MalformedURLException e) {
			_url.setError(getContext().getString(R.string.wrong_value));
			return false;
		}
		// Subclasses call super.save first, so a bad URL stops them before their own checks.
		value.put(DB.URL_KEY, url);
		return true;
	}

	@Override
	public boolean store() {
		DB db = DB.getInstance(getContext());
		// Read again from DB, so keys that save does not touch keep their stored values.
		JSONObject value = db.getValue(_key);
		if(!save(value)) {
			// Expands this section so the user sees the error that save set. Nothing is written to
			// DB.
			open();
			return false;
		}
		db.storeValue(_key, value);
		return true;
	}
}

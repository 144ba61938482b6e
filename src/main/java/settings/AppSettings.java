package settings;

import android.content.Context;

import melvavik.json.JObject;

/**
 * Переводит объекты настроек (поля с JSONField) в JSON и обратно
 */
public class AppSettings {

	/**
	 * Заполняет объект настроек из JSON
	 * @param settings Объект настроек
	 * @param json Текст JSON
	 * @return <code>true</code>, если объект заполнен
	 */
	public static boolean loadFromJson(Object settings, String json) {
		// Without JSON nothing is loaded and settings keep their values.
		if(json == null)
			return false;
		try {
			return JObject.load(settings, json);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * @param settings Объект настроек
	 * @param context Контекст программы
	 * @return JSON объекта настроек
	 */
	public static JObject store(Object settings, Context context) {
		return JObject.store(settings);
	}
}

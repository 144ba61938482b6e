package melvavik.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values; entries keep the order they were set in.
 */
public class StatsSet
{
	private final Map<String, Object> _set = new LinkedHashMap<String, Object>();
	
	public Map<String, Object> getSet()
	{
		return _set;
	}
	
	public StatsSet set(String name, Object value)
	{
		_set.put(name, value);
		return this;
	}
	
	/**
	 * The value as text, or null when it is not set.
	 */
	public String getString(String name)
	{
		Object value = _set.get(name);
		return value == null ? null : value.toString();
	}
}

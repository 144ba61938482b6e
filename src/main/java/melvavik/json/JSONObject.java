package melvavik.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON object whose keys keep the order they were first put in, so values can also be read by
 * position. A JSON null is kept as a key holding null.
 */
public class JSONObject extends JObject
{
	private final List<String> _keys = new ArrayList<String>();
	private final Map<String, Object> _values = new HashMap<String, Object>();
	
	public JSONObject()
	{
	}
	
	public JSONObject(String json)
	{
		JSONTokener t = new JSONTokener(json);
		t.readObject(this);
		t.end();
	}
	
	public boolean has(String name)
	{
		return _values.containsKey(name);
	}
	
	public Object get(String name)
	{
		if(!_values.containsKey(name))
			throw new JSONException("JSONObject[" + JSONTokener.quote(name) + "] not found");
		return _values.get(name);
	}
	
	@Override
	public Object get(int index)
	{
		return _values.get(_keys.get(index));
	}
	
	public String getKeyAt(int index)
	{
		return _keys.get(index);
	}
	
	@Override
	public int length()
	{
		return _keys.size();
	}
	
	@Override
	public JSONObject put(String name, Object v)
	{
		if(name == null)
			throw new JSONException("Null key");
		if(!_values.containsKey(name))
			_keys.add(name);
		_values.put(name, JSONTokener.wrap(v));
		return this;
	}
	
	@Override
	public JSONObject put(int index, Object v)
	{
		_values.put(_keys.get(index), JSONTokener.wrap(v));
		return this;
	}
	
	private JSONException wrongType(String name, String type)
	{
		return new JSONException("JSONObject[" + JSONTokener.quote(name) + "] is not " + type);
	}
	
	public String getString(String name)
	{
		Object v = get(name);
		if(v == null)
			throw wrongType(name, "a string");
		return v.toString();
	}
	
	public int getInt(String name)
	{
		return (int) getDouble(name, "an int");
	}
	
	public long getLong(String name)
	{
		Object v = get(name);
		if(v instanceof Long || v instanceof Integer)
			return ((Number) v).longValue();
		return (long) getDouble(name, "a long");
	}
	
	public double getDouble(String name)
	{
		return getDouble(name, "a number");
	}
	
	private double getDouble(String name, String type)
	{
		Object v = get(name);
		if(v instanceof Number)
			return ((Number) v).doubleValue();
		try
		{
			if(v instanceof String)
				return Double.parseDouble((String) v);
		}
		catch(NumberFormatException e)
		{
		}
		throw wrongType(name, type);
	}
	
	public boolean getBoolean(String name)
	{
		Object v = get(name);
		if(v instanceof Boolean)
			return (Boolean) v;
		if("true".equalsIgnoreCase(String.valueOf(v)))
			return true;
		if("false".equalsIgnoreCase(String.valueOf(v)))
			return false;
		throw wrongType(name, "a boolean");
	}
	
	public JSONObject getJSONObject(String name)
	{
		Object v = get(name);
		if(v instanceof JSONObject)
			return (JSONObject) v;
		throw wrongType(name, "a JSONObject");
	}
	
	public JSONArray getJSONArray(String name)
	{
		Object v = get(name);
		if(v instanceof JSONArray)
			return (JSONArray) v;
		throw wrongType(name, "a JSONArray");
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for(int i = 0; i < _keys.size(); i++)
		{
			if(i > 0)
				sb.append(',');
			sb.append(JSONTokener.quote(_keys.get(i))).append(':').append(JSONTokener.valueToString(get(i)));
		}
		return sb.append('}').toString();
	}
}

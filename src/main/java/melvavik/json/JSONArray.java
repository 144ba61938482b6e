package melvavik.json;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON array; a JSON null is kept as a null element.
 */
public class JSONArray extends JObject
{
	private final List<Object> _values = new ArrayList<Object>();
	
	public JSONArray()
	{
	}
	
	public JSONArray(String json)
	{
		JSONTokener t = new JSONTokener(json);
		t.readArray(this);
		t.end();
	}
	
	@Override
	public Object get(int index)
	{
		if(index < 0 || index >= _values.size())
			throw new JSONException("JSONArray[" + index + "] not found");
		return _values.get(index);
	}
	
	@Override
	public int length()
	{
		return _values.size();
	}
	
	public JSONArray put(Object v)
	{
		_values.add(JSONTokener.wrap(v));
		return this;
	}
	
	/**
	 * Sets the element at index, padding the array with nulls up to it.
	 */
	@Override
	public JSONArray put(int index, Object v)
	{
		if(index < 0)
			throw new JSONException("JSONArray[" + index + "] not found");
		while(_values.size() <= index)
			_values.add(null);
		_values.set(index, JSONTokener.wrap(v));
		return this;
	}
	
	/**
	 * The name is the decimal index of the element.
	 */
	@Override
	public JSONArray put(String name, Object v)
	{
		try
		{
			return put(Integer.parseInt(name), v);
		}
		catch(NumberFormatException e)
		{
			throw new JSONException("JSONArray index expected, got " + name);
		}
	}
	
	public String getString(int index)
	{
		Object v = get(index);
		if(v == null)
			throw new JSONException("JSONArray[" + index + "] is not a string");
		return v.toString();
	}
	
	public JSONObject getJSONObject(int index)
	{
		Object v = get(index);
		if(v instanceof JSONObject)
			return (JSONObject) v;
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
	}
	
	/**
	 * The element at index converted to type: numbers to any number type, arrays element by
	 * element, anything else from its text through the type's transformer.
	 */
	@SuppressWarnings("rawtypes")
	public Object pack(int index, Class<?> type)
	{
		Object v = get(index);
		if(v == null || type.isInstance(v))
			return v;
		if(type.isArray() && v instanceof JSONArray)
		{
			JSONArray a = (JSONArray) v;
			Object arr = Array.newInstance(type.getComponentType(), a.length());
			for(int i = 0; i < a.length(); i++)
				Array.set(arr, i, a.pack(i, type.getComponentType()));
			return arr;
		}
		if(v instanceof Number)
		{
			Number n = (Number) v;
			if(type == int.class || type == Integer.class)
				return n.intValue();
			if(type == long.class || type == Long.class)
				return n.longValue();
			if(type == double.class || type == Double.class)
				return n.doubleValue();
			if(type == float.class || type == Float.class)
				return n.floatValue();
			if(type == short.class || type == Short.class)
				return n.shortValue();
			if(type == byte.class || type == Byte.class)
				return n.byteValue();
		}
		PropertyTransformer t = TransformFactory.getTransformer(type);
		if(t == null)
			throw new JSONException("JSONArray[" + index + "] can't be converted to " + type.getName());
		return t.transform(v.toString(), null, null);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < _values.size(); i++)
		{
			if(i > 0)
				sb.append(',');
			sb.append(JSONTokener.valueToString(_values.get(i)));
		}
		return sb.append(']').toString();
	}
}

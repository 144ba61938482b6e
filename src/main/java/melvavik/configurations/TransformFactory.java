package melvavik.configurations;

import melvavik.json.JObject;
import melvavik.json.JSONArray;
import melvavik.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Transformers from text to a type: primitives and their boxes, String, enums, arrays of these
 * (a JSON array or comma separated text) and JObjects (JSON text). Other types have none.
 */
public class TransformFactory
{
	private static final Map<Class<?>, PropertyTransformer<?>> _transformers = new HashMap<Class<?>, PropertyTransformer<?>>();
	
	static
	{
		PropertyTransformer<?> t = (v, f, o) -> v;
		_transformers.put(String.class, t);
		t = (v, f, o) -> Integer.valueOf(Integer.parseInt(v.trim()));
		_transformers.put(int.class, t);
		_transformers.put(Integer.class, t);
		t = (v, f, o) -> Long.valueOf(Long.parseLong(v.trim()));
		_transformers.put(long.class, t);
		_transformers.put(Long.class, t);
		t = (v, f, o) -> Short.valueOf(Short.parseShort(v.trim()));
		_transformers.put(short.class, t);
		_transformers.put(Short.class, t);
		t = (v, f, o) -> Byte.valueOf(Byte.parseByte(v.trim()));
		_transformers.put(byte.class, t);
		_transformers.put(Byte.class, t);
		t = (v, f, o) -> Float.valueOf(Float.parseFloat(v.trim()));
		_transformers.put(float.class, t);
		_transformers.put(Float.class, t);
		t = (v, f, o) -> Double.valueOf(Double.parseDouble(v.trim()));
		_transformers.put(double.class, t);
		_transformers.put(Double.class, t);
		t = (v, f, o) -> Boolean.valueOf(Boolean.parseBoolean(v.trim()));
		_transformers.put(boolean.class, t);
		_transformers.put(Boolean.class, t);
		t = (v, f, o) -> Character.valueOf(v.charAt(0));
		_transformers.put(char.class, t);
		_transformers.put(Character.class, t);
		_transformers.put(JSONObject.class, (v, f, o) -> new JSONObject(v));
		_transformers.put(JSONArray.class, (v, f, o) -> new JSONArray(v));
	}
	
	public static PropertyTransformer<?> getTransformer(Field field)
	{
		return getTransformer(field.getType());
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PropertyTransformer<?> getTransformer(final Class<?> type)
	{
		synchronized(_transformers)
		{
			PropertyTransformer<?> t = _transformers.get(type);
			if(t != null || _transformers.containsKey(type))
				return t;
			
			if(type.isEnum())
				t = (v, f, o) -> Enum.valueOf((Class) type, v.trim());
			else if(type.isArray() && getTransformer(type.getComponentType()) != null)
			{
				final PropertyTransformer<?> ct = getTransformer(type.getComponentType());
				t = (v, f, o) -> {
					String[] items;
					String s = v.trim();
					if(s.startsWith("["))
					{
						JSONArray a = new JSONArray(s);
						items = new String[a.length()];
						for(int i = 0; i < items.length; i++)
							items[i] = a.get(i) == null ? null : a.get(i).toString();
					}
					else
						items = s.isEmpty() ? new String[0] : s.split(",");
					Object arr = Array.newInstance(type.getComponentType(), items.length);
					for(int i = 0; i < items.length; i++)
						Array.set(arr, i, items[i] == null ? null : ct.transform(items[i], null, null));
					return arr;
				};
			}
			else if(JObject.class.isAssignableFrom(type))
				t = (v, f, o) -> {
					try
					{
						// a field that already holds an object loads into it
						Object jo = (f != null && o != null && f.getType() == type) ? f.get(o) : null;
						if(jo == null)
							jo = type.getDeclaredConstructor().newInstance();
						((JObject) jo).load(v);
						return jo;
					}
					catch(ReflectiveOperationException e)
					{
						throw new IllegalArgumentException("Can't create " + type.getName(), e);
					}
				};
			_transformers.put(type, t);
			return t;
		}
	}
}

/*
 * Binds Java objects to JSON by reflection over fields marked with JSONField, in both directions.
 * load reads each marked field's JSON key and fills the field through a named setter, a collection
 * or map of nested elements, Base64 bytes, a transformer, Java deserialization or a nested load.
 * store builds a JSONObject from the same fields, or a JSONArray for iterables and maps. Both
 * first call buildFieldList and then getFieldList, which share the static per-class cache of
 * marked fields. A JObject's onLoad hook runs only after every field loads without an exception.
 */
package melvavik.json;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class JObject
{
	/**
	 * When a field's set() or get() equals this marker, load or store skips that field.
	 */
	public static final String METHOD_NONE = "**NONE**";
	
	/**
	 * Cache from class to the JSONField fields it declares itself, not inherited ones; it is read
	 * and written only inside the synchronized static methods below.
	 */
	private static Map<Class<?>,Collection<Field>> _fields = new HashMap<Class<?>,Collection<Field>>();
	
	/**
	 * Setter parameter types, tried in this order by load; the first that matches decides how the
	 * JSON value is converted.
	 */
	private static final Class<?>[] TYPES = new Class<?>[]{float.class, long.class, int.class, String.class};
	
	/**
	 * Adds a cache entry for each class from obj's class up to, but not including, Object. Classes
	 * already cached are skipped, but the walk still goes on to their superclasses.
	 */
	private static synchronized void buildFieldList(Object obj)
	{
		Class<?> c = obj.getClass();
		while(c != Object.class)
		{
			try
			{
				if(!_fields.containsKey(c))
				{
					ArrayList<Field> fields = new ArrayList<Field>();
					// The list is registered before it is filled, so a class with no marked fields
					// still gets an empty entry and is not scanned again.
					_fields.put(c, fields);
					for(Field field : c.getDeclaredFields())
					{
						if(field.isAnnotationPresent(JSONField.class))
						{
							fields.add(field);
						}
					}
				}
			}
			finally
			{
				c = c.getSuperclass();
			}
		}
	}
	
	/**
	 * The JSON name of an annotated field: the annotation's name, or else the field's name without
	 * its leading underscore.
	 */
	private static String jsonName(Field field)
	{
		String name = field.getAnnotation(JSONField.class).name();
		return name.isEmpty() ? field.getName().replaceFirst("^_", "") : name;
	}
	
	/**
	 * Joins the cached lists from c upward, so subclass fields come before superclass fields; a
	 * class with no entry adds nothing, which is why buildFieldList must run first.
	 */
	private static synchronized Collection<Field> getFieldList(Class<?> c)
	{
		ArrayList<Field> fields = new ArrayList<Field>();
		while(c != Object.class)
		{
			try
			{
				if(_fields.containsKey(c))
				{
					fields.addAll(_fields.get(c));
				}
			}
			finally
			{
				c = c.getSuperclass();
			}
		}
		return fields;
	}
	
	public static boolean load(Object obj, String str)
	{
		return load( obj, new JSONObject(str) );
	}
	
	
	/**
	 * Searches declared methods, private ones included, from obj's class upward and returns the
	 * first match; null when no class below Object declares it.
	 */
	private static Method getMethod( Object obj, String method_name, Class<?>... args )
	{
		Class<?> c = obj.getClass();
		while(c != Object.class)
		{
			try
			{
				return c.getDeclaredMethod(method_name, args);
			}
			catch (NoSuchMethodException ex)
			{
				// not declared here, look in the superclass
			}
			finally
			{
				c = c.getSuperclass();
			}
		}
		return null;
	}
	
	/**
	 * Returns false for a null object or on the first exception. Fields set before the failure
	 * keep their new values.
	 */
	public static boolean load(Object obj, JSONObject src)
	{
		if(obj == null)
		{
			return false;
		}
		
		buildFieldList(obj);
		
		Collection<Field> fields = getFieldList(obj.getClass());
		
		for(Field field : fields)
		{
			try
			{
				JSONField jfield = field.getAnnotation(JSONField.class);
				if(jfield.set().equals(METHOD_NONE))
				{
					continue;
				}
				
				String jfield_name = jsonName(field);
				// A key absent from the JSON leaves the field unchanged.
				if (src.has(jfield_name))
				{
					field.setAccessible(true);
					
					// With a named setter, the JSON value is converted to the setter's parameter
					// type. If no setter matches any type, method stays null, the call below
					// throws, and load returns false.
					if(!jfield.set().isEmpty())
					{
						try
						{
							Class<?> ptype = String.class;
							Method method = null;
							try
							{
								for(Class<?> t : TYPES)
								{
									method = getMethod(obj, jfield.set(), t);
									if(method != null)
									{
										ptype = t;
										break;
									}
								}
							}
							catch(NumberFormatException e) { method = getMethod(obj, jfield.set(), String.class); }
							
							method.setAccessible(true);
							
							// Example: a setter taking int gets src.getInt(name); a float setter
							// gets getDouble narrowed to float; a String setter gets the value's
							// text.
							Object ret = (ptype == int.class) ?	method.invoke(obj, src.getInt(jfield_name)) :
								(ptype == long.class) ? method.invoke(obj, src.getLong(jfield_name)) :
									(ptype == float.class) ? method.invoke(obj, (float)src.getDouble(jfield_name)) :
										method.invoke(obj, src.get(jfield_name).toString() );
										
							// A setter that returns a value works as a converter: its result is
							// assigned to the field.
							if(!method.getReturnType().toString().equals("void"))
							{
								field.set(obj, ret);
							}
							continue;
						}
						catch(Exception e)
						{
							e.printStackTrace();
							return false;
						}
					}
					
					Object value = field.get(obj);
					// The collection or map must already exist in the field; elements are added to
					// it, not to a new container.
					if (value != null && field.isAnnotationPresent(JSONCollection.class))
					{	
						Class<?> elemClass = field.getAnnotation(JSONCollection.class).elementClass();
						JSONArray a = src.getJSONArray(jfield_name);
						Field keyField = null;
						String keyFieldName = field.getAnnotation(JSONCollection.class).mapKeyField();
						String requestFieldName = "";
						if(!keyFieldName.isEmpty())
						{
							// The map key field is looked up only on the element class itself; its
							// JSON name is used to find existing entries.
							keyField = elemClass.getDeclaredField(keyFieldName);
							keyField.setAccessible(true);
							if(keyField.isAnnotationPresent(JSONField.class))
							{
								requestFieldName = jsonName(keyField);
							}
						}
						
						for(int i = 0; i < a.length(); i++)
						{
							Object jo = a.get(i);
							JSONObject json = null;
							if (jo instanceof JSONObject)
							{
								json = (JSONObject)jo;
								Object o = null;
								
								// if object has field class parameter and field type constains collection try to query for object, if not exists create one.
								if (value instanceof Map && field.getAnnotation(JSONCollection.class).tryLoadExists() && !requestFieldName.isEmpty() && json.has(requestFieldName))
								{
									// With tryLoadExists, an element whose key is already in the
									// map and holds a JObject is reloaded in place instead of
									// being replaced.
									Object key = json.get(requestFieldName);
									Object obj2 = ((Map<?,?>)value).get(key);
									
									if(obj2 != null && obj2 instanceof JObject)
									{
										((JObject)obj2).load(json);
										continue;
									}
								}
								
								try
								{
									// A constructor taking the owner object is tried first, so
									// inner-class elements get their enclosing instance; otherwise
									// the no-arg constructor is used.
									o = elemClass.getConstructor(obj.getClass()).newInstance(obj);
								}
								catch (Exception e)
								{
									o = elemClass.newInstance();
								}

								// An element is kept only if its own load succeeds.
								if (load(o, json))
								{
									if (value instanceof Collection)
									{
										((Collection<Object>) value).add(o);
									}
									else if (value instanceof Map<?,?>)
									{
										keyField.setAccessible(true);
										// The map key is read after loading, so it comes from the
										// element's loaded field; elements whose key is null are
										// dropped.
										Object k = keyField.get(o);
										if(k != null)
										{
											((Map<Object,Object>)value).put(k, o);	
										}
									}
								}
							}
							else
							{
								// The first element that is not a JSON object ends the loop, so
								// the elements after it are ignored.
								break;
							}
						}
						continue;
					}
					
					PropertyTransformer transform_method = TransformFactory.getTransformer(field);
					// byte[] is checked before Serializable because arrays are Serializable too.
					if(field.getType() == byte[].class)
					{
						field.set(obj, Base64.decode( src.get(jfield_name).toString() ));
					}		
					else if(transform_method != null)
					{
						field.set(obj, transform_method.transform( src.get(jfield_name).toString(), field, obj ));
					}
					else if( Serializable.class.isAssignableFrom(field.getType()) )
					{
						// The text is Base64 of a Java serialization stream; resolveClass below is
						// called for each class descriptor in it, nested objects included.
						ByteArrayInputStream bais = new ByteArrayInputStream( Base64.decode( src.getString(jfield_name)) );
						final Class<?> type = field.getType();
						ObjectInputStream ois = new ObjectInputStream( bais )
						{
							// Only the field's (element) type with its super- and subclasses, and the
							// java.lang, java.util and java.math classes, are read from the text.
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
							{
								// e and t are the component types with all array levels removed,
								// so MyType[] is compared as MyType.
								Class<?> c = super.resolveClass(desc), e = c, t = type;
								while(e.isArray())
									e = e.getComponentType();
								while(t.isArray())
									t = t.getComponentType();
								// Example: for a field of type ArrayList, java.util.ArrayList
								// passes the package rule; an element class from another package
								// passes only if it is related to ArrayList. The pattern admits no
								// subpackages.
								if(e.isPrimitive() || e.isAssignableFrom(t) || (!t.isInterface() && t != Object.class && t.isAssignableFrom(e))
									|| e.getName().matches("java\\.(lang|util|math)\\.[^.]+"))
									return c;
								throw new InvalidClassException(desc.getName(), "not a " + type.getName());
							}
						};
						field.set(obj, ois.readObject());
						ois.close();
						bais.close();
					}
					else if(value instanceof JSONable)
					{
						load(value, src.getJSONObject(jfield_name));
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		// onLoad runs only after every field has loaded without an exception.
		if(obj instanceof JObject)
		{
			((JObject)obj).onLoad();
		}
		return true;
	}

	/**
	 * Returns null for null input or when any field fails.
	 */
	public static JObject store( Object obj)
	{
		if(obj == null)
		{
			return null;
		}

		// Maps store only their values, so keys are lost; null elements are skipped.
		if( obj instanceof Iterable<?> || obj instanceof Map<?,?> )
		{
			JSONArray src = new JSONArray();
			Iterator<?> it;
			if(obj instanceof Map<?,?>)
			{
				it = ((Map<?,?>) obj).values().iterator();
			}
			else
			{
				it = ((Iterable<?>) obj).iterator();
			}
			while(it.hasNext())
			{
				Object o = it.next();
				if(o != null) src.put( store(o) );

			}
			return src;
		}

		buildFieldList(obj);

		JSONObject jo = new JSONObject();
		Collection<Field> fields = getFieldList(obj.getClass());

		for (Field field : fields)
		{
			try
			{
				JSONField jfield = field.getAnnotation(JSONField.class);
				// A field whose value is null, or that fits none of the branches below, is left
				// out of the JSON.
				if(jfield.get().equals(METHOD_NONE))
				{
					continue;
				}
				
				String field_name = jsonName(field);
				// The field's previous accessibility is restored in the finally block, even on
				// failure.
				boolean old_access = field.isAccessible();
				field.setAccessible( true );
				try
				{
					Object value = field.get(obj);
					// A named getter is called with no arguments, and its non-null result is
					// stored as returned; if the getter is missing, the whole store returns null.
					if(!jfield.get().isEmpty())
					{
						Method method = getMethod(obj, jfield.get());
						if(method == null)
						{
							throw new Exception("Method " + jfield.get() + " not found");
						}
						method.setAccessible(true);
						Object ret_value = method.invoke(obj);
						if(ret_value != null) jo.put(field_name, ret_value);
					}
					else if(value != null)
					{
						if(value instanceof Iterable<?> || value instanceof Map<?, ?> || value instanceof JSONable)
						{
							jo.put(field_name, store(value));
						}
						else if(field.getType() == byte[].class)
						{
							jo.put(field_name, Base64.encodeBytes((byte[]) value));
						}
						else if(TransformFactory.getTransformer(field.getType()) != null )
						{
							// Values of types with a transformer are stored unchanged, not
							// Serialized.
							jo.put(field_name, value);	
						}
						else if(value instanceof Serializable)
						{
							// Written as Base64 of the Java serialization bytes, which is the form
							// the Serializable branch of load reads.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream oos     = new ObjectOutputStream(baos);
							oos.writeObject(value);
							oos.close();
							jo.put(field_name, Base64.encodeBytes(baos.toByteArray()));
							baos.close();
						}
					}
				}
				finally
				{
					field.setAccessible( old_access );
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return jo;
	}
	
	public boolean load(JSONObject src)
	{
		return load(this, src);
	}
	
	/**
	 * A JSONException from parsing is printed and reported as false, unlike the static
	 * load(Object, String).
	 */
	public boolean load(String src)
	{
		try
		{
			return this.load(new JSONObject(src));	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}

	}
	
	public JObject store()
	{
	 	return store(this);
	}
	
	@Override
	public abstract String toString();
	
	/**
	 * Hook for subclasses, called at the end of a load that succeeded.
	 */
	protected void onLoad(){}
	protected void onStore(){}
	
	public abstract Object get(int index);
	
	public abstract int length();

	public abstract JObject put(String name, Object v);

	public abstract JObject put(int index, Object v);

}

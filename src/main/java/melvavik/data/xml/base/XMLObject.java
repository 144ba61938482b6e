/*
 * Loads annotated fields of a subclass from a DOM node by reflection. On the first load of each
 * class, the XmlField fields of that class and its superclasses are grouped by node name and
 * cached in the static _fieldMap, with an empty name stored under NODE. load fills the NODE group
 * from the node itself and the other groups from child nodes of matching name. It then calls
 * readNode for the node and for each element child, marks the object loaded and runs onLoadImpl,
 * which by default calls onLoad.
 */
package melvavik.data.xml.base;

import melvavik.annotations.XmlField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.json.JSONObject;
import melvavik.utils.JarUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public abstract class XMLObject
{
	public static final String NODE = "**NODE**";
	
	/**
	 * Binds one annotated field to its source: the node text or the attribute named by
	 * propertyName, optionally passed through a set method looked up by name.
	 */
	private static class XMLFieldWrapper
	{
		private Field _f;
		private String _prop;
		private Method _setter;
		
		public XMLFieldWrapper(Field field, XMLObject obj)
		{
			_f = field;
			XmlField f = field.getAnnotation(XmlField.class);
			_prop = f.propertyName();
			
			if(!f.set().isEmpty())
			{
				_setter = JarUtils.getMethod(obj.getClass(), f.set());
				if(_setter != null)
					_setter.setAccessible(true);
				else
					System.err.println("Can't find method " + f.set() + " for field " + field.getName() + " in " + obj.getClass().getName());
			}
		}
		
		/**
		 * A field already holding an XMLObject or XMLCollector loads it from the node. Otherwise
		 * the text or attribute value goes to the setter, into a JSONObject, or through a
		 * PropertyTransformer chosen for the field. A missing attribute leaves the field
		 * unchanged.
		 */
		public void set(Node n, XMLObject obj)
		{
			try
			{
				Object v = _f.get(obj);
				if(v instanceof XMLObject)
				{
					((XMLObject) v).load(n);
					return;
				}
				if(v instanceof XMLCollector<?>)
				{
					((XMLCollector<?>) v).load(n);
					return;
				}
				
				String s = n.getTextContent();
				if(!_prop.isEmpty())
				{
					Node nn = n.getAttributes().getNamedItem(_prop);
					if(nn == null)
						return;
					s = nn.getNodeValue();
				}
				
				if(_setter != null)
				{
					// setters taking a Node get the node itself, others get the text
					Object arg = n;
					// Only the first parameter type is checked, so the setter is expected to take
					// exactly one argument.
					if(_setter.getParameterTypes()[0] != Node.class)
						arg = s;
					if(arg == null || arg.toString().isEmpty())
						return;
					Object vo;
					if(Modifier.isStatic(_setter.getModifiers()))
						vo = _setter.invoke(null, arg);
					else
						vo = _setter.invoke(obj, arg);
					// A null result, as from a void setter, leaves the field as it is; any other
					// result is stored in the field.
					if(vo != null)
						_f.set(obj, vo);
					return;
				}
				if(s == null || s.isEmpty())
					return;
				
				if(v instanceof JSONObject)
				{
					JSONObject.load(v, s);
					return;
				}
				
				PropertyTransformer trans = TransformFactory.getTransformer(_f);
				if(trans != null)
					_f.set(obj, trans.transform(s, _f, obj));
				else
					throw new Exception("Transformer for type " + _f.getType().getName() + " does not exists");
			}
			catch(Exception e)
			{
				// Errors are handled per field, so the remaining fields still load.
				System.err.println("Error setting field " + _f.getName() + " in " + obj.getClass().getSimpleName() + ":");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Per-class field cache built on the first load, under the map's lock; recycle() empties it.
	 */
	private static Map<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>> _fieldMap = Collections.synchronizedMap(new HashMap<>());
	
	private boolean _loaded;
	
	public void load(Node n)
	{
		Map<String, Collection<XMLFieldWrapper>> mf;
		// The lock covers both the lookup and the build, so two threads loading the same class for
		// the first time do not both scan it.
		synchronized(_fieldMap)
		{
			mf = _fieldMap.get(getClass());
			if(mf == null)
			{
				mf = new HashMap<>();
				_fieldMap.put(getClass(), mf);
			
				// The walk stops before XMLObject and visits subclass fields first, so within a
				// group a subclass field is set before a superclass field of the same node name.
				for(Class<?> c = getClass(); c != XMLObject.class; c = c.getSuperclass())
					for(Field f : c.getDeclaredFields())
						try
					{
						if(f.isAnnotationPresent(XmlField.class))
						{
							f.setAccessible(true);
							String name = f.getAnnotation(XmlField.class).nodeName();
							if(name.isEmpty())
								name = NODE;
						
							Collection<XMLFieldWrapper> fw = mf.get(name);
							if(fw == null)
							{
								fw = new ArrayList<>();
								mf.put(name, fw);
							}
							// The setter is looked up on this object's class, which is the class
							// the group map is cached under.
							fw.add(new XMLFieldWrapper(f, this));
						}
					}
					catch(Exception e)
					{
						System.err.println("Error while building field list for " + c.getName() + ":");
						e.printStackTrace();
						// Returning here ends this load before any value is read, and the partly
						// built map stays in _fieldMap for later loads of the class.
						return;
					}
			}
		}
		
		Collection<XMLFieldWrapper> fw = mf.get(NODE);
		if(fw != null)
			for(XMLFieldWrapper f : fw)
				f.set(n, this);
		
		readNode(n, true);
		
		// Every child, text and comment nodes included, is looked up by node name, but readNode
		// sees only element children.
		for(Node ch = n.getFirstChild(); ch != null; ch = ch.getNextSibling())
		{
			fw = mf.get(ch.getNodeName());
			if(fw != null)
				for(XMLFieldWrapper f : fw)
					f.set(ch, this);
			
			if(ch.getNodeType() == Node.ELEMENT_NODE)
				readNode(ch, false);
		}
		
		// Set before onLoadImpl, so onLoad already sees isLoaded() as true.
		_loaded = true;
		
		onLoadImpl();
	}
	
	protected void onLoadImpl()
	{
		onLoad();
	}
	
	protected void onLoad()
	{}
	
	protected void readNode(Node n, boolean first)
	{}
	
	public boolean isLoaded()
	{
		return _loaded;
	}
	
	/**
	 * After this, the next load of each class rescans its fields and looks up its setters again.
	 */
	public static void recycle()
	{
		_fieldMap.clear();
	}
}

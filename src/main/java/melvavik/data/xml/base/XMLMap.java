/*
 * Keeps XML-loaded elements in a hash map keyed by a value that subclasses derive from each
 * element through getKey. Children named _node become new instances of the element class through
 * its no-arg constructor and are put into the map as XMLList.load adds them.
 */
package melvavik.data.xml.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

public abstract class XMLMap<K, V extends XMLObject> extends XMLList implements Iterable<V>
{
	private Map<K, V> _map = new HashMap<>();
	private String _node;
	private Class<V> _elementClass;
	
	public XMLMap(String node, Class<V> eClass)
	{
		_node = node;
		_elementClass = eClass;
	}
	
	@Override
	public Iterator<V> iterator()
	{
		// Iteration follows HashMap order, not document order.
		return _map.values().iterator();
	}
	
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}
	
	public V get(Object key)
	{
		return _map.get(key);
	}
	
	public boolean containsKey(Object key)
	{
		return _map.containsKey(key);
	}
	
	public int size()
	{
		return _map.size();
	}
	
	@Override
	protected XMLObject createNew(String nodeName, NamedNodeMap attrs)
	{
		if(nodeName.equals(_node))
			try
		{
				if(_elementClass != null)
					return _elementClass.newInstance();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void addObject(XMLObject obj)
	{
		// getKey runs after the element has loaded itself. An element whose key equals an earlier
		// one replaces it, so size counts distinct keys.
		_map.put(getKey((V) obj), (V) obj);
	}
	
	protected abstract K getKey(V value);
}

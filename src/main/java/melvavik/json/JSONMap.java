/*
 * A Map that also extends JObject, passing every Map operation to a private HashMap. length
 * reports the map's size; the indexed get and the name and index puts return null and leave the
 * map unchanged.
 */
package melvavik.json;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JSONMap<K, V> extends JObject implements Map<K, V>
{
	private Map<K, V> _inner = new HashMap<K, V>();

	@Override public int size() { return _inner.size(); }

	@Override public boolean isEmpty() { return _inner.isEmpty(); }

	@Override public boolean containsKey(Object key) {return _inner.containsKey(key); }

	@Override public boolean containsValue(Object value) { return _inner.containsValue(value); }

	@Override public V get(Object key) { return _inner.get(key); }

	@Override public V put(K key, V value) { return _inner.put(key, value); }

	@Override public V remove(Object key) { return _inner.remove(key); }

	@Override public void putAll(Map<? extends K, ? extends V> m) { _inner.putAll(m); }

	@Override public void clear() { _inner.clear(); }

	@Override public Set<K> keySet() { return _inner.keySet(); }

	@Override public Collection<V> values()  { return _inner.values(); }

	@Override public Set<java.util.Map.Entry<K, V>> entrySet() {return _inner.entrySet(); }
	
	@Override public int length() { return size(); }


	@Override public Object get(int index) { return null; }
	
	@Override public JObject put(String name, Object v) { return null; }

	@Override public JObject put(int index, Object v) { return null; }

	/**
	 * store treats this as a Map, so the text is a JSON array of the stored values without their
	 * keys.
	 */
	@Override public String toString() {return store().toString(); }



}

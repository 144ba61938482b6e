/*
 * Stores database objects in a Trove int-keyed map, with each object's hashCode() as its key, and
 * exposes them as a Collection. Every lookup, add and removal goes through that hashCode, so two
 * objects with equal hashes replace each other. Removing an entry also calls the object's own
 * remove(), and clear() deletes every element in the database before emptying the map. Iteration
 * runs over a snapshot of the keys taken when the iterator is created and skips keys removed
 * since.
 */
package melvavik.database;

import melvavik.logger.Logger;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Реализация Collection и Map с целочисленным ключем
 */
public class DBHashMap<E extends DBObject> implements IStoreable, Collection<E>
{
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);
	
	private TIntObjectMap<E> _map;
	private Class<E> _instanceClass;
	
	public DBHashMap()
	{
		this(false);
	}
	
	public DBHashMap(boolean synchronizedByThread)
	{
		_map = new TIntObjectHashMap<>();
		// When requested, Trove wraps the map so each call is synchronized; the iterator locks the
		// map only while copying its keys.
		if (synchronizedByThread)
			_map = TCollections.synchronizedMap(_map);
	}
	
	/**
	 * The supplied map is used as given, with no synchronization option.
	 */
	public DBHashMap(TIntObjectMap<E> map)
	{
		_map = map;
	}

	public DBHashMap(Class<E> instanceClass)
	{
		this(instanceClass,false);
	}
	
	public DBHashMap(Class<E> instanceClass,boolean synchronizedByThread)
	{
    		this(synchronizedByThread);
    		_instanceClass = instanceClass;
    	}
	
	public DBHashMap(TIntObjectMap<E> map,Class<E> instanceClass)
	{
		this(map);
		_instanceClass = instanceClass;
	}
	
	@Override
	public boolean store(Connection con)
	{
		for (E e: this)
		{
			e.store(con);
		}
		return true;
	}
	
	@Override
	public boolean remove(Connection con)
	{
		for (E e: this)
		{
			if (!e.remove(con))
				return false;
		}
		_map.clear();
		return true;
	}
	
	@Override
	public boolean load(ResultSet rset)
	{
		try
		{
			do
			{
				E e;
				if (_instanceClass != null)
					e = _instanceClass.newInstance();
				else
					e = constructElement(rset);
				
				if (e == null)
					continue;
				
				// The key is read only after load has filled the element.
				if (e.load(rset))
					put(e.hashCode(), e);
			}
			while (rset.next());
			return true;
		}
		catch (Exception e)
		{
			_log.error("Error loading " + getClass().getName() + ":", e);
			return false;
		}
	}
	
	public E put(int key, E e)
	{
		return _map.put(key, e);
	}
	
	public E remove(int key)
	{
		E e = _map.remove(key);
		// Only an entry that was actually present triggers DBObject.remove(), so removing an
		// unknown key has no side effect.
		if (e != null)
			e.remove();
		return e;
	}
	
	public E remove(E e)
	{
		if (e == null)
			return null;
		return remove(e.hashCode());
	}
	
	@Override
	public void clear()
	{
		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				remove(con);
			}
			finally
			{
				con.close();
			}
		}
		catch (SQLException e)
		{
			_log.error("Error clearing " + getClass().getName() + ":", e);
		}
	}
	
	@Override
	public boolean add(E e)
	{
		if (e == null)
			return false;
		// Returns false when an entry with the same hashCode already existed, but the new element
		// still replaces it.
		return put(e.hashCode(), e) == null;
	}
	
	public E get(int key)
	{
		return _map.get(key);
	}
	
	public boolean containsKey(int key)
	{
		return _map.containsKey(key);
	}
	
	@Override
	public Iterator<E> iterator()
	{
		return new MapIterator();
	}
	
	public void forEachValue(TObjectProcedure<E> procedure)
	{
		_map.forEachValue(procedure);
	}
	
	@Override
	public int size()
	{
		return _map.size();
	}
	
	@Override
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}
	
	@Override
	public boolean contains(Object o)
	{
		if (o == null)
			return false;
		// Any object whose hashCode matches a stored key counts as contained.
		return _map.containsKey(o.hashCode());
	}
	
	@Override
	public Object[] toArray()
	{
		return _map.valueCollection().toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a)
	{
		return _map.valueCollection().toArray(a);
	}
	
	@Override
	public boolean remove(Object o)
	{
		if (o == null)
			return false;
		return remove(o.hashCode()) != null;
	}
	
	@Override
	public boolean containsAll(Collection<?> c)
	{
		for (Iterator<?> it=c.iterator();it.hasNext();)
			if (!contains(it.next()))
				return false;
		return true;
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		for (E e: c)
			add(e);
		// Reports true whatever add returned for each element.
		return true;
	}
	
	@Override
	public boolean removeAll(Collection<?> c)
	{
		for (Object e: c)
			remove(e);
		return true;
	}
	
	protected E constructElement(ResultSet rset)
	{
		return null;
	}
	
	/*
	 * Unsupported operations
	 */
	@Override
	public boolean retainAll(Collection<?> c)
	{
		return false;
	}
	
	private class MapIterator implements Iterator<E>
	{
		/**
		 * -1 before the first next(); afterwards it is the position of the key last returned.
		 */
		private int _index = -1;
		private int[] _keys;
		
		private MapIterator()
		{
			synchronized (_map)
			{
				// Keys are captured once, while holding the map's lock, so this iterator never
				// sees entries added later.
				_keys = Arrays.copyOf(_map.keys(), _map.keys().length);
			}
		}

		@Override
		public boolean hasNext()
		{
			return getNextIndex() < _keys.length;
		}
		
		@Override
		public E next()
		{
			_index = getNextIndex();
			if(_index < _keys.length)
				return get(_keys[_index]);
			return null;
		}
		
		@Override
		public void remove()
		{
			if(_index >= 0 && _index <= _keys.length)
				DBHashMap.this.remove(_keys[_index]);
		}
		
		/**
		 * Scans forward from _index for the next key still in the map and returns _keys.length + 1
		 * when none remains, which makes hasNext false and next() return null. Example: keys
		 * {3,7,9}, 7 removed, _index 0 gives index 2.
		 */
		private int getNextIndex()
		{
			int index = _index;
			while(true)
			{
				if(++index >= _keys.length)
					break;
				if(DBHashMap.this.containsKey(_keys[index]))
					return index;
			}
			return _keys.length + 1;
		}
		
	}
}

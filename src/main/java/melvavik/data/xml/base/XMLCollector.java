/*
 * Collects XMLObject elements built from DOM nodes by reflection, for use as a field value that
 * XMLObject fills. The constructors decide which constructor of the element class createNew will
 * call. A constructor taking the encloser's exact class is preferred; otherwise the public no-arg
 * one is used. Each load call creates one element from the given node, lets it load itself from
 * that same node and appends it, so it adds at most one element.
 */
package melvavik.data.xml.base;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLCollector<E extends XMLObject> implements Collection<E>, Serializable
{
	private static final long serialVersionUID = 8039891741029989882L;
	private List<E> _list = new ArrayList<>();
	/**
	 * createNew prefers _param_ctor whenever it is set and falls back to this one.
	 */
	private Constructor<E> _simple_ctor = null;
	private Constructor<E> _param_ctor = null;
	private Object _encloser;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public XMLCollector(Class<E> clazz)
	{
		// A null class leaves both constructors null, so createNew returns null and load adds
		// nothing.
		if(clazz != null)
			try
		{
				_simple_ctor = clazz.getConstructor();
				_simple_ctor.setAccessible(true);
		}
		catch(Exception e1)
		{
			System.err.println("Error while search default ctor for " + clazz.getName());
			_simple_ctor = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public XMLCollector(Class<E> clazz, Object encloser)
	{
		_encloser = encloser;
		try
		{
			// getConstructor finds only public constructors whose parameter is exactly the
			// encloser's runtime class, so one declared for a supertype of it is not found.
			_param_ctor = clazz.getConstructor(encloser.getClass());
			_param_ctor.setAccessible(true);
		}
		catch(NoSuchMethodException e)
		{
			try
			{
				// Reached only when the encloser-taking constructor is missing; if the no-arg one
				// is missing too, both stay null.
				_simple_ctor = clazz.getConstructor();
			}
			catch(Exception e1)
			{
				System.err.println("Error while search default ctor for " + clazz.getName());
			}
		}
	}
	
	@Override
	public int size()
	{
		return _list.size();
	}
	
	@Override
	public boolean isEmpty()
	{
		return _list.isEmpty();
	}
	
	@Override
	public boolean contains(Object o)
	{
		return _list.contains(o);
	}
	
	@Override
	public Iterator<E> iterator()
	{
		return _list.iterator();
	}
	
	@Override
	public Object[] toArray()
	{
		return _list.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a)
	{
		return _list.toArray(a);
	}
	
	@Override
	public boolean add(E e)
	{
		return _list.add(e);
	}
	
	@Override
	public boolean remove(Object o)
	{
		return false;
	}
	
	@Override
	public boolean containsAll(Collection<?> c)
	{
		return _list.containsAll(c);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		return _list.addAll(c);
	}
	
	@Override
	public boolean removeAll(Collection<?> c)
	{
		return false;
	}
	
	@Override
	public boolean retainAll(Collection<?> c)
	{
		return _list.retainAll(c);
	}
	
	@Override
	public void clear()
	{}
	
	public void addObject(XMLObject o)
	{
		_list.add((E) o);
	}
	
	public void load(Node n)
	{
		// This class's createNew ignores the name and attributes, but subclasses can use them to
		// choose per node.
		E e = createNew(n.getNodeName(), n.getAttributes());
		if(e != null)
		{
			e.load(n);
			add(e);
		}
	}
	
	protected E createNew(String nodeName, NamedNodeMap attrs)
	{
		try
		{
			if(_param_ctor != null)
				return _param_ctor.newInstance(_encloser);
			else if(_simple_ctor != null)
				return _simple_ctor.newInstance();
		}
		catch(Exception e)
		{
			// Instancing errors are printed and give null, so load skips that node.
			System.err.println("Error whie instancing class : ");
			e.printStackTrace();
		}
		return null;
	}
	
	public E get(int index)
	{
		return _list.get(index);
	}
	
	public int indexOf(E e)
	{
		return _list.indexOf(e);
	}
}

/*
 * Holds a list of XML-loaded elements that is filled from the child nodes of one element and can
 * be written to and read from a binary stream. During XMLList.load, each child whose node name
 * equals _nodeName becomes a new element through createNew and is passed to addObject. createNew
 * uses the element class's no-arg constructor, or constructElement when no class was given.
 * writeExternal and readExternal share one layout: the serialVersionUID, the element count, then
 * for each element its class name length, the name bytes and the element's own externalized data.
 */
package melvavik.data.xml.base;

import melvavik.utils.SizeOf;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.NamedNodeMap;

public class XMLCollection<E extends XMLObject> extends XMLList implements List<E>, Externalizable
{
	private static final long serialVersionUID = -7385698928641855185L;
	/**
	 * Backing store for every List read; addObject and add both append here, so elements stay in
	 * document order.
	 */
	private ArrayList<E> _list = new ArrayList<>();
	protected String _nodeName;
	/**
	 * When null, createNew builds elements through constructElement instead.
	 */
	private Class<? extends XMLObject> _clazz;
	
	public XMLCollection(String nodeName, Class<? extends XMLObject> clazz)
	{
		_nodeName = nodeName;
		_clazz = clazz;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected XMLObject createNew(String nodeName, NamedNodeMap attrs)
	{
		// Children with any other node name yield null, which XMLList.load skips.
		if(nodeName.equals(_nodeName))
		{
			try
			{
				if(_clazz == null)
					return constructElement();
				return _clazz.newInstance();
			}
			catch(Exception e)
			{
				// The failure is printed and null is returned, so a child that cannot be
				// instantiated is skipped and the rest of the load goes on.
				System.err.println("Error instancing " + _clazz.getName() + ": ");
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public void addObject(XMLObject o)
	{
		_list.add((E) o);
	}
	
	@Override
	public Iterator<E> iterator()
	{
		return _list.iterator();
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
	public boolean add(E e)
	{
		return _list.add(e);
	}
	
	@Override
	public void clear()
	{}
	
	@Override
	public boolean contains(Object o)
	{
		return _list.contains(o);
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
	
	/**
	 * Subclasses that pass a null class override this to build elements; returning null makes
	 * every matching child be skipped.
	 */
	protected E constructElement()
	{
		return null;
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
		return false;
	}
	
	@Override
	public E get(int index)
	{
		return _list.get(index);
	}
	
	@Override
	public E set(int index, E element)
	{
		return null;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The UID goes first so readExternal can reject a stream whose first long does not match.
		out.writeLong(serialVersionUID);
		out.writeInt(size());
		for(E e : this)
		{
			if(!(e instanceof Externalizable))
				throw new IOException("Non externalizible content");
			// getBytes() here and new String(b) in readExternal both use the platform default
			// charset, so writer and reader must share it.
			byte[] b = e.getClass().getName().getBytes();
			out.writeInt(b.length);
			out.write(b);
			((Externalizable) e).writeExternal(out);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// A stream reporting fewer available bytes than a long plus an int is rejected as
		// ClassNotFoundException rather than read.
		if(in.available() < (SizeOf.LONG + SizeOf.INT))
			throw new ClassNotFoundException();
		long d = in.readLong();
		if(d != serialVersionUID)
			throw new ClassNotFoundException();
		int l = in.readInt();
		// Each pass reads one record and counts l down, so a count of 0 or less reads nothing;
		// elements are appended after any already held.
		while(l > 0)
		{
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			Class<?> clazz = Class.forName(new String(b));
			try
			{
				XMLObject e = (XMLObject) clazz.newInstance();
				((Externalizable) e).readExternal(in);
				addObject(e);
				l--;
			}
			catch(Exception e)
			{
				// Any failure while instancing or reading an element is rethrown as
				// ClassNotFoundException carrying only the message. This includes a class that is
				// not an XMLObject or not Externalizable.
				throw new ClassNotFoundException(e.getMessage());
			}
		}
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends E> c)
	{
		return _list.addAll(index, c);
	}
	
	@Override
	public void add(int index, E element)
	{
		_list.add(index, element);
	}
	
	@Override
	public E remove(int index)
	{
		return null;
	}
	
	@Override
	public int indexOf(Object o)
	{
		return _list.indexOf(o);
	}
	
	@Override
	public int lastIndexOf(Object o)
	{
		return _list.lastIndexOf(o);
	}
	
	@Override
	public ListIterator<E> listIterator()
	{
		return _list.listIterator();
	}
	
	@Override
	public ListIterator<E> listIterator(int index)
	{
		return _list.listIterator(index);
	}
	
	@Override
	public List<E> subList(int fromIndex, int toIndex)
	{
		return _list.subList(fromIndex, toIndex);
	}
}

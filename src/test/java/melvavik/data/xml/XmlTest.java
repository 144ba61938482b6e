package melvavik.data.xml;

import static org.junit.Assert.*;

import melvavik.annotations.XmlField;
import melvavik.annotations.XmlFile;
import melvavik.data.xml.base.XMLCollection;
import melvavik.data.xml.base.XMLCollector;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLMap;
import melvavik.data.xml.base.XMLObject;
import melvavik.data.xml.base.XMLSimpleObject;
import melvavik.geometry.Point2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.NamedNodeMap;

public class XmlTest
{
	public enum Kind { A, B }
	
	public static class Item extends XMLObject
	{
		@XmlField(propertyName = "id")
		int _id;
		@XmlField(nodeName = "name")
		String _name;
		@XmlField(nodeName = "tags")
		String[] _tags;
		@XmlField(propertyName = "kind")
		Kind _kind;
		/**
		 * Read through parseSize: "2k" gives 2 * 1024 = 2048, and "3" gives 3.
		 */
		@XmlField(propertyName = "size", set = "parseSize")
		int _size;
		
		Integer parseSize(String s)
		{
			// Text that is not a number, with or without the k, throws NumberFormatException.
			return s.endsWith("k") ? Integer.parseInt(s.substring(0, s.length() - 1)) * 1024 : Integer.parseInt(s);
		}
	}
	
	public static class Items extends XMLMap<Integer, Item>
	{
		public Items()
		{
			super("item", Item.class);
		}
		
		@Override
		protected Integer getKey(Item value)
		{
			// Keys come from the id attribute, so items with equal ids share one map entry.
			return value._id;
		}
	}
	
	@XmlFile(fileName = "src/test/resources/melvavik/data/xml/list.xml")
	public static class ListFile extends XMLFile
	{
		@XmlField(propertyName = "version")
		int _version;
		@XmlField(nodeName = "points")
		XMLCollection<Point2D> _points = new XMLCollection<Point2D>("point", Point2D.class);
		@XmlField(nodeName = "items")
		Items _items = new Items();
		/**
		 * Item nodes are also collected here in a plain list, without keys.
		 */
		@XmlField(nodeName = "item")
		XMLCollector<Item> _collected = new XMLCollector<Item>(Item.class);
		/**
		 * Not annotated; filled through addObject with the nodes that createNew accepts.
		 */
		List<XMLSimpleObject> _options = new ArrayList<XMLSimpleObject>();
		
		@Override
		public void addObject(XMLObject obj)
		{
			// The cast holds because createNew builds only XMLSimpleObject.
			_options.add((XMLSimpleObject) obj);
		}
		
		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attrs)
		{
			// Other node names get null, so only option nodes reach _options.
			return nodeName.equals("option") ? new XMLSimpleObject() : null;
		}
	}
	
	public static class Mark extends XMLObject implements Externalizable
	{
		/**
		 * An empty external form, so the stream holds only the collection's own data.
		 */
		public void writeExternal(ObjectOutput out)
		{
		}
		
		public void readExternal(ObjectInput in)
		{
		}
	}
	
	@Test
	public void readsExternalFormFromShortReads() throws Exception
	{
		XMLCollection<Mark> marks = new XMLCollection<Mark>("mark", Mark.class);
		marks.add(new Mark());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			marks.writeExternal(out);
		}
		// a stream that hands over one byte per read
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())
		{
			// At most one byte per call, so readExternal has to loop until it has all it needs.
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// A fresh collection, so the size of 1 comes from the read alone.
		marks = new XMLCollection<Mark>("mark", Mark.class);
		marks.readExternal(in);
		assertEquals(1, marks.size());
	}
	
	@Test
	public void parsesAnnotatedFile()
	{
		ListFile f = new ListFile();
		f.parse();
		assertTrue(f.isLoaded());
		assertEquals(3, f._version);
		
		assertEquals(2, f._points.size());
		assertEquals(-3, f._points.get(1).getX());
		assertEquals(4, f._points.get(1).getY());
		
		assertEquals(2, f._items.size());
		assertEquals("seven again", f._items.get(7)._name);
		assertEquals(3, f._items.get(7)._size);
		Item eight = f._items.get(8);
		assertEquals(Kind.B, eight._kind);
		assertEquals(2048, eight._size);
		assertArrayEquals(new String[] { "a", "b" }, eight._tags);
		
		assertEquals(2, f._collected.size());
		assertEquals("two", f._collected.get(1)._name);
		assertEquals(6, f._collected.get(1)._size);
		// The kind field stays null when the file sets no kind.
		assertNull(f._collected.get(1)._kind);
		
		assertEquals(2, f._options.size());
		assertEquals("speed", f._options.get(0).getName());
		assertEquals(31, f._options.get(0).getIntValue());
		assertEquals("ratio", f._options.get(1).getName());
		// A delta of 0 is enough because 2.5 is exact in binary.
		assertEquals(2.5, f._options.get(1).getDoubleValue(), 0);
	}
}

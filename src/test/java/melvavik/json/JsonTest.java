/*
 * Tests the JSON package on three fronts: parsing and printing text with JSONObject and JSONArray,
 * rejecting bad input, and mapping annotated objects to JSON and back with JObject.store and
 * JObject.load. Bean covers renamed fields, enums, arrays, bytes, dates, getter and setter methods
 * named in the annotation, a read-only field, and element-typed lists, maps and nested objects.
 * Keyed covers a map keyed by a field other than the id. Probe counts its deserializations, so the
 * last test can show that a serialized object placed in a Date field is not turned into an object.
 */
package melvavik.json;

import static org.junit.Assert.*;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.crypt.Base64;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class JsonTest
{
	public enum Kind { A, B }
	
	public static class Item implements JSONable
	{
		/**
		 * Stored under id. An unnamed field such as _title is stored under title, its name without
		 * the underscore, as the keys used in these tests show.
		 */
		@JSONField(name = "id")
		public int _id;
		@JSONField
		public String _title;
		
		public Item() {}
		
		Item(int id, String title)
		{
			_id = id;
			_title = title;
		}
	}
	
	public static class Inner implements JSONable
	{
		@JSONField
		public double _ratio;
	}
	
	public static class Bean
	{
		@JSONField
		public String _name;
		@JSONField(name = "n")
		public int _count;
		@JSONField
		public long _big;
		@JSONField
		public boolean _flag;
		@JSONField
		public Kind _kind;
		@JSONField
		public String[] _tags;
		@JSONField
		public byte[] _data;
		@JSONField
		public Date _when;
		/**
		 * Written through label(), giving L:lab, and read back through label(String), which drops
		 * the first two characters, so the field round-trips to lab.
		 */
		@JSONField(get = "label", set = "label")
		public String _label;
		/**
		 * METHOD_NONE for set makes load skip the field, so it is stored but comes back null.
		 */
		@JSONField(set = JObject.METHOD_NONE)
		public String _readOnly;
		@JSONField
		@JSONCollection(elementClass = Item.class)
		public List<Item> _items = new ArrayList<Item>();
		/**
		 * Items keyed by their _id. The map prints as a JSON array of its elements, as the length
		 * check on m.toString shows.
		 */
		@JSONField
		@JSONCollection(elementClass = Item.class, mapKeyField = "_id")
		public JSONMap<Integer, Item> _byId = new JSONMap<Integer, Item>();
		@JSONField
		public Inner _inner = new Inner();
		
		String label()
		{
			return "L:" + _label;
		}
		
		String label(String s)
		{
			return s.substring(2);
		}
	}
	
	public static class Keyed
	{
		/**
		 * Keyed by each Item's _title; an element whose JSON has no title is left out.
		 */
		@JSONField
		@JSONCollection(elementClass = Item.class, mapKeyField = "_title", tryLoadExists = true)
		public JSONMap<String, Item> _byTitle = new JSONMap<String, Item>();
	}
	
	public static class Probe implements Serializable
	{
		static int read;
		
		/**
		 * Java serialization calls readResolve whenever it builds a Probe, so read counts
		 * deserializations.
		 */
		private Object readResolve()
		{
			read++;
			return this;
		}
	}
	
	@Test
	public void parsesAndPrintsNestedJson()
	{
		// Covers every escape kind, a negative int, a long past int range, an exponent, both
		// booleans, null, nested objects and arrays, and an empty array.
		String text = "{ \"s\" : \"a\\\"b\\\\c\\/d\\n\\u00e9\\t\", \"i\":-12, \"l\":12345678901, \"d\":2.5e3,"
			+ " \"t\":true, \"f\":false, \"z\":null, \"o\":{\"a\":[1,[2,{}],\"x\"]}, \"arr\":[] }";
		JSONObject o = new JSONObject(text);
		assertEquals("a\"b\\c/d\n\u00e9\t", o.getString("s"));
		assertEquals(-12, o.getInt("i"));
		assertEquals(12345678901L, o.getLong("l"));
		assertEquals(2500.0, o.getDouble("d"), 0);
		assertTrue(o.getBoolean("t"));
		assertFalse(o.getBoolean("f"));
		// An explicit null is a present key with a null value, while a missing key throws, as the
		// next test shows.
		assertTrue(o.has("z"));
		assertNull(o.get("z"));
		JSONArray a = o.getJSONObject("o").getJSONArray("a");
		assertEquals(3, a.length());
		assertEquals("x", a.getString(2));
		assertEquals(0, ((JSONArray) a.get(1)).getJSONObject(1).length());
		// The keys keep their insertion order: getKeyAt(0) is s, getKeyAt(8) is arr, and get(1)
		// reads the value of i by position.
		assertEquals(9, o.length());
		assertEquals("s", o.getKeyAt(0));
		assertEquals("arr", o.getKeyAt(8));
		assertEquals(-12, o.get(1));
		
		String printed = o.toString();
		// Printing, reparsing and printing again must give the same text.
		assertEquals(printed, new JSONObject(printed).toString());
		// put returns the object for chaining; null prints as null and an Object[] prints as an
		// array.
		assertEquals("{\"k\":\"q\\\"\\n\",\"n\":1.5,\"b\":false,\"x\":null,\"l\":[1,\"2\"]}",
			new JSONObject().put("k", "q\"\n").put("n", 1.5).put("b", false).put("x", null).put("l", new Object[] { 1, "2" }).toString());
		
		// put by index overwrites position 1, the value of i, and put with an existing key keeps
		// that key's position.
		o.put(1, 5);
		o.put("s", "t");
		assertEquals("s", o.getKeyAt(0));
		assertEquals(5, o.getInt("i"));
	}
	
	@Test
	public void rejectsMalformedTextAndWrongTypes()
	{
		// The cases are a missing close brace, a missing colon, an unquoted key, an array at top
		// level, a bad literal, an unclosed string, and trailing text.
		String[] bad = { "{\"a\":1", "{\"a\" 1}", "{a:1}", "[1]", "{\"a\":tru}", "{\"a\":\"x}", "{} x" };
		for(String s : bad)
			try
			{
				new JSONObject(s);
				fail(s);
			}
			catch(JSONException e)
			{
			}
		JSONObject o = new JSONObject("{\"a\":1}");
		try
		{
			// A value of the wrong type or a missing key throws JSONException rather than
			// returning null.
			o.getJSONObject("a");
			fail();
		}
		catch(JSONException e)
		{
		}
		try
		{
			o.get("b");
			fail();
		}
		catch(JSONException e)
		{
		}
	}
	
	@Test
	public void storesAndLoadsAnnotatedObject()
	{
		Bean b = new Bean();
		b._name = "x \"y\"";
		b._count = 7;
		b._big = 1L << 40;
		b._flag = true;
		b._kind = Kind.B;
		b._tags = new String[] { "p", "q,r" };
		b._data = new byte[] { 0, -1, 5, 127 };
		b._when = new Date(123456789L);
		b._label = "lab";
		b._readOnly = "ro";
		b._items.add(new Item(1, "one"));
		b._items.add(new Item(2, "two"));
		b._byId.put(Integer.valueOf(3), new Item(3, "three"));
		b._byId.put(Integer.valueOf(4), new Item(4, "four"));
		b._inner._ratio = 0.25;
		
		JSONObject jo = (JSONObject) JObject.store(b);
		// Byte arrays go out as Base64 text.
		assertEquals(Base64.encodeBytes(b._data), jo.getString("data"));
		assertEquals("L:lab", jo.getString("label"));
		assertEquals(7, jo.getInt("n"));
		assertEquals("B", jo.getString("kind"));
		assertEquals(2, jo.getJSONArray("items").length());
		assertEquals(0.25, jo.getJSONObject("inner").getDouble("ratio"), 0);
		
		Bean c = new Bean();
		assertTrue(JObject.load(c, jo.toString()));
		assertEquals(b._name, c._name);
		assertEquals(7, c._count);
		assertEquals(b._big, c._big);
		assertTrue(c._flag);
		assertEquals(Kind.B, c._kind);
		assertArrayEquals(b._tags, c._tags);
		assertArrayEquals(b._data, c._data);
		assertEquals(b._when, c._when);
		assertEquals("lab", c._label);
		assertNull(c._readOnly);
		assertEquals(2, c._items.size());
		assertEquals("two", c._items.get(1)._title);
		assertEquals("four", c._byId.get(Integer.valueOf(4))._title);
		assertEquals(0.25, c._inner._ratio, 0);
		
		// a JSONMap taken as a JObject
		JObject m = c._byId;
		assertEquals(2, m.length());
		assertEquals(2, new JSONArray(m.toString()).length());
		assertEquals(2, m.store().length());
	}
	
	@Test
	public void packsElementsToParameterTypes()
	{
		// pack converts element i to the given parameter type. The numeric string becomes an int,
		// 3.9 is cut to 3, the nested array becomes an int[], the name B becomes Kind.B, and a
		// string that holds JSON becomes a JSONObject. The number 9 becomes either a String or a
		// long.
		JSONArray a = new JSONArray("[\"7\", 3.9, true, [1, 2], {\"a\":1}, \"B\", \"{\\\"b\\\":2}\", 9]");
		assertEquals(7, a.pack(0, int.class));
		assertEquals(3, a.pack(1, Integer.class));
		assertEquals(Boolean.TRUE, a.pack(2, boolean.class));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) a.pack(3, int[].class));
		assertEquals(1, ((JSONObject) a.pack(4, JSONObject.class)).getInt("a"));
		assertEquals(Kind.B, a.pack(5, Kind.class));
		assertEquals(2, ((JSONObject) a.pack(6, JSONObject.class)).getInt("b"));
		assertEquals("9", a.pack(7, String.class));
		assertEquals(9L, a.pack(7, long.class));
	}
	
	@Test
	public void loadsMapByDefaultKeyNamePastElementWithoutKey()
	{
		Keyed k = new Keyed();
		// The first element has no title, so only b is kept.
		assertTrue(JObject.load(k, "{\"byTitle\":[{\"id\":1},{\"id\":2,\"title\":\"b\"}]}"));
		assertEquals(1, k._byTitle.size());
		assertEquals(2, k._byTitle.get("b")._id);
	}
	
	@Test
	public void readsOnlyTheFieldTypeFromSerializedText() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(new Probe());
		}
		// The when field is a Date. Putting a serialized Probe there must make the load fail
		// without ever deserializing the Probe, so read stays 0.
		assertFalse(JObject.load(new Bean(), new JSONObject().put("when", Base64.encodeBytes(bytes.toByteArray()))));
		assertEquals(0, Probe.read);
	}
}

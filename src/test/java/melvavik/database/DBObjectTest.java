package melvavik.database;

import static org.junit.Assert.*;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.data.StatsSet;
import melvavik.logger.JavaLogger;
import melvavik.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBObjectTest
{
	static DatabaseFactory db;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Logger.init(JavaLogger::new);
		db = new DatabaseFactory();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open. Without it,
		// the tables would vanish between queries.
		db.createConnection("org.h2.Driver", "jdbc:h2:mem:dbobject;DB_CLOSE_DELAY=-1", "sa", "");
		db.execute("CREATE TABLE items (id INT, name VARCHAR(50), tags VARCHAR(50), label VARCHAR(50) DEFAULT 'new', secret VARCHAR(50), note VARCHAR(50))");
		db.execute("CREATE TABLE parts (id INT, item_id INT, title VARCHAR(50))");
		db.execute("CREATE TABLE makers (item_id INT, maker VARCHAR(50))");
		db.execute("CREATE TABLE notes (id INT, txt VARCHAR(50))");
		db.execute("CREATE TABLE boxes (id INT)");
		db.execute("CREATE TABLE lids (box_id INT)");
		// let the flush thread's first pass go by
		Thread.sleep(300);
	}

	@AfterClass
	public static void tearDown()
	{
		db.shutdown();
	}

	static String query(String sql) throws Exception
	{
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * No DBTable. As a DBLocalObject of Item, its note is written into the items row.
	 */
	public static class Extra extends DBObject
	{
		@DBIdField
		@DBField(name = "id", readOnly = true)
		public int id;
		@DBField(name = "note")
		public String note;
	}

	@DBTable(name = "parts")
	public static class Part extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		public int id;
		@DBField(name = "item_id")
		public int itemId;
		@DBField(name = "title")
		public String title;

		public Part()
		{
		}

		public Part(int id, int itemId, String title)
		{
			this.id = id;
			this.itemId = itemId;
			this.title = title;
		}

		@Override
		public int hashCode()
		{
			return id;
		}
	}

	@DBTable(name = "makers")
	public static class Maker extends DBObject
	{
		/**
		 * The id column is item_id, so at most one maker belongs to each item.
		 */
		@DBIdField
		@DBField(name = "item_id")
		public int itemId;
		@DBField(name = "maker")
		public String maker;
	}

	public static abstract class Named extends DBObject
	{
		// loaded last, so the setter sees the name
		@DBField(name = "label", readOnly = true, order = LOAD_ORDER_LAST, set = "setLabel")
		public String label;
		@DBIdField
		@DBField(name = "id")
		public int id;
		@DBField(name = "name")
		public String name;

		void setLabel(String s)
		{
			// For example, name "Crate" and column "new" give "Crate:new".
			label = name + ":" + s;
		}
	}

	@DBTable(name = "items")
	public static class Item extends Named
	{
		/**
		 * Stored as one joined string: ["red", "big"] becomes "red,big". tags must not be null
		 * when stored, since String.join throws on null.
		 */
		@DBField(name = "tags", get = "tagsOut", set = "tagsIn")
		public List<String> tags;
		/**
		 * Written on store but never loaded.
		 */
		@DBField(name = "secret", writeOnly = true)
		public String secret;
		@DBLocalObject
		public Extra extra = new Extra();
		/**
		 * Here query is a table name; on maker it is a full SELECT. Both forms load.
		 */
		@DBLinkedObject(keyFields = "id", joinFields = "item_id", query = "parts")
		public DBCollection<Part> parts = new DBCollection<>(Part.class);
		@DBLinkedObject(keyFields = "id", joinFields = "item_id", query = "SELECT * FROM makers")
		public Maker maker = new Maker();

		String tagsOut()
		{
			return String.join(",", tags);
		}

		List<String> tagsIn(String s)
		{
			// split drops trailing empty parts, so "a,b," loads as [a, b].
			return Arrays.asList(s.split(","));
		}
	}

	@Test
	public void storeUpdateLoadRemove() throws Exception
	{
		Item item = new Item();
		item.id = 1;
		item.name = "Box";
		item.tags = Arrays.asList("red", "big");
		// label is readOnly, so this value is never written and the column keeps its default
		// 'new'.
		item.label = "ignored";
		item.secret = "s3";
		item.extra.id = 1;
		item.extra.note = "fragile";
		item.parts.add(new Part(10, 1, "lid"));
		item.parts.add(new Part(11, 1, "bottom"));
		item.maker.itemId = 1;
		item.maker.maker = "acme";
		assertTrue(item.store());
		assertTrue(item.isExistsInDB());
		item.name = "Crate";
		// The second store updates the row instead of inserting one, as the count of 1 below
		// shows.
		assertTrue(item.store());

		assertEquals("1", query("SELECT COUNT(*) FROM items"));
		assertEquals("red,big", query("SELECT tags FROM items"));
		assertEquals("new", query("SELECT label FROM items"));
		assertEquals("s3", query("SELECT secret FROM items"));
		assertEquals("fragile", query("SELECT note FROM items WHERE id=1"));
		assertEquals("2", query("SELECT COUNT(*) FROM parts WHERE item_id=1"));

		Item loaded = DBObject.load(Item.class, new StatsSet().set("id", 1));
		assertNotNull(loaded);
		assertEquals("Crate", loaded.name);
		assertEquals(Arrays.asList("red", "big"), loaded.tags);
		assertEquals("Crate:new", loaded.label);
		// secret is writeOnly, so it is not read back.
		assertNull(loaded.secret);
		assertEquals("fragile", loaded.extra.note);
		assertEquals(2, loaded.parts.size());
		assertEquals("acme", loaded.maker.maker);
		assertTrue(loaded.maker.isExistsInDB());

		// Removing the item also removes its linked parts and maker.
		assertTrue(loaded.remove());
		assertEquals("0", query("SELECT COUNT(*) FROM items"));
		assertEquals("0", query("SELECT COUNT(*) FROM parts"));
		assertEquals("0", query("SELECT COUNT(*) FROM makers"));
		assertNull(DBObject.load(Item.class, new StatsSet().set("id", 1)));
	}

	@DBTable(name = "lids")
	public static class Lid extends DBObject
	{
		static boolean fail;
		@DBIdField
		@DBField(name = "box_id")
		public int boxId;

		@Override
		protected void onRemove()
		{
			if (fail)
				throw new IllegalStateException("lid stuck");
		}
	}

	@DBTable(name = "boxes", safe = true)
	public static class Box extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		public int id;
		@DBLinkedObject(keyFields = "id", joinFields = "box_id")
		public Lid lid = new Lid();
	}

	@Test
	public void safeTableRollsBackFailedNestedRemove() throws Exception
	{
		Box box = new Box();
		box.id = 5;
		box.lid.boxId = 5;
		assertTrue(box.store());

		// Lid.onRemove now throws. The table is safe, so the box delete is rolled back too and
		// both rows remain.
		Lid.fail = true;
		try
		{
			assertFalse(box.remove());
		}
		finally
		{
			// Reset in finally, so a failed assertion does not make later lid removes fail.
			Lid.fail = false;
		}
		assertEquals("1", query("SELECT COUNT(*) FROM boxes"));
		assertEquals("1", query("SELECT COUNT(*) FROM lids"));

		// With the lid no longer failing, the reloaded box removes both rows.
		Box loaded = DBObject.load(Box.class, new StatsSet().set("id", 5));
		assertTrue(loaded.remove());
		assertEquals("0", query("SELECT COUNT(*) FROM boxes"));
		assertEquals("0", query("SELECT COUNT(*) FROM lids"));
	}

	/**
	 * Shared by all Note instances; cleared before the checked flush.
	 */
	static List<String> log = new ArrayList<>();

	@DBTable(name = "notes", lazyWrite = true)
	public static class Note extends DBObject
	{
		@DBIdField
		@DBField(name = "id")
		public int id;
		@DBField(name = "txt")
		public String txt;

		public Note()
		{
		}

		Note(int id, String txt)
		{
			this.id = id;
			this.txt = txt;
		}

		@Override
		protected void onStore(boolean insert)
		{
			log.add("store " + id);
		}

		@Override
		protected void onRemove()
		{
			// Only rows already in the database are logged, so note 3 leaves nothing.
			if (isExistsInDB())
				log.add("remove " + id);
		}
	}

	@Test
	public void lazyWriteWaitsForFlush() throws Exception
	{
		assertTrue(new Note(1, "one").store());
		// lazyWrite defers the insert; the table is empty until flush.
		assertEquals("0", query("SELECT COUNT(*) FROM notes"));
		DBObject.flush(null);
		assertEquals("one", query("SELECT txt FROM notes WHERE id=1"));

		Note first = DBObject.load(Note.class, new StatsSet().set("id", 1));
		assertTrue(first.remove());
		assertTrue(new Note(2, "two").store());
		// stored and removed before any flush: never written
		Note gone = new Note(3, "three");
		gone.store();
		gone.remove();
		// Row 1 is still there, because its removal also waits for flush.
		assertEquals("1", query("SELECT COUNT(*) FROM notes WHERE id=1"));

		log.clear();
		DBObject.flush(null);
		// Callbacks run at flush, with the store before the removal, even though note 1 was
		// removed first.
		assertEquals("[store 2, remove 1]", log.toString());
		assertEquals("2", query("SELECT id FROM notes"));
		// Only note 2 remains: note 1 was removed and note 3 was never written.
		assertEquals("1", query("SELECT COUNT(*) FROM notes"));
	}
}

/*
 * Exercises the database layer against an in-memory H2 database. The class-wide setup writes a
 * dao.xml into a temporary config folder, opens the shared factory and creates the parts table.
 * Before each test, clean reseeds the same three rows. The tests load DBCollection and DBHashMap
 * through the load helper, change them, and check the rows with plain SQL through query. They then
 * cover the factories named in dao.xml, closeAll, and the shutdown of a second factory.
 */
package melvavik.database;

import static org.junit.Assert.*;

import melvavik.configurations.ConfigFile;
import melvavik.database.DBObjectTest.Note;
import melvavik.database.DBObjectTest.Part;
import melvavik.logger.JavaLogger;
import melvavik.logger.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBStoreTest
{
	/**
	 * Shared by every test and shut down once in tearDown.
	 */
	static DatabaseFactory db;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Logger.init(JavaLogger::new);
		File dir = Files.createTempDirectory("conf").toFile();
		// Defines two named factories: allParts reads the whole table, and partsOf runs a query
		// with two placeholders, an item_id and a title to leave out. The &lt;&gt; is the
		// XML-escaped <> operator.
		Files.write(new File(dir, "dao.xml").toPath(), ("<list>"
				+ "<factory name=\"allParts\"><table name=\"parts\"/></factory>"
				+ "<factory name=\"partsOf\"><query>SELECT * FROM parts WHERE item_id=? AND title&lt;&gt;?</query></factory>"
				+ "</list>").getBytes("UTF-8"));
		// Must be set before the DBObjectFactory instances in factoryReadsDaoXml look for dao.xml.
		ConfigFile.CONFIG_FOLDER = dir.getPath() + File.separator;
		db = new DatabaseFactory();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
		// so the table outlives each pooled connection.
		db.createConnection("org.h2.Driver", "jdbc:h2:mem:dbstore;DB_CLOSE_DELAY=-1", "sa", "");
		db.execute("CREATE TABLE parts (id INT, item_id INT, title VARCHAR(50))");
		Thread.sleep(300);
	}

	@AfterClass
	public static void tearDown()
	{
		db.shutdown();
	}

	@Before
	public void clean()
	{
		// Puts db back as the static instance before each test.
		DatabaseFactory._instance = db;
		db.execute("DELETE FROM parts");
		// Ids 1 and 2 (titles a and b) have item_id 7, and id 3 has item_id 8. Every expected
		// count in the tests derives from these rows.
		db.execute("INSERT INTO parts VALUES (1, 7, 'a'), (2, 7, 'b'), (3, 8, 'c')");
	}

	/**
	 * Returns the first column of the first row as text, such as "3" for a COUNT, or null when
	 * there are no rows.
	 */
	static String query(String sql) throws Exception
	{
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Hands the cursor, already on its first row, to load and asserts that both steps succeed.
	 * Load must read on from that row, since the collection test gets both item_id 7 rows. The
	 * same object is returned, so the call fits in one expression.
	 */
	static <C extends IStoreable> C load(C c, String where) throws Exception
	{
		try (Connection con = db.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT * FROM parts WHERE " + where))
		{
			assertTrue(rs.next());
			assertTrue(c.load(rs));
		}
		return c;
	}

	@Test
	public void collectionLoadsStoresAndRemoves() throws Exception
	{
		DBCollection<Part> parts = load(new DBCollection<>(Part.class), "item_id=7");
		assertEquals(2, parts.size());
		parts.add(new Part(4, 7, "d"));
		parts.get(0).title = "A";
		try (Connection con = db.getConnection())
		{
			assertTrue(parts.store(con));
		}
		assertEquals("3", query("SELECT COUNT(*) FROM parts WHERE item_id=7"));
		assertEquals("A", query("SELECT title FROM parts WHERE id=1"));

		// Removing from the collection deletes row 2 at once, with no store call.
		assertTrue(parts.remove(parts.get(1)));
		assertEquals("0", query("SELECT COUNT(*) FROM parts WHERE id=2"));
		// Only row 3 (item_id 8) is left, so clear deleted rows 1 and 4 from the table too.
		parts.clear();
		assertTrue(parts.isEmpty());
		assertEquals("1", query("SELECT COUNT(*) FROM parts"));
	}

	@Test
	public void hashMapKeysByHashCodeAndIteratesWhileRemoving() throws Exception
	{
		// The condition 1=1 selects all three rows. A Part with only id 3 set is found, so lookup
		// depends on id and not on item_id or title.
		DBHashMap<Part> parts = load(new DBHashMap<>(Part.class), "1=1");
		assertEquals(3, parts.size());
		assertEquals("b", parts.get(2).title);
		assertTrue(parts.contains(new Part(3, 0, null)));

		Iterator<Part> it = parts.iterator();
		Part first = it.next();
		it.remove();
		// Maps 1 to 2, 2 to 3 and 3 to 1, so the removed keys always differ and one part is left
		// for the iterator.
		int other = first.id % 3 + 1;
		parts.remove(other);
		List<Integer> rest = new ArrayList<>();
		while (it.hasNext())
			rest.add(it.next().id);
		assertEquals(1, rest.size());
		assertNotEquals(other, (int) rest.get(0));
		assertNotEquals(first.id, (int) rest.get(0));
		assertEquals("1", query("SELECT COUNT(*) FROM parts"));

		// Part 5 is inserted by store, then remove(con) deletes every row the map holds, which
		// empties the table.
		parts.add(new Part(5, 9, "e"));
		try (Connection con = db.getConnection())
		{
			parts.store(con);
			assertTrue(parts.remove(con));
		}
		assertTrue(parts.isEmpty());
		assertEquals("0", query("SELECT COUNT(*) FROM parts"));
	}

	@Test
	public void factoryReadsDaoXml() throws Exception
	{
		List<String> loaded = new ArrayList<>();
		// Parameters are requested by 1-based index. With item_id 7 and title b excluded, only a
		// loads, and it is marked as existing in the database.
		new DBObjectFactory<Part>("partsOf", Part.class)
		{
			protected void onLoad(Part e)
			{
				loaded.add(e.title + e.isExistsInDB());
			}

			protected String getQueryParameter(int i)
			{
				return i == 1 ? "7" : "b";
			}
		}.load();
		assertEquals("[atrue]", loaded.toString());

		loaded.clear();
		new DBObjectFactory<Part>("allParts", Part.class)
		{
			protected void onLoad(Part e)
			{
				loaded.add(e.title);
			}

			protected String getQueryParameter(int i)
			{
				return null;
			}
		}.load();
		assertEquals(3, loaded.size());
	}

	@Test
	public void closeAllClosesStatementAndConnection() throws Exception
	{
		Connection con = db.getConnection();
		PreparedStatement st = con.prepareStatement("SELECT * FROM parts");
		ResultSet rs = st.executeQuery();
		// Only the ResultSet is passed, yet its statement and connection must be closed too.
		DatabaseFactory.closeAll(rs);
		assertTrue(rs.isClosed());
		assertTrue(st.isClosed());
		assertTrue(con.isClosed());
	}

	@Test
	public void shutdownFlushesAndClosesPool() throws Exception
	{
		DatabaseFactory other = new DatabaseFactory();
		other.createConnection("org.h2.Driver", "jdbc:h2:mem:other;DB_CLOSE_DELAY=-1", "sa", "");
		other.execute("CREATE TABLE notes (id INT, txt VARCHAR(50))");
		Thread.sleep(300);
		// Stored just before shutdown; the direct read at the end expects shutdown to have written
		// it.
		new Note(9, "late").store();
		other.shutdown();
		try
		{
			other.getConnection();
			fail("pool still open");
		}
		catch (SQLException e)
		{
		}
		// nor an alive connection, and no null is kept for the ping thread
		assertNull(other.getAliveConnection());
		// _alive is a private static set reached by reflection.
		Field alive = DatabaseFactory.class.getDeclaredField("_alive");
		alive.setAccessible(true);
		assertFalse(((Set<?>) alive.get(null)).contains(null));
		// Goes through DriverManager because the pool is closed; DB_CLOSE_DELAY=-1 has kept the
		// data.
		try (Connection con = java.sql.DriverManager.getConnection("jdbc:h2:mem:other", "sa", "");
				ResultSet rs = con.createStatement().executeQuery("SELECT txt FROM notes"))
		{
			assertTrue(rs.next());
			assertEquals("late", rs.getString(1));
		}
	}
}

/*
 * Exercises the settings content provider through the app's ContentResolver. It reads seeded
 * values, writes both an existing key and a new one, and checks the MIME type of each provider
 * URI. It also reads and stores values directly while cursors are still open. Before each test,
 * setUp clears the singleton through reflection so the test starts on a fresh application, and the
 * get helper turns one query into JSON text after checking the version column.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;

import melvavik.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

	/** DB keeps the Context (and database) of its first caller across tests; each test drops it for a fresh app. */
	public static void resetDB() throws Exception {
		// Reflection reaches the private static field, and the null check lets a test run when
		// nothing has been created yet.
		Field f = DB.class.getDeclaredField("_instance");
		f.setAccessible(true);
		if (f.get(null) != null)
			((DB) f.get(null)).close();
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		resetDB();
	}

	/**
	 * Queries the get URI with a KEY selection and asserts that a row exists and that column 1
	 * holds the expected version. It returns column 0 as JSON text and closes the cursor before
	 * returning.
	 */
	private static String get(ContentResolver cr, String key, int ver) {
		Cursor c = cr.query(Utils.CONTENT_URI_GET, null, "KEY=?", new String[] { key }, null);
		assertTrue(c.moveToNext());
		assertEquals(ver, c.getInt(1));
		String json = c.getString(0);
		c.close();
		return json;
	}

	@Test
	public void getsAndSetsSettings() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("http://updates.vendor.example:7070/core/", new JSONObject(get(cr, "ExtServer", 100)).getString("url"));
		assertEquals(1, new JSONObject(get(cr, "AppServer", 100)).getInt("interval"));

		ContentValues cv = new ContentValues();
		cv.put(Utils.FIELD_JSON, "{\"url\":\"http://127.0.0.1:8080/\"}");
		assertEquals(1, cr.update(Utils.CONTENT_URI_SET, cv, null, new String[] { "ExtServer" }));
		// An update under a key that has no row still reports one row changed, and the read that
		// follows finds that row with version 100.
		assertEquals(1, cr.update(Utils.CONTENT_URI_SET, cv, null, new String[] { "NewKey" }));
		assertEquals("http://127.0.0.1:8080/", new JSONObject(get(cr, "ExtServer", 100)).getString("url"));
		assertEquals("http://127.0.0.1:8080/", new JSONObject(get(cr, "NewKey", 100)).getString("url"));

		// The test URI accepts empty values and reports one row.
		assertEquals(1, cr.update(Utils.CONTENT_URI_TEST, new ContentValues(), null, null));

		// values got and stored leave the shared database open for a cursor still to be read
		DB db = DB.getInstance(RuntimeEnvironment.getApplication());
		// Both cursors are opened on the same key before either is read, and the get and store
		// calls run between their moveToNext calls, so the assertions on b show that a read begun
		// earlier survives a write.
		Cursor a = db.loadSettings("AppServer"), b = db.loadSettings("AppServer");
		db.getValue("AppServer");
		assertTrue(a.moveToNext());
		db.storeValue("AppServer", new JSONObject(a.getString(0)));
		assertTrue(b.moveToNext());
		a.close();
		b.close();
	}

	@Test
	public void typeOnlyForItsPaths() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (Uri uri : new Uri[] { Utils.CONTENT_URI_GET, Utils.CONTENT_URI_SET, Utils.CONTENT_URI_TEST })
			assertEquals("text/json", cr.getType(uri));
		try {
			new SettingsProvider().getType(Uri.parse("content://rs.core.settings/other"));
			throw new AssertionError("other path typed");
		} catch (IllegalArgumentException e) {
		}
	}
}

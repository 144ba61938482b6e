/*
 * Keeps app settings in a single SQLite database behind a lazily created singleton. SETTINGS rows
 * hold one JSON text per name, keyed by the name's String.hashCode(), and PRINTERS holds printer
 * records. onCreate seeds the "AppServer" and "ExtServer" rows, getValue reads a row as a
 * JSONObject, and storeValue updates a row or inserts it when missing.
 */
package rs.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import melvavik.json.JSONObject;

public class DB extends SQLiteOpenHelper
{
	public static final String	TABLE_NAME			= "SETTINGS";
	public static final String	F_VER				= "VER";
	
	private static final String BASE_APP_SERVER = "{\"url\":\"http://updates.vendor.example:7070/\",\"interval\":1,\"wifi\":true, \"enabled\":true}";
	private static final String BASE_EXT_SERVER = "{\"url\":\"http://updates.vendor.example:7070/core/\"}";

	public static final String	PRINTERS_TABLE		= "PRINTERS";
	public static final String	NAME_FLD			= "NAME";
	public static final String	DRIVER_FLD			= "DRV";
	public static final String	IS_DEFAULT_FLD		= "IS_DEFAULT";
	public static final String	CONFIG_FLD			= "CONFIG";

	public static final String URL_KEY = "url";
	
	private static DB _instance = null;
	
	/**
	 * Synchronized lazy creation; the context from the first call is the one the helper keeps.
	 */
	public static synchronized DB getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new DB(context);
		}
		
		return _instance;
	}

	private DB(Context context)
	{
		// Schema version 100; the upgrade and downgrade hooks below do nothing.
		super(context, "data.db", null, 100);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE SETTINGS (AKEY INTEGER NOT NULL PRIMARY KEY, JSON BLOB, VER INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE PRINTERS ( NAME TEXT NOT NULL PRIMARY KEY, DRV TEXT NOT NULL, IS_DEFAULT INT DEFAULT 0, CONFIG TEXT);");
		
		ContentValues cv = new ContentValues();
		
		// Row keys are name.hashCode(), the same derivation loadSettings, getValue and storeValue
		// use. Two names with equal hash codes would share one row.
		cv.put("AKEY", "AppServer".hashCode());
		cv.put("JSON", BASE_APP_SERVER);
		cv.put("VER", 100);
		
		db.insert(TABLE_NAME, null, cv);
		
		// Reuses the same ContentValues, so this row also gets VER 100.
		cv.put("AKEY", "ExtServer".hashCode());
		cv.put("JSON", BASE_EXT_SERVER);
		
		db.insert(TABLE_NAME, null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Returns an open cursor with JSON and VER columns; the caller must close it.
	 */
	public synchronized Cursor loadSettings(String extName)
	{
		SQLiteDatabase db = getWritableDatabase();

		return db.query(TABLE_NAME, new String[] { "JSON", F_VER }, "AKEY=?", new String[] { String.valueOf(extName.hashCode()) }, null, null, null);
	}
	
	public JSONObject getValue(String name)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_NAME, new String[] {"JSON"}, "AKEY=?", new String[] {String.valueOf(name.hashCode())}, null, null, null);
		
		JSONObject ret;
		
		// Only the first matching row is read; no row yields an empty JSONObject rather than null.
		if (cursor.moveToNext())
			ret = new JSONObject(cursor.getString(0));
		else
			ret = new JSONObject();
		
		cursor.close();
		
		return ret;
	}
	
	public int storeValue(String name, JSONObject json)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("JSON", json.toString());
		
		SQLiteDatabase db = getWritableDatabase();
		int ret = db.update(TABLE_NAME, cv, "AKEY=?", new String[] {String.valueOf(name.hashCode())});
		
		// When the update changed no row, the name is inserted with VER 100 and the method reports
		// 1 regardless of the insert's outcome.
		if (ret <= 0)
		{
			cv.put("AKEY", name.hashCode());
			cv.put("VER", 100);
			
			db.insert(TABLE_NAME, null, cv);
			
			ret = 1;
		}
		
		return ret;
	}
}

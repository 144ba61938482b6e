/*
 * Maps subclasses to database rows by reflection over annotated fields, caching per class a list
 * of wrappers that read a column into a field, render a field as a string parameter, or hand off
 * to a nested or linked object. Instance load fills an object from a row, store issues INSERT or
 * UPDATE depending on whether the object was loaded or stored before, and remove issues a DELETE
 * keyed by the id fields, optionally inside a savepoint. Objects whose table is marked lazyWrite
 * are queued in shared static sets until flush writes them on one connection. The static load
 * builds a SELECT from key/value pairs and returns the first matching row as a new object.
 */
package melvavik.database;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;
import melvavik.data.StatsSet;
import melvavik.json.JObject;
import melvavik.logger.Logger;
import melvavik.utils.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DBObject
{
	public static final int LOAD_ORDER_DEFAULT = 0;
	/**
	 * An order value that puts a wrapper at the very end of the class's list, after the fields of
	 * every class in the hierarchy.
	 */
	public static final int LOAD_ORDER_LAST = -1;

	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);

	/**
	 * Keyed by the concrete class, so a subclass gets its own list including inherited fields; one
	 * list is shared by every instance of that class.
	 */
	private static Map<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>> _wrappers = new HashMap<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>>();
	private static Map<Class<? extends DBObject>, Collection<DBFieldWrapper>> _idFields = new HashMap<Class<? extends DBObject>, Collection<DBFieldWrapper>>();
	/**
	 * Objects waiting for flush; as sets, an object queued several times is written once.
	 */
	private static Set<DBObject> _lazyWrite = Collections.synchronizedSet(new HashSet<DBObject>());
	private static Set<DBObject> _lazyRemove = Collections.synchronizedSet(new HashSet<DBObject>());

	private String _table;
	/**
	 * True after a successful load or store and false after a successful remove; it chooses UPDATE
	 * over INSERT and decides whether a DELETE is needed.
	 */
	private boolean _existInDB = false;
	private boolean _isLazyWrite = false;

	@SuppressWarnings("unchecked")
	protected DBObject()
	{
		if (getClass().isAnnotationPresent(DBTable.class))
			_isLazyWrite = getClass().getAnnotation(DBTable.class).lazyWrite();
	}

	private static synchronized Collection<DBFieldWrapper> buildIdFields(DBObject object)
	{
		buildWrappers(object);
		return _idFields.get(object.getClass());
	}

	/**
	 * Walks from the concrete class up to DBObject. Example: B extends A, A declares a1,a2 and B
	 * declares b1 and bLast with order -1. B is visited first, giving [bLast], then b1 is
	 * prepended, giving [b1,bLast]; A's queue is prepended next, giving [a1,a2,b1,bLast].
	 */
	@SuppressWarnings("unchecked")
	private static synchronized Collection<IDBFieldWrapper> buildWrappers(DBObject object)
	{
		Collection<DBFieldWrapper> idWrappers = _idFields.get(object.getClass());
		LinkedList<IDBFieldWrapper> wrappers = _wrappers.get(object.getClass());
		// On a miss both maps are filled together, so an id list exists for every class that has a
		// wrapper list.
		if (wrappers == null)
		{
			wrappers = new LinkedList<IDBFieldWrapper>();
			_wrappers.put(object.getClass(), wrappers);

			idWrappers = new ArrayList<DBFieldWrapper>();
			_idFields.put(object.getClass(), idWrappers);

			// Fields with order -1 go to the end; the rest keep declaration order, superclass fields first
			for (Class<?> clazz = object.getClass(); clazz != DBObject.class; clazz = clazz.getSuperclass())
			{
				List<IDBFieldWrapper> wrapperQueue = new ArrayList<IDBFieldWrapper>();

				for (Field f : clazz.getDeclaredFields())
				{
					if (f.isAnnotationPresent(DBField.class))
					{
						DBFieldWrapper wrapper = new DBFieldWrapper(f, object);
						if (f.getAnnotation(DBField.class).order() == LOAD_ORDER_LAST)
							wrappers.addLast(wrapper);
						else
							wrapperQueue.add(wrapper);
						// An id field must also carry @DBField; @DBIdField alone is never looked
						// at.
						if (f.isAnnotationPresent(DBIdField.class))
							idWrappers.add(wrapper);
					}
					else if (f.isAnnotationPresent(DBLocalObject.class))
					{
						LocalDBObjectWrapper wrapper = new LocalDBObjectWrapper(f, object);
						if (f.getAnnotation(DBLocalObject.class).order() == LOAD_ORDER_LAST)
							wrappers.addLast(wrapper);
						else
							wrapperQueue.add(wrapper);
					}
					else if (f.isAnnotationPresent(DBLinkedObject.class))
					{
						LinkedDBObject wrapper = new LinkedDBObject(f, object);
						if (f.getAnnotation(DBLinkedObject.class).order() == LOAD_ORDER_LAST)
							wrappers.addLast(wrapper);
						else
							wrapperQueue.add(wrapper);
					}
				}

				// Prepending in reverse keeps this class's declaration order while placing it
				// ahead of the subclass fields already in the list.
				for (int i=wrapperQueue.size() - 1; i >= 0; i--)
					wrappers.addFirst(wrapperQueue.get(i));
			}
		}
		return wrappers;
	}

	public String getTable() throws Exception
	{
		if (_table != null)
			return _table;
		if (!getClass().isAnnotationPresent(DBTable.class))
			throw new Exception("No @DBTable defined for " + getClass().getName());
		return getClass().getAnnotation(DBTable.class).name();
	}

	/**
	 * Wrappers run in list order and the first failure aborts, leaving earlier fields already set
	 * and the object not marked as loaded; an empty wrapper list also returns false.
	 */
	public boolean load(ResultSet result)
	{
		Collection<IDBFieldWrapper> wrappers = buildWrappers(this);
		if (wrappers.isEmpty())
			return false;
		for (IDBFieldWrapper wrapper : wrappers)
			if (!wrapper.set(result, this))
			{
				_log.error("Error while setting field " + wrapper.getFieldName());
				return false;
			}
		// Set before onLoad, so the hook sees the object as persisted and a DBLoadException from
		// it returns false without clearing the flag.
		_existInDB = true;
		try
		{
			onLoad();
			return true;
		}
		catch (DBLoadException e)
		{
			return false;
		}
	}

	public boolean store(Connection connection)
	{
		// Taken out of the deferred set first, so a later flush does not write the same object
		// again.
		_lazyWrite.remove(this);

		Collection<IDBFieldWrapper> wrappers = buildWrappers(this);
		if (wrappers.isEmpty())
			return false;
		String sql = null;
		try
		{
			// Only wrappers that are both field-backed and writable go into SET. Example: columns
			// name and id, with id as the id field: UPDATE t SET name=?,id=? WHERE id=?.
			if (_existInDB)
			{
				Collection<DBFieldWrapper> idWrappers = buildIdFields(this);

				String where = "";
				for (DBFieldWrapper wrapper : idWrappers)
					where += (!where.isEmpty() ? " AND " : "") + wrapper.getFieldName()+"=?";

				String values = "";
				for(IDBFieldWrapper wrapper : wrappers)
					if (wrapper.isWritable() && wrapper.isField())
						values += (!values.isEmpty() ? "," : "") + wrapper.getFieldName()+"=?";

				sql = "UPDATE " + getTable() + " SET " + values + " WHERE " + where;

				PreparedStatement st = connection.prepareStatement(sql);
				try
				{
					int idx = 1;
					// Values are bound in the same order the SET list was built, then the id
					// values; every value is passed as a string, and a null id is bound with
					// setNull.
					for(IDBFieldWrapper wrapper : wrappers)
						if (wrapper.isWritable() && wrapper.isField())
							st.setString(idx++, wrapper.get(this));
					for (DBFieldWrapper wrapper : idWrappers)
					{
						String value = wrapper.get(this);
						if (value != null)
							st.setString(idx++, value);
						else
							st.setNull(idx++, Types.NULL);
					}
					// When no row matched, this returns false before nested objects are stored and
					// before onStore runs.
					if (st.executeUpdate() == 0)
						return false;
				}
				finally
				{
					st.close();
				}
			}
			else
			{
				String fields="";
				String placeholders = "";
				for (IDBFieldWrapper wrapper : wrappers)
				{
					if (wrapper.isWritable() && wrapper.isField())
					{
						placeholders += (!placeholders.isEmpty() ? "," : "")+"?";
						fields += (!fields.isEmpty() ? "," : "")+wrapper.getFieldName();
					}
				}

				sql = "INSERT INTO " + getTable() + " ("+ fields +") VALUES (" + placeholders + ")";

				PreparedStatement st = connection.prepareStatement(sql);
				try
				{
					int idx = 1;
					for (IDBFieldWrapper wrapper : wrappers)
					{
						if (wrapper.isWritable() && wrapper.isField())
							st.setString(idx++, wrapper.get(this));
					}
					if (st.executeUpdate() == 0)
						return false;
				}
				finally
				{
					st.close();
				}
			}
			// Nested and linked objects are written after the row, on the same connection; their
			// store methods return nothing, so their outcome does not change this result.
			for (IDBFieldWrapper wrapper : wrappers)
				if (!wrapper.isField())
					wrapper.store(this, connection);
			// The hook gets true for an insert; the flag is still false at that point, so
			// isExistsInDB reads false inside the hook on insert.
			onStore(!_existInDB);
			_existInDB = true;
			return true;
		}
		catch (Exception e)
		{
			_log.error("Error while storing " + getClass().getName() + " ( " + sql + "):", e);
		}
		return false;
	}

	protected boolean isLazyWrite()
	{
		return _isLazyWrite;
	}

	protected void setLazyWrite(boolean lazyWrite)
	{
		_isLazyWrite = lazyWrite;
	}

	/**
	 * In lazy mode this only queues the object and reports success; the real write and its outcome
	 * happen later in flush.
	 */
	public boolean store()
	{
		if (isLazyWrite())
		{
			_lazyWrite.add(this);
			return true;
		}
		try
		{
			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				return store(connection);
			}
			finally
			{
				connection.close();
			}
		}
		catch (SQLException e)
		{
			_log.error("Error storing " + getClass().getName() + ":", e);
		}
		return false;
	}

	public boolean remove()
	{
		// A removal also cancels any pending deferred store of the same object.
		_lazyWrite.remove(this);
		// An object that was never persisted needs no SQL; only the hook runs.
		if (!_existInDB)
		{
			onRemove();
			return true;
		}
		if (isLazyWrite())
		{
			_lazyRemove.add(this);
			return true;
		}
		try
		{
			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				return remove(connection);
			}
			finally
			{
				connection.close();
			}
		}
		catch (SQLException e)
		{
			_log.error("Error removing " + getClass().getName() + ":", e);
		}
		return false;
	}

	/**
	 * Clears any pending deferred removal because the removal happens now.
	 */
	public boolean remove(Connection connection)
	{
		_lazyRemove.remove(this);
		if (!_existInDB)
		{
			onRemove();
			return true;
		}
		Collection<DBFieldWrapper> wrappers = buildIdFields(this);
		if (wrappers.isEmpty())
			return false;
		if (wrappers.isEmpty())
		{
			onRemove();
			return true;
		}
		boolean lock = false;
		Savepoint savepoint = null;
		try
		{
			// With @DBTable safe set, the delete runs inside a savepoint; autocommit is switched
			// off only when it was on, and lock records that it must be restored. If the
			// transaction cannot start, the delete proceeds without a savepoint.
			if (getClass().isAnnotationPresent(DBTable.class) && getClass().getAnnotation(DBTable.class).safe())
				try
				{
					if (connection.getAutoCommit())
					{
						connection.setAutoCommit(false);
						lock = true;
					}
					savepoint = connection.setSavepoint();
				}
				catch (SQLException e)
				{
					_log.warn("Unable start transaction for " + getClass().getName() + ":", e);
				}
			String sql = "DELETE FROM " + getTable();
			String where="";
			for (DBFieldWrapper wrapper : wrappers)
				where += (!where.isEmpty() ? " AND " : "") + wrapper.getFieldName()+"=?";
			sql += " WHERE "+where;
			PreparedStatement st = connection.prepareStatement(sql);
			try
			{
				int i = 0;
				// Id values are bound as strings in the same order as the WHERE clause, starting
				// at index 1.
				for (DBFieldWrapper wrapper : wrappers)
					st.setString(++i, wrapper.get(this));
				// Linked objects are removed only when the parent row was actually deleted. A
				// failure there throws, and the finally block rolls back to the savepoint.
				if (st.executeUpdate() > 0)
				{
					for (IDBFieldWrapper wrapper : buildWrappers(this))
						if (wrapper instanceof LinkedDBObject)
							if (!((LinkedDBObject)wrapper).remove(this, connection))
								throw new Exception("Error while remove nested object");
					onRemove();
					_existInDB = false;
					return true;
				}
				return false;
			}
			finally
			{
				st.close();
				if (savepoint != null)
				{
					// _existInDB is cleared only on success; anything else rolls back
					if (_existInDB)
						connection.rollback(savepoint);
					else
						connection.commit();
					connection.releaseSavepoint(savepoint);
					savepoint = null;
				}
				// Autocommit is restored only when this method turned it off, so a caller's own
				// transaction stays open.
				if (lock)
					connection.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			_log.error("Error while removing " + getClass().getName() + ":", e);
			// The savepoint is still set here only when the failure happened before the finally
			// block released it, such as a failing prepareStatement.
			if (savepoint != null)
				try
				{
					connection.rollback(savepoint);
					connection.releaseSavepoint(savepoint);
				}
				catch (SQLException e1)
				{
					e.printStackTrace();
				}
		}
		return false;
	}

	public boolean isExistsInDB()
	{
		return _existInDB;
	}

	/**
	 * With a null connection, flush opens its own connection and closes it afterwards, returning
	 * silently if none can be obtained; otherwise the caller's connection is used and left open.
	 */
	public static void flush(Connection connection)
	{
		if (_lazyWrite.isEmpty() && _lazyRemove.isEmpty())
			return;
		Connection con = connection;
		if (con == null)
			try
			{
				con = DatabaseFactory.getBaseFactory().getConnection();
			}
			catch(SQLException e)
			{
				return;
			}
		try
		{
			synchronized (_lazyWrite)
			{
				// Iterates over a copy because store(Connection) removes each object from this
				// same set. Holding the set's lock blocks concurrent queuing, and clear drops
				// every entry, including those whose write failed.
				for (DBObject object : _lazyWrite.toArray(new DBObject[_lazyWrite.size()]))
					try
					{
						object.store(con);
					}
					catch(Exception e)
					{
						_log.error("Error while store " + object.getClass(), e);
					}
				_lazyWrite.clear();
			}
			// Removals run after all stores, so an object queued in both sets is written and then
			// deleted.
			synchronized (_lazyRemove)
			{
				for (DBObject object : _lazyRemove.toArray(new DBObject[_lazyRemove.size()]))
					try
					{
						object.remove(con);
					}
					catch(Exception e)
					{
						_log.error("Error while remove " + object.getClass(), e);
					}
				_lazyRemove.clear();
			}
		}
		finally
		{
			// Only close a connection opened here
			if (connection == null)
				DatabaseFactory.close(con);
		}
	}

	/**
	 * Each StatsSet key becomes a column in the WHERE clause and its value is bound as a string;
	 * an empty set selects the whole table and takes the first row. Returns null when no row
	 * matches, when load fails, or on any exception. The class needs an accessible no-argument
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends DBObject> E load(Class<? extends E> clazz, StatsSet set)
	{
		String sql="";
		try
		{
			DBObject obj = clazz.newInstance();
			sql = "SELECT * FROM " + obj.getTable();

			String where = "";
			for (Map.Entry<String, Object> entry : set.getSet().entrySet())
				where += (where.isEmpty() ? "" : " AND ")+entry.getKey()+"=?";

			Connection connection = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				if (!where.isEmpty())
					sql += " WHERE " + where;

				PreparedStatement st = connection.prepareStatement(sql);
				try
				{
					int i = 1;
					for (Map.Entry<String, Object> entry : set.getSet().entrySet())
						st.setString(i++, set.getString(entry.getKey()));

					ResultSet result = st.executeQuery();
					try
					{
						if (result.next() && obj.load(result))
							return (E)obj;
					}
					finally
					{
						result.close();
					}
				}
				finally
				{
					st.close();
				}
			}
			finally
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			_log.error("Error loading " + clazz.getName() + ":\n" + sql, e);
		}
		return null;
	}

	/**
	 * isField tells plain columns, which take part in INSERT/UPDATE through get, from nested
	 * objects, which are written through store after the row.
	 */
	private interface IDBFieldWrapper
	{
		public abstract boolean set(ResultSet result, DBObject object);

		public abstract String getFieldName();

		public abstract void store(DBObject object, Connection connection);

		public abstract String get(DBObject object);

		public abstract boolean isField();

		public abstract boolean isWritable();
	}

	/**
	 * Thrown from onLoad to make load return false.
	 */
	public static class DBLoadException extends Exception
	{
		private static final long serialVersionUID = -7425544323808133848L;
	}

	protected void onLoad() throws DBLoadException
	{
	}

	protected void onRemove()
	{
	}

	protected void onStore(boolean insert)
	{
	}

	/**
	 * Wraps a field holding another DBObject whose columns live in the parent's row. set returns
	 * false when the field is null, which aborts the parent's load, so the field must already hold
	 * an instance.
	 */
	private static class LocalDBObjectWrapper implements IDBFieldWrapper
	{
		private Field _f;

		public LocalDBObjectWrapper(Field field, DBObject object)
		{
			field.setAccessible(true);
			_f = field;
		}

		@Override
		public boolean set(ResultSet result, DBObject object)
		{
			DBObject field;
			try
			{
				field = (DBObject) _f.get(object);
			}
			catch (Exception e)
			{
				_log.error("Error accessing field " + _f.getName() + " in " + object.getClass().getName());
				return false;
			}
			if (field == null)
				return false;

			return field.load(result);
		}

		@Override
		public String getFieldName()
		{
			return _f.getName();
		}

		@Override
		public void store(DBObject object, Connection connection)
		{
			DBObject field;
			try
			{
				field = (DBObject) _f.get(object);
				if (field == null)
					return;
				// The nested object is pointed at the parent's table and marked as existing, so
				// its store always issues an UPDATE on the parent row using its own id fields,
				// after the parent row was written.
				field._table = object.getTable();
			}
			catch (Exception e)
			{
				_log.error("Error accessing field " + _f.getName() + " in " + object.getClass().getName());
				return;
			}
			field._existInDB = true;
			field.store(connection);
		}

		@Override
		public String get(DBObject object)
		{
			return null;
		}

		@Override
		public boolean isField()
		{
			return false;
		}

		@Override
		public boolean isWritable()
		{
			return true;
		}
	}

	/**
	 * Wraps a field whose data lives in another table or query. It is read with the parent row's
	 * connection, and _keyFields and _joinFields are paired by index.
	 */
	private static class LinkedDBObject implements IDBFieldWrapper
	{
		private Field _f;
		private String[] _keyFields;
		private String[] _joinFields;
		private String _table;

		private LinkedDBObject(Field field, DBObject object)
		{
			try
			{
				_f = field;
				_f.setAccessible(true);

				DBLinkedObject fieldInfo = _f.getAnnotation(DBLinkedObject.class);
				_keyFields = fieldInfo.keyFields().split(",");
				_joinFields= fieldInfo.joinFields().split(",");
				_table = fieldInfo.query();
				// An explicit query wins; otherwise the field type's @DBTable name is used. If
				// neither exists, only an error is logged and the wrapper is still registered.
				if (_table.isEmpty() && field.getType().isAnnotationPresent(DBTable.class))
					_table = field.getType().getAnnotation(DBTable.class).name();
				if (_table.isEmpty())
					throw new Exception("No source table defined");
			}
			catch (Exception e)
			{
				_log.error("Error accessing field " + field.getName() + " in " + object.getClass().getName() + ":", e);
			}
		}

		@Override
		public String getFieldName()
		{
			return _f.getName();
		}

		@Override
		public boolean set(ResultSet result, DBObject object)
		{
			Object value;
			try
			{
				value = _f.get(object);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + object.getClass().getName() + ":", e);
				return false;
			}
			try
			{
				Connection connection = result.getStatement().getConnection();

				String sql = "";
				// Any source containing "select " is wrapped as a derived table aliased T1.
				// Example: keyFields "id,'quest'" and joinFields "owner_id,type" give SELECT T1.*
				// FROM items T1 WHERE T1.owner_id=? AND T1.type=?, bound to the parent's id column
				// and the literal quest.
				if (_table.toLowerCase().contains("select "))
					sql += "SELECT T1.* FROM ("+_table+") T1";
				else
					sql += "SELECT T1.* FROM "+_table+" T1";
				String where = "";
				for (int i=0; i < _joinFields.length; i++)
				{
					where += (where.isEmpty() ? "T1." : " AND T1.")+_joinFields[i]+"=?";
				}
				PreparedStatement st = connection.prepareStatement(sql + " WHERE "+where);
				try
				{
					// Keys in quotes are literal values, others are column names of the parent row
					for (int i=0; i < _keyFields.length; i++)
					{
						if (_keyFields[i].startsWith("'"))
							st.setString(i+1, _keyFields[i].replace("'", ""));
						else
							st.setString(i+1, result.getString(_keyFields[i]));
					}
					ResultSet sr = st.executeQuery();
					try
					{
						// With no matching row, or when the field holds neither type, this falls
						// through and returns true, leaving the field as it was.
						if (sr.next())
							if (value instanceof DBObject)
								return ((DBObject)value).load(sr);
							else if (value instanceof IStoreable)
								return ((IStoreable)value).load(sr);
					}
					finally
					{
						sr.close();
					}
				}
				finally
				{
					st.close();
				}
			}
			catch (Exception e)
			{
				_log.error("Error setting field " + _f.getName() + " in " + object.getClass().getName() + ":", e);
				return false;
			}
			return true;
		}

		@Override
		public void store(DBObject object, Connection connection)
		{
			Object value;
			try
			{
				value = _f.get(object);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + object.getClass().getName() + ":", e);
				return;
			}
			// IStoreable is checked before DBObject, and this runs even though isWritable is
			// false, because the nested-store loop checks only isField.
			if (value instanceof IStoreable)
				((IStoreable)value).store(connection);
			else if (value instanceof DBObject)
				((DBObject)value).store(connection);
		}

		/**
		 * A value of neither type, including null, counts as removed so the parent delete can
		 * commit.
		 */
		public boolean remove(DBObject object, Connection connection)
		{
			Object value;
			try
			{
				value = _f.get(object);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + object.getClass().getName() + ":", e);
				return false;
			}
			if (value instanceof IStoreable)
				return ((IStoreable)value).remove(connection);
			else if (value instanceof DBObject)
				return ((DBObject)value).remove(connection);

			return true;
		}

		@Override
		public String get(DBObject object)
		{
			return null;
		}

		@Override
		public boolean isField()
		{
			return false;
		}

		@Override
		public boolean isWritable()
		{
			return false;
		}
	}

	/**
	 * Maps one column to one field. A writeOnly field is skipped on load, and a readOnly field is
	 * left out of INSERT and UPDATE.
	 */
	private static class DBFieldWrapper implements IDBFieldWrapper
	{
		private boolean _read = true;
		private boolean _write = true;
		private Field _f;
		private String _dbFieldName;
		private Method _setter;
		private Method _getter;

		public DBFieldWrapper(Field field, DBObject object)
		{
			DBField info = field.getAnnotation(DBField.class);
			_f = field;
			_dbFieldName = info.name();
			_read = !info.writeOnly();
			_write= !info.readOnly();
			// The setter must take one parameter and the getter none; a failed lookup logs an
			// error and leaves it null, falling back to direct field access.
			if (!info.set().isEmpty())
				_setter = findMethod(object, info.set(), 1);
			if (!info.get().isEmpty())
				_getter = findMethod(object, info.get(), 0);
			_f.setAccessible(true);
		}

		private Method findMethod(DBObject object, String method, int params)
		{
			Method m = JarUtils.getMethod(object.getClass(), method);
			if (m != null && m.getParameterTypes().length == params)
			{
				m.setAccessible(true);
				return m;
			}
			_log.error("Method " + method + " does not exists in " + object.getClass().getName());
			return null;
		}

		@Override
		public boolean isWritable()
		{
			return _write;
		}

		@Override
		public String getFieldName()
		{
			return _dbFieldName;
		}

		@Override
		public boolean set(ResultSet result, DBObject object)
		{
			if (!_read)
				return true;
			try
			{
				String value = result.getString(_dbFieldName);
				// SQL NULL leaves the field's current value unchanged.
				if (value == null)
					return true;
				Object obj;
				if (_setter != null)
				{
					// The column text is converted to the setter's parameter type; the field is
					// assigned from the setter's result only when it is non-null, so a void setter
					// must set the field itself.
					obj = TransformFactory.getTransformer(_setter.getParameterTypes()[0]).transform(value, _f, object);
					if (Modifier.isStatic(_setter.getModifiers()))
						obj =  _setter.invoke(null, obj);
					else
						obj = _setter.invoke(object, obj);
					if (obj != null)
						_f.set(object, obj);
				}
				else
					_f.set(object, TransformFactory.getTransformer(_f).transform(value, _f, object));
				return true;
			}
			catch (Exception e)
			{
				_log.error("Error setting field " + _f.getName() + " in " + object.getClass().getName() + ":", e);
			}
			return false;
		}

		/**
		 * Nothing to do: plain columns are written by the SQL built in DBObject.store.
		 */
		@Override
		public void store(DBObject object, Connection connection)
		{
		}

		@Override
		public String get(DBObject object)
		{
			Object obj;
			try
			{
				if (_getter != null)
					obj = _getter.invoke(object);
				else
					obj = _f.get(object);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " in " + object.getClass().getName() + ":", e);
				obj = null;
			}
			// Conversion order: a JObject becomes the text of its store(), an Externalizable is
			// serialized and Base64-encoded, and anything else uses toString. A failed read or
			// serialization yields null, bound as a SQL null parameter.
			if (obj != null)
				if (obj instanceof JObject)
					return ((JObject)obj).store().toString();
				else if (obj instanceof Externalizable)
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					try
					{
						ObjectOutputStream oos = new ObjectOutputStream(os);
						((Externalizable)obj).writeExternal(oos);
						oos.close();
						return Base64.encodeBytes(os.toByteArray());
					}
					catch (IOException e)
					{
						e.printStackTrace();
						return null;
					}
				}
				else
					return obj.toString();
			return null;
		}

		@Override
		public boolean isField()
		{
			return true;
		}
	}
}

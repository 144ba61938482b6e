/*
 * Holds database objects in a list and passes store, remove and load on to each element. load
 * builds one element per result-set row, from the class given at construction or from
 * constructElement, and keeps each one whose load succeeds; clear deletes every element through a
 * pooled connection.
 */
package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBCollection<E extends DBObject> extends ArrayList<E> implements IStoreable
{
	private static final long serialVersionUID = -563779357529372612L;
	
	private Class<E> _instanceClass;
	
	public DBCollection()
	{
	}
	
	public DBCollection(Class<E> instanceClass)
	{
		_instanceClass = instanceClass;
	}
	
	@Override
	public boolean store(Connection con)
	{
		for (E e: this)
			e.store(con);
		return true;
	}
	
	@Override
	public boolean remove(Connection con)
	{
		// Stops at the first element that fails to delete, and the list is emptied only when all
		// of them succeed.
		for (E e: this)
			if (!e.remove(con))
				return false;
		super.clear();
		return true;
	}
	
	@Override
	public boolean load(ResultSet rset)
	{
		try
		{
			// The caller must already have the result set on its first row; continue jumps to
			// rset.next(), so a row that yields no element is skipped.
			do
			{
				E e;
				if (_instanceClass != null)
					e = _instanceClass.newInstance();
				else
					e = constructElement(rset);
				
				if (e == null)
					continue;
				
				if (e.load(rset))
					add(e);
			}
			while (rset.next());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	@Override
	public boolean remove(Object o)
	{
		if (super.remove(o))
		{
			((DBObject) o).remove();
			return true;
		}
		return false;
	}
	
	@Override
	public void clear()
	{
		try
		{
			// Any SQLException from getting or closing the connection is logged.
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
			DBObject._log.error("Error clearing " + getClass().getName() + ":", e);
		}
	}
	
	protected E constructElement(ResultSet rset)
	{
		return null;
	}
}

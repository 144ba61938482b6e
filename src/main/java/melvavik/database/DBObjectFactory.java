/*
 * Loads database rows into objects according to named definitions read from dao.xml in the config
 * folder. A static initializer parses that file once into a shared map from name to table or
 * query, and each subclass picks its definition by name in the constructor. load() runs the SQL,
 * binds each parameter from getQueryParameter, builds one element per row and passes each one that
 * loads successfully to onLoad.
 */
package melvavik.database;

import melvavik.annotations.XmlField;
import melvavik.configurations.ConfigFile;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

/*
 * <factory name="name"> <query>query</query> </factory> <factory name="name"> <table name="tablename"/> </factory>
 */
public abstract class DBObjectFactory<E extends DBObject>
{
	private static Map<String, DBObjectFactoryInfo> _infos = new HashMap<>();
	
	private static class DBObjectFactoryInfo extends XMLObject
	{
		@XmlField(propertyName = "name")
		private String _name;
		@XmlField(nodeName = "query")
		private String _query;
		@XmlField(nodeName = "table", propertyName = "name")
		private String _table;
	}
	
	private static class Loader extends XMLFile
	{
		@Override
		public void addObject(XMLObject object)
		{
			DBObjectFactoryInfo info = (DBObjectFactoryInfo) object;
			_infos.put(info._name, info);
		}
		
		@Override
		protected XMLObject createNew(String name, NamedNodeMap attributes)
		{
			if (name.equals("factory"))
				return new DBObjectFactoryInfo();
			return null;
		}
		
		public void load()
		{
			File f = new File(ConfigFile.CONFIG_FOLDER, "dao.xml");
			// A missing dao.xml is not an error; every factory then finds no definition, and
			// load() does nothing.
			if (f.exists())
				parseFile(f);
		}
	}
	
	static
	{
		new Loader().load();
	}
	
	private DBObjectFactoryInfo _info;
	private final Class<E> _clazz;
	
	protected DBObjectFactory(String name, Class<E> clazz)
	{
		_info = _infos.get(name);
		_clazz = clazz;
		if (_info == null)
			System.err.println("Can't find defenition for DBObject factory '" + name + "'. Check  your " + ConfigFile.CONFIG_FOLDER + "dao.xml");
	}
	
	public void load()
	{
		if (_info == null)
			return;
		
		String sql;
		// A table name takes precedence over a query when both are set.
		if (_info._table != null)
			sql = "SELECT * FROM " + _info._table;
		else
			sql = _info._query;
		
		if (sql == null)
		{
			System.err.println("No data source defined for factory '" + _info._name + "\"");
			return;
		}
		
		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			PreparedStatement ps = con.prepareStatement(sql);

			// JDBC parameter indexes are 1-based, so parameter i+1 is bound as a string from
			// getQueryParameter(i+1).
			for(int i=0;i<ps.getParameterMetaData().getParameterCount();i++)
			{
				ps.setString(i+1, getQueryParameter(i+1));
			}
			ResultSet rset = ps.executeQuery();
			try
			{
				while (rset.next())
					try
					{
						E e = constructElement(rset);
						if (e == null)
							continue;
						
						if (e.load(rset))
							onLoad(e);
					}
					catch (Exception e)
					{
						System.err.println("Error instancing class '" + _clazz.getName() + "' from '" + _info._name + "'");
						e.printStackTrace();
						// An error on any row ends the whole load; rows already passed to onLoad
						// stay loaded, and the finally block still runs.
						return;
					}
			}
			finally
			{
				// Closes the result set, its statement and the connection obtained above.
				DatabaseFactory.closeAll(rset);
			}
		}
		catch (SQLException e)
		{
			System.err.println("Error loading factory '" + _info._name + "'");
			e.printStackTrace();
		}
	}
	
	protected E constructElement(ResultSet rset) throws Exception
	{
		return _clazz.newInstance();
	}
	
	protected abstract void onLoad(E e);

	protected abstract String getQueryParameter(int parameterIndex);
}

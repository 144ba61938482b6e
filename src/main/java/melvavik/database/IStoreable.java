package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Something that loads itself from a result set and is stored and removed on a connection.
 */
public interface IStoreable
{
	public boolean load(ResultSet rset);
	
	public boolean store(Connection con);
	
	public boolean remove(Connection con);
}

package melvavik.database;

/**
 * Connection settings for DatabaseFactory.createConnection.
 */
public interface DBConfig
{
	public String getDataBaseDriver();
	
	public String getDataBaseURL();
	
	public String getDataBaseLogin();
	
	public String getDataBasePassword();
}

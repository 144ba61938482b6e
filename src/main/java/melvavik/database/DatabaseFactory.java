/*
 * Owns the application's DBCP connection pool and makes the most recently constructed instance
 * reachable through getBaseFactory(). createConnection must run before any connection is
 * requested. It configures the pool, opens and closes one test connection, and only then starts
 * two background threads: one flushes pending DBObject changes every minute, and the other pings
 * the connections registered as alive. shutdown stops both threads, performs a final flush and
 * closes the pool. The static helpers close JDBC resources and swallow SQL errors.
 */
package melvavik.database;

import melvavik.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;

public class DatabaseFactory {
	protected static DatabaseFactory _instance;
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);
	/**
	 * Holds the connections from getAliveConnection and setAliveConnection; the ping thread holds
	 * this set's lock for a whole round, so additions wait until that round ends.
	 */
	private static Set<Connection> _alive = Collections.synchronizedSet(new HashSet<Connection>());

	private BasicDataSource _dbSource;

	private Thread FLUSH_THREAD = new Thread() {
		public void run() {
			while (!isInterrupted()) {
				try {
					Connection con = getConnection();
					try {
						DBObject.flush(con);
					} finally {
						con.close();
					}
				} catch (SQLException e) {
				}
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					// The exception clears the interrupt flag, so only this break stops the loop
					// when the interrupt arrives during sleep.
					break;
				}
			}
		}
	};
	private Thread PING_THREAD = new Thread() {
		public void run() {
			while (!isInterrupted()) {
				try {
					synchronized (_alive) {
					for(Iterator<Connection> iterator = _alive.iterator(); iterator.hasNext();)
							try {
								Connection con = iterator.next();
								// Locking the connection keeps the ping from running at the same
								// time as other code that synchronizes on the same connection.
								synchronized (con) {
									PreparedStatement statement = con.prepareStatement("SELECT 1");
									try {
										statement.executeQuery().close();
									} finally {
										statement.close();
									}
								}
							} catch (SQLException e1) {
								// A connection whose ping throws is dropped from the set but is
								// not closed here.
								iterator.remove();
							}
					}
					
					Thread.sleep(60*1000);
					
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	};

	public DatabaseFactory() {
		_instance = this;
	}

	public static DatabaseFactory getBaseFactory() {
		return _instance;
	}

	public void createConnection(DBConfig conf) throws Exception {
		createConnection(conf.getDataBaseDriver(), conf.getDataBaseURL(), conf.getDataBaseLogin(),
				conf.getDataBasePassword());
	}

	public void createConnection(String driver, String url, String user, String password) throws Exception {
		_dbSource = new BasicDataSource();
		_dbSource.setDriverClassName(driver);
		_dbSource.setUrl(url);
		_dbSource.setUsername(user);
		_dbSource.setPassword(password);
		_dbSource.setInitialSize(3);
		_dbSource.setMinIdle(1);
		_dbSource.setMaxIdle(30);
		// In DBCP, -1 for maxWait and maxActive means waiting without limit and allowing any
		// number of active connections; idle connections are checked with SELECT 1 by eviction
		// runs every 30 seconds.
		_dbSource.setMaxWait(-1L);
		_dbSource.setMaxActive(-1);
		_dbSource.setDefaultAutoCommit(true);
		_dbSource.setValidationQuery("SELECT 1");
		_dbSource.setTestWhileIdle(true);
		_dbSource.setRemoveAbandoned(true);
		_dbSource.setRemoveAbandonedTimeout(120);
		_dbSource.setTimeBetweenEvictionRunsMillis(30*1000);

		try {
			// The test connection makes a bad driver, URL or login fail here, before either
			// background thread starts.
			_dbSource.getConnection().close();
			_log.debug("DB connection established");

			FLUSH_THREAD.start();
			PING_THREAD.start();
		} catch (Exception e) {
			_log.error("Error while creating connection ", e);
			throw e;
		}
	}

	public void shutdown() {
		try {
			PING_THREAD.interrupt();
			FLUSH_THREAD.interrupt();
			Connection con = getConnection();
			DBObject.flush(con);
			con.close();
			_dbSource.close();
			Thread.sleep(3000);
		} catch (Exception e) {
			_log.error("Error closing database", e);
		}
		_log.debug("All connections are closed");
	}

	/**
	 * Gives a connection to the database
	 * 
	 * @return a valid connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return _dbSource.getConnection();
	}

	/**
	 * Gives a "hard" connection to the database
	 * 
	 * @return a connection that will be kept alive by the ping thread, or null on error
	 */
	public Connection getAliveConnection() {
		Connection con = getConnectionQuitely();
		// A null connection is not added, so the ping thread only sees real connections.
		if (con != null)
			_alive.add(con);
		return con;
	}

	public Connection getConnectionQuitely() {
		try {
			return _dbSource.getConnection();
		} catch (SQLException e) {
			_log.error("Error getting connection: ", e);
			return null;
		}
	}

	public static void close(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
			// empty
		}
	}

	/**
	 * <b>Safely</b> close statement and its connection.
	 * 
	 * @param statement
	 */
	public static void closeAll(Statement statement) {
		if (statement == null)
			return;
		try {
			Connection con = statement.getConnection();
			statement.close();

			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			// empty
		}
	}

	/**
	 * <b>Safely</b> close result set, its statement and connection.
	 * 
	 * @param rset
	 */
	public static void closeAll(ResultSet rset) {
		if (rset == null)
			return;
		try {
			Statement statement = rset.getStatement();
			rset.close();
			// Closing the statement also closes its connection, so the connection behind the query
			// is released as well.
			closeAll(statement);
		} catch (SQLException e) {
		}
	}

	public void execute(String sql) {
		Connection con = null;
		PreparedStatement statement = null;

		try {
			con = getConnection();
			statement = con.prepareStatement(sql);
			statement.execute();
		} catch (SQLException e) {
			_log.error("Error execute `" + sql + "`", e);
		} finally {
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException e) {
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Returns false on any SQLException, including a closed connection; unlike the ping thread, it
	 * neither locks the connection nor changes the alive set.
	 */
	public static boolean ping(Connection con)
	{
		try {
			PreparedStatement statement = con.prepareStatement("SELECT 1");
			try {
				statement.executeQuery().close();
			} finally {
				statement.close();
			}
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	public static void setAliveConnection(Connection con) {
		_alive.add(con);
	}
}

/*
 * Defines the logging API and a static factory holder. init stores one LoggerFactory, and both
 * getLogger overloads go through it; the Class overload uses the class's fully qualified name.
 */
package melvavik.logger;

public abstract class Logger 
{
	private static LoggerFactory _factory;
	
	public static void init(LoggerFactory factory)
	{
		_factory = factory;
	}
	
	public static Logger getLogger(Class<?> clazz)
	{
		return getLogger(clazz.getName());
	}
	
	public static Logger getLogger(String name)
	{
		// init must run first, because with no factory set _factory is null and this call throws
		// NullPointerException.
		return _factory.getLogger(name);
	}
	
	public abstract void error(String message);
	public abstract void error(String message, Throwable t);
	public abstract void warn(String message);
	public abstract void warn(String message, Throwable t);
	public abstract void debug(String message);
	public abstract void debug(String message, Throwable t);
	public abstract void info(String message);
	public abstract void info(String message, Throwable t);
	
	public static interface LoggerFactory
	{
		public Logger getLogger(String name);
	}
}

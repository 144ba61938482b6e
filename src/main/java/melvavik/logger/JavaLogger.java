/*
 * Implements Logger on java.util.logging. The tag names the logger fetched once in the
 * constructor, and the levels map as error to SEVERE, warn to WARNING, info to INFO and debug to
 * FINEST.
 */
package melvavik.logger;

import java.util.logging.Level;

public class JavaLogger extends Logger
{
	private java.util.logging.Logger _log;
	
	public JavaLogger(String tag)
	{
		_log = java.util.logging.Logger.getLogger(tag);
	}
	
	@Override
	public void error(String message)
	{
		_log.log(Level.SEVERE, message);
	}
	
	@Override
	public void error(String message, Throwable t) 
	{
		_log.log(Level.SEVERE, message, t);
	}

	@Override
	public void warn(String message)
	{
		_log.log(Level.WARNING, message);
	}

	@Override
	public void warn(String message, Throwable t) 
	{
		_log.log(Level.WARNING, message, t);
	}
	
	@Override
	public void debug(String message)
	{
		// FINEST is below the INFO threshold that java.util.logging uses by default, so debug
		// output is dropped unless the logger and handler levels are lowered.
		_log.log(Level.FINEST, message);
	}

	@Override
	public void debug(String message, Throwable t) 
	{
		_log.log(Level.FINEST, message, t);
	}
	
	@Override
	public void info(String message) 
	{
		_log.log(Level.INFO, message);
		
	}

	@Override
	public void info(String message, Throwable t) 
	{
		_log.log(Level.INFO, message, t);
	}
	
	
}

/*
 * Adapts the abstract Logger to Android's Log class. The shared INSTANCE is the factory to pass to
 * Logger.init, and each ALogger sends every level, with or without a Throwable, to the matching
 * Log call under its tag.
 */
package melvavik.logger;

import android.util.Log;

public class AndroidLogger implements Logger.LoggerFactory
{
	public static final AndroidLogger INSTANCE = new AndroidLogger();

	
	public Logger getLogger(String tag) 
	{
		// A new ALogger is built on every call and nothing is cached, so two calls with the same
		// tag give distinct objects.
		return new ALogger(tag);
	}
	
	public class ALogger extends Logger
	{
		private final String _tag;
		
		public ALogger(String tag)
		{
			_tag = tag;
		}
		
		
		public void error(String message)
		{
			Log.e(_tag, message);
		}
		
		public void error(String message, Throwable t) 
		{
			Log.e(_tag, message, t);
		}

		public void warn(String message)
		{
			Log.w(_tag, message);
		}

		public void warn(String message, Throwable t) 
		{
			Log.w(_tag, message, t);
		}
		
		/**
		 * Debug goes to Log.d and info to Log.i, in the same way error and warn use Log.e and
		 * Log.w.
		 */
		public void debug(String message)
		{
			Log.d(_tag, message);
		}

		public void debug(String message, Throwable t) 
		{
			Log.d(_tag, message, t);
		}
		
		public void info(String message) {
			Log.i(_tag, message);
		}

		public void info(String message, Throwable t) 
		{
			Log.i(_tag, message, t);
		}
	}
}

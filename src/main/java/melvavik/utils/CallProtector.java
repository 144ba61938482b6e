/*
 * Constructing one checks whether limitedClass appears anywhere on the current call stack. If not,
 * it prints an error and the first frame outside CallProtector to standard error; it never throws,
 * and the caller continues either way.
 */
package melvavik.utils;

public class CallProtector
{
	public CallProtector(Class<?> limitedClass)
	{
		Throwable t = new Throwable();
		t.fillInStackTrace();
		
		boolean isCorrect = false;
		
		for (StackTraceElement e : t.getStackTrace())
		{
			if (e.getClassName().equals(limitedClass.getName()))
			{
				isCorrect = true;
				break;
			}
		}
		
		if(!isCorrect)
		{
			System.err.println("!!ERROR: You can't call this methods instead:");
			for (StackTraceElement e : t.getStackTrace())
			{
				if(e.getClassName().equals(CallProtector.class.getName()))
					continue;
				
				System.err.println("\t" + e.getClassName() + "." + e.getMethodName());
				break;
			}
		}
	}
}

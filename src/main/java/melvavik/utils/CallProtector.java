package melvavik.utils;

/**
 * Checks whether limitedClass appears anywhere on the current call stack; if not, it only prints a
 * warning and never throws.
 */
public class CallProtector
{
	public CallProtector(Class<?> limitedClass)
	{
		Throwable t = new Throwable();
		t.fillInStackTrace();
		
		boolean isCorrect = false;
		
		StackTraceElement[] arrayOfStackTraceElement;
		int j = (arrayOfStackTraceElement = t.getStackTrace()).length;
		{
			for (int i = 0; i < j; i++)
			{
				StackTraceElement e = arrayOfStackTraceElement[i];
				
				if (e.getClassName().equals(limitedClass.getName()))
				{
					isCorrect = true;
					break;
				}
			}
		}
		
		if(!isCorrect)
		{
			System.err.println("!!ERROR: You can't call this methods instead:");
			StackTraceElement[] arrayOfStackTraceElement1;
			int k = (arrayOfStackTraceElement1 = t.getStackTrace()).length;
			for (int i = 0; i < k; i++)
			{
				StackTraceElement e = arrayOfStackTraceElement1[i];
				
				// Skips this constructor's own frames so the first frame printed is the caller.
				if(e.getClassName().equals(CallProtector.class.getName()))
					continue;
				
				System.err.println("\t" + e.getClassName() + "." + e.getMethodName());
				break;
			}
		}
	}
}

/*
 * Stand-in for bsh.EvalError of the Android build of BeanShell that the app was written against
 * (not served). Thrown by bsh.Interpreter when a script does not compile or fails while it runs.
 */
package bsh;

public class EvalError extends Exception {
	private static final long serialVersionUID = 1L;

	public EvalError(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for bsh.Interpreter of the Android build of BeanShell that the app was written against
 * (not served; the served org.apache-extras.beanshell:bsh lacks the overridable loadClassFromExternal).
 * Only the members the app calls. Scripts are Java-syntax text; they are handed to Groovy's GroovyShell,
 * which runs them. One shell per interpreter, so classes a script declares and untyped variables it sets
 * stay known to the scripts evaluated after it. Class names that neither the application nor the scripts
 * define are asked of loadClassFromExternal (e.g. classes of loaded dex files).
 */
package bsh;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;

public class Interpreter {
	private final Binding _binding = new Binding();
	private final GroovyShell _shell;

	/**
	 * Class loader of the scripts: application classes first, then those of loadClassFromExternal
	 */
	private class ExternalClassLoader extends GroovyClassLoader {
		public ExternalClassLoader(ClassLoader parent, CompilerConfiguration config) {
			super(parent, config);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			try {
				return super.findClass(name);
			} catch (ClassNotFoundException e) {
				Class<?> clazz = loadClassFromExternal(name);
				if(clazz == null)
					throw e;
				return clazz;
			}
		}
	}

	public Interpreter() {
		CompilerConfiguration config = new CompilerConfiguration();
		ClassLoader parent = Interpreter.class.getClassLoader();
		_shell = new GroovyShell(new ExternalClassLoader(parent, config), _binding, config);
	}

	/**
	 * Evaluates the script text read from the reader
	 * @return The value of the last statement or null
	 */
	public Object eval(Reader in) throws EvalError {
		StringWriter text = new StringWriter();
		char[] buf = new char[4096];
		int ln;
		try {
			while((ln = in.read(buf)) > 0)
				text.write(buf, 0, ln);
		} catch (IOException e) {
			throw new EvalError("Error reading script: " + e.getMessage(), e);
		}
		return eval(text.toString());
	}

	/**
	 * Evaluates the script text
	 * @return The value of the last statement or null
	 */
	public Object eval(String statements) throws EvalError {
		try {
			// Scripts run as Groovy here, so == on objects calls equals, unlike BeanShell, which
			// compares references as Java does.
			return _shell.evaluate(statements);
		} catch (CompilationFailedException e) {
			throw new EvalError(e.getMessage(), e);
		} catch (Throwable e) {
			throw new EvalError("Script error: " + e, e);
		}
	}

	/**
	 * Sets a variable visible to the scripts by its name
	 */
	public void set(String name, Object value) {
		_binding.setVariable(name, value);
	}

	/**
	 * Gives a class that neither the application nor the scripts define; overridden to load classes
	 * from other sources
	 * @param name Full class name
	 * @return The class or null
	 */
	public Class<?> loadClassFromExternal(String name) {
		return null;
	}
}

/*
 * Classpath and reflection helpers. They add a URL to the system class loader, list the
 * subpackages and top-level classes of a package from either a jar or a directory found through
 * the context class loader, load a class by package and simple name, find a method by name up the
 * superclass chain, and invoke a static one-argument method named by a full path. Most lookup
 * failures are ignored or printed, so callers get an empty list or null instead of an exception.
 */
package melvavik.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtils
{
	public static void addURL(URL u) throws IOException
	{
		// The cast holds only where the system loader is a URLClassLoader; otherwise a
		// ClassCastException escapes before the try.
		URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> sysClass = URLClassLoader.class;
		try
		{
			// addURL is protected, so it is invoked reflectively
			Method method = sysClass.getDeclaredMethod("addURL", URL.class);
			method.setAccessible(true);
			method.invoke(sysLoader, u);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Every reflective failure, including access denial, is reported as this IOException
			// after the trace is printed.
			throw new IOException("Error, could not add URL to system classloader");
		}
	}
	
	
	public static List<String> enumPackges(String packageName)
	{
		List<String> packges = new ArrayList<String>();
		// The requested package is always first in the list, even when no resource for it is
		// found.
		packges.add(packageName);
		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null)
			{
				return packges;
			}
			String path = packageName.replace('.', '/');
			// Ensure resources.
			Enumeration<URL> resources = null;
			try
			{
				resources = classLoader.getResources(path);
				if (resources == null)
				{
					return packges;
				}
			}
			catch (IOException e)
			{
				return packges;
			}
			while (resources.hasMoreElements())
			{
				URL res = resources.nextElement();
				// Try to find the resources.
				File packageDirectory = new File(res.getFile());
				if (res.toString().startsWith("jar:"))
				{
					try
					{
						// A jar resource URL looks like jar:file:/x.jar!/a/b; removing "!/a/b" and
						// "jar:" leaves the file URI of the jar itself.
						String url = res.toURI().toString().replace("!/" + path, "").replace("jar:", "");
						JarFile jar = new JarFile(new File(new URI(url)));
						
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements())
						{
							JarEntry je = entries.nextElement();
							// Any directory entry whose name starts with the path counts,
							// including nested and sibling ones such as a/bc/ for a/b. Names keep
							// a trailing dot, so a/b/c/ gives a.b.c.
							if (je.isDirectory() && je.getName().startsWith(path))
							{
								String myPackageName = je.getName().replace("/", ".");
								if (!packges.contains(myPackageName))
									packges.add(myPackageName);
							}
						}
						jar.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
				else if (packageDirectory.exists())
				{
					// Get all files in directory.
					File[] files = packageDirectory.listFiles();
					
					// Only immediate subdirectories are listed, unlike the jar branch. A null
					// listFiles result lands in the NullPointerException catch.
					for (int i = 0; i < files.length; i++)
					{
						// Get files in directory.
						if (files[i].isDirectory())
						{
							String myPackageName = files[i].getAbsolutePath().replace("/", ".").replace("\\", ".");
							// Keeps the dotted absolute path from the first occurrence of
							// packageName, so /x/a/b/c becomes a.b.c for package a.b.
							myPackageName = myPackageName.substring(myPackageName.indexOf(packageName));
							if (!packges.contains(myPackageName))
								packges.add(myPackageName);
							
						}
					}
				}
			}
		}
		catch (NullPointerException x)
		{
		}
		
		return packges;
	}
	
	/**
	 * Uses the same resource walk as enumPackges but collects classes. Names containing $ are
	 * skipped, and Class.forName also initialises each class it loads.
	 */
	@SuppressWarnings("resource")
	public static List<Class<?>> enumClasses(String packageName)
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		try
		{
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null)
			{
				return classes;
			}
			String path = packageName.replace('.', '/');
			// Ensure resources.
			Enumeration<URL> resources = null;
			try
			{
				resources = classLoader.getResources(path);
				if (resources == null)
					return classes;
			}
			catch (IOException e)
			{
				return classes;
			}
			while (resources.hasMoreElements())
			{
				URL res = resources.nextElement();
				// Try to find the resources.
				File packageDirectory = new File(res.getFile());
				if (res.toString().startsWith("jar:"))
				{
					try
					{
						String url = res.toURI().toString().replace("!/" + path, "").replace("jar:", "");
						JarFile jar = new JarFile(new File(new URI(url)));
			            Enumeration<JarEntry> entries = jar.entries();
			            while (entries.hasMoreElements())
			            {
			                JarEntry je = entries.nextElement();
			                // Matching is by prefix, so classes in subpackages and in sibling
			                // packages that share the prefix are included too.
			                if (je.getName().endsWith(".class") && je.getName().startsWith(path))
			                {
			                	String className = je.getName().replace("/", ".").replace(".class", "");
			                	if(!className.contains("$"))
				                	try
				                	{
				                		// Exceptions and LinkageError are ignored, so one class
				                		// that fails to load does not stop the scan.
				                		classes.add(Class.forName(className));
				                	}
				                	catch (Exception | LinkageError e)
									{
									}

			                }
			            }
			            jar.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}
				else
				{
					// A missing directory ends the whole scan and drops any resources not yet
					// visited.
					if (!packageDirectory.exists())
						return classes;

					// Get all files in directory.
					String[] list = packageDirectory.list();
					for (int i = 0; i < list.length; i++)
					{
						// Get files in directory.
						String file = list[i];
						if (file.endsWith(".class"))
						{
							// Not recursive: only files directly in the package count, with the
							// six-character .class suffix cut off.
							String className = packageName + '.' + file.substring(0, file.length() - 6);
							if(!className.contains("$"))
			                	try
			                	{
			                		// Only Exception is caught here, so a LinkageError from this
			                		// load propagates out of the method.
			                		classes.add(Class.forName(className));
			                	}
			                	catch (Exception e)
								{
								}
						}
					}
				}
			}
		}
		catch (NullPointerException x)
		{
		}
		return classes;
	}
	
	public static Class<?> loadClass(String packageName, String className)
	{
		try
		{
			// ClassNotFoundException gives null; other loading or initialisation errors propagate.
			return Class.forName(packageName + "." + className);
		}
		catch (ClassNotFoundException e)
		{
		}
		
		return null;
	}

	public static Class<?> loadClass(String[] packages, String className)
	{
		if(className == null)
			return null;
		
		// Packages are tried in order and the first that loads wins; whitespace around each entry
		// is ignored.
		for(String packageName : packages)
		{
			packageName = packageName.trim();
			try
			{
				return Class.forName(packageName + "." + className);
			}
			catch (ClassNotFoundException e)
			{
			}
			
		}
		
		return null;
	}

	public static Method getMethod(Class<?> classType, final String fullMethodName)
	{
		if (fullMethodName == null || fullMethodName.isEmpty() || classType == null)
			return null;

		try
		{
			String methodName = fullMethodName;
			
			// A dotted name such as p.Y.run replaces classType with p.Y and searches for run. A
			// plain name searches the given class.
			if (methodName.contains("."))
			{
				int lastSeparator = methodName.lastIndexOf(".");
				String className = methodName.substring(0, lastSeparator);
				methodName = methodName.substring(lastSeparator + 1);
				
				classType = Class.forName(className);
			}
			
			Class<?> cl = classType;
			// Matches by name only and returns the first declared method found, searching from the
			// subclass upward. Methods declared on Object itself are never searched.
			while(cl != Object.class)
			{
				for(Method m : cl.getDeclaredMethods())
				{
					if(methodName.equals(m.getName()))
						return m;
				}
				cl = cl.getSuperclass();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static Object callMethod(String command, Object param)
	{
		// Splits at the last dot, so a.b.C.run calls C.run. The target must be declared with
		// exactly one Object parameter and be static, since invoke passes a null receiver.
		int lastSeparator = command.lastIndexOf(".");
		String methodName = command.substring(lastSeparator + 1);
		String className = command.substring(0, lastSeparator);

		try
		{
			Class<?> classType = Class.forName(className);

			Method m = classType.getDeclaredMethod(methodName, Object.class);
			// Any failure, including an exception thrown by the target, is printed and gives null,
			// the same result as a method that returns null.
			return m.invoke(null, param);
		}
		catch (Exception e)
		{
			System.err.println("Error calling '" + command + "'");
			e.printStackTrace();
		}
		
		return null;
	}
	
}

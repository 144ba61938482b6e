/*
 * Strips a base path from a file's URI path. The base may match anywhere in it; with no match the
 * whole path comes back. For example, base /a/ and file /a/b/c.txt give b/c.txt.
 */
package melvavik.utils;

import java.io.File;

public class FileUtils
{
	public static String getRelativePath(File base, File file)
	{
		return getRelativePath(base.toURI().getPath(), file);
	}
	
	public static String getRelativePath(String absBase, File file)
	{
		String absFile = file.toURI().getPath();
		int pos = absFile.indexOf(absBase);
		if(pos != -1)
			return absFile.substring(pos + absBase.length());
		else
			return absFile;
	}
}

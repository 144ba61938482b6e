/*
 * Stand-in for bsh.BshClassManager of the Android build of BeanShell that the app was written against
 * (that build is not served; the served org.apache-extras.beanshell:bsh has no DEX_FILE_DIR).
 * Only the member the app uses: the folder where the app keeps the dex files of extensions.
 */
package bsh;

import java.io.File;

public class BshClassManager {
	/**
	 * Folder for dex files loaded by scripts (set by the application before any script runs)
	 */
	public static File DEX_FILE_DIR;
}

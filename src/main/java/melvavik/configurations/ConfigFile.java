package melvavik.configurations;

/**
 * Configuration files of the library.
 */
public class ConfigFile
{
	/**
	 * Folder that holds the configuration files (dao.xml), ending with a separator. Set it
	 * before the classes that read from it are loaded.
	 */
	public static String CONFIG_FOLDER = "config/";
}

package tellevia.util;

/**
 * Reads settings from the Java system properties; TelleviaDaemon loads the settings file into
 * them before anything else runs.
 */
public class PropertyReader {

	private PropertyReader() {
	}

	public static String getProperty(String key, String defaultValue) {
		// Only a key that is absent gives defaultValue.
		return System.getProperty(key, defaultValue);
	}
}

package tellevia.util;

/**
 * Splits strings at a delimiter.
 */
public class StringSplitter {

	private StringSplitter() {
	}

	/**
	 * The last part that is not empty, so "http://www.opengis.net/gml/" with "/" gives "gml".
	 * Returns "" when every part is empty.
	 */
	public static String getLastNonEmptyElement(String s, String delimiter) {
		// The delimiter is quoted, so "." matches only a literal dot. Empty parts anywhere are
		// skipped by the loop.
		String[] parts = s.split(java.util.regex.Pattern.quote(delimiter));
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].length() > 0) {
				return parts[i];
			}
		}
		return "";
	}
}

/*
 * Trims leading and trailing spaces, tabs, LF and CR only; "  a b\n" becomes "a b".
 */
package tellevia.xml.util;

public class WhitespaceProceccer {
	private WhitespaceProceccer() {
		/* nothing */
	}

	public static String cutoffEdgeWhitespaces(String str) {
		return str.replaceFirst("^[ \t\n\r]+", "").replaceFirst("[ \t\n\r]+$", "");
	}

}

package tellevia.util;

/**
 * Null-safe string order in which null sorts first.
 */
public class NullCheckComparator {

	private NullCheckComparator() {
	}

	public static int staticCompare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		// Non-null strings follow String.compareTo, which is case sensitive.
		return b == null ? 1 : a.compareTo(b);
	}
}

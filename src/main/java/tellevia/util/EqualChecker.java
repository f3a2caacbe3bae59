package tellevia.util;

/**
 * Null-safe equality: two nulls are equal, a null and a non-null are not.
 */
public class EqualChecker {

	private EqualChecker() {
	}

	/**
	 * The result follows a's equals, even where b's equals would disagree.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}

package tellevia.util;

/**
 * A text that does not have the expected format.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 0L;

	/**
	 * This is not java.text.ParseException. Imports must pick this one.
	 */
	public ParseException(String message) {
		super(message);
	}
}

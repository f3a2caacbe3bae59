package tellevia.util;

/**
 * An error after which a connection cannot go on.
 */
public class FatalException extends RuntimeException {
	private static final long serialVersionUID = 0L;

	/**
	 * Unchecked, so it passes through methods that declare no throws clause.
	 */
	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}
}

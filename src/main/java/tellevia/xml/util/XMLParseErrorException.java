/*
 * Checked exception for XML parse failures that carries a message, a cause, or both.
 */
package tellevia.xml.util;

public class XMLParseErrorException extends Exception{
	private static final long serialVersionUID = 0L;

	public XMLParseErrorException(final String message) {
		super(message);
	}

	public XMLParseErrorException(final String message, final Throwable throwable) {
		super(message, throwable);
		// Takes the cause's stack trace as its own; throwable must not be null.
		setStackTrace(throwable.getStackTrace());
	}

	public XMLParseErrorException(final Throwable throwable) {
		super(throwable);
		setStackTrace(throwable.getStackTrace());
	}
}

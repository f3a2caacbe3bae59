/*
 * Checked exception for schema failures. The constructor that takes only a cause copies that
 * cause's message, unlike StorageException's.
 */
package tellevia.storage_manager.schema;

/**
 * A schema that cannot be parsed or registered.
 */
public class XMLSchemaParserException extends Exception {
	private static final long serialVersionUID = 0L;

	public XMLSchemaParserException(String message) {
		super(message);
	}

	public XMLSchemaParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMLSchemaParserException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}

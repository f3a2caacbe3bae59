package tellevia.storage_manager.type_definition;

/**
 * A type definition that cannot be used, or an instance that does not fit its type.
 */
public class TypeException extends Exception {
	private static final long serialVersionUID = 0L;

	public TypeException(String message) {
		super(message);
	}

	/**
	 * Wraps StorageException and TransformationException and keeps their message.
	 */
	public TypeException(String message, Throwable cause) {
		super(message, cause);
	}
}

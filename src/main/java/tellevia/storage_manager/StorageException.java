/*
 * Checked exception with a fixed serial version; its three constructors take a message, a cause,
 * or both.
 */
package tellevia.storage_manager;

/**
 * A failure of the storage.
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 0L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}

/*
 * Checked exception used by the database layer. Constructors that take a cause copy the cause's
 * stack trace onto this exception, so its trace shows where the driver failed instead of where it
 * was wrapped. A nested subclass also keeps the name of a driver class that could not be loaded.
 */
package tellevia.sql;

public class DatabaseConnectionException extends Exception {
  private static final long serialVersionUID = 0L;

  public DatabaseConnectionException(String message) {
    super(message);
  }

  public DatabaseConnectionException(Throwable throwable) {
    super(throwable);
    setStackTrace(throwable.getStackTrace());
  }

  public DatabaseConnectionException(String message, Throwable throwable) {
    super(message, throwable);
    setStackTrace(throwable.getStackTrace());
  }

  // For driver loading failed exception with class name;
  public static class ClassLoadFailedDatabaseConnectionException
      extends DatabaseConnectionException {
    private static final long serialVersionUID = 0L;

    /**
     * The driver class name as passed in, so callers can report which class was missing.
     */
    private String failedClassName;

    public ClassLoadFailedDatabaseConnectionException(String message, String failedClassName) {
      super(message);
      this.failedClassName = failedClassName;
    }

    public ClassLoadFailedDatabaseConnectionException(
        String message, String failedClassName, Throwable throwable) {
      super(message, throwable);
      setStackTrace(throwable.getStackTrace());
      this.failedClassName = failedClassName;
    }

    public String getFailedClassName() {
      return failedClassName;
    }
  }
}

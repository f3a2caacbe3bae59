/*
 * Subclasses name a JDBC driver class and build matching connections; loadClass loads that class
 * by name and reports a failure together with the class name.
 */
package tellevia.sql;

public abstract class DatabaseConnectionFactory {
  public abstract DatabaseConnection create();

  public abstract String getDriverClass();

  public void loadClass() throws DatabaseConnectionException {
    try {
      Class.forName(getDriverClass());
    } catch (ClassNotFoundException e) {
      throw new DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException(
        "can't load class [" + getDriverClass() + "]", getDriverClass(), e);
    }
  }
}

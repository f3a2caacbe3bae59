package tellevia.sql;

/**
 * A connection to a PostgreSQL server on this machine. connect turns autocommit on for PostGIS,
 * so every statement commits by itself and commit and rollback have nothing to do.
 */
public class PostgreSQLDatabaseConnection extends DatabaseConnection {

	PostgreSQLDatabaseConnection() {
	}

	@Override
	protected String getDatabaseURIPrefix() {
		return "jdbc:postgresql://localhost/";
	}

	@Override
	protected String getDatabaseURIPostfix() {
		return null;
	}

	/**
	 * Empty because under autocommit every statement has already committed.
	 */
	@Override
	public void commit() {
	}

	/**
	 * Nothing to undo: statements that ran before a failure stay in effect.
	 */
	@Override
	public void rollback() {
	}
}

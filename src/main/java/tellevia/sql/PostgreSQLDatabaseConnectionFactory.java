package tellevia.sql;

/**
 * Connections to a PostgreSQL (PostGIS) server on this machine.
 */
public class PostgreSQLDatabaseConnectionFactory extends DatabaseConnectionFactory {

	@Override
	public DatabaseConnection create() {
		// Always this machine; the MySQL host and port settings do not apply.
		return new PostgreSQLDatabaseConnection();
	}

	@Override
	public String getDriverClass() {
		return "org.postgresql.Driver";
	}
}

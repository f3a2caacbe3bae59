package tellevia.sql;

/**
 * Connections to a MySQL-compatible server (MariaDB) through the MariaDB driver.
 */
public class MySQLDatabaseConnectionFactory extends DatabaseConnectionFactory {
	private String host;
	private int port;

	public MySQLDatabaseConnectionFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public DatabaseConnection create() {
		// Each call gives a new connection object for the same host and port.
		return new MySQLDatabaseConnection(host, port);
	}

	@Override
	public String getDriverClass() {
		// The MariaDB JDBC driver, matching the jdbc:mariadb URI of MySQLDatabaseConnection.
		return "org.mariadb.jdbc.Driver";
	}
}

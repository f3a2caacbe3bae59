package tellevia.sql;

/**
 * A connection to database on a MySQL-compatible server at host:port.
 */
public class MySQLDatabaseConnection extends DatabaseConnection {
	private String host;
	private int port;

	MySQLDatabaseConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	protected String getDatabaseURIPrefix() {
		return "jdbc:mariadb://" + host + ":" + port + "/";
	}

	@Override
	protected String getDatabaseURIPostfix() {
		return null;
	}
}

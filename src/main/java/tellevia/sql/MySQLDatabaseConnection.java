package tellevia.sql;

/**
 * A connection to database on a MySQL-compatible server at host:port. The session keeps MySQL's
 * classic TIMESTAMP rules, which the SQL is written for: NULL into _create_time_ and _update_time_
 * stores the current time.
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
		// Turns explicit_defaults_for_timestamp off for this session, giving the classic TIMESTAMP
		// rules the class comment relies on.
		return "?sessionVariables=explicit_defaults_for_timestamp=OFF";
	}
}

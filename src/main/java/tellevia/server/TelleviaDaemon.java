/*
 * Entry point that can merge a properties file into the system properties and then accepts
 * connections forever on one server socket. Each accepted socket gets a ConnectionHandler on a new
 * thread. The handler carries the database credentials, the gzip and debug flags, an optional I/O
 * log directory and a running connection number. Handlers receive this daemon, and through it the
 * shared ConnectionInfoHolder.
 */
package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.sql.DatabaseConnectionException;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * The server: listens on tellevia.port and handles each connection, one request document, in a
 * thread of its own, logged in to the database as the configured account.
 */
public class TelleviaDaemon {

	private ConnectionInfoHolder connectionInfoHolder = new ConnectionInfoHolder();

	public ConnectionInfoHolder getConnectionInfoHolder() {
		return connectionInfoHolder;
	}

	/**
	 * @param args the settings file, whose properties become system properties before anything
	 * else runs
	 */
	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
			// putAll overwrites any system property that has the same key as one in the file.
			System.getProperties().putAll(settings);
		}
		new TelleviaDaemon().run();
	}

	private static boolean isTrue(String key) {
		return PropertyReader.getProperty(key, "false").equals("true");
	}

	public void run() throws IOException {
		int port = Integer.parseInt(PropertyReader.getProperty("tellevia.port", "8650"));
		String database = PropertyReader.getProperty("tellevia.database", "tellevia");
		String user = PropertyReader.getProperty("tellevia.user", "tellevia");
		String password = PropertyReader.getProperty("tellevia.password", "");
		// Null turns I/O logging off; otherwise the handler is told to log into this directory.
		String ioLogDirectory = PropertyReader.getProperty("tellevia.io_log_directory", null);
		try (ServerSocket server = new ServerSocket(port)) {
			LogWriter.qwrite("INFO", "listening on port ", port);
			// Numbering starts at 1 and also labels each connection's log prefix.
			for (long connectionID = 1;; connectionID++) {
				Socket socket = server.accept();
				try {
					// The gzip and debug switches are looked up again for every connection, not
					// once in run.
					new Thread(new ConnectionHandler(this, socket, socket.getInputStream(), socket.getOutputStream(),
						new AuthenticationInfo(user), database, user, password, isTrue("tellevia.gzip_receive"),
						isTrue("tellevia.gzip_send"), "[connection " + connectionID + "]", isTrue("tellevia.debug"),
						ioLogDirectory != null, ioLogDirectory == null ? null : new File(ioLogDirectory),
						connectionID)).start();
				} catch (DatabaseConnectionException e) {
					// If building the handler throws DatabaseConnectionException, the socket is
					// closed and the loop keeps accepting.
					e.printStackTrace();
					socket.close();
				}
			}
		}
	}
}

/*
 * Gives the tests a shared MariaDB test database and ways to drive and inspect the server
 * in-process. resetDatabase rebuilds the database from the system-table script. After that,
 * connect opens a storage manager on it and query reads rows back directly over JDBC. request
 * feeds a request string through SOAPWFSProcessor into a byte buffer and parses the answer with
 * parse, so that text and canonical can inspect the resulting DOM. Database name, user and
 * password come from system properties with fixed defaults, and resetDatabase must run before the
 * other helpers find any system tables.
 */
package tellevia;

import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.storage_manager.StorageManager;
import tellevia.wfs.SOAPWFSProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The test database (see setup.sh) and helpers to send requests and read responses.
 */
public class TestSupport {
	/**
	 * Read once when the class loads; this and the next two can be overridden with -D options on
	 * the test JVM.
	 */
	public static final String DATABASE = System.getProperty("tellevia.test.database", "tellevia_test");
	public static final String USER = System.getProperty("tellevia.test.user", "tellevia");
	public static final String PASSWORD = System.getProperty("tellevia.test.password", "tellevia");
	public static final String APP = "urn:app";
	public static final String GML = "http://www.opengis.net/gml";

	/** Empties the test database and loads the system tables. */
	public static void resetDatabase() throws Exception {
		// Connects without selecting a database, because the test database is about to be dropped
		// and created again.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", USER, PASSWORD);
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DATABASE);
			s.execute("CREATE DATABASE " + DATABASE);
			s.execute("USE " + DATABASE);
			// Comment lines are stripped before splitting, so a semicolon inside a -- comment
			// cannot cut a statement in two; (?m) makes ^ and $ match at every line.
			String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/system_tables.sql")),
				StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			// Splitting on every semicolon requires that no statement holds one inside a literal;
			// blank pieces, such as the one after the last semicolon, are skipped.
			for (String statement : sql.split(";")) {
				if (statement.trim().length() > 0) {
					s.execute(statement);
				}
			}
		}
	}

	/**
	 * The caller owns the returned manager and must close it; it uses the same host, port and
	 * credentials as the JDBC helpers below.
	 */
	public static DBMSStorageManager connect() throws Exception {
		DBMSStorageManager storage = new DBMSStorageManager(new MySQLDatabaseConnectionFactory("localhost", 3306).create());
		storage.connect(DATABASE, USER, PASSWORD);
		return storage;
	}

	/** The rows of a query on the test database, each row's columns joined with "|". */
	public static List<String> query(String sql) throws Exception {
		List<String> ret = new ArrayList<String>();
		// Opens a fresh connection for each call and closes it together with the statement and
		// result set.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + DATABASE, USER, PASSWORD);
				Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
					// JDBC columns are 1-based, and a SQL NULL appears as the text "null" because
					// StringBuilder.append prints a null String that way; for example, a row (5,
					// 'x') becomes "5|x".
					row.append(i > 1 ? "|" : "").append(r.getString(i));
				}
				ret.add(row.toString());
			}
		}
		return ret;
	}

	/** The table name (universal-name ID) of a name. */
	public static String id(String ns, String local) throws Exception {
		// The names are pasted into the SQL as they are, so they must not contain quotes; get(0)
		// throws IndexOutOfBoundsException when no alias row matches.
		return query("SELECT id FROM __universal_name_alias__ WHERE namespace='" + ns + "' AND local_name='" + local + "'").get(0);
	}

	/**
	 * Reads a classpath resource as UTF-8; getResourceAsStream returns null for an unknown name,
	 * so a missing resource fails here with NullPointerException.
	 */
	public static String resource(String name) throws Exception {
		try (InputStream in = TestSupport.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Answers a request as a connection of the server does, acting as the test account with a
	 * manager that allows everything.
	 */
	public static Document request(StorageManager storage, String request) throws Exception {
		// A manager whose default is Allow lets every account use every type, because no rules are
		// added.
		return request(storage, new PermissionManager(PermissionType.Allow), request);
	}

	public static Document request(StorageManager storage, PermissionManager permissions, String request)
			throws Exception {
		// Makes the manager writable before every request, whatever state an earlier call left it
		// in.
		storage.setReadOnly(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole response is buffered before parsing, and the request always runs as the
		// account TestSupport.USER.
		new SOAPWFSProcessor().process(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out,
			new AuthenticationInfo(USER), storage, permissions);
		return parse(out.toByteArray());
	}

	public static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that getElementsByTagNameNS, getNamespaceURI and
		// getLocalName work on the parsed result.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** The text of the first element of that name below node, or null. */
	public static String text(Node node, String ns, String local) {
		// A Document has no owner document, so it is used directly; any other node is cast to
		// Element, so passing a Text node throws ClassCastException.
		Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		org.w3c.dom.NodeList l = node instanceof Document ? doc.getElementsByTagNameNS(ns, local)
			: ((Element) node).getElementsByTagNameNS(ns, local);
		// Only the first match in document order counts, and its full text content, nested
		// elements included, is trimmed.
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	/** Names, attributes and trimmed texts of a tree, without prefixes and xmlns declarations. */
	public static String canonical(Node n) {
		if (!(n instanceof Element)) {
			// Text, comments and other non-element nodes reduce to their trimmed value, so
			// indentation whitespace between elements adds nothing to the result.
			String t = n.getNodeValue() == null ? "" : n.getNodeValue().trim();
			return t;
		}
		// Names are written as {namespace}local, so the same namespace under different prefixes
		// gives the same string; an element without a namespace shows as {null}.
		StringBuilder b = new StringBuilder("{" + n.getNamespaceURI() + "}" + n.getLocalName());
		// A sorted set makes attribute order irrelevant; its toString gives, for example,
		// [{null}id=t1, {null}source=A].
		TreeSet<String> attrs = new TreeSet<String>();
		NamedNodeMap m = n.getAttributes();
		for (int i = 0; i < m.getLength(); i++) {
			Attr a = (Attr) m.item(i);
			// Namespace declarations are dropped, since prefixes are already ignored.
			if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
				attrs.add("{" + a.getNamespaceURI() + "}" + a.getLocalName() + "=" + a.getValue());
			}
		}
		b.append(attrs).append("(");
		// Children are appended in document order, so reordering child elements changes the
		// string.
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			b.append(canonical(c));
		}
		return b.append(")").toString();
	}
}

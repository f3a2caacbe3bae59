/*
 * Runs TelleviaDaemon as separate java processes on free ports and talks to them over plain
 * sockets. start writes a properties file, launches the process with its output sent to a log, and
 * waits until that log says "listening". startDaemons first resets the database. It then launches
 * one normal daemon and one read-only daemon that uses gzip in both directions and logs its I/O,
 * and stopDaemons destroys every process that was started. All daemons share the one test
 * database, so whatever one test stores through them is visible to the others.
 */
package tellevia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tellevia.TestSupport.text;

import tellevia.TestSupport;
import tellevia.wfs.TransactionTest;
import tellevia.xml.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The daemon started as a user starts it, answering over sockets.
 */
public class DaemonTest {

	/**
	 * Holds every started process, including the extra one from
	 * connectionIsClosedWhenTheDatabaseFails, so that stopDaemons ends them all.
	 */
	private static List<Process> daemons = new ArrayList<Process>();
	private static int port;
	private static int readOnlyPort;
	private static File ioLogDirectory;

	/** Starts TelleviaDaemon in a JVM of its own with the test database and these settings. */
	private static int start(String... settings) throws Exception {
		int p;
		// Binding port 0 lets the system pick a free port, which is released at once so the daemon
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			p = s.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("tellevia.port", Integer.toString(p));
		props.setProperty("tellevia.database", TestSupport.DATABASE);
		props.setProperty("tellevia.user", TestSupport.USER);
		props.setProperty("tellevia.password", TestSupport.PASSWORD);
		// settings are flat key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException; they are applied after the defaults and can override
		// them, as tellevia.database does further down.
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		File file = File.createTempFile("tellevia", ".properties");
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		// Each daemon logs to a file under target named after its port, and stderr is merged in so
		// that startup errors land there too.
		File log = new File("target/daemon-" + p + ".log");
		daemons.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			TelleviaDaemon.class.getName(), file.getPath()).redirectErrorStream(true).redirectOutput(log).start());
		// Polls every 100 ms for at most 300 tries, about 30 seconds; if "listening" never
		// appears, it returns anyway and the first send to that port fails.
		for (int i = 0; i < 300 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("listening")); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	@BeforeClass
	public static void startDaemons() throws Exception {
		TestSupport.resetDatabase();
		ioLogDirectory = Files.createTempDirectory("tellevia-io").toFile();
		port = start();
		// The read-only daemon reads and writes gzip and writes every exchange into the temporary
		// I/O log directory.
		readOnlyPort = start("tellevia.run_mode", "read-only", "tellevia.gzip_receive", "true",
			"tellevia.gzip_send", "true", "tellevia.io_log_directory", ioLogDirectory.getPath());
	}

	@AfterClass
	public static void stopDaemons() {
		for (Process d : daemons) {
			// destroy asks each process to end and does not wait for it.
			d.destroy();
		}
	}

	/** Sends a request without closing the connection and reads until the server closes it. */
	private static byte[] send(int port, byte[] request) throws Exception {
		// Output is never shut down, so the daemon must find the end of the request by itself;
		// readAllBytes blocks until the daemon closes the connection.
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write(request);
			s.getOutputStream().flush();
			return s.getInputStream().readAllBytes();
		}
	}

	private static Document send(String request) throws Exception {
		// Always talks to the normal, uncompressed daemon.
		return TestSupport.parse(send(port, request.getBytes(StandardCharsets.UTF_8)));
	}

	private static String soap(String request) {
		// Wraps a request in a SOAP envelope that has a Body and no Header.
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='" + URI.SOAP_ENV + "'><SOAP-ENV:Body>" + request
			+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	@Test
	public void everyOperationIsAnsweredBareAndInSoap() throws Exception {
		String ns = "xmlns:misp='urn:misp' xmlns:app='urn:app' xmlns:gml='http://www.opengis.net/gml'";
		// Pairs of operation name and request; the schema is registered first so that
		// DescribeFeatureType, Transaction and GetFeature can refer to app:Road.
		String[][] operations = {
			{ "RegisterFeatureType", "<misp:RegisterFeatureType " + ns + ">" + TestSupport.resource("road-schema.xsd")
				+ "</misp:RegisterFeatureType>" },
			{ "GetCapabilities", "<misp:GetCapabilities " + ns + "/>" },
			{ "DescribeFeatureType", "<misp:DescribeFeatureType " + ns + "><misp:TypeName>app:Road</misp:TypeName>"
				+ "</misp:DescribeFeatureType>" },
			{ "Transaction", "<misp:Transaction " + ns + "><misp:Insert>" + TransactionTest.road("R1", "Main",
				2, "1.0,1.0", "a") + "</misp:Insert></misp:Transaction>" },
			{ "GetFeature", "<misp:GetFeature " + ns + "><misp:Query typeName='app:Road'/></misp:GetFeature>" },
			{ "RegisterCoordinateSystemTransformation", "<misp:RegisterCoordinateSystemTransformation " + ns
				+ "><misp:AffineTransformation id='t' source='A' target='B' sourceDimension='2' targetDimension='2'>"
				+ "1 0 5 0 1 7</misp:AffineTransformation></misp:RegisterCoordinateSystemTransformation>" },
			{ "GetCoordinateSystemTransformation", "<misp:GetCoordinateSystemTransformation " + ns + "/>" },
			{ "ManageAuth", "<misp:ManageAuth " + ns + "><misp:Allow account='alice' typeName='app:Road'/></misp:ManageAuth>" } };
		for (String[] op : operations) {
			Document bare = send(op[1]);
			// The operation name serves as the assertion message, so a failure names the operation
			// that broke.
			assertEquals(op[0], op[0] + "Response", bare.getDocumentElement().getLocalName());
			assertEquals(op[0], "SUCCESS", text(bare, URI.MISP, "Status"));
			Document enveloped = send(soap(op[1]));
			Element body = (Element) enveloped.getElementsByTagNameNS(URI.SOAP_ENV, "Body").item(0);
			// The first misp element inside Body must be the response element.
			assertEquals(op[0], op[0] + "Response", ((Element) body.getElementsByTagNameNS(URI.MISP, "*").item(0)).getLocalName());
			assertEquals(op[0], "SUCCESS", text(body, URI.MISP, "Status"));
		}
		// Both passes of the loop sent the Transaction, and each one inserted a road.
		assertEquals(2, send(operations[4][1]).getElementsByTagNameNS(TestSupport.APP, "Road").getLength());

		// the children of a SOAP Header are skipped
		Document headed = send(soap(operations[1][1]).replace("<SOAP-ENV:Body>",
			"<SOAP-ENV:Header><x:Token xmlns:x='urn:x'>t</x:Token></SOAP-ENV:Header><SOAP-ENV:Body>"));
		assertEquals("SUCCESS", text(headed, URI.MISP, "Status"));
	}

	@Test
	public void unknownOrForeignRootIsAFault() throws Exception {
		Document fault = send("<misp:Unknown xmlns:misp='urn:misp'/>");
		// Fault strings are compared exactly, so any change of wording in the server's message
		// breaks this assertion.
		assertEquals("unknown top level tag \"Unknown\".", text(fault, URI.SOAP_ENV, "faultstring"));
		fault = send(soap("<o:GetFeature xmlns:o='urn:other'/>"));
		assertEquals("top level GetFeature tag should be in namespace urn:misp.", text(fault, URI.SOAP_ENV, "faultstring"));
	}

	private static Document sendGzip(String request) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
			z.write(request.getBytes(StandardCharsets.UTF_8));
		}
		// The request is sent gzipped and the reply is read through GZIPInputStream, because this
		// daemon compresses in both directions.
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(send(readOnlyPort, zipped.toByteArray())))) {
			return TestSupport.parse(in.readAllBytes());
		}
	}

	@Test
	public void readOnlyServerWithGzipAndIoLog() throws Exception {
		String ns = "xmlns:misp='urn:misp' xmlns:app='urn:app' xmlns:gml='http://www.opengis.net/gml'";
		send("<misp:RegisterFeatureType " + ns + ">" + TestSupport.resource("road-schema.xsd") + "</misp:RegisterFeatureType>");
		send("<misp:Transaction " + ns + "><misp:Insert>" + TransactionTest.road("R1", "Main", 2, "1.0,1.0")
			+ "</misp:Insert></misp:Transaction>");
		// this process never saw the schema, so it reads the type from the stored schema text
		Document features = sendGzip("<misp:GetFeature " + ns + "><misp:Query typeName='app:Road'/></misp:GetFeature>");
		// The road inserted through the normal daemon is read back through the read-only one.
		assertEquals("Main", text(features, TestSupport.APP, "name"));
		Document fault = sendGzip("<misp:Transaction xmlns:misp='urn:misp'/>");
		// A write sent to the read-only daemon is answered with a SOAP fault.
		assertTrue(text(fault, URI.SOAP_ENV, "faultstring").contains("read only mode"));

		String[] logs = ioLogDirectory.list();
		Arrays.sort(logs);
		// Two exchanges with this daemon come before the listing, GetFeature and the refused
		// Transaction, each logged once per direction under a running number; the
		// GetCoordinateSystemTransformation below comes after the listing.
		assertEquals("[log-1-from-client, log-1-to-client, log-2-from-client, log-2-to-client]", Arrays.toString(logs));
		assertTrue(new String(Files.readAllBytes(new File(ioLogDirectory, "log-1-from-client").toPath())).contains("<misp:GetFeature"));
		assertTrue(new String(Files.readAllBytes(new File(ioLogDirectory, "log-1-to-client").toPath())).contains("GetFeatureResponse"));

		// reading transformations writes nothing
		assertEquals("SUCCESS", text(sendGzip("<misp:GetCoordinateSystemTransformation xmlns:misp='urn:misp'/>"),
			URI.MISP, "Status"));
	}

	@Test(timeout = 20000)
	public void connectionIsClosedWhenTheDatabaseFails() throws Exception {
		// a database without the system tables
		int p = start("tellevia.database", "information_schema");
		// Against a database without the system tables, the daemon closes the socket without
		// sending anything, so zero bytes come back; the timeout keeps a hanging connection from
		// stalling the run.
		assertEquals(0, send(p, "<misp:GetCapabilities xmlns:misp='urn:misp'/>".getBytes(StandardCharsets.UTF_8)).length);
	}
}

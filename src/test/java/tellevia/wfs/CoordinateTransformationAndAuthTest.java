/*
 * Drives RegisterCoordinateSystemTransformation, GetCoordinateSystemTransformation and ManageAuth
 * through TestSupport.request and checks both the responses and what ends up in the tables.
 * restart uses reflection to clear the static coordTransDictionary field of DBMSStorageManager
 * before connecting. This means the next manager has to load its transformations from the
 * database, as a new process would. Every test starts from a freshly reset database and closes its
 * storage manager at the end.
 */
package tellevia.wfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tellevia.TestSupport.APP;
import static tellevia.TestSupport.query;
import static tellevia.TestSupport.text;

import tellevia.TestSupport;
import tellevia.auth.Account;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;
import tellevia.xml.util.XMLFormatConverter;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CoordinateTransformationAndAuthTest {

	/**
	 * Two chained transformations, A to B and B to C, each written row by row as a 2x3 matrix; the
	 * error attribute appears once as a plain number and once with a unit.
	 */
	static final String TRANSFORMATIONS = "<misp:RegisterCoordinateSystemTransformation xmlns:misp='urn:misp'>"
		+ "<misp:AffineTransformation id='t1' source='A' target='B' sourceDimension='2' targetDimension='2' error='0.5'>"
		+ "1.0 0.0 5.0 0.0 1.0 7.0</misp:AffineTransformation>"
		+ "<misp:AffineTransformation id='t2' source='B' target='C' sourceDimension='2' targetDimension='2' error='1m'>"
		+ "2.0 0.0 -1.0 0.0 2.0 3.5</misp:AffineTransformation>"
		+ "</misp:RegisterCoordinateSystemTransformation>";

	private DBMSStorageManager storage;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		storage = restart();
	}

	@After
	public void tearDown() throws Exception {
		storage.close();
	}

	/** A new connection that loads the transformations again, as a restarted process does. */
	private static DBMSStorageManager restart() throws Exception {
		Field f = DBMSStorageManager.class.getDeclaredField("coordTransDictionary");
		f.setAccessible(true);
		// A static field is set with null as the target object; without this step the dictionary
		// cached by an earlier manager would be reused and the reload would never run.
		f.set(null, null);
		return TestSupport.connect();
	}

	private static Document register(DBMSStorageManager storage, String request) throws Exception {
		return TestSupport.request(storage, request);
	}

	private static Document get(DBMSStorageManager storage) throws Exception {
		return TestSupport.request(storage, "<misp:GetCoordinateSystemTransformation xmlns:misp='urn:misp'/>");
	}

	private Document manageAuth(PermissionManager pm, String rules) throws Exception {
		return TestSupport.request(storage, pm, "<misp:ManageAuth xmlns:misp='urn:misp' xmlns:app='urn:app'>" + rules + "</misp:ManageAuth>");
	}

	/** The AffineTransformation elements below node by id, each as TestSupport.canonical writes it. */
	private static Map<String, String> transformations(Element node) {
		// The TreeMap orders entries by id, so two maps compare equal whatever order the response
		// lists them in.
		Map<String, String> ret = new TreeMap<String, String>();
		NodeList l = node.getElementsByTagNameNS(URI.MISP, "AffineTransformation");
		for (int i = 0; i < l.getLength(); i++) {
			// When an id repeats, only the last element with that id is kept.
			ret.put(((Element) l.item(i)).getAttribute("id"), TestSupport.canonical(l.item(i)));
		}
		return ret;
	}

	@Test
	public void registeredTransformationsAreListedAndSurviveARestart() throws Exception {
		Document res = register(storage, TRANSFORMATIONS);
		assertEquals("SUCCESS", text(res, URI.MISP, "Status"));
		// The response reports the same transaction ID that the storage manager gives as its
		// latest.
		assertEquals(storage.getMostRecentTransactionURI(), text(res, URI.MISP, "MostRecentTransactionID"));

		// The parsed request itself is the expected result, so the listing must repeat every
		// attribute and the trimmed matrix text.
		Map<String, String> sent = transformations(XMLFormatConverter.stringToDOMElement(TRANSFORMATIONS));
		assertEquals(2, sent.size());
		Document listed = get(storage);
		assertEquals("SUCCESS", text(listed, URI.MISP, "Status"));
		assertEquals(sent, transformations(listed.getDocumentElement()));

		storage.close();
		storage = restart();
		// Looked up by source and target system in the dictionary that was reloaded from the
		// database.
		AffineCoordinateSystemTransformation t1 = (AffineCoordinateSystemTransformation) storage.getCoordTransDictionary()
			.get(new CoordinateSystem("A"), new CoordinateSystem("B"));
		assertNotNull(t1);
		assertArrayEquals(new double[] { 1, 0, 5 }, t1.getMatrix()[0], 0);
		assertArrayEquals(new double[] { 0, 1, 7 }, t1.getMatrix()[1], 0);
		assertEquals(sent, transformations(get(storage).getDocumentElement()));
	}

	@Test
	public void malformedTransformationFailsAndStoresNothing() throws Exception {
		// Each case is the second transformation, with too few values, a word among the values, or
		// a non-numeric dimension; the valid first transformation travels in the same request.
		String[] bad = { "sourceDimension='2' targetDimension='2'>1.0 0.0 5.0 0.0 1.0",
			"sourceDimension='2' targetDimension='2'>1.0 0.0 five 0.0 1.0 7.0",
			"sourceDimension='two' targetDimension='2'>1.0 0.0 5.0 0.0 1.0 7.0" };
		for (String b : bad) {
			Document res = register(storage, "<misp:RegisterCoordinateSystemTransformation xmlns:misp='urn:misp'>"
				+ "<misp:AffineTransformation id='ok' source='A' target='B' sourceDimension='2' targetDimension='2'>"
				+ "1.0 0.0 5.0 0.0 1.0 7.0</misp:AffineTransformation>"
				+ "<misp:AffineTransformation id='bad' source='B' target='C' " + b + "</misp:AffineTransformation>"
				+ "</misp:RegisterCoordinateSystemTransformation>");
			assertEquals(b, "FAILURE", text(res, URI.MISP, "Status"));
			assertTrue(b, text(res, URI.MISP, "Message").length() > 0);
		}
		// No row after three attempts shows that the valid transformation in each failing request
		// was not kept either.
		assertEquals("0", query("SELECT COUNT(*) FROM __coord_trans__").get(0));
		// The in-memory dictionary stays empty as well.
		assertTrue(storage.getCoordTransDictionary().getAllTransform().isEmpty());
	}

	@Test
	public void manageAuthStoresRulesAndUpdatesTheLiveManager() throws Exception {
		Account bob = new Account("bob");
		Account alice = new Account("alice");
		UniversalName road = new UniversalName(APP, "Road");
		// With Allow as the default, only an explicit Deny rule changes an answer.
		PermissionManager pm = new PermissionManager(PermissionType.Allow);
		Document res = manageAuth(pm, "<misp:Deny account='bob' typeName='app:Road'/><misp:Allow account='alice' typeName='app:Road'/>");
		assertEquals("SUCCESS", text(res, URI.MISP, "Status"));
		assertEquals(storage.getMostRecentTransactionURI(), text(res, URI.MISP, "MostRecentTransactionID"));
		assertEquals(PermissionType.Deny, pm.getPermission(bob, road));
		assertEquals(PermissionType.Allow, pm.getPermission(alice, road));

		// A second connection rebuilds a manager from the stored rules alone.
		DBMSStorageManager other = TestSupport.connect();
		try {
			PermissionManager restored = other.restorePermissionManager(PermissionType.Allow);
			assertEquals(PermissionType.Deny, restored.getPermission(bob, road));
			// carol has no rule, so she gets the default passed to restorePermissionManager.
			assertEquals(PermissionType.Allow, restored.getPermission(new Account("carol"), road));
		} finally {
			other.close();
		}

		// an unknown child fails, and the valid rule before it is not applied either
		res = manageAuth(pm, "<misp:Deny account='carol' typeName='app:Road'/><misp:Maybe account='carol' typeName='app:Road'/>");
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));
		assertEquals(PermissionType.Allow, pm.getPermission(new Account("carol"), road));
		// Only the two rules from the first request are stored, because the failed request added
		// no row.
		assertEquals("2", query("SELECT COUNT(*) FROM __permission__").get(0));
	}
}

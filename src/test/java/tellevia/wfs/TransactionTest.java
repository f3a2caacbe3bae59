/*
 * Runs Insert, Update and Delete actions through Transaction requests against a freshly registered
 * road schema, and checks both the counts in each response and the rows left in the database. The
 * static road, ROADS, nameIs and transaction helpers are also used by GetFeatureTest, whose setup
 * inserts ROADS through them. Failed transactions are checked to leave the rows as they were.
 */
package tellevia.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tellevia.TestSupport.APP;
import static tellevia.TestSupport.id;
import static tellevia.TestSupport.query;
import static tellevia.TestSupport.text;

import tellevia.TestSupport;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.xml.URI;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class TransactionTest {

	/**
	 * Declares no namespaces, so the element parses only inside the Transaction wrapper that
	 * declares app and gml. Width, open and built are fixed, the street is the name plus ' St', no
	 * address number is given, and each tag becomes its own repeated element.
	 */
	public static String road(String code, String name, int lanes, String point, String... tags) {
		StringBuilder b = new StringBuilder("<app:Road code='" + code + "'><app:name>" + name + "</app:name><app:lanes>"
			+ lanes + "</app:lanes><app:width>7.5</app:width><app:open>true</app:open>"
			+ "<app:built>2021-01-02T03:04:05.000+00:00</app:built><app:geom><gml:Point srsName='A'><gml:coordinates>"
			+ point + "</gml:coordinates></gml:Point></app:geom><app:address><app:street>" + name
			+ " St</app:street></app:address>");
		for (String t : tags) {
			b.append("<app:tag>").append(t).append("</app:tag>");
		}
		return b.append("</app:Road>").toString();
	}

	/**
	 * Three roads in one Insert: Main has tags a and b, Second has c, and Third has none.
	 * GetFeatureTest's expected results depend on these lanes and points.
	 */
	static final String ROADS = "<misp:Insert>" + road("R1", "Main", 2, "1.0,1.0", "a", "b")
		+ road("R2", "Second", 4, "5.0,5.0", "c") + road("R3", "Third", 6, "20.0,20.0") + "</misp:Insert>";

	static String nameIs(String name) {
		return "<misp:Filter><misp:PropertyIsEqualTo><misp:PropertyName>app:name</misp:PropertyName>"
			+ "<misp:Literal>" + name + "</misp:Literal></misp:PropertyIsEqualTo></misp:Filter>";
	}

	private DBMSStorageManager storage;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		storage = TestSupport.connect();
		FeatureTypeTest.register(storage, TestSupport.resource("road-schema.xsd"));
	}

	@After
	public void tearDown() throws Exception {
		storage.close();
	}

	static Document transaction(DBMSStorageManager storage, String actions) throws Exception {
		return TestSupport.request(storage, "<misp:Transaction xmlns:misp='urn:misp' xmlns:app='urn:app' xmlns:gml='http://www.opengis.net/gml'>"
			+ actions + "</misp:Transaction>");
	}

	/**
	 * One name|lanes|_deleted_ entry per row in _id_ order, joined by commas, or an empty string
	 * when there are no rows; rows deleted in preserve mode still appear, flagged 1.
	 */
	private String rows() throws Exception {
		return String.join(",", query("SELECT " + id(APP, "name") + ", " + id(APP, "lanes") + ", _deleted_ FROM "
			+ id(APP, "Road") + " ORDER BY _id_"));
	}

	@Test
	public void insertUpdateDeleteRestoreOverride() throws Exception {
		Document res = transaction(storage, ROADS);
		assertEquals("SUCCESS", text(res, URI.MISP, "Status"));
		assertEquals("3", text(res, URI.MISP, "InsertCount"));
		// A transaction with no deletes has no DeleteCount element, so the helper returns null.
		assertEquals(null, text(res, URI.MISP, "DeleteCount"));
		assertEquals("Main|2|0,Second|4|0,Third|6|0", rows());
		String tags = id(APP, "Road") + "_" + id(APP, "tag");
		// Each tag row holds its own id, the owning road's _id_, and the stored element text with
		// its app declaration, with newlines removed. Main's a and b are 1 and 2, and Second's c
		// is 3 with parent 2.
		assertEquals(Arrays.asList("1|1|<app:tag xmlns:app=\"urn:app\">a</app:tag>", "2|1|<app:tag xmlns:app=\"urn:app\">b</app:tag>",
			"3|2|<app:tag xmlns:app=\"urn:app\">c</app:tag>"), query("SELECT _id_, _parent_id_, REPLACE(_value_, '\\n', '') FROM " + tags));

		// Sets Second's lanes to 8 and its geometry to a point in system B.
		res = transaction(storage, "<misp:Update typeName='app:Road'><misp:Property><misp:Name>app:lanes</misp:Name>"
			+ "<misp:Value>8</misp:Value></misp:Property><misp:Property><misp:Name>app:geom</misp:Name><misp:Value>"
			+ "<gml:Point srsName='B'><gml:coordinates>9.0,9.0</gml:coordinates></gml:Point></misp:Value></misp:Property>"
			+ nameIs("Second") + "</misp:Update>");
		assertEquals("1", text(res, URI.MISP, "UpdateCount"));
		assertEquals("Main|2|0,Second|8|0,Third|6|0", rows());
		String geom = id(APP, "geom");
		// The geometry text, the srs column and _transaction_id_ must match the new point, srsName
		// B, and the serial number of the transaction id in the response.
		assertEquals("POINT(9 9)|B|" + storage.getTransactionSerialNumber(text(res, URI.MISP, "MostRecentTransactionID")),
			query("SELECT AsText(" + geom + "), " + geom + "_srs, _transaction_id_ FROM " + id(APP, "Road")
				+ " WHERE _id_=2").get(0));

		// Preserve mode keeps Main's row and sets _deleted_ to 1, as the next check shows.
		res = transaction(storage, "<misp:Delete typeName='app:Road' mode='preserve'>" + nameIs("Main") + "</misp:Delete>");
		assertEquals("1", text(res, URI.MISP, "DeleteCount"));
		assertEquals("Main|2|1,Second|8|0,Third|6|0", rows());
		// In one request, restore clears Main's _deleted_ flag and override removes Third's row;
		// both count toward a DeleteCount of 2.
		res = transaction(storage, "<misp:Delete typeName='app:Road' mode='restore'>" + nameIs("Main") + "</misp:Delete>"
			+ "<misp:Delete typeName='app:Road' mode='override'>" + nameIs("Third") + "</misp:Delete>");
		assertEquals("2", text(res, URI.MISP, "DeleteCount"));
		assertEquals("Main|2|0,Second|8|0", rows());

		// a feature inserted after the top row was deleted keeps its occurrences
		transaction(storage, "<misp:Insert>" + road("R4", "Fourth", 2, "3.0,3.0", "d") + "</misp:Insert>");
		// Joins tags to roads by _parent_id_; Fourth must have exactly one tag, its d.
		assertEquals(1, query("SELECT t._value_ FROM " + id(APP, "Road") + " r JOIN " + tags
			+ " t ON t._parent_id_ = r._id_ WHERE r." + id(APP, "name") + " = 'Fourth'").size());
	}

	@Test
	public void valuesOutsideTheirTypeFail() throws Exception {
		// Each bad road is tried in its own Insert: lanes of two, open of yes, a space in place of
		// the timestamp's T, the code CODE, and a point with one coordinate.
		for (String bad : new String[] { road("R1", "Main", 2, "1.0,1.0").replace("<app:lanes>2", "<app:lanes>two"),
				road("R1", "Main", 2, "1.0,1.0").replace("<app:open>true", "<app:open>yes"),
				road("R1", "Main", 2, "1.0,1.0").replace("2021-01-02T", "2021-01-02 "),
				road("CODE", "Main", 2, "1.0,1.0"), road("R1", "Main", 2, "1.0") }) {
			Document res = transaction(storage, "<misp:Insert>" + bad + "</misp:Insert>");
			// The bad road is the assertion message, so a failure shows which case got through.
			assertEquals(bad, "FAILURE", text(res, URI.MISP, "Status"));
		}
		// None of the failed inserts left a row.
		assertEquals("", rows());
	}

	@Test
	public void unknownPropertyOrTypeFails() throws Exception {
		transaction(storage, ROADS);
		// colour is not a property of Road, so the update fails and the message names it.
		Document res = transaction(storage, "<misp:Update typeName='app:Road'><misp:Property><misp:Name>app:colour"
			+ "</misp:Name><misp:Value>red</misp:Value></misp:Property>" + nameIs("Main") + "</misp:Update>");
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));
		assertTrue(text(res, URI.MISP, "Message").contains("colour"));

		// Deleting from an unregistered type fails, and the message names the type.
		res = transaction(storage, "<misp:Delete typeName='app:River'>" + nameIs("Main") + "</misp:Delete>");
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));
		assertTrue(text(res, URI.MISP, "Message").contains("River"));
		// Neither failed action changed the rows that ROADS inserted.
		assertEquals("Main|2|0,Second|4|0,Third|6|0", rows());
	}
}

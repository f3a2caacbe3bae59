/*
 * Runs GetFeature queries against the three roads that TransactionTest.ROADS inserts after the
 * road schema is registered, and checks which features come back and in what order. The names
 * helper turns a result into a comma-joined list of road names in document order, so one string
 * checks both selection and order. The tests cover comparison, null, logical, spatial and max
 * filters, sorting with paging, the count and bounding-box modes, conversion to a requested
 * coordinate system, and refusal by a Deny permission rule.
 */
package tellevia.wfs;

import static org.junit.Assert.assertEquals;
import static tellevia.TestSupport.APP;
import static tellevia.TestSupport.GML;
import static tellevia.TestSupport.text;

import tellevia.TestSupport;
import tellevia.auth.Account;
import tellevia.auth.PermissionDirective;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetFeatureTest {

	private DBMSStorageManager storage;
	/**
	 * Starts out allowing everything and is passed with each request; deniedTypeIsRefused adds a
	 * Deny rule to it, and because JUnit 4 makes a new instance for each test, the rule does not
	 * carry over to other tests.
	 */
	private PermissionManager permissions = new PermissionManager(PermissionType.Allow);

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		storage = TestSupport.connect();
		FeatureTypeTest.register(storage, TestSupport.resource("road-schema.xsd"));
		// Every test runs on the same three roads: Main (2 lanes, point 1,1), Second (4 lanes,
		// 5,5) and Third (6 lanes, 20,20), each with a street but no address number.
		TransactionTest.transaction(storage, TransactionTest.ROADS);
	}

	@After
	public void tearDown() throws Exception {
		storage.close();
	}

	private Document getFeature(String queries) throws Exception {
		return TestSupport.request(storage, permissions, "<misp:GetFeature xmlns:misp='urn:misp' xmlns:app='urn:app' "
			+ "xmlns:gml='http://www.opengis.net/gml'>" + queries + "</misp:GetFeature>");
	}

	/** The names of the features a query answers, in order. */
	private String names(String attributes, String content) throws Exception {
		// Always queries app:Road: the attributes go on the Query element and the content inside
		// it, and a status other than SUCCESS fails the test with the server's message.
		Document res = getFeature("<misp:Query typeName='app:Road' " + attributes + ">" + content + "</misp:Query>");
		assertEquals(text(res, URI.MISP, "Message"), "SUCCESS", text(res, URI.MISP, "Status"));
		List<String> names = new ArrayList<String>();
		// Each gml:featureMember is read in document order, so the joined string also checks the
		// result order.
		NodeList members = res.getElementsByTagNameNS(GML, "featureMember");
		for (int i = 0; i < members.getLength(); i++) {
			names.add(text(members.item(i), APP, "name"));
		}
		return String.join(",", names);
	}

	private static String filter(String predicate) {
		return "<misp:Filter>" + predicate + "</misp:Filter>";
	}

	private static String compare(String op, String property, String literal) {
		return "<misp:" + op + "><misp:PropertyName>" + property + "</misp:PropertyName><misp:Literal>" + literal
			+ "</misp:Literal></misp:" + op + ">";
	}

	private static String spatial(String op, String geometry) {
		return "<misp:" + op + "><misp:PropertyName>app:geom</misp:PropertyName>" + geometry + "</misp:" + op + ">";
	}

	/**
	 * Square from 0,0 to 10,10, which holds Main (1,1) and Second (5,5) but not Third (20,20).
	 */
	private static final String BOX = "<gml:Box><gml:coordinates>0,0 10,10</gml:coordinates></gml:Box>";

	@Test
	public void filtersSelectTheFeatures() throws Exception {
		// Only 4 and 6 are above 2 lanes.
		assertEquals("Second,Third", names("", filter(compare("PropertyIsGreaterThan", "app:lanes", "2"))));
		// No road has an address number, so all three match.
		assertEquals("Main,Second,Third", names("", filter("<misp:PropertyIsNull><misp:PropertyName>app:address/app:number"
			+ "</misp:PropertyName></misp:PropertyIsNull>")));
		// Every road has a street, so none match.
		assertEquals("", names("", filter("<misp:PropertyIsNull><misp:PropertyName>app:address/app:street"
			+ "</misp:PropertyName></misp:PropertyIsNull>")));
		assertEquals("Main,Second,Third", names("", filter("<misp:True/>")));
		assertEquals("", names("", filter("<misp:False/>")));
		// Second and Third have more than 2 lanes, and the Not removes Third.
		assertEquals("Second", names("", filter("<misp:And>" + compare("PropertyIsGreaterThan", "app:lanes", "2")
			+ "<misp:Not>" + compare("PropertyIsEqualTo", "app:name", "Third") + "</misp:Not></misp:And>")));
		// Main matches by name and Third matches its code attribute R3.
		assertEquals("Main,Third", names("", filter("<misp:Or>" + compare("PropertyIsEqualTo", "app:name", "Main")
			+ compare("PropertyIsEqualTo", "@code", "R3") + "</misp:Or>")));
		assertEquals("Main,Second", names("", filter(spatial("BBOX", BOX))));
		// Third is the only point outside the square.
		assertEquals("Third", names("", filter(spatial("Disjoint", BOX))));
		// within the square's bounding box but outside the triangle
		assertEquals("Main", names("", filter(spatial("Within", "<gml:Polygon><gml:outerBoundaryIs><gml:LinearRing>"
			+ "<gml:coordinates>0,0 6,0 0,6 0,0</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs></gml:Polygon>"))));
		// Second lies in the hole
		assertEquals("Main", names("", filter(spatial("Intersects", "<gml:Polygon><gml:outerBoundaryIs><gml:LinearRing>"
			+ "<gml:coordinates>0,0 10,0 10,10 0,10 0,0</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs><gml:innerBoundaryIs>"
			+ "<gml:LinearRing><gml:coordinates>4,4 6,4 6,6 4,6 4,4</gml:coordinates></gml:LinearRing></gml:innerBoundaryIs></gml:Polygon>"))));
		String lanes = "<misp:PropertyName>app:lanes</misp:PropertyName>";
		// With no grouping, only the road with the most lanes is kept: Third, with 6.
		assertEquals("Third", names("", filter("<misp:PropertyIsMax>" + lanes + "</misp:PropertyIsMax>")));
		// All the names differ, so each road is its own group and is that group's maximum.
		assertEquals("Main,Second,Third", names("", filter("<misp:PropertyIsMax>" + lanes + "<misp:UniqueGroupBy>"
			+ "<misp:PropertyName>app:name</misp:PropertyName></misp:UniqueGroupBy></misp:PropertyIsMax>")));
	}

	@Test
	public void sortingAndPaging() throws Exception {
		String byLanes = "<misp:SortBy><misp:SortProperty><misp:PropertyName>app:lanes</misp:PropertyName>"
			+ "<misp:SortOrder>%s</misp:SortOrder></misp:SortProperty></misp:SortBy>";
		// Descending by lanes gives 6, 4, 2.
		assertEquals("Third,Second,Main", names("", String.format(byLanes, "DESC")));
		assertEquals("Main,Second,Third", names("", String.format(byLanes, "ASC")));
		// startPosition 1 skips Third, the first in descending order, so positions count from
		// zero; maxFeatures 2 then keeps Second and Main.
		assertEquals("Second,Main", names("maxFeatures='2' startPosition='1'", String.format(byLanes, "DESC")));
		// With no maxFeatures, the rest of the list is the same two roads.
		assertEquals("Second,Main", names("startPosition='1'", String.format(byLanes, "DESC")));
	}

	@Test
	public void countAndBounds() throws Exception {
		String gt2 = filter(compare("PropertyIsGreaterThan", "app:lanes", "2"));
		// Four queries in one request: a count of roads with more than 2 lanes, then three
		// boundedBy queries whose BoundedBy elements appear in query order.
		Document res = getFeature("<misp:Query typeName='app:Road' mode='count'>" + gt2 + "</misp:Query>"
			+ "<misp:Query typeName='app:Road' mode='boundedBy' property='app:geom'/>"
			+ "<misp:Query typeName='app:Road' mode='boundedBy' property='app:geom'>"
			+ filter(compare("PropertyIsEqualTo", "app:name", "Second")) + "</misp:Query>"
			+ "<misp:Query typeName='app:Road' mode='boundedBy' property='app:geom'>" + filter("<misp:False/>")
			+ "</misp:Query>");
		assertEquals(text(res, URI.MISP, "Message"), "SUCCESS", text(res, URI.MISP, "Status"));
		assertEquals("2", text(res, URI.MISP, "FeatureCount"));
		NodeList bounds = res.getElementsByTagNameNS(URI.MISP, "BoundedBy");
		// The bounds of all three points run from Main's 1,1 to Third's 20,20.
		assertEquals("1.0,1.0 20.0,20.0", text(bounds.item(0), GML, "coordinates"));
		// A single point gives a box whose two corners are equal.
		assertEquals("5.0,5.0 5.0,5.0", text(bounds.item(1), GML, "coordinates"));
		// When no feature is selected, the bound is a gml:Null reading inapplicable.
		assertEquals("inapplicable", text(bounds.item(2), GML, "Null"));
	}

	@Test
	public void creationTimeIsFoundByFiltersAndKeptByUpdates() throws Exception {
		// _create_time_ can be filtered by its column name; all three roads were created after
		// 2000.
		Document res = getFeature("<misp:Query typeName='app:Road' mode='count'>"
			+ filter(compare("PropertyIsGreaterThan", "_create_time_", "2000-01-01T00:00:00Z")) + "</misp:Query>");
		assertEquals("3", text(res, URI.MISP, "FeatureCount"));
		// _id_ 2 is Second, the second road ROADS inserts.
		String second = " FROM " + TestSupport.id(APP, "Road") + " WHERE _id_=2";
		String created = TestSupport.query("SELECT _create_time_" + second).get(0);
		// Waits just over a second so the update time is strictly later even if times are kept to
		// whole seconds.
		Thread.sleep(1100);
		TransactionTest.transaction(storage, "<misp:Update typeName='app:Road'><misp:Property><misp:Name>app:lanes"
			+ "</misp:Name><misp:Value>8</misp:Value></misp:Property>" + TransactionTest.nameIs("Second") + "</misp:Update>");
		// The creation time must be unchanged, and the comparison of update time with creation
		// time must come back as 1.
		assertEquals(created + "|1", TestSupport.query("SELECT _create_time_, _update_time_ > _create_time_" + second).get(0));
	}

	@Test
	public void geometriesAreConvertedToTheRequestedSystem() throws Exception {
		// Maps A to B using the rows of the 2 by 3 matrix, x' = x + 10 and y' = 2y; the ROADS
		// points are declared in A.
		storage.registerCoordinateSystemTransformation(new AffineCoordinateSystemTransformation("AtoB",
			new CoordinateSystem("A"), new CoordinateSystem("B"), 2, 2, new double[][] { { 1, 0, 10 }, { 0, 2, 0 } }, "0"));
		Document res = getFeature("<misp:Query typeName='app:Road' srsName='B'>"
			+ filter(compare("PropertyIsEqualTo", "app:name", "Second")) + "</misp:Query>");
		Element point = (Element) res.getElementsByTagNameNS(GML, "Point").item(0);
		assertEquals("B", point.getAttribute("srsName"));
		// Second's point 5,5 becomes 5 + 10 = 15 and 2 * 5 = 10.
		assertEquals("15.0,10.0", text(point, GML, "coordinates"));
	}

	@Test
	public void deniedTypeIsRefused() throws Exception {
		// A Deny rule for the test user on app:Road makes the query fail with no features, even
		// though the manager allows by default.
		permissions.addPermissionRule(new PermissionDirective(PermissionType.Deny, new Account(TestSupport.USER),
			new UniversalName(APP, "Road")));
		Document res = getFeature("<misp:Query typeName='app:Road'/>");
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));
		assertEquals(0, res.getElementsByTagNameNS(GML, "featureMember").getLength());
	}
}

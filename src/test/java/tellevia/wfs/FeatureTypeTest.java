/*
 * Tests that registering a schema through a RegisterFeatureType request builds the expected
 * tables, that a stored feature reads back equal, that DescribeFeatureType and GetCapabilities
 * report the registered type, and that bad schemas or unknown names give a FAILURE status. Each
 * test resets the database and opens a fresh storage connection, which it closes afterwards. The
 * static register helper is also used by the other feature tests, which call it in their own setup
 * before running transactions or queries.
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
import tellevia.storage_manager.schema.XMLSchemaParseAndRegister;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.xml.URI;
import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.XMLFormatConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FeatureTypeTest {

	/**
	 * Sample Road with one value of each kind the schema columns hold: text, integer, decimal,
	 * boolean, a timestamp with milliseconds and offset, a LineString with its srsName, a nested
	 * address, a repeated tag and the code attribute.
	 */
	static final String ROAD = "<app:Road xmlns:app='urn:app' xmlns:gml='http://www.opengis.net/gml' code='R1'>"
		+ "<app:name>Main</app:name><app:lanes>4</app:lanes><app:width>12.5</app:width><app:open>true</app:open>"
		+ "<app:built>2020-05-01T10:20:30.500+00:00</app:built>"
		+ "<app:geom><gml:LineString srsName='EPSG:4326'><gml:coordinates>0.0,0.0 10.0,5.0</gml:coordinates></gml:LineString></app:geom>"
		+ "<app:address><app:street>First</app:street><app:number>12</app:number></app:address>"
		+ "<app:tag>a</app:tag><app:tag>b</app:tag></app:Road>";

	private DBMSStorageManager storage;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		storage = TestSupport.connect();
	}

	@After
	public void tearDown() throws Exception {
		storage.close();
	}

	/**
	 * Splices the schema text unparsed into the request, so the text passed in must be an element
	 * fragment, since an XML declaration cannot appear inside another element.
	 */
	static String registerRequest(String schema) {
		return "<misp:RegisterFeatureType xmlns:misp='urn:misp'>" + schema + "</misp:RegisterFeatureType>";
	}

	static Document register(DBMSStorageManager storage, String schema) throws Exception {
		return TestSupport.request(storage, registerRequest(schema));
	}

	/**
	 * Rows from query come as '|'-joined fields, and the first field of a SHOW COLUMNS row is the
	 * column name; the pipe is escaped because split takes a regex, where a bare '|' means
	 * alternation.
	 */
	private static List<String> columns(String table) throws Exception {
		List<String> ret = new ArrayList<String>();
		for (String row : query("SHOW COLUMNS FROM " + table)) {
			ret.add(row.split("\\|")[0]);
		}
		return ret;
	}

	@Test
	public void schemaRegistersWithTablesOfItsColumns() throws Exception {
		// Adds use='prohibited' to each declaration typed app:CodeType; the expected column list
		// still ends with the column for the unqualified code attribute.
		Document res = register(storage, TestSupport.resource("road-schema.xsd")
			.replace("type=\"app:CodeType\"", "type=\"app:CodeType\" use=\"prohibited\""));
		// The server's message is the assertion text, so a failure shows why registration was
		// refused.
		assertEquals(text(res, URI.MISP, "Message"), "SUCCESS", text(res, URI.MISP, "Status"));

		String road = id(APP, "Road");
		String geom = id(APP, "geom");
		String address = id(APP, "address");
		// Five bookkeeping columns come first, then one per simple element in document order: the
		// geometry is followed by its _srs column, and the address children are flattened as
		// address_street and address_number.
		assertEquals(Arrays.asList("_id_", "_transaction_id_", "_create_time_", "_update_time_", "_deleted_",
			id(APP, "name"), id(APP, "lanes"), id(APP, "width"), id(APP, "open"), id(APP, "built"), geom, geom + "_srs",
			address + "_" + id(APP, "street"), address + "_" + id(APP, "number"), id(APP, "tag"), id("", "code")),
			columns(road));
		// The repeated tag also gets its own table, named after the road table plus the element,
		// with one row per occurrence linked back by _parent_id_.
		assertEquals(Arrays.asList("_id_", "_parent_id_", "_value_"), columns(road + "_" + id(APP, "tag")));

		// the stored text keeps its prefixes, so it parses again
		String stored = query("SELECT schema_definition FROM __schema__ WHERE NOT deleted").get(0);
		// Parsing throws if the stored text lost the prefix declarations it uses, so reaching the
		// end is the check.
		new XMLSchemaParseAndRegister().parseXMLSchemaString(stored, -1, storage, true);
	}

	@Test
	public void storedFeatureComesBackEqual() throws Exception {
		register(storage, TestSupport.resource("road-schema.xsd"));
		ElementName road = new ElementName(APP, "Road");
		TypeDefinition type = storage.getElementTypeDefinition(road);
		Element feature = XMLFormatConverter.stringToDOMElement(ROAD);
		storage.insertElement(road, new TypedInstance(road, type, feature, storage), 1);
		// Commits before reading so the inserted row is there for getTypedInstanceSet.
		storage.commit();

		TypedInstanceSet set = storage.getTypedInstanceSet(road, null, null, null, 0, -1);
		assertEquals(1, set.size());
		Element back = set.getElement(0, road, DOMDocumentFactory.create(), null);
		// Compares both elements through TestSupport.canonical; the second check also round-trips
		// the element through a string, which fails if serializing dropped a namespace declaration
		// it needs.
		assertEquals(TestSupport.canonical(feature), TestSupport.canonical(back));
		// and it serializes with its namespaces
		assertEquals(TestSupport.canonical(feature),
			TestSupport.canonical(XMLFormatConverter.stringToDOMElement(XMLFormatConverter.toString(back))));
	}

	@Test
	public void describeAndCapabilitiesShowTheRegisteredType() throws Exception {
		register(storage, TestSupport.resource("road-schema.xsd"));
		Document described = TestSupport.request(storage, "<misp:DescribeFeatureType xmlns:misp='urn:misp' xmlns:a='urn:app'><misp:TypeName>a:Road</misp:TypeName>"
			+ "</misp:DescribeFeatureType>");
		assertEquals("SUCCESS", text(described, URI.MISP, "Status"));
		Element schema = (Element) described.getElementsByTagNameNS(URI.XML_SCHEMA, "schema").item(0);
		assertEquals(APP, schema.getAttribute("targetNamespace"));
		// The three counts are checked only as a sum, so the description must hold four
		// complexType, attribute and annotation elements in all.
		assertEquals(4, schema.getElementsByTagNameNS(URI.XML_SCHEMA, "complexType").getLength()
			+ schema.getElementsByTagNameNS(URI.XML_SCHEMA, "attribute").getLength()
			+ schema.getElementsByTagNameNS(URI.XML_SCHEMA, "annotation").getLength());

		Document caps = TestSupport.request(storage, "<misp:GetCapabilities xmlns:misp='urn:misp'/>");
		Element name = (Element) caps.getElementsByTagNameNS(URI.MISP, "Name").item(0);
		// The type is listed under the ft prefix, which must resolve to the app namespace from the
		// Name element's scope.
		assertEquals("ft:Road", name.getTextContent());
		assertEquals(APP, name.lookupNamespaceURI("ft"));
	}

	@Test
	public void unknownTypeOrElementFails() throws Exception {
		// Swaps xsd:double for a type name the parser does not know; the message must quote that
		// local name.
		Document res = register(storage, TestSupport.resource("road-schema.xsd").replace("xsd:double", "xsd:real"));
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));
		assertTrue(text(res, URI.MISP, "Message"), text(res, URI.MISP, "Message").contains("\"real\""));
		// Rewrites the documentation elements as bare xsd:element elements; registration must fail
		// in that case too.
		res = register(storage, TestSupport.resource("road-schema.xsd").replace("<xsd:documentation>", "<xsd:element>")
			.replace("</xsd:documentation>", "</xsd:element>"));
		assertEquals("FAILURE", text(res, URI.MISP, "Status"));

		// River has no prefix and names no registered type, so describing it fails.
		Document described = TestSupport.request(storage, "<misp:DescribeFeatureType xmlns:misp='urn:misp'><misp:TypeName>River</misp:TypeName></misp:DescribeFeatureType>");
		assertEquals("FAILURE", text(described, URI.MISP, "Status"));
	}
}

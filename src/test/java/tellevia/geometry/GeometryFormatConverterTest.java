/*
 * Checks that GeometryFormatConverter converts among GML elements, DrmGeometry and WKT, and that
 * it refuses malformed input from either format. parseGML wraps a body in a namespaced GML element
 * built from the G template. gml writes a geometry back and reduces it to one summary string, so a
 * whole result can be compared with a single assertEquals. roundTrip chains these steps: parse the
 * GML, write WKT, parse that WKT, write it again and write GML, asserting along the way.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tellevia.xml.URI;

public class GeometryFormatConverterTest {
	/**
	 * The format arguments are element name, extra attributes and body, and %1$s repeats the name
	 * for the closing tag; for example, ("Point", "", "x") gives <gml:Point
	 * xmlns:gml='...'>x</gml:Point>.
	 */
	private static final String G = "<gml:%s xmlns:gml='" + URI.GML + "'%s>%s</gml:%1$s>";

	private static Document doc() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	private static DrmGeometry parseGML(String type, String attrs, String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		String xml = String.format(G, type, attrs, body);
		Element e = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return GeometryFormatConverter.parseFromGMLElement(e);
	}

	/**
	 * Writes geom as GML and sums it up as "Name(srsName)[coords|coords...]".
	 */
	private static String gml(DrmGeometry geom) throws Exception {
		Element e = GeometryFormatConverter.convertToGMLElement(doc(), geom);
		// A root outside the GML namespace shows as "?", and a missing srsName shows as empty
		// parentheses because getAttributeNS then returns an empty string.
		StringBuilder buf = new StringBuilder(e.getNamespaceURI().equals(URI.GML) ? e.getLocalName() : "?");
		buf.append("(").append(e.getAttributeNS(null, "srsName")).append(")[");
		// Collects every coordinates element at any depth in document order, so a polygon's outer
		// ring comes before its inner rings.
		NodeList l = e.getElementsByTagNameNS(URI.GML, "coordinates");
		for(int i = 0; i < l.getLength(); ++i) {
			buf.append(i == 0 ? "" : "|").append(l.item(i).getTextContent());
		}
		return buf.append("]").toString();
	}

	/**
	 * GML -> DrmGeometry -> WKT -> DrmGeometry -> GML; checks the WKT and the final GML.
	 */
	private static DrmGeometry roundTrip(String type, String attrs, String body, String wkt,
		String expectedGML) throws Exception {
		DrmGeometry geom = parseGML(type, attrs, body);
		assertEquals(wkt, GeometryFormatConverter.convertGeometryToWKTString(geom, false, false));
		DrmGeometry back = GeometryFormatConverter.parseFromWKTString(wkt);
		back.setSrsName(geom.getSrsName()); // WKT carries no srsName
		// Writing the re-parsed geometry must give the same WKT again, which shows that parsing
		// and writing are stable.
		assertEquals(wkt, GeometryFormatConverter.convertGeometryToWKTString(back, false, false));
		assertEquals(expectedGML, gml(back));
		return geom;
	}

	private static String c(String coords) {
		return "<gml:coordinates>" + coords + "</gml:coordinates>";
	}

	private static String ring(String boundary, String coords) {
		return "<gml:" + boundary + "><gml:LinearRing>" + c(coords) + "</gml:LinearRing></gml:" + boundary + ">";
	}

	@Test
	public void roundTripsGMLThroughWKT() throws Exception {
		// Values come back as doubles, so 2 prints as 2.0; the srsName survives only because
		// roundTrip copies it across.
		roundTrip("Point", " srsName='EPSG:4326'", c("1.5,2"),
			"POINT(1.5 2.0)", "Point(EPSG:4326)[1.5,2.0]");
		// Tuples are split on spaces and values inside a tuple on commas, so three values per
		// tuple give a 3D line.
		roundTrip("LineString", "", c("1,2,3 4,5,6"),
			"LINESTRING(1.0 2.0 3.0,4.0 5.0 6.0)", "LineString()[1.0,2.0,3.0 4.0,5.0,6.0]");

		String polygonWKT = "POLYGON((0.0 0.0,10.0 0.0,10.0 10.0,0.0 10.0,0.0 0.0),(2.0 2.0,3.0 2.0,3.0 3.0,2.0 2.0))";
		roundTrip("Polygon", "", ring("outerBoundaryIs", "0,0 10,0 10,10 0,10 0,0")
			+ ring("innerBoundaryIs", "2,2 3,2 3,3 2,2"), polygonWKT,
			"Polygon()[0.0,0.0 10.0,0.0 10.0,10.0 0.0,10.0 0.0,0.0|2.0,2.0 3.0,2.0 3.0,3.0 2.0,2.0]");
		// the form MariaDB returns
		assertEquals(polygonWKT, GeometryFormatConverter.convertGeometryToWKTString(GeometryFormatConverter
			.parseFromWKTString("POLYGON((0 0,10 0,10 10,0 10,0 0),(2 2,3 2,3 3,2 2))"), false, false));

		// A box goes to WKT as a polygon and comes back as one; the DrmBox itself is written as gml:Box.
		DrmGeometry box = roundTrip("Box", "", c("0,0 10,5"),
			"POLYGON((0.0 0.0,10.0 0.0,10.0 5.0,0.0 5.0,0.0 0.0))",
			"Polygon()[0.0,0.0 10.0,0.0 10.0,5.0 0.0,5.0 0.0,0.0]");
		// The geometry parsed from gml:Box is still a box, so writing it directly gives a Box
		// holding only its two corners.
		assertEquals("Box()[0.0,0.0 10.0,5.0]", gml(box));

		// Each pointMember has its own coordinates element, which is why the summary has two parts
		// separated by |.
		roundTrip("MultiPoint", "", "<gml:pointMember><gml:Point>" + c("1,2") + "</gml:Point></gml:pointMember>"
			+ "<gml:pointMember><gml:Point>" + c("3,4") + "</gml:Point></gml:pointMember>",
			"MULTIPOINT(1.0 2.0,3.0 4.0)", "MultiPoint()[1.0,2.0|3.0,4.0]");
	}

	@Test
	public void rejectsMalformedInput() throws Exception {
		// The cases are a non-numeric value, a point with one value, a bad value in a later tuple,
		// a box with one corner, and a four-point ring that starts at 0,0 but ends at 0,1.
		String[][] gml = {{"Point", c("1,x")}, {"Point", c("1")}, {"LineString", c("1,2 3,y")},
			{"Box", c("0,0")}, {"Polygon", ring("outerBoundaryIs", "0,0 1,0 1,1 0,1")}};
		for(String[] g : gml) {
			try {
				parseGML(g[0], "", g[1]);
				fail(g[1]);
			} catch(GeometryException e) {
				// expected
			}
		}
		// The refused WKT cases are a non-number, a ring of only three points, and a geometry
		// collection.
		for(String wkt : new String[] {"POINT(1 x)", "POLYGON((0 0,1 1,0 0))", "GEOMETRYCOLLECTION(POINT(1 2))"}) {
			try {
				GeometryFormatConverter.parseFromWKTString(wkt);
				fail(wkt);
			} catch(GeometryException e) {
				// expected
			}
		}
	}
}

/*
 * Checks that a declared name matches a DOM element only when both the namespace and the local
 * name agree, with no namespace for an attribute name such as srsName. It also checks that
 * DeclaredName.Table finds entries by a matching element or by exact local name and returns the
 * very key object that was stored.
 */
package tellevia.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import tellevia.xml.util.DOMDocumentFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class DeclaredNameTest {

	@Test
	public void matchesNamespaceAndLocalName() throws Exception {
		Document doc = DOMDocumentFactory.create();
		assertTrue(Lexicon.MispFilter.matches(doc.createElementNS(URI.MISP, "m:Filter")));
		assertFalse(Lexicon.MispFilter.matches(doc.createElementNS(URI.GML, "Filter")));
		// An element with no namespace does not match a MISP name.
		assertFalse(Lexicon.MispFilter.matches(doc.createElementNS(null, "Filter")));
		assertTrue(Lexicon.GmlAttrSrsName.matches(doc.createElementNS(null, "srsName")));
	}

	@Test
	public void tableKeepsItsKeysAndMatchesByName() throws Exception {
		DeclaredName.Table<String> t = new DeclaredName.Table<String>();
		t.put(Lexicon.MispFilterBBOX, "box");
		t.put(Lexicon.MispFilterWithin, "within");
		Document doc = DOMDocumentFactory.create();
		assertSame(Lexicon.MispFilterWithin, t.getEntry(doc.createElementNS(URI.MISP, "Within")).getName());
		assertNull(t.getEntry(doc.createElementNS(URI.GML, "Within")));
		assertSame(Lexicon.MispFilterBBOX, t.getEntryByLocalName("BBOX").getName());
		// Lookup by local name is case-sensitive, so BBox finds nothing.
		assertNull(t.getEntryByLocalName("BBox"));
	}
}

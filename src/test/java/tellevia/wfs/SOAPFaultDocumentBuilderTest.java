/*
 * Checks the SOAP fault document built from an exception: a SAX parse error gives a SOAP-ENV
 * Envelope with a Client fault code, its message as both faultstring and MISP Message, and its
 * class name as TypeName, while an IOException gives a Server fault code.
 */
package tellevia.wfs;

import static org.junit.Assert.assertEquals;

import tellevia.xml.URI;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class SOAPFaultDocumentBuilderTest {

	/**
	 * Gives the text of the first matching element; when there is none, item returns null and the
	 * call throws, which fails the test.
	 */
	private static String text(Document doc, String ns, String local) {
		return doc.getElementsByTagNameNS(ns, local).item(0).getTextContent();
	}

	@Test
	public void parseErrorIsAClientFault() throws Exception {
		Document doc = new SOAPFaultDocumentBuilder(new SAXParseException("unknown top level tag", null)).newDocument();
		assertEquals(URI.SOAP_ENV, doc.getDocumentElement().getNamespaceURI());
		assertEquals("Envelope", doc.getDocumentElement().getLocalName());
		assertEquals("SOAP-ENV:Client", text(doc, URI.SOAP_ENV, "faultcode"));
		assertEquals("unknown top level tag", text(doc, URI.SOAP_ENV, "faultstring"));
		assertEquals("unknown top level tag", text(doc, URI.MISP, "Message"));
		assertEquals(SAXParseException.class.getName(), text(doc, URI.MISP, "TypeName"));
		assertEquals("SOAP-ENV:Server",
			text(new SOAPFaultDocumentBuilder(new java.io.IOException("x")).newDocument(), URI.SOAP_ENV, "faultcode"));
	}
}

/*
 * Checks that print writes into the XML declaration the encoding it is given, so that an é written
 * as ISO-8859-1 parses back unchanged. Also checks that parseXmlnsString keeps a declaration with
 * an empty prefix under the null key.
 */
package tellevia.xml.util;

import static org.junit.Assert.assertEquals;

import tellevia.TestSupport;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLUtilTest {

	@Test
	public void printDeclaresTheEncodingItWrites() throws Exception {
		Document doc = DOMDocumentFactory.create();
		doc.appendChild(doc.createElement("name")).setTextContent("Caf\u00e9");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLFormatConverter.print(doc, out, true, "ISO-8859-1");
		assertEquals("Caf\u00e9", TestSupport.parse(out.toByteArray()).getDocumentElement().getTextContent());
	}

	@Test
	public void xmlnsStringKeepsAnEmptyPrefix() throws Exception {
		// The pair with nothing before '=' declares the default namespace.
		Map<String, String> m = XPointerUtil.parseXmlnsString("xmlns(=urn:d,a=urn:a)");
		assertEquals("urn:d", m.get(null));
		assertEquals("urn:a", m.get("a"));
	}
}

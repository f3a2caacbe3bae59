/*
 * Each call builds a new namespace-aware factory and builder and returns a new empty document from
 * them.
 */
package tellevia.xml.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Creates empty namespace-aware DOM documents.
 */
public class DOMDocumentFactory {

	private DOMDocumentFactory() {
	}

	public static Document create() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness matches the createElementNS and setAttributeNS calls used to fill
		// these documents.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}
}

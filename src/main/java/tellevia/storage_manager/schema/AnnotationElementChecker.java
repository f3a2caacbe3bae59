/*
 * A static check, with no instances, that an annotation element is in the XML Schema namespace and
 * that each child element is xs:appinfo or xs:documentation. Non-element children are not
 * examined. The first mismatch throws XMLSchemaParserException naming the offending namespace or
 * element.
 */
package tellevia.storage_manager.schema;

import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;

import org.w3c.dom.Element;

/**
 * Checks an annotation: an XML Schema annotation whose children are appinfo or documentation.
 */
public class AnnotationElementChecker {

	private AnnotationElementChecker() {
	}

	public static void validateAnnotation(Element annotation) throws XMLSchemaParserException {
		if (!URI.XML_SCHEMA.equals(annotation.getNamespaceURI())) {
			throw new XMLSchemaParserException("annotation in namespace " + annotation.getNamespaceURI()
				+ " is not an XML Schema annotation");
		}
		for (Element e : ElementUtil.getChildElements(annotation)) {
			if (!URI.XML_SCHEMA.equals(e.getNamespaceURI())
				|| !(e.getLocalName().equals("appinfo") || e.getLocalName().equals("documentation"))) {
				throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\" in namespace "
					+ e.getNamespaceURI() + " in annotation");
			}
		}
	}
}

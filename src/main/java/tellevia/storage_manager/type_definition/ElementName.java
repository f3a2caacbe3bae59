/*
 * UniversalName subtype for elements, built from a namespace and local name, from a DOM element,
 * or from another name's parts.
 */
package tellevia.storage_manager.type_definition;

import tellevia.xml.UniversalName;

import org.w3c.dom.Element;

/**
 * The universal name of an element.
 */
public class ElementName extends UniversalName {

	public ElementName(String namespaceURI, String localName) {
		super(namespaceURI, localName);
	}

	public ElementName(Element e) {
		super(e);
	}

	public ElementName(UniversalName name) {
		super(name.getNamespace(), name.getLocalName());
	}
}

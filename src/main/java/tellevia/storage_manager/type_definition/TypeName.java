/*
 * UniversalName subtype for types, built from a namespace and local name or from another universal
 * name's two parts.
 */
package tellevia.storage_manager.type_definition;

import tellevia.xml.UniversalName;

/**
 * The universal name of a type.
 */
public class TypeName extends UniversalName {

	public TypeName(String namespaceURI, String localName) {
		super(namespaceURI, localName);
	}

	public TypeName(UniversalName name) {
		super(name.getNamespace(), name.getLocalName());
	}
}

package tellevia.storage_manager.schema;

import tellevia.storage_manager.ElementInfo;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.xml.Lexicon;
import tellevia.xml.NameSpace;
import tellevia.xml.QName;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLFormatConverter;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

/**
 * Reads an XML Schema document and registers its top-level types and elements with the storage,
 * in document order, so a type must be declared before it is used.
 */
public class XMLSchemaParseAndRegister {
	/**
	 * Both fields keep the values of the last schema parsed and stay null before the first parse.
	 */
	private String schemaID = null;
	private String targetNamespace = null;

	/**
	 * The prefixes in prefixMap are declared on the schema element too, so its text parses again
	 * with the same prefixes.
	 * @param internalSchemaID the number the storage gave the schema
	 * @param cacheUpdateOnly register in the storage's memory only
	 */
	public void parseXMLSchemaDOMElement(Element schema, long internalSchemaID, PrefixMap prefixMap,
			StorageManager storage, boolean cacheUpdateOnly) throws XMLSchemaParserException {
		if (!Lexicon.XsdSchema.matches(schema)) {
			throw new XMLSchemaParserException("element \"" + schema.getLocalName() + "\" in namespace "
				+ schema.getNamespaceURI() + " is not an XML Schema");
		}
		ElementUtil.addPrefixMappingToElement(schema, prefixMap);
		// Without targetNamespace, the types and elements of this schema have a null namespace.
		targetNamespace = schema.hasAttribute("targetNamespace") ? schema.getAttribute("targetNamespace") : null;
		// The schema ID is misp:id, else the target namespace, so registering a schema of the same
		// namespace again replaces the earlier one.
		if (schema.hasAttributeNS(NameSpace.MISP.uri, Lexicon.XsdAttrMispAttrId.localname)) {
			schemaID = schema.getAttributeNS(NameSpace.MISP.uri, Lexicon.XsdAttrMispAttrId.localname);
		} else {
			// For example, internal ID 12 with no misp:id and no targetNamespace gives "schema12".
			schemaID = targetNamespace != null ? targetNamespace : "schema" + internalSchemaID;
		}

		// Registrations made before a failure are not undone here.
		try {
			for (Element e : ElementUtil.getChildElements(schema)) {
				if (!URI.XML_SCHEMA.equals(e.getNamespaceURI())) {
					throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn't a member of "
						+ URI.XML_SCHEMA);
				}
				// DOM getAttribute gives "" for a missing attribute, so an absent name shows up as
				// length 0.
				String name = e.getAttribute("name");
				if (e.getLocalName().equals("annotation")) {
					XMLSchemaTypeParser.checkAnnotation(e);
				} else if (e.getLocalName().equals("import")) {
					// imported schemas are looked up by namespace in the storage
				} else if (e.getLocalName().equals("complexType") || e.getLocalName().equals("simpleType")) {
					if (name.length() == 0) {
						throw new XMLSchemaParserException("top level " + e.getLocalName() + " must have \"name\" attribute");
					}
					// The type's name uses the target namespace, not a prefix.
					storage.registerTypeDefinition(new TypeName(targetNamespace, name),
						XMLSchemaTypeParser.parse(e, targetNamespace, prefixMap, storage), schemaID, internalSchemaID,
						cacheUpdateOnly);
				} else if (e.getLocalName().equals("element")) {
					if (name.length() == 0 || !e.hasAttribute("type")) {
						throw new XMLSchemaParserException("top level element must have \"name\" and \"type\" attributes");
					}
					QName type = new QName(e.getAttribute("type"));
					String typeNamespace = prefixMap.get(type.getPrefix());
					// An unprefixed type is accepted even with no namespace found, but a prefixed
					// one must have its prefix in prefixMap.
					if (!type.isValid() || typeNamespace == null && type.getPrefix() != null) {
						throw new XMLSchemaParserException("type \"" + e.getAttribute("type") + "\" of element " + name
							+ " can't be resolved");
					}
					// getAttributeNS gives "" when the attribute is missing, and only the exact
					// value "true" marks the element indexed.
					boolean indexed = "true".equals(e.getAttributeNS(NameSpace.MISP.uri, Lexicon.MispAttrIndexed.localname));
					storage.registerElementDefinition(new ElementName(targetNamespace, name),
						new TypeName(typeNamespace, type.getLocalName()), new ElementInfo(indexed), internalSchemaID,
						cacheUpdateOnly);
				} else {
					// Any other top-level declaration, such as attribute or group, rejects the
					// whole schema.
					throw new XMLSchemaParserException("\"" + e.getLocalName() + "\" at the top level of a schema is not supported");
				}
			}
		} catch (StorageException e) {
			// The storage message is kept, with the storage exception as the cause.
			throw new XMLSchemaParserException(e.getMessage(), e);
		}
	}

	/**
	 * Parses stored schema text; its prefixes are those declared on the schema element.
	 */
	public void parseXMLSchemaString(String schemaText, long internalSchemaID, StorageManager storage,
			boolean cacheUpdateOnly) throws XMLSchemaParserException {
		Element schema;
		try {
			schema = XMLFormatConverter.stringToDOMElement(schemaText);
		} catch (TransformerException e) {
			throw new XMLSchemaParserException("schema can't be read: " + e.getMessage(), e);
		}
		// Only prefixes declared on the schema element itself are known; declarations deeper in
		// the document are ignored.
		PrefixMap prefixMap = new PrefixMap();
		ElementUtil.addPrefixMappingToPrefixMap(prefixMap, schema);
		parseXMLSchemaDOMElement(schema, internalSchemaID, prefixMap, storage, cacheUpdateOnly);
	}

	public String getSchemaID() {
		return schemaID;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}
}

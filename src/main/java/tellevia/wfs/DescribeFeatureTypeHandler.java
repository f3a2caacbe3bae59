/*
 * Handles a DescribeFeatureType request from SAX events: the request element at level 1 and
 * type-name children at level 2. The text of each type name is collected and resolved to an
 * element name. For each name, the storage manager adds the schemas of that element to a shared
 * set. When the request element ends, every collected schema is imported into the response
 * document and passed to respond. Unexpected tags, bad names and unregistered elements are
 * reported through throwError.
 */
package tellevia.wfs;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.schema.XMLSchemaSet;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.Lexicon;
import tellevia.xml.UniversalName;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Answers DescribeFeatureType with the stored schemas of the namespaces of the TypeName children,
 * each schema once.
 */
public class DescribeFeatureTypeHandler extends OperationHandler {

	/**
	 * Shared across all type names of the request and read only when the request element ends.
	 */
	private XMLSchemaSet schemaSet = new XMLSchemaSet();
	/**
	 * Non-null only inside a type-name element, so character events elsewhere are ignored.
	 */
	private StringBuilder typeName = null;

	public DescribeFeatureTypeHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispDescribeFeatureTypeResponse);
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Only the request element at level 1 and a type-name element at level 2 are accepted; any
		// other tag is reported as an error.
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispDescribeFeatureType, uri, localName);
		} else if (getCurrentLevel() == 2 && Lexicon.MispErrorTypeName.getUniversalName().equals(new UniversalName(uri, localName))) {
			typeName = new StringBuilder();
		} else {
			throwError("unexpected tag \"" + localName + "\" in DescribeFeatureType.");
		}
	}

	@Override
	public void xCharacters(char[] ch, int offset, int length) {
		if (typeName != null) {
			typeName.append(ch, offset, length);
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (getCurrentLevel() == 2) {
				ElementName element = null;
				try {
					// The text is trimmed before being read as a qualified name, so whitespace
					// around the name is allowed.
					element = new ElementName(convertQNameStringToUniversalName(typeName.toString().trim()));
				} catch (SAXException e) {
					throwError(e.getMessage());
				}
				// Reset so text after this element is not appended to the old name.
				typeName = null;
				if (storage.getElementTypeName(element) == null) {
					throwError("element " + element.getLocalName() + " in namespace " + element.getNamespace()
						+ " not registered");
				}
				// Fills schemaSet in place with the schemas of this element.
				storage.getSchemasOfElement(element, schemaSet);
				// Returns so that only the end of the request element builds the response.
				return;
			}
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		List<Node> schemas = new ArrayList<Node>();
		for (XMLSchemaSet.Entry entry : schemaSet) {
			// Each schema is deep-imported into the response document, since DOM won't append a
			// node that belongs to another document.
			schemas.add(getResponse().document.importNode(entry.getSchemaElement(), true));
		}
		respond(schemas);
	}
}

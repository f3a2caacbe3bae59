/*
 * Collects a Filter element into a DOM through the superclass's SAX handling, then parses it into
 * a predicate tree once the document ends. The getters and detailedCheck depend on that parse,
 * because the predicate stays null until xEndDocument succeeds. A parse failure is reported to the
 * error observer and then thrown, so the caller and the observer both see the same
 * SAXParseException.
 */
package tellevia.wfs.filter;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.xml.SAXExceptionObserver;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.util.XMLParseErrorException;

import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class FilterHandler extends XSAXDOMCreateHandler {

	private ElementName elementName;
	private TypeDefinition type;
	private TransformationContext trans;
	private StorageManager storage;
	private SAXExceptionObserver errorReceiver;

	private PredicateDescription predicate;

	public FilterHandler(OutputStream out, XMLReader parser,
			boolean isTopLevelHandler, ElementName elementName,
			TypeDefinition type, TransformationContext trans,
			StorageManager storage, SAXExceptionObserver errorReceiver) {
		super(out, parser, isTopLevelHandler);

		this.elementName = elementName;
		this.type = type;
		this.trans = trans;
		this.storage = storage;
		this.errorReceiver = errorReceiver;
		// Null until xEndDocument parses the collected Filter element.
		predicate = null;
	}

	@Override
	public void xStartElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {

		if(getCurrentNode() != null) {
			;
		}

		super.xStartElement(uri, localName, qName, attrs);
	}

	@Override
	public void xCharacters(char[] chars, int offset, int length)
			throws SAXException {

		super.xCharacters(chars, offset, length);
	}

	public PredicateDescription getPredicate() {
		return predicate;
	}

	/**
	 * Returns null when no predicate has been parsed yet.
	 */
	public String getSQLExpression() {
		if (predicate == null) {
			return null;
		} else {
			return predicate.getSQLExpression();
		}
	}

	@Override
	public void xEndDocument() throws SAXException {
		// fetch "Filter" element
		Element filterElement = super.getDocumentElement();

		// The element name is wrapped as the type name, and the superclass's prefix map is passed
		// so that names inside the filter can be resolved.
		try {
			// parse Filter Element
			predicate = FilterParser.parseFilter(filterElement,
					new TypeName(elementName), type, trans, storage,
					super.getPrefixMap());

		} catch (XMLParseErrorException e) {
			SAXParseException se = new SAXParseException(e.getMessage(),
					super.getLocator(), e);
			// Copies the parser failure's stack trace onto the wrapper, so the reported trace
			// points to where parsing failed.
			se.setStackTrace(e.getStackTrace());
			errorReceiver.notifyError(se);
			throw se;
		}
	}

	/**
	 * Requires a successful xEndDocument first; before that the predicate is null.
	 */
	public boolean detailedCheck(Node feature) throws XMLParseErrorException {
		return predicate.detailedCheck(feature);
	}

}

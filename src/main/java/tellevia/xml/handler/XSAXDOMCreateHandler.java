package tellevia.xml.handler;

import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Builds a DOM tree of the subtree it handles. Every element carries xmlns declarations for the
 * prefixes in scope that it does not already see, so the root holds those declared on its
 * ancestors.
 */
public class XSAXDOMCreateHandler extends MispDefaultHandler {

	private Document document;
	private Element root = null;
	private Node current = null;

	/**
	 * The tree is built in a new document, whose root it becomes.
	 */
	public XSAXDOMCreateHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler) {
		super(out, parser, isTopLevelHandler);
		try {
			this.document = DOMDocumentFactory.create();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The tree is built in doc (a new document when doc is null). It becomes the root of an empty
	 * document and stays detached in one that has a root already.
	 */
	public XSAXDOMCreateHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, Document doc)
		throws ParserConfigurationException {
		super(out, parser, isTopLevelHandler);
		this.document = doc == null ? DOMDocumentFactory.create() : doc;
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// SAX reports no namespace as "", which DOM expects as null. qName may be empty when the
		// reader does not report qualified names; the local name is used then, without a prefix.
		Element e = document.createElementNS(uri.length() == 0 ? null : uri, qName.length() == 0 ? localName : qName);
		for (int i = 0; i < atts.getLength(); i++) {
			String attUri = atts.getURI(i);
			// Attributes in no namespace likewise get a null URI.
			e.setAttributeNS(attUri.length() == 0 ? null : attUri, atts.getQName(i), atts.getValue(i));
		}
		if (root == null) {
			root = e;
			// In a document that already has a root, the tree stays detached but is still owned by
			// that document.
			if (document.getDocumentElement() == null) {
				document.appendChild(e);
			}
		} else {
			current.appendChild(e);
		}
		// Done after the element is attached, so it already sees its ancestors' declarations and
		// only missing ones are added.
		ElementUtil.addPrefixMappingToElement(e, getPrefixMap());
		current = e;
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		// Leaving the root sets current to null, so characters after the root are dropped.
		current = (current == root) ? null : current.getParentNode();
	}

	@Override
	public void xCharacters(char[] ch, int offset, int length) throws SAXException {
		// Text before the root or after it has no element to go to.
		if (current != null) {
			// SAX may split one text into several events. Each becomes its own text node, so
			// readers must join adjacent text nodes.
			current.appendChild(document.createTextNode(new String(ch, offset, length)));
		}
	}

	public Element getDocumentElement() {
		return root;
	}

	public Document getDOMDocument() {
		return document;
	}

	public Node getCurrentNode() {
		return current;
	}
}

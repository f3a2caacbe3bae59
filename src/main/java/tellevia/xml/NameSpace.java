package tellevia.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A namespace URI together with the prefix it is declared with by default.
 */
public class NameSpace {

	public static final NameSpace MISP = new NameSpace("urn:misp", "misp");
	public static final NameSpace MISP_ERROR = new NameSpace("urn:misp:error", "misperr");
	public static final NameSpace GML = new NameSpace("http://www.opengis.net/gml", "gml");
	public static final NameSpace XML_SCHEMA = new NameSpace("http://www.w3.org/2001/XMLSchema", "xsd");
	public static final NameSpace SOAP_ENV = new NameSpace("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV");
	public static final NameSpace WFS = new NameSpace("http://www.opengis.net/wfs", "wfs");
	public static final NameSpace XMLNS = new NameSpace("http://www.w3.org/2000/xmlns/", "xmlns");

	public final String uri;
	public final String defaultPrefix;

	private NameSpace(String uri, String defaultPrefix) {
		this.uri = uri;
		this.defaultPrefix = defaultPrefix;
	}

	/**
	 * Declares this namespace with its default prefix on the element, unless that prefix is
	 * already bound to it there.
	 */
	public void addNsDeclToIfNeeded(Element element) {
		addNsDeclToIfNeeded(element, defaultPrefix, uri);
	}

	/**
	 * Declares prefix for nsUri on the element unless the element already sees that binding. The
	 * prefix "" (or null) stands for the default namespace.
	 */
	public static void addNsDeclToIfNeeded(Element element, String prefix, String nsUri) {
		boolean isDefault = prefix == null || prefix.length() == 0;
		// A null prefix asks DOM for the default namespace in scope at the element.
		String bound = element.lookupNamespaceURI(isDefault ? null : prefix);
		// Both null means the element is already in no default namespace, so no declaration is
		// added.
		if (nsUri == null ? bound == null : nsUri.equals(bound)) {
			return;
		}
		// DOM requires xmlns attributes to be in the xmlns namespace. A null nsUri writes
		// xmlns="", which undeclares the default namespace.
		element.setAttributeNS(XMLNS.uri, isDefault ? "xmlns" : "xmlns:" + prefix, nsUri == null ? "" : nsUri);
	}

	/**
	 * The prefix bound to nsUri where parent stands (a Document counts through its root), or null.
	 */
	public static String findPredefinedPrefixIn(Node parent, String nsUri) {
		if (parent == null) {
			return null;
		}
		// A namespace bound only as the default has no prefix, so the lookup gives null for it.
		return parent.lookupPrefix(nsUri);
	}

	public static String genQName(String prefix, String localName) {
		// ("gml", "Point") gives "gml:Point".
		return prefix + ":" + localName;
	}
}

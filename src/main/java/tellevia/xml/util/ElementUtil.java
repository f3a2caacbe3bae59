/*
 * Static DOM helpers that collect child elements, pull out text, create and rename elements, copy
 * namespace declarations to and from a PrefixMap, and cut a serialized tree into the text before
 * and after a chosen point. Child scans walk getChildNodes by raw index, so text, comment and
 * element nodes all count toward positions. Element creation funnels through one genElementSimple
 * overload. The split helper changes the tree for a moment and then restores it.
 */
package tellevia.xml.util;

import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.xml.DeclaredName;
import tellevia.xml.NameSpace;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ElementUtil {

	private ElementUtil() {
		/* nothing */
	}

	/**
	 * beginChildIndex counts every child node, not just elements; an index at or past the child
	 * count gives false.
	 */
	public static boolean hasExtraChildElements(Element element, int beginChildIndex) {
		NodeList childNodes = element.getChildNodes();
		for (int i = beginChildIndex; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n instanceof Element)
				return true;
		}
		return false;
	}

	/**
	 * Uses the same index rule as hasExtraChildElements and returns elements in document order, or
	 * an empty list.
	 */
	public static List<Element> getExtraChildElements(Element element, int beginChildIndex) {
		List<Element> ret = new ArrayList<Element>();
		NodeList childNodes = element.getChildNodes();
		for (int i = beginChildIndex; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n instanceof Element)
				ret.add((Element)n);
		}
		return ret;
	}

	/**
	 * getTextContent joins the text of all descendants, so text inside nested elements is
	 * included.
	 */
	public static String getChildNodesWholeText(Element element) {
		return element.getTextContent();
	}

	public static String getStringOnlyChildNodesWholeText(Element element) throws XMLParseErrorException {
		// Throws when any child element exists, so the returned text comes only from the element's
		// own non-element children.
		if (getChildElements(element).size() != 0) {
			throw new XMLParseErrorException("element [" + new UniversalName(element) + "] should not contain any tags.");
		}
		return getChildNodesWholeText(element);
	}

	public static List<Element> getChildElements(Element element) {
		List<Element> ret = new ArrayList<Element>();
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n instanceof Element)
				ret.add((Element)n);
		}
		return ret;
	}

	/**
	 * Exactly one child element is required: a second one throws at once, and none throws after
	 * the scan. Text nodes around it are ignored.
	 */
	public static Element getSingleChildElement(Element element) throws XMLParseErrorException {
		NodeList childNodes = element.getChildNodes();
		Element ret = null;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n instanceof Element) {
				if (ret != null)
					throw new XMLParseErrorException("too many child elements of element " + element.getLocalName() + " in namespace " + element.getNamespaceURI() + " found");
				ret = (Element)n;
			}
		}
		if (ret == null)
			throw new XMLParseErrorException("empty child element of element \"" + element.getLocalName() + "\" in namespace \"" + element.getNamespaceURI() + "\"");
		return ret;
	}

	/**
	 * Builds a new element named nameToReplace in doc holding deep clones of every original child.
	 * Only children are copied, originalElement keeps its own, and the result is not attached to
	 * any parent.
	 */
	public static Element getNameReplacedElement(Element originalElement, UniversalName nameToReplace, Document doc) {
		Element replaced = doc.createElementNS(nameToReplace.getNamespace(), nameToReplace.getLocalName());
		NodeList childNodes = originalElement.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			replaced.appendChild(childNodes.item(i).cloneNode(true));
		}
		return replaced;
	}

	/**
	 * The printed index is the raw child position shared by element, text and other nodes.
	 */
	public static void debugPrint(Element element) {
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n instanceof Element) {
				Element e = (Element)n;
				LogWriter.qwrite("DEBUG", i, ": ", "Element {", e.getNamespaceURI(), "}", e.getLocalName());
			} else if (n instanceof Text) {
				LogWriter.qwrite("DEBUG", i, ": ", "Text [", ((Text)n).getWholeText(), "]");
			} else {
				LogWriter.qwrite("DEBUG", i, ": ", "???");
			}
		}
	}
	


	/**
	 * Only the bindings currently visible in prefixMap are handed on; shadowed ones on its stacks
	 * are not.
	 */
	public static void addPrefixMappingToElement(Element element, PrefixMap prefixMap) {
		for (Map.Entry<String,String> e : prefixMap.entrySet()) {
			NameSpace.addNsDeclToIfNeeded(element, e.getKey(), e.getValue());
		}
	}

	/**
	 * Records xmlns:p="u" as p→u and xmlns="u" as ""→u, then the node's own prefix→namespace, with
	 * a null prefix turned into "" by PrefixMap.put. Each put pushes, so undoing needs one remove
	 * per put; e.g. <a:x xmlns:a="u"> pushes "u" for "a" twice.
	 */
	public static void addPrefixMappingToPrefixMap(PrefixMap prefixMap, Node node) {
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) // text node have no attributes. This will be null.
			return;
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr)attributes.item(i);
			String pref = attr.getPrefix();
			if (pref != null && pref.equals("xmlns")) {
				prefixMap.put(attr.getLocalName(), attr.getValue());
			} else if (pref == null && attr.getLocalName().equals("xmlns")) {
				prefixMap.put("", attr.getValue());
			}
		}
		String namespaceURI = node.getNamespaceURI();
		if (namespaceURI != null) {
			prefixMap.put(node.getPrefix(), namespaceURI);
		}
	}
	
	public static Element genElementSimple(DeclaredName dname, String text, Document document, Node parent) {
		return genElementSimple(dname, text, document, parent, false);
	}
	public static Element genElementSimple(DeclaredName dname, String text, Document document, Node parent, boolean useParentPrefix) {
		return genElementSimple(dname.ns, dname.localname, text, document, parent, useParentPrefix);
	}
	public static Element genElementSimple(NameSpace ns, String localName, String text, Document document, Node parent) {
		return genElementSimple(ns, localName, text, document, parent, false);
	}
	public static Element genElementSimple(NameSpace ns, String localName, String text, Document document, Node parent, boolean useParentPrefix) {
		return genElementSimple(ns.defaultPrefix, ns.uri, localName, text, document, parent, useParentPrefix);
	}
	public static Element genElementSimple(String prefix, String nsUri, String localName, String text, Document document, Node parent) {
		return genElementSimple(prefix, nsUri, localName, text, document, parent, false);
	}
	/**
	 * Every other genElementSimple overload ends here, passing false for useParentPrefix unless it
	 * is given. With useParentPrefix set, a non-null prefix found for nsUri in parent replaces the
	 * given prefix.
	 */
	public static Element genElementSimple(String prefix, String nsUri, String localName, String text, Document document, Node parent, boolean useParentPrefix) {
		if (useParentPrefix) {
			String predefined = NameSpace.findPredefinedPrefixIn(parent, nsUri);
			if (predefined != null) {
				prefix = predefined;
			}
		}
		
		// A null or empty prefix gives an unprefixed name; e.g. prefix "" and localName "item"
		// creates "item" in nsUri.
		String qname = localName;
		if (prefix != null && prefix.length() > 0) {
			qname = NameSpace.genQName(prefix, localName);
		}
		Element element = document.createElementNS(nsUri, qname);
		// A null parent leaves the element detached; null or empty text adds no text node.
		if (parent != null) parent.appendChild(element);
		if (text != null && text.length() > 0) element.appendChild(document.createTextNode(text));
		
		return element;
	}

	public static Text addTextNode(Node parent, String text, Document doc) {
		Text textNode = doc.createTextNode(text);
		parent.appendChild(textNode);
		return textNode;
	}
	
	public static Pair<String, String> splitToHeaderTailerStrAt(Node root, Node leaf, boolean withDocDeclP) throws TransformerException {
		return splitToHeaderTailerStrAt(root, leaf, null, withDocDeclP);
	}
	/**
	 * Marker text put at the split point; the serialized form is cut where this string appears.
	 */
	private static String separatorStr = "___never_occur_string_I_hope___";
	/**
	 * Inserts the marker into leaf before at (a null at appends it as the last child), serializes
	 * root with the marker as the cut, then removes it again, so on a normal return the tree is as
	 * it was.
	 */
	public static Pair<String, String> splitToHeaderTailerStrAt(Node root, Node leaf, Node at, boolean withDocDeclP) throws TransformerException {
		// root may be the Document itself, whose getOwnerDocument is null, hence the check.
		Document doc = (root instanceof Document) ? (Document)root : root.getOwnerDocument();
		Text separator = doc.createTextNode(separatorStr);
		leaf.insertBefore(separator, at);
		Pair<String,String> headerTailer = XMLFormatConverter.splitToHeaderTailerStrBy(root, separatorStr, withDocDeclP);
		leaf.removeChild(separator);
		return headerTailer;
	}
	
	/**
	 * 属性値を得るヘルパー
	 * @param element 対象要素
	 * @param dname 属性dname
	 * @param defaultValue 見つからなかったときに使う値
	 * @return 見つからなかったらdefaultValue、あったら属性の値文字列を返す。
	 */
	public static String getAttributeValue(Element element, DeclaredName dname, String defaultValue) {
		String attrValue = null;
		// A null dname.ns looks the attribute up with no namespace. An attribute that is present
		// but empty returns "" rather than defaultValue.
		String nsURI = dname.ns == null ? null : dname.ns.uri;
		if (element.hasAttributeNS(nsURI, dname.localname)) {
			attrValue = element.getAttributeNS(nsURI, dname.localname);
		} else {
			attrValue = defaultValue;
		}
		return attrValue;
	}
	
}

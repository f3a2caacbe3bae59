/*
 * Copies a DOM NodeList into an ArrayList once, optionally keeping only Element nodes. The Element
 * constructors use that element's child nodes, and constructors without the flag keep every node
 * type. Later DOM changes do not alter the list's membership.
 */
package tellevia.xml.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeArrayList extends ArrayList<Node> {
	
	private static final long serialVersionUID = 0L;
	
	public NodeArrayList(NodeList nodeList, boolean elementOnly) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (!elementOnly || nodeList.item(i) instanceof Element)
				super.add(nodeList.item(i));
		}
	}
	public NodeArrayList(NodeList nodeList) {
		this(nodeList, false);
	}
	public NodeArrayList(Element element) {
		this(element.getChildNodes(), false);
	}
	public NodeArrayList(Element element, boolean elementOnly) {
		this(element.getChildNodes(), elementOnly);
	}
	
}

/*
 * Tracks namespace bindings per prefix with shadowing. currentMap holds the visible URI for each
 * prefix, and stackMap holds every pushed URI, so nested declarations can be added by put and
 * undone by remove. A null prefix is stored and looked up as "".
 */
package tellevia.xml.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * XML名前空間とprefixの対応表を保持するクラス。
 */
public class PrefixMap {
	private Map<String, String> currentMap = new HashMap<String, String>();
	private Map<String, Stack<String>> stackMap = new HashMap<String, Stack<String>>();

	/**
	 * A live view of the visible bindings only; editing it changes currentMap but not stackMap.
	 */
	public Set<Map.Entry<String,String>> entrySet() {
		return currentMap.entrySet();
	}
	
	public Set<String> keySet() {
		return currentMap.keySet();
	}
	
	public String get(String prefix) {
		if (prefix == null) {
			return currentMap.get("");
		} else {
			return currentMap.get(prefix);
		}
	}
	
	public void put(String prefix, String namespaceURI) {
		if (prefix == null) {
			prefix = "";
		}
		currentMap.put(prefix, namespaceURI);
		Stack<String> namespaceStack = stackMap.get(prefix);
		if (namespaceStack == null) {
			namespaceStack = new Stack<String>();
			namespaceStack.push(namespaceURI);
			stackMap.put(prefix, namespaceStack);
		} else {
			namespaceStack.push(namespaceURI);
		}
	}
	
	/**
	 * Pops the latest binding and restores the one beneath it. E.g. put("a","u1"), put("a","u2"),
	 * then remove("a") leaves get("a") as "u1", and one more remove drops "a" entirely. Unknown
	 * prefixes are ignored.
	 */
	public void remove(String prefix) {
		if (prefix == null) {
			prefix = "";
		}
		Stack<String> namespaceStack = stackMap.get(prefix);
		if (namespaceStack == null) {
			// nothing to do.
			return;
		}
		namespaceStack.pop();
		if (namespaceStack.empty()) {
			currentMap.remove(prefix);
			stackMap.remove(prefix);
		} else {
			currentMap.put(prefix, namespaceStack.peek());
		}
	}
	
	public int size() {
		return currentMap.size();
	}
	
	public void clear() {
		currentMap.clear();
		stackMap.clear();
	}
}

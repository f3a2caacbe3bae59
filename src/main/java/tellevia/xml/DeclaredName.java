package tellevia.xml;

import tellevia.xml.util.XMLParseErrorException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A name the protocol declares: a local name in a namespace, or in none when ns is null.
 */
public class DeclaredName {

	public final String localname;
	public final NameSpace ns;

	public DeclaredName(String localname, NameSpace ns) {
		this.localname = localname;
		this.ns = ns;
	}

	public UniversalName getUniversalName() {
		// A null ns gives a UniversalName with a null URI, which is no namespace.
		return new UniversalName(ns == null ? null : ns.uri, localname);
	}

	/**
	 * True when the element has this local name and namespace; a null ns matches an element in no
	 * namespace.
	 */
	public boolean matches(Element element) {
		return new UniversalName(element).equals(getUniversalName());
	}

	public void matchesOrXmlException(Element element, String where) throws XMLParseErrorException {
		if (!matches(element)) {
			throw new XMLParseErrorException("unexpected element " + new UniversalName(element) + " " + where
				+ ", expected was " + getUniversalName());
		}
	}

	/**
	 * Values looked up by declared name. Entries keep the very DeclaredName they were put with.
	 */
	public static class Table<T> {
		/**
		 * A list, so lookups are linear and the first match wins. put never replaces: a later
		 * entry under an equal name stays behind the earlier one.
		 */
		private final List<Entry> entries = new ArrayList<Entry>();

		public class Entry {
			private final DeclaredName name;
			private final T value;

			private Entry(DeclaredName name, T value) {
				this.name = name;
				this.value = value;
			}

			public DeclaredName getName() {
				return name;
			}

			public T getValue() {
				return value;
			}
		}

		public void put(DeclaredName name, T value) {
			entries.add(new Entry(name, value));
		}

		/**
		 * Matches the local name only, case-sensitively; null when absent.
		 */
		public Entry getEntryByLocalName(String localName) {
			for (Entry e : entries) {
				// The namespace is ignored. If two entries share a local name in different
				// namespaces, the first put is returned.
				if (e.name.localname.equals(localName)) {
					return e;
				}
			}
			return null;
		}

		/**
		 * Matches namespace and local name; null when absent.
		 */
		public Entry getEntry(Element element) {
			for (Entry e : entries) {
				// Full name comparison through DeclaredName.matches.
				if (e.name.matches(element)) {
					return e;
				}
			}
			return null;
		}
	}
}

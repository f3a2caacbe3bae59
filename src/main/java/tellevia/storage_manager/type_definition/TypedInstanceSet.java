package tellevia.storage_manager.type_definition;

import tellevia.geometry.DrmGeometry;
import tellevia.geometry.TransformationContext;
import tellevia.geometry.TransformationException;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.util.ISO8601DateFormat;
import tellevia.xml.UniversalName;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rows a query returned, each turned back into an element of the type on request. The rows
 * hold _id_ and then the type's columns in definition order.
 */
public class TypedInstanceSet {
	private TypeDefinition type;
	private StorageManager storage;
	private List<Long> ids = new ArrayList<Long>();
	private List<List<String>> rows = new ArrayList<List<String>>();

	/**
	 * Reads every row and closes the result.
	 */
	public TypedInstanceSet(TypeDefinition type, DatabaseConnection.QueryResult result, StorageManager storage)
			throws DatabaseConnectionException, TypeException {
		this.type = type;
		this.storage = storage;
		// A null prefix and null element give the feature element's own columns, which is the
		// order the rows arrive in.
		List<TableColumnDefinition> columns = type.getCompositeSQLDataType(storage, null, null);
		try {
			while (result.next()) {
				// JDBC columns are 1-based: _id_ is column 1, and the type's i-th column is i + 2.
				ids.add(result.getLong(1));
				List<String> values = new ArrayList<String>();
				for (int i = 0; i < columns.size(); i++) {
					// Time values become ISO 8601 text so that every value is held as a string.
					// NULL stays null.
					if (columns.get(i).getSQLDataType().isTimeFamilyType()) {
						Timestamp t = result.getTimestamp(i + 2);
						values.add(t == null ? null : new ISO8601DateFormat().format(t));
					} else {
						values.add(result.getString(i + 2));
					}
				}
				rows.add(values);
			}
		} finally {
			result.close();
		}
	}

	public int size() {
		return rows.size();
	}

	/**
	 * The index-th instance as an element named elementName in doc, not yet attached. Geometries go
	 * through trans unless it is null.
	 */
	public Element getElement(int index, ElementName elementName, Document doc, TransformationContext trans)
			throws TypeException {
		// Each call gets a fresh Reader that starts at the row's first value with no prefixes of
		// its own yet.
		Reader reader = new Reader(index, doc, trans);
		Element e = reader.createElement(null, elementName);
		type.appendContent(e, reader);
		return e;
	}

	/**
	 * Gives the column values of one row in order, and what the types need to rebuild it.
	 */
	public class Reader {
		private int index;
		private int position = 0;
		private int valueCount = 0;
		private Document doc;
		private TransformationContext trans;
		/**
		 * Prefixes this reader made up for namespaces that no ancestor binds. They are shared by
		 * every element it creates.
		 */
		private Map<String, String> prefixes = new HashMap<String, String>();

		private Reader(int index, Document doc, TransformationContext trans) {
			this.index = index;
			this.doc = doc;
			this.trans = trans;
		}

		public String next() {
			// Values are consumed strictly in order, and reading past the row's last column throws
			// IndexOutOfBoundsException.
			String v = rows.get(index).get(position++);
			if (v != null) {
				// Only non-null values count, which lets XMLSchemaElementDefinition drop an
				// element whose columns were all NULL.
				valueCount++;
			}
			return v;
		}

		/**
		 * How many values so far were not NULL.
		 */
		public int getValueCount() {
			return valueCount;
		}

		public long getID() {
			return ids.get(index);
		}

		public StorageManager getStorage() {
			return storage;
		}

		private String qualifiedName(Node parent, UniversalName name) {
			String ns = name.getNamespace();
			// With no namespace, the name is returned unprefixed.
			if (ns == null) {
				return name.getLocalName();
			}
			// A prefix an ancestor already binds is reused. A null parent, as for the root
			// element, skips this lookup.
			String prefix = parent == null ? null : parent.lookupPrefix(ns);
			if (prefix == null) {
				prefix = prefixes.get(ns);
				if (prefix == null) {
					// Prefixes are numbered in order of first use: the first unbound namespace
					// gets ns1, the next ns2.
					prefix = "ns" + (prefixes.size() + 1);
					prefixes.put(ns, prefix);
				}
			}
			return prefix + ":" + name.getLocalName();
		}

		/**
		 * An element of the document, with a prefix its parent binds to the namespace or one of
		 * its own.
		 */
		public Element createElement(Node parent, UniversalName name) {
			return doc.createElementNS(name.getNamespace(), qualifiedName(parent, name));
		}

		public void setAttribute(Element element, UniversalName name, String value) {
			element.setAttributeNS(name.getNamespace(), qualifiedName(element, name), value);
		}

		public DrmGeometry transform(DrmGeometry g) throws TypeException {
			// A null trans returns geometries as they were stored.
			if (trans == null) {
				return g;
			}
			try {
				return trans.transform(g);
			} catch (TransformationException e) {
				throw new TypeException(e.getMessage(), e);
			}
		}
	}
}

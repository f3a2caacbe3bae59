package tellevia.storage_manager.type_definition;

import tellevia.sql.TableColumn;
import tellevia.storage_manager.StorageManager;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element instance as the columns of its element table.
 */
public class TypedInstance {
	private List<TableColumn> columns = new ArrayList<TableColumn>();

	/**
	 * The columns of a whole feature element of the given type.
	 */
	public TypedInstance(ElementName elementName, TypeDefinition type, Element feature, StorageManager storage)
			throws TypeException {
		// The element's ID serves as the table name, and sub tables are named from it.
		type.addColumns(feature, storage, null, ColumnNameFactory.getID(elementName, storage), columns);
	}

	/**
	 * The columns of one property of a feature, for an update: the property at path takes the
	 * children of value as its content (the text of value for an attribute), and its columns are
	 * taken from those of a feature holding only that property.
	 */
	public TypedInstance(ElementName elementName, TypeDefinition type, SimpleXPath path, Element value,
			StorageManager storage) throws TypeException {
		// The scratch feature is created in value's document but never attached to it.
		Document doc = value.getOwnerDocument();
		Element feature = doc.createElementNS(elementName.getNamespace(), elementName.getLocalName());
		Element leaf = feature;
		for (UniversalName step : path.path) {
			leaf = (Element) leaf.appendChild(doc.createElementNS(step.getNamespace(), step.getLocalName()));
		}
		if (path.isAttribute()) {
			UniversalName a = path.getAttributeName();
			// For an attribute only the text content of value counts, and any child markup is
			// dropped.
			leaf.setAttributeNS(a.getNamespace(), a.getLocalName(), value.getTextContent());
		} else {
			for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Children are deep-cloned, so value itself is left unchanged.
				leaf.appendChild(n.cloneNode(true));
			}
		}
		// Keeps the property's columns by prefix. For id7 it keeps id7 and id7_id9 but not id71;
		// the "_" guards against that match.
		String columnName = ColumnNameFactory.genColumnName(path, storage);
		for (TableColumn c : new TypedInstance(elementName, type, feature, storage).getColumns()) {
			String name = c.getDefinition().getColumnName();
			if (name.equals(columnName) || name.startsWith(columnName + "_")) {
				columns.add(c);
			}
		}
		// No matching column means the path does not name a property of this type.
		if (columns.isEmpty()) {
			throw new TypeException("property " + path + " not found in " + elementName);
		}
	}

	public List<TableColumn> getColumns() {
		return columns;
	}
}
